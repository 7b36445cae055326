// Stand-in for the remote stub class of the metadata server's UniqueKey objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are UniqueKeyImpl instances. */
public final class UniqueKeyImpl_Stub
{
    private UniqueKeyImpl_Stub()
    {
    }
}
