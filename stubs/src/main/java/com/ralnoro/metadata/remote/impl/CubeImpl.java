// Stand-in for the metadata server's cube object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Cube;

/** A metadata object of type Cube. */
public class CubeImpl extends MdObjectImpl implements Cube
{
    public CubeImpl()
    {
        super("Cube");
    }
}
