// Stand-in for the platform's base integrated writing context: holds the server; knows no references of its own.
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.xmlpersist.IntegratedWritingContext;

/** Holds the server; subclasses say how host objects are referred to. */
public abstract class BaseIntegratedWritingContext implements IntegratedWritingContext
{
    private Object _server;

    /** No host object is known here: null. */
    public String getReference(Object object)
    {
        return null;
    }

    public synchronized Object getServer()
    {
        return _server;
    }

    public synchronized void setServer(Object server)
    {
        _server = server;
    }
}
