// Stand-in for the metadata server's client connection object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.SASClientConnection;

/** A metadata object of type SASClientConnection. */
public class SASClientConnectionImpl extends MdObjectImpl implements SASClientConnection
{
    public SASClientConnectionImpl()
    {
        super("SASClientConnection");
    }
}
