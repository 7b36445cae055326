// Stand-in for the remote stub class of the metadata server's Cube objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are CubeImpl instances. */
public final class CubeImpl_Stub
{
    private CubeImpl_Stub()
    {
    }
}
