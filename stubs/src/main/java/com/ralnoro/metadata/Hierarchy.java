// Stand-in for the local (in-process) metadata model's OLAP hierarchy.
package com.ralnoro.metadata;

/** A hierarchy of the local metadata model. */
public interface Hierarchy extends CMetadata
{
    /** @return the unique (MDX) name of the hierarchy */
    String getUniqueName() throws MdException;

    /** @return the dimension the hierarchy belongs to */
    Dimension getOwningDimension() throws MdException;
}
