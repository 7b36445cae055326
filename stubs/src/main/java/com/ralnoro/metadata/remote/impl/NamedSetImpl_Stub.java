// Stand-in for the remote stub class of the metadata server's NamedSet objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are NamedSetImpl instances. */
public final class NamedSetImpl_Stub
{
    private NamedSetImpl_Stub()
    {
    }
}
