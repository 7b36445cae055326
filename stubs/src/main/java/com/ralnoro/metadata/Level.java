// Stand-in for the local (in-process) metadata model's OLAP level.
package com.ralnoro.metadata;

/** A level of the local metadata model. */
public interface Level extends CMetadata
{
    /** @return the unique (MDX) name of the level */
    String getUniqueName() throws MdException;

    /** @return the dimension the level belongs to */
    Dimension getOwningDimension() throws MdException;
}
