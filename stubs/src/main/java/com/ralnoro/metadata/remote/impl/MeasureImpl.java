// Stand-in for the metadata server's measure object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Measure;

/** A metadata object of type Measure. */
public class MeasureImpl extends MdObjectImpl implements Measure
{
    public MeasureImpl()
    {
        super("Measure");
    }
}
