// Stand-in for the remote stub class of the metadata server's TCPIPConnection objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are TCPIPConnectionImpl instances. */
public final class TCPIPConnectionImpl_Stub
{
    private TCPIPConnectionImpl_Stub()
    {
    }
}
