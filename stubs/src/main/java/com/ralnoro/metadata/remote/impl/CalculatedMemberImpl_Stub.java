// Stand-in for the remote stub class of the metadata server's CalculatedMember objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are CalculatedMemberImpl instances. */
public final class CalculatedMemberImpl_Stub
{
    private CalculatedMemberImpl_Stub()
    {
    }
}
