// Stand-in for the OLAP storage API's in-memory cell result set.
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Cells held in memory by ordinal. The cell count is the product of the axes' tuple counts; a
 * cell never set reads as null, and its formatted value as "".
 */
public class ResultSet implements ResultSetInterface
{
    private final Map<Long, Object> _cells = new HashMap<Long, Object>();
    private final Map<Long, String> _formattedCells = new HashMap<Long, String>();
    private ResultSetMetadataInterface _resultSetMetadata;
    private String _queryStatement;
    private boolean _readOnly;

    public ResultSet()
    {
    }

    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException { return _resultSetMetadata; }

    public void setResultSetMetadata(ResultSetMetadataInterface metadata)
    {
        _resultSetMetadata = metadata;
        if (metadata instanceof ResultSetMetadata)
        {
            ((ResultSetMetadata) metadata).setResultSet(this);
        }
    }

    public String getQueryStatement() throws OLAPException { return _queryStatement; }

    public void setQueryStatement(String queryStatement) { _queryStatement = queryStatement; }

    public long getCellCount() throws OLAPException
    {
        if (_resultSetMetadata == null)
        {
            return 0;
        }
        long count = 1;
        for (AxisInterface axis : _resultSetMetadata.getAxes(0, -1))
        {
            count *= axis.getTupleCount();
        }
        return count;
    }

    public Object[] getCells(long startCell, long endCell) throws OLAPException
    {
        long end = checkRange(startCell, endCell);
        Object[] cells = new Object[(int) (end - startCell + 1)];
        for (int i = 0; i < cells.length; i++)
        {
            cells[i] = _cells.get(startCell + i);
        }
        return cells;
    }

    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException
    {
        long end = checkRange(startCell, endCell);
        String[] cells = new String[(int) (end - startCell + 1)];
        for (int i = 0; i < cells.length; i++)
        {
            String formatted = _formattedCells.get(startCell + i);
            Object value = _cells.get(startCell + i);
            cells[i] = formatted != null ? formatted : value == null ? "" : value.toString();
        }
        return cells;
    }

    /** An end cell of -1 (or before the start) stores all the values from the start cell on. */
    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException
    {
        store(_cells, startCell, endCell, values);
    }

    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException
    {
        store(_formattedCells, startCell, endCell, values);
    }

    private <T> void store(Map<Long, T> target, long startCell, long endCell, T[] values) throws OLAPException
    {
        if (values == null || values.length == 0)
        {
            return;
        }
        if (startCell < 0)
        {
            throw new OLAPException("Cell ordinal " + startCell + " is negative");
        }
        long end = endCell < startCell ? startCell + values.length - 1 : Math.min(endCell, startCell + values.length - 1);
        for (long ordinal = startCell; ordinal <= end; ordinal++)
        {
            target.put(ordinal, values[(int) (ordinal - startCell)]);
        }
    }

    private long checkRange(long startCell, long endCell) throws OLAPException
    {
        long count = getCellCount();
        if (count == 0)
        {
            return startCell - 1;
        }
        long end = endCell == -1 ? count - 1 : endCell;
        if (startCell < 0 || end >= count || end < startCell)
        {
            throw new OLAPException("Cells " + startCell + ".." + endCell + " are outside the result of " + count + " cells");
        }
        return end;
    }

    public boolean isReadOnly() throws OLAPException { return _readOnly; }

    public void setReadOnly(boolean readOnly) { _readOnly = readOnly; }

    /** Releases the cells. */
    public void close() throws OLAPException
    {
        _cells.clear();
        _formattedCells.clear();
        if (_resultSetMetadata != null)
        {
            for (AxisInterface axis : _resultSetMetadata.getAxes(0, -1))
            {
                axis.close();
            }
        }
    }
}
