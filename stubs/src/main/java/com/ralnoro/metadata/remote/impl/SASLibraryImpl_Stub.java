// Stand-in for the remote stub class of the metadata server's SASLibrary objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are SASLibraryImpl instances. */
public final class SASLibraryImpl_Stub
{
    private SASLibraryImpl_Stub()
    {
    }
}
