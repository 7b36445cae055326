package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A dimension of an OLAP cube.
 */
public interface Dimension extends OlapItem {

    /**
     * Returns the hierarchies of the dimension, as {@link Hierarchy} objects.
     */
    List getHierarchies() throws MetadataException;

    /**
     * Returns the levels of the dimension, as {@link Level} objects.
     */
    List getLevels() throws MetadataException;

    /**
     * Returns the name of the default hierarchy of the dimension.
     */
    String getDefaultHierarchy() throws MetadataException;

    /**
     * Returns the type of the dimension (standard, time, measures ...).
     */
    int getDimensionType() throws MetadataException;

    /**
     * Returns the cube that holds the dimension.
     */
    Cube getOwningCube() throws MetadataException;
}
