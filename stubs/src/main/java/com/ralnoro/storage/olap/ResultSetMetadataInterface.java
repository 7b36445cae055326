// Stand-in for the OLAP storage API's result set layout interface.
package com.ralnoro.storage.olap;

/** The axes of a result set. */
public interface ResultSetMetadataInterface
{
    /** @param count number of axes wanted, -1 for all from startAxis on */
    AxisInterface[] getAxes(int startAxis, int count) throws OLAPException;

    AxisInterface getAxis(int axisNumber) throws OLAPException;

    /** The tuples of one axis; count -1 for all from startIndex on. */
    TupleInterface[] getTuples(int axisNumber, int startIndex, int count) throws OLAPException;

    ResultSetInterface getResultSet() throws OLAPException;
}
