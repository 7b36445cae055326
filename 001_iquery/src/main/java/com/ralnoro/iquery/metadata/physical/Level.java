package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A level of a hierarchy of an OLAP cube.
 */
public interface Level extends OlapItem {

    /**
     * Returns the name of the level.
     */
    String getLevelName() throws MetadataException;

    /**
     * Returns the MDX unique name of the level.
     */
    String getLevelUniqueName() throws MetadataException;
}
