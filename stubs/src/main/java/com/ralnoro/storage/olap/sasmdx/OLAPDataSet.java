// Stand-in for the OLAP storage API's data set answered by the OLAP server over an MDX session.
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.MDXResult;
import com.ralnoro.iom.SASMDX.MDXSession;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.Axis;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.Tuple;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The answer of the OLAP server to an MDX statement, run on an MDX session (an
 * {@link ISession}, or a session opened on an {@link IMDXServer} and closed with the data set).
 * Tuple elements name members by unique name; cells hold Double values (null when empty). A
 * statement the server cannot read raises OLAPException naming it.
 */
public class OLAPDataSet implements OLAPDataSetInterface
{
    private final ISession _session;
    private final boolean _ownSession;
    private Object _connection;
    private int _contextType;
    private Locale _locale;
    private PerformanceTuning _performanceTuning;
    private boolean _readOnly = true;
    private String _queryStatement;
    private MDXResult _result;
    private ResultSet _resultSet = new ResultSet();
    private Metadata _metadata;

    public OLAPDataSet(Object connection, String query) throws OLAPException
    {
        this(connection, query, 0);
    }

    /**
     * @param connection an {@link ISession}, an {@link IMDXServer} or a metadata whose connection is one
     * @param query the MDX statement, run at once
     */
    public OLAPDataSet(Object connection, String query, int contextType) throws OLAPException
    {
        Object target = connection instanceof MetadataInterface ? ((MetadataInterface) connection).getConnection() : connection;
        if (target instanceof ISession)
        {
            _session = (ISession) target;
            _ownSession = false;
        }
        else if (target instanceof IMDXServer)
        {
            try
            {
                _session = ((IMDXServer) target).OpenSession(null);
            }
            catch (GenericError e)
            {
                throw new OLAPException(e, "No MDX session could be opened: " + e.getMessage());
            }
            _ownSession = true;
        }
        else
        {
            throw new OLAPException("An OLAP data set needs an MDX session or server, not " + connection);
        }
        _connection = _session;
        _contextType = contextType;
        executeQuery(query);
    }

    public void executeQuery(String query) throws OLAPException
    {
        closeResult();
        _queryStatement = query;
        if (query == null)
        {
            throw new OLAPException("No MDX statement to run");
        }
        try
        {
            _result = _session.OpenResultSet(query);
        }
        catch (GenericError e)
        {
            throw new OLAPException(e, e.getMessage());
        }
        catch (org.omg.CORBA.SystemException e)
        {
            throw new OLAPException(e, "The MDX session cannot run the statement: " + query);
        }
        if (_result.getType() != MDXResult.MULTIDIMENSIONAL)
        {
            closeResult();
            throw new OLAPException("The statement gives rows, not a multidimensional result: " + query);
        }
        _resultSet = build(_result);
        _resultSet.setQueryStatement(query);
    }

    public void executeQuery() throws OLAPException
    {
        executeQuery(_queryStatement);
    }

    /**
     * Lays the server's result out as axes of tuples and cells; the members of a WHERE clause
     * make the slicer axis (number -1), of one tuple of contextual elements.
     */
    private static ResultSet build(MDXResult result) throws OLAPException
    {
        List<AxisInterface> axes = new ArrayList<AxisInterface>();
        for (int a = 0; a < result.getAxisCount(); a++)
        {
            axes.add(axis(a, result.getTuples(a), false));
        }
        if (!result.getSlicer().isEmpty())
        {
            List<List<CubeModel.Member>> slicer = new ArrayList<List<CubeModel.Member>>();
            slicer.add(result.getSlicer());
            axes.add(axis(-1, slicer, true));
        }
        ResultSet resultSet = new ResultSet();
        resultSet.setResultSetMetadata(new ResultSetMetadata(axes.toArray(new AxisInterface[0])));
        Double[] cells = result.getCells();
        String[] formatted = new String[cells.length];
        for (int i = 0; i < cells.length; i++)
        {
            formatted[i] = MDXResult.format(cells[i]);
        }
        resultSet.setCells(0, -1, cells);
        resultSet.setFormattedCells(0, -1, formatted);
        resultSet.setReadOnly(true);
        return resultSet;
    }

    private static Axis axis(int number, List<List<CubeModel.Member>> members, boolean contextual) throws OLAPException
    {
        TupleInterface[] tuples = new TupleInterface[members.size()];
        List<String> levelNames = new ArrayList<String>();
        List<String> levelLabels = new ArrayList<String>();
        for (int t = 0; t < tuples.length; t++)
        {
            List<CubeModel.Member> tuple = members.get(t);
            TupleElementInterface[] elements = new TupleElementInterface[tuple.size()];
            for (int e = 0; e < elements.length; e++)
            {
                elements[e] = element(members, t, e);
                elements[e].setContextual(contextual);
                String level = tuple.get(e).level().getUniqueName();
                if (!levelNames.contains(level))
                {
                    levelNames.add(level);
                    levelLabels.add(tuple.get(e).level().getLabel());
                }
            }
            tuples[t] = new Tuple(elements);
        }
        Axis axis = new Axis(number, levelLabels.toArray(new String[0]), tuples);
        List<String> dimensionNames = new ArrayList<String>();
        List<String> hierarchyNames = new ArrayList<String>();
        for (CubeModel.Member member : members.isEmpty() ? new ArrayList<CubeModel.Member>() : members.get(0))
        {
            dimensionNames.add(member.hierarchy().getDimension().getName());
            hierarchyNames.add(member.hierarchy().getUniqueName());
        }
        axis.setDimensionNames(dimensionNames.toArray(new String[0]));
        axis.setHierarchyNames(hierarchyNames.toArray(new String[0]));
        axis.setUniqueLevelNames(levelNames.toArray(new String[0]));
        return axis;
    }

