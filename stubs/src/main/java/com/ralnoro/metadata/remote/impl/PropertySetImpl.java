// Stand-in for the metadata server's property set object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.PropertySet;

/** A metadata object of type PropertySet. */
public class PropertySetImpl extends MdObjectImpl implements PropertySet
{
    public PropertySetImpl()
    {
        super("PropertySet");
    }
}
