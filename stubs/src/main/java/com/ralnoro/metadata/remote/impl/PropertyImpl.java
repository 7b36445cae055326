// Stand-in for the metadata server's property object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Property;

/** A metadata object of type Property. */
public class PropertyImpl extends MdObjectImpl implements Property
{
    public PropertyImpl()
    {
        super("Property");
    }
}
