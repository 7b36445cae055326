// Stand-in for the metadata server's physical table object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.PhysicalTable;

/** A metadata object of type PhysicalTable. */
public class PhysicalTableImpl extends MdObjectImpl implements PhysicalTable
{
    public PhysicalTableImpl()
    {
        super("PhysicalTable");
    }
}
