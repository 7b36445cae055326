// Stand-in for the remote stub class of the metadata server's PhysicalTable objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are PhysicalTableImpl instances. */
public final class PhysicalTableImpl_Stub
{
    private PhysicalTableImpl_Stub()
    {
    }
}
