// Stand-in for the OLAP storage API's cell result set interface.
package com.ralnoro.storage.olap;

/**
 * The cells of a result, by ordinal: the column index varies fastest, then the row index, and so
 * on over the axes. An end cell of -1 means the last cell.
 */
public interface ResultSetInterface
{
    ResultSetMetadataInterface getResultSetMetadata() throws OLAPException;

    String getQueryStatement() throws OLAPException;

    long getCellCount() throws OLAPException;

    Object[] getCells(long startCell, long endCell) throws OLAPException;

    String[] getFormattedCells(long startCell, long endCell) throws OLAPException;

    void setCells(long startCell, long endCell, Object[] cellValues) throws OLAPException;

    void setFormattedCells(long startCell, long endCell, String[] cellValues) throws OLAPException;

    boolean isReadOnly() throws OLAPException;

    void close() throws OLAPException;
}
