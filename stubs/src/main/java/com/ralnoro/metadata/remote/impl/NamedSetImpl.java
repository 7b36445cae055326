// Stand-in for the metadata server's named set object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.NamedSet;

/** A metadata object of type NamedSet. */
public class NamedSetImpl extends MdObjectImpl implements NamedSet
{
    public NamedSetImpl()
    {
        super("NamedSet");
    }
}
