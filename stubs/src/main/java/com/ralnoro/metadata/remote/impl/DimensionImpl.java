// Stand-in for the metadata server's cube dimension object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Dimension;

/** A metadata object of type Dimension. */
public class DimensionImpl extends MdObjectImpl implements Dimension
{
    public DimensionImpl()
    {
        super("Dimension");
    }
}
