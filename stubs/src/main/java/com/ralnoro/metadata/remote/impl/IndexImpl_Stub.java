// Stand-in for the remote stub class of the metadata server's Index objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are IndexImpl instances. */
public final class IndexImpl_Stub
{
    private IndexImpl_Stub()
    {
    }
}
