// Stand-in for the metadata server's calculated measure object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CalculatedMeasure;

/** A metadata object of type CalculatedMeasure. */
public class CalculatedMeasureImpl extends MdObjectImpl implements CalculatedMeasure
{
    public CalculatedMeasureImpl()
    {
        super("CalculatedMeasure");
    }
}
