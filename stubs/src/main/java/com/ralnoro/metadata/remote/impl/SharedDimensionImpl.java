// Stand-in for the metadata server's shared dimension object (a dimension used by several cubes), as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Dimension;

/** A metadata object of type SharedDimension; it reads as a Dimension. */
public class SharedDimensionImpl extends MdObjectImpl implements Dimension
{
    public SharedDimensionImpl()
    {
        super("SharedDimension");
    }
}
