package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A schema of OLAP cubes.
 */
public interface OlapSchema extends Schema {

    /**
     * Returns the cubes of this schema, as {@link Cube} objects.
     */
    List getCubes() throws MetadataException;
}
