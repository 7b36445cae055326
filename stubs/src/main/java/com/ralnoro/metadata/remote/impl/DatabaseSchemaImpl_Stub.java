// Stand-in for the remote stub class of the metadata server's DatabaseSchema objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are DatabaseSchemaImpl instances. */
public final class DatabaseSchemaImpl_Stub
{
    private DatabaseSchemaImpl_Stub()
    {
    }
}
