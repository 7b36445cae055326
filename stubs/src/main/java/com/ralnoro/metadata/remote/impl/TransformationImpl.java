// Stand-in for the metadata server's transformation object (an information map is stored as one), as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Transformation;

/** A metadata object of type Transformation. */
public class TransformationImpl extends MdObjectImpl implements Transformation
{
    public TransformationImpl()
    {
        super("Transformation");
    }
}
