// Stand-in for the remote stub class of the metadata server's Column objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are ColumnImpl instances. */
public final class ColumnImpl_Stub
{
    private ColumnImpl_Stub()
    {
    }
}
