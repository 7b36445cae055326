package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.List;
import java.util.Map;

/**
 * Metadata of a query result that ties the physical parts of the result (columns, tuple
 * elements, members) back to the data items of the query, and tells the drill paths of its
 * axes.
 */
@SASScope("ALL")
public interface IQResultSetMetaData {

    /**
     * Returns the data item that produced the given physical part of the result: a column
     * index or name for tabular results, a tuple element or metadata entity for OLAP results.
     *
     * @param uniquePhysicalObject the physical part of the result
     * @return the data item, or null when none is known
     */
    DataItem getDataItem(Object uniquePhysicalObject);

    /**
     * Tells whether the result can be drilled.
     *
     * @return true if drill paths are available
     */
    boolean isDrillable();

    /**
     * Returns the drill paths of a data item.
     *
     * @param dataItem the data item
     * @return its drill paths, empty when none
     */
    List<DrillPath> getDrillPaths(DataItem dataItem);

    /**
     * Returns the drill paths of an axis (0 columns, 1 rows, -1 slicer).
     *
     * @param axis the axis number
     * @return its drill paths, empty when none
     * @throws ExecutionException if the axis is not valid
     */
    List<DrillPath> getDrillPaths(int axis) throws ExecutionException;

    /**
     * Returns the drill paths of every axis, by axis number.
     *
     * @return the drill paths by axis
     * @throws ExecutionException if they cannot be built
     */
    Map<Integer, List<DrillPath>> getAllDrillPaths() throws ExecutionException;
}
