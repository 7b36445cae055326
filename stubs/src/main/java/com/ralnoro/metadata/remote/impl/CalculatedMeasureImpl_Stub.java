// Stand-in for the remote stub class of the metadata server's CalculatedMeasure objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are CalculatedMeasureImpl instances. */
public final class CalculatedMeasureImpl_Stub
{
    private CalculatedMeasureImpl_Stub()
    {
    }
}
