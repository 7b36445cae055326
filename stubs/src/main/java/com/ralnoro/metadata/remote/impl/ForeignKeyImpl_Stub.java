// Stand-in for the remote stub class of the metadata server's ForeignKey objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are ForeignKeyImpl instances. */
public final class ForeignKeyImpl_Stub
{
    private ForeignKeyImpl_Stub()
    {
    }
}
