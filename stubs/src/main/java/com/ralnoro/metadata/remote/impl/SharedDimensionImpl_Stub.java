// Stand-in for the remote stub class of the metadata server's SharedDimension objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are SharedDimensionImpl instances. */
public final class SharedDimensionImpl_Stub
{
    private SharedDimensionImpl_Stub()
    {
    }
}
