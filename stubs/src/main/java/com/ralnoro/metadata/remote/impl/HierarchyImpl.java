// Stand-in for the metadata server's hierarchy object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Hierarchy;

/** A metadata object of type Hierarchy. */
public class HierarchyImpl extends MdObjectImpl implements Hierarchy
{
    public HierarchyImpl()
    {
        super("Hierarchy");
    }
}
