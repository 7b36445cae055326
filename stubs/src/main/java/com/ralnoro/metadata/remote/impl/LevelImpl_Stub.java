// Stand-in for the remote stub class of the metadata server's Level objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are LevelImpl instances. */
public final class LevelImpl_Stub
{
    private LevelImpl_Stub()
    {
    }
}
