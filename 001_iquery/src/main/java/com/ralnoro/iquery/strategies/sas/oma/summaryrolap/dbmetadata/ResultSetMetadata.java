package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a summary ROLAP result set: its axes, kept in axis number order, and the result
 * set they belong to.
 */
public class ResultSetMetadata implements ResultSetMetadataInterface
{
    /**
     * Kept sorted by ascending axis number, with axes of equal number in the order added. No axis
     * is held twice.
     */
    private final List<AxisInterface> _axes = new ArrayList<AxisInterface>();
    /**
     * Null until setResultSet is called.
     */
    private ResultSetInterface _resultSet;

    /**
     * Creates a layout without axes.
     */
    public ResultSetMetadata()
    {
    }

    /**
     * Creates a layout of some axes.
     *
     * @param axes the axes, may be null.
     * @throws OLAPException if an axis cannot be read.
     */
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

    /**
     * Adds an axis in axis number order and tells the axis about this layout; an axis already
     * added is left as it is.
     *
     * @param axis the axis.
     * @throws OLAPException if the axis cannot be read.
     */
    public void addAxis(AxisInterface axis) throws OLAPException
    {
        // contains uses equals, so an axis equal to one already held is neither inserted nor
        // linked to this layout again.
        if (_axes.contains(axis))
        {
            return;
        }
        int at = 0;
        // The `<=` places a new axis after those of equal number. For numbers 0, 1, 1, another
        // axis 1 goes at index 3.
        while (at < _axes.size() && _axes.get(at).getAxisNumber() <= axis.getAxisNumber())
        {
            at++;
        }
        _axes.add(at, axis);
        // The axis is linked to this layout only after it is in the list.
        axis.setResultSetMetadata(this);
    }

    /**
     * Gets the axes numbered from startAxis, count of them; a negative count means all.
     */
    public AxisInterface[] getAxes(int startAxis, int count) throws OLAPException
    {
        List<AxisInterface> result = new ArrayList<AxisInterface>();
        for (AxisInterface axis : _axes)
        {
            int number = axis.getAxisNumber();
            // Matches on axis number, not list position. getAxes(1, 2) gives the axes numbered 1
            // and 2, and a gap in the numbers just gives fewer axes.
            if (number >= startAxis && (count < 0 || number < startAxis + count))
            {
                result.add(axis);
            }
        }
        return result.toArray(new AxisInterface[result.size()]);
    }

    /**
     * Gets the axis of a number.
     */
    public AxisInterface getAxis(int axisNumber) throws OLAPException
    {
        // If several axes share the number, the first one added is returned.
        AxisInterface[] axes = getAxes(axisNumber, 1);
        if (axes.length == 0)
        {
            throw new OLAPException("The ROLAP result has no axis " + axisNumber);
        }
        return axes[0];
    }

    /**
     * Gets tuples of an axis.
     */
    public TupleInterface[] getTuples(int axisNumber, int startIndex, int count) throws OLAPException
    {
        return getAxis(axisNumber).getTuples(startIndex, count);
    }

    /**
     * Gets the result set of this layout.
     */
    public ResultSetInterface getResultSet() throws OLAPException
    {
        return _resultSet;
    }

    /**
     * Sets the result set of this layout.
     *
     * @param resultSet the result set.
     */
    public void setResultSet(ResultSetInterface resultSet)
    {
        _resultSet = resultSet;
    }

    /**
     * Closes the axes, which frees the tuples they paged out.
     *
     * @throws OLAPException if an axis cannot be closed.
     */
    public void close() throws OLAPException
    {
        // The list is not cleared, so closed axes are still returned by getAxes.
        for (AxisInterface axis : _axes)
        {
            axis.close();
        }
    }
}
