// Stand-in for the remote stub class of the metadata server's OLAPSchema objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are OLAPSchemaImpl instances. */
public final class OLAPSchemaImpl_Stub
{
    private OLAPSchemaImpl_Stub()
    {
    }
}