    /** The element at one position of one tuple, with the run of tuples that share it. */
    private static TupleElement element(List<List<CubeModel.Member>> tuples, int t, int e) throws OLAPException
    {
        CubeModel.Member member = tuples.get(t).get(e);
        TupleElement element = new TupleElement(member.getUniqueName());
        element.setLabel(member.getLabel());
        element.setUniqueLevelName(member.level().getUniqueName());
        element.setLevelDepth(member.level().getDepth());
        element.setChildCount(member.getChildCount());
        element.setType(member instanceof CubeModel.Measure ? TupleElementType.MEASURE : TupleElementType.UNSPECIFIED);
        int first = t;
        while (first > 0 && samePrefix(tuples.get(first - 1), tuples.get(t), e))
        {
            first--;
        }
        int last = t;
        while (last + 1 < tuples.size() && samePrefix(tuples.get(last + 1), tuples.get(t), e))
        {
            last++;
        }
        element.setMinimumCoordinate(first);
        element.setMaximumCoordinate(last);
        element.setSpan(last - first + 1);
        element.setContinued(t < last);
        if (t + 1 < tuples.size() && tuples.get(t + 1).size() > e && samePrefix(tuples.get(t + 1), tuples.get(t), e - 1))
        {
            element.setDrilledDown(tuples.get(t + 1).get(e).parent() == member);
        }
        return element;
    }

    /** Whether two tuples hold the same members at positions 0..e. */
    private static boolean samePrefix(List<CubeModel.Member> one, List<CubeModel.Member> other, int e)
    {
        for (int i = 0; i <= e; i++)
        {
            if (i >= one.size() || i >= other.size() || one.get(i) != other.get(i))
            {
                return false;
            }
        }
        return true;
    }

    public MetadataInterface getDatabaseMetadata() throws OLAPException
    {
        if (_metadata == null)
        {
            _metadata = new Metadata(_session);
            _metadata.setLocale(_locale);
        }
        return _metadata;
    }

    public String getCubeName() throws OLAPException
    {
        if (_result == null)
        {
            throw new OLAPException("The data set holds no result");
        }
        return _result.getCube().getName();
    }

    public int getContextType() throws OLAPException { return _contextType; }
    public void setContextType(int value) throws OLAPException { _contextType = value; }
    /** The MDX session the data set was read through. */
    public Object getConnection() throws OLAPException { return _connection; }
    public void setConnection(Object connection) throws OLAPException { _connection = connection; }
    public Locale getLocale() throws OLAPException { return _locale; }
    public void setLocale(Locale locale) throws OLAPException { _locale = locale; }
    public String getQueryStatement() throws OLAPException { return _queryStatement; }
    public void setQueryStatement(String queryStatement) throws OLAPException { _queryStatement = queryStatement; }
    public boolean isReadOnly() throws OLAPException { return _readOnly; }
    public void setReadOnly(boolean readOnly) throws OLAPException { _readOnly = readOnly; }
    public PerformanceTuning getPerformanceTuning() throws OLAPException { return _performanceTuning; }
    public void setPerformanceTuning(PerformanceTuning performanceTuning) { _performanceTuning = performanceTuning; }
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException { return _resultSet.getResultSetMetadata(); }
    public long getCellCount() throws OLAPException { return _resultSet.getCellCount(); }

    public Object[] getCells(long startCell, long endCell) throws OLAPException
    {
        return _resultSet.getCells(startCell, endCell);
    }

    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException
    {
        return _resultSet.getFormattedCells(startCell, endCell);
    }

    /** Changes the cells held here; a read-only data set refuses. */
    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException
    {
        checkWritable();
        _resultSet.setCells(startCell, endCell, values);
    }

    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException
    {
        checkWritable();
        _resultSet.setFormattedCells(startCell, endCell, values);
    }

    private void checkWritable() throws OLAPException
    {
        if (_readOnly)
        {
            throw new OLAPException("The OLAP data set is read-only");
        }
    }

    /** Closes the result set on the server, and the session if the data set opened it. */
    public void close() throws OLAPException
    {
        closeResult();
        _resultSet.close();
        if (_ownSession && !_session._non_existent())
        {
            try
            {
                _session.Close();
            }
            catch (GenericError e)
            {
                throw new OLAPException(e, e.getMessage());
            }
        }
    }

    private void closeResult() throws OLAPException
    {
        if (_result == null)
        {
            return;
        }
        try
        {
            if (_session instanceof ISession_1_1 && !_session._non_existent()
                    && (!(_session instanceof MDXSession) || ((MDXSession) _session).isOpen(_result.getId())))
            {
                ((ISession_1_1) _session).CloseResultSet(_result.getId());
            }
        }
        catch (GenericError e)
        {
            throw new OLAPException(e, e.getMessage());
        }
        finally
        {
            _result = null;
        }
    }

    @Override
    public String toString()
    {
        return "OLAP data set of " + _queryStatement;
    }
}
