package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * An item of an OLAP cube that an expression can use: a dimension, hierarchy, level, measure, named set or calculated member.
 */
public interface OlapItem extends PhysicalResource, ExpressionInterface {

    /**
     * Returns the MDX unique name of the item.
     */
    String getUniqueName() throws MetadataException;

    /**
     * Returns the MDX unique name of the item, qualified by the all member of its hierarchy where it has one.
     */
    String getUniqueNameWithHierarchyAllMember() throws MetadataException;

    /**
     * Returns the name of the cube that holds the item.
     */
    String getCubeName() throws MetadataException;

    /**
     * Returns the name of the dimension that holds the item.
     */
    String getDimensionName() throws MetadataException;

    /**
     * Returns the dimension that holds the item.
     */
    Dimension getOwningDimension() throws MetadataException;

    /**
     * Whether the item belongs to the measures dimension.
     */
    boolean isInMeasureDimension() throws MetadataException;
}
