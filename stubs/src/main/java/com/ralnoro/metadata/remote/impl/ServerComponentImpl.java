// Stand-in for the metadata server's server component object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ServerComponent;

/** A metadata object of type ServerComponent. */
public class ServerComponentImpl extends MdObjectImpl implements ServerComponent
{
    public ServerComponentImpl()
    {
        super("ServerComponent");
    }
}
