// Stand-in for the metadata server's machine object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Machine;

/** A metadata object of type Machine. */
public class MachineImpl extends MdObjectImpl implements Machine
{
    public MachineImpl()
    {
        super("Machine");
    }
}
