// Stand-in for the metadata server's server context (application server) object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ServerContext;

/** A metadata object of type ServerContext. */
public class ServerContextImpl extends MdObjectImpl implements ServerContext
{
    public ServerContextImpl()
    {
        super("ServerContext");
    }
}
