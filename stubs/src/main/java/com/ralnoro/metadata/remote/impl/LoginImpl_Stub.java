// Stand-in for the remote stub class of the metadata server's Login objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are LoginImpl instances. */
public final class LoginImpl_Stub
{
    private LoginImpl_Stub()
    {
    }
}
