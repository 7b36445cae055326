// Stand-in for the OLAP storage API's in-memory result axis.
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;

/** An axis held in memory: its tuples in order and the names laid out on it. */
public class Axis implements AxisInterface
{
    private final int _axisNumber;
    private final TupleInterface[] _tuples;
    private String[] _axisHeaders;
    private String[] _dimensionNames = new String[0];
    private String[] _hierarchyNames = new String[0];
    private String[] _uniqueLevelNames = new String[0];
    private ResultSetMetadataInterface _resultSetMetadata;

    /**
     * @param axisNumber 0 columns, 1 rows, ...
     * @param axisHeaders the labels of what is laid out on the axis
     * @param tuples the tuples in order; each is told its axis and position
     */
    public Axis(int axisNumber, String[] axisHeaders, TupleInterface[] tuples) throws OLAPException
    {
        _axisNumber = axisNumber;
        _axisHeaders = axisHeaders == null ? new String[0] : axisHeaders.clone();
        _tuples = tuples == null ? new TupleInterface[0] : tuples.clone();
        for (int i = 0; i < _tuples.length; i++)
        {
            _tuples[i].setAxis(this);
            if (_tuples[i] instanceof Tuple)
            {
                ((Tuple) _tuples[i]).setTupleIndex(i);
            }
        }
    }

    public int getAxisNumber() throws OLAPException { return _axisNumber; }

    public TupleInterface[] getTuples(int startIndex, int count) throws OLAPException
    {
        int start = Math.max(0, startIndex);
        int end = count < 0 ? _tuples.length : start + count;
        if (start > _tuples.length || end > _tuples.length)
        {
            throw new OLAPException("Tuples " + startIndex + " count " + count + " are outside the axis of " + _tuples.length);
        }
        TupleInterface[] result = new TupleInterface[end - start];
        System.arraycopy(_tuples, start, result, 0, result.length);
        return result;
    }

    public TupleInterface getTuple(int index) throws OLAPException
    {
        if (index < 0 || index >= _tuples.length)
        {
            throw new OLAPException("Tuple " + index + " is outside the axis of " + _tuples.length);
        }
        return _tuples[index];
    }

    public int getTupleCount() { return _tuples.length; }

    public int getMaximumTupleDepth() throws OLAPException
    {
        int depth = 0;
        for (TupleInterface tuple : _tuples)
        {
            depth = Math.max(depth, tuple.getTupleDepth());
        }
        return depth;
    }

    public String[] getDimensionNames() throws OLAPException { return _dimensionNames.clone(); }
    public void setDimensionNames(String[] names) throws OLAPException { if (names != null) _dimensionNames = names.clone(); }
    public String[] getHierarchyNames() throws OLAPException { return _hierarchyNames.clone(); }
    public void setHierarchyNames(String[] names) throws OLAPException { if (names != null) _hierarchyNames = names.clone(); }
    public String[] getUniqueLevelNames() throws OLAPException { return _uniqueLevelNames.clone(); }
    public void setUniqueLevelNames(String[] names) throws OLAPException { if (names != null) _uniqueLevelNames = names.clone(); }
    public String[] getAxisHeaders() throws OLAPException { return _axisHeaders.clone(); }
    public void setAxisHeaders(String[] headers) throws OLAPException { if (headers != null) _axisHeaders = headers.clone(); }
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException { return _resultSetMetadata; }
    public void setResultSetMetadata(ResultSetMetadataInterface metadata) { _resultSetMetadata = metadata; }

    /** Nothing is held outside memory, so closing frees nothing. */
    public void close() throws OLAPException
    {
    }
}
