// Stand-in for a result set held by the OLAP server's session: the answer to one MDX statement.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The answer of the stand-in OLAP server to one statement. A multidimensional result holds, per
 * axis, its tuples (lists of members) and the cells by ordinal (the first axis varies fastest); a
 * flattened (DRILLTHROUGH) result holds column names and rows of leaf cells.
 */
public final class MDXResult
{
    /** Result type of a multidimensional result. */
    public static final int MULTIDIMENSIONAL = 0;
    /** Result type of a flattened (DRILLTHROUGH) result. */
    public static final int FLATTENED = 1;

    private final UUID _id = UUID.newRandom();
    private final String _statement;
    private final CubeModel _cube;
    private final List<List<List<CubeModel.Member>>> _axes;
    private final List<CubeModel.Member> _slicer;
    private final Double[] _cells;
    private final List<String> _columns;
    private final List<Object[]> _rows;
    private final long _opened = System.currentTimeMillis();

    MDXResult(String statement, CubeModel cube, List<List<List<CubeModel.Member>>> axes, List<CubeModel.Member> slicer,
            Double[] cells)
    {
        _statement = statement;
        _cube = cube;
        _axes = axes;
        _slicer = slicer;
        _cells = cells;
        _columns = null;
        _rows = null;
    }

    MDXResult(String statement, CubeModel cube, List<String> columns, List<Object[]> rows)
    {
        _statement = statement;
        _cube = cube;
        _axes = null;
        _slicer = null;
        _cells = null;
        _columns = columns;
        _rows = rows;
    }

    public UUID getId() { return _id; }
    public String getStatement() { return _statement; }
    public CubeModel getCube() { return _cube; }
    public int getType() { return _rows == null ? MULTIDIMENSIONAL : FLATTENED; }
    public long getOpenedMillis() { return _opened; }

    /** The number of axes of a multidimensional result. */
    public int getAxisCount() { return _axes == null ? 0 : _axes.size(); }

    /** The tuples of one axis, each a list of members. */
    public List<List<CubeModel.Member>> getTuples(int axis)
    {
        return Collections.unmodifiableList(_axes.get(axis));
    }

    /** The members of the WHERE clause. */
    public List<CubeModel.Member> getSlicer()
    {
        return _slicer == null ? new ArrayList<CubeModel.Member>() : new ArrayList<CubeModel.Member>(_slicer);
    }

    /** The cell values by ordinal; null for an empty cell. */
    public Double[] getCells() { return _cells == null ? new Double[0] : _cells.clone(); }

    /** The columns of a flattened result. */
    public List<String> getColumns() { return _columns == null ? new ArrayList<String>() : new ArrayList<String>(_columns); }

    /** The rows of a flattened result: member names, then measure values (null when empty). */
    public List<Object[]> getRows() { return _rows == null ? new ArrayList<Object[]>() : new ArrayList<Object[]>(_rows); }

    /** The number of cells (or of values in the rows of a flattened result). */
    public int getSize()
    {
        return _cells != null ? _cells.length : _rows.size() * _columns.size();
    }

    /** A value as the server shows it: whole numbers without decimals, an empty cell as "". */
    public static String format(Double value)
    {
        if (value == null)
        {
            return "";
        }
        double number = value.doubleValue();
        if (number == Math.rint(number) && Math.abs(number) < 1e15)
        {
            return String.valueOf((long) number);
        }
        return String.valueOf(number);
    }
}
