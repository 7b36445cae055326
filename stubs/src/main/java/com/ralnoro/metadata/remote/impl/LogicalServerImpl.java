// Stand-in for the metadata server's logical server object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.LogicalServer;

/** A metadata object of type LogicalServer. */
public class LogicalServerImpl extends MdObjectImpl implements LogicalServer
{
    public LogicalServerImpl()
    {
        super("LogicalServer");
    }
}
