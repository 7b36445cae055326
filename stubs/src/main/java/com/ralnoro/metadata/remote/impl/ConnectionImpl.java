// Stand-in for the metadata server's connection object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Connection;

/** A metadata object of type Connection. */
public class ConnectionImpl extends MdObjectImpl implements Connection
{
    public ConnectionImpl()
    {
        super("Connection");
    }
}
