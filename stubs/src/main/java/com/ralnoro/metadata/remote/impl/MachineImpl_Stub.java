// Stand-in for the remote stub class of the metadata server's Machine objects; only used as a class key.
package com.ralnoro.metadata.remote.impl;

/** Class key only: the stand-in never makes remote stubs, its objects are MachineImpl instances. */
public final class MachineImpl_Stub
{
    private MachineImpl_Stub()
    {
    }
}
