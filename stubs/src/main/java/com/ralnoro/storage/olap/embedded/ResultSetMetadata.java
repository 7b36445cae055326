// Stand-in for the OLAP storage API's in-memory result layout.
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

/** The axes of an in-memory result, by axis number. */
public class ResultSetMetadata implements ResultSetMetadataInterface
{
    private final List<AxisInterface> _axes = new ArrayList<AxisInterface>();
    private ResultSetInterface _resultSet;

    public ResultSetMetadata(AxisInterface[] axes) throws OLAPException
    {
        for (int i = 0; axes != null && i < axes.length; i++)
        {
            if (axes[i] != null)
            {
                addAxis(axes[i]);
            }
        }
    }

    /** Adds an axis (kept in axis number order) and tells it this metadata. */
    public void addAxis(AxisInterface axis) throws OLAPException
    {
        if (_axes.contains(axis))
        {
            return;
        }
        int at = 0;
        while (at < _axes.size() && _axes.get(at).getAxisNumber() <= axis.getAxisNumber())
        {
            at++;
        }
        _axes.add(at, axis);
        axis.setResultSetMetadata(this);
    }

    /** Axes are picked by axis number: those numbered startAxis up to startAxis + count - 1. */
    public AxisInterface[] getAxes(int startAxis, int count) throws OLAPException
    {
        List<AxisInterface> result = new ArrayList<AxisInterface>();
        for (AxisInterface axis : _axes)
        {
            int number = axis.getAxisNumber();
            if (number >= startAxis && (count < 0 || number < startAxis + count))
            {
                result.add(axis);
            }
        }
        return result.toArray(new AxisInterface[0]);
    }

    public AxisInterface getAxis(int axisNumber) throws OLAPException
    {
        AxisInterface[] axes = getAxes(axisNumber, 1);
        if (axes.length == 0)
        {
            throw new OLAPException("The result has no axis " + axisNumber);
        }
        return axes[0];
    }

    public TupleInterface[] getTuples(int axisNumber, int startIndex, int count) throws OLAPException
    {
        return getAxis(axisNumber).getTuples(startIndex, count);
    }

    public ResultSetInterface getResultSet() throws OLAPException { return _resultSet; }

    void setResultSet(ResultSetInterface resultSet) { _resultSet = resultSet; }
}
