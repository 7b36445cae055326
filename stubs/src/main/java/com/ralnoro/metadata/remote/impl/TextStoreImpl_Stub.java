// Stand-in for the remote stub class of the metadata server's TextStore objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are TextStoreImpl instances. */
public final class TextStoreImpl_Stub
{
    private TextStoreImpl_Stub()
    {
    }
}
