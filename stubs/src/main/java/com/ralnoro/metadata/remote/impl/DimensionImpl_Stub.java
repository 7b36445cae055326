// Stand-in for the remote stub class of the metadata server's Dimension objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are DimensionImpl instances. */
public final class DimensionImpl_Stub
{
    private DimensionImpl_Stub()
    {
    }
}
