// Stand-in for the local (in-process) metadata model's OLAP dimension.
package com.ralnoro.metadata;

/** A dimension of the local metadata model. */
public interface Dimension extends CMetadata
{
    /** @return the unique (MDX) name of the dimension */
    String getUniqueName() throws MdException;
}
