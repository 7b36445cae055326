// Stand-in for the remote stub class of the metadata server's Measure objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are MeasureImpl instances. */
public final class MeasureImpl_Stub
{
    private MeasureImpl_Stub()
    {
    }
}
