// Stand-in for the OLAP storage API's result axis interface.
package com.ralnoro.storage.olap;

/** An axis of a result: its tuples in order, and the names of what is laid out on it. */
public interface AxisInterface
{
    /** 0 columns, 1 rows, and so on. */
    int getAxisNumber() throws OLAPException;

    /** @param count number of tuples wanted, -1 (or any negative) for all from startIndex on */
    TupleInterface[] getTuples(int startIndex, int count) throws OLAPException;

    TupleInterface getTuple(int index) throws OLAPException;

    int getTupleCount();

    /** The greatest depth of the tuples on the axis. */
    int getMaximumTupleDepth() throws OLAPException;

    String[] getDimensionNames() throws OLAPException;

    void setDimensionNames(String[] dimensionNames) throws OLAPException;

    String[] getHierarchyNames() throws OLAPException;

    void setHierarchyNames(String[] hierarchyNames) throws OLAPException;

    String[] getUniqueLevelNames() throws OLAPException;

    void setUniqueLevelNames(String[] uniqueLevelNames) throws OLAPException;

    String[] getAxisHeaders() throws OLAPException;

    void setAxisHeaders(String[] axisHeaders) throws OLAPException;

    ResultSetMetadataInterface getResultSetMetadata() throws OLAPException;

    void setResultSetMetadata(ResultSetMetadataInterface resultSetMetadata) throws OLAPException;

    void close() throws OLAPException;
}
