// Stand-in for the remote stub class of the metadata server's Hierarchy objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are HierarchyImpl instances. */
public final class HierarchyImpl_Stub
{
    private HierarchyImpl_Stub()
    {
    }
}
