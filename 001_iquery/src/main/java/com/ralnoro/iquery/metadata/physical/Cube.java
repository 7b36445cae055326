package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * An OLAP cube.
 */
public interface Cube extends PhysicalResource {

    /**
     * Returns the name of the cube.
     */
    String getCubeName() throws MetadataException;

    /**
     * Returns the type of the cube.
     */
    String getCubeType() throws MetadataException;

    /**
     * Returns the OLAP schema that holds the cube.
     */
    OlapSchema getOwningOlapSchema() throws MetadataException;

    /**
     * Returns the dimensions of the cube.
     */
    List<Dimension> getDimensions() throws MetadataException;

    /**
     * Returns the measures of the cube, as {@link Measure} objects.
     */
    List getMeasures() throws MetadataException;
}
