// Stand-in for the metadata server's TCP/IP connection object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.TCPIPConnection;

/** A metadata object of type TCPIPConnection. */
public class TCPIPConnectionImpl extends MdObjectImpl implements TCPIPConnection
{
    public TCPIPConnectionImpl()
    {
        super("TCPIPConnection");
    }
}
