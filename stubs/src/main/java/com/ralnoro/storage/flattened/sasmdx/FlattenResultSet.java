// Stand-in for the OLAP storage API's flattened (JDBC) result set of a DRILLTHROUGH statement.
package com.ralnoro.storage.flattened.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.MDXResult;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The rows of a DRILLTHROUGH statement as a JDBC result set (held by H2's SimpleResultSet): a
 * column per level (the member names) and per measure. Format types: 0 raw values, 1 formatted
 * values, 2 both (the formatted column follows the raw one, named "measure (formatted)"); 3, 4 and
 * 5 the same leaving out rows with no measure value.
 */
public class FlattenResultSet extends org.h2.tools.SimpleResultSet
{
    private final ISession _session;
    private final boolean _ownSession;
    private final int _formatType;
    private String _queryStatement;
    private boolean _executed;

    /** Opens its own session on the server, closed with this result set. */
    public FlattenResultSet(IMDXServer server, String query, int formatType) throws SQLException
    {
        try
        {
            _session = server.OpenSession(null);
        }
        catch (GenericError e)
        {
            throw new SQLException("No MDX session could be opened: " + e.getMessage(), e);
        }
        _ownSession = true;
        _formatType = formatType;
        if (query != null)
        {
            executeQuery(query);
        }
    }

    public FlattenResultSet(ISession session, String query, int formatType) throws SQLException
    {
        _session = session;
        _ownSession = false;
        _formatType = formatType;
        if (query != null)
        {
            executeQuery(query);
        }
    }

    /** Runs the DRILLTHROUGH statement and takes its rows; a result set runs one statement only. */
    public void executeQuery(String query) throws SQLException
    {
        if (_executed)
        {
            throw new SQLException("The flattened result set already holds the rows of " + _queryStatement);
        }
        if (_formatType < 0 || _formatType > 5)
        {
            throw new SQLException("Unknown format type " + _formatType);
        }
        MDXResult result;
        try
        {
            result = _session.OpenResultSet(query);
            if (_session instanceof ISession_1_1)
            {
                ((ISession_1_1) _session).CloseResultSet(result.getId());
            }
        }
        catch (GenericError e)
        {
            throw new SQLException(e.getMessage(), e);
        }
        if (result.getType() != MDXResult.FLATTENED)
        {
            throw new SQLException("The statement gives no rows (use DRILLTHROUGH): " + query);
        }
        _executed = true;
        _queryStatement = query;
        boolean raw = _formatType % 3 != 1;
        boolean formatted = _formatType % 3 != 0;
        boolean skipEmpty = _formatType >= 3;
        List<String> columns = result.getColumns();
        int levels = columns.size() - result.getCube().getMeasures().length;
        for (int c = 0; c < columns.size(); c++)
        {
            if (c < levels)
            {
                addColumn(columns.get(c), Types.VARCHAR, Integer.MAX_VALUE, 0);
                continue;
            }
            if (raw)
            {
                addColumn(columns.get(c), Types.DOUBLE, 17, 0);
            }
            if (formatted)
            {
                addColumn(raw ? columns.get(c) + " (formatted)" : columns.get(c), Types.VARCHAR, Integer.MAX_VALUE, 0);
            }
        }
        for (Object[] row : result.getRows())
        {
            List<Object> values = new java.util.ArrayList<Object>();
            boolean empty = true;
            for (int c = 0; c < row.length; c++)
            {
                if (c < levels)
                {
                    values.add(row[c]);
                    continue;
                }
                empty = empty && row[c] == null;
                if (raw)
                {
                    values.add(row[c]);
                }
                if (formatted)
                {
                    values.add(MDXResult.format((Double) row[c]));
                }
            }
            if (!(skipEmpty && empty))
            {
                addRow(values.toArray());
            }
        }
    }

    public String getQueryStatement() { return _queryStatement; }

    public void setQueryStatement(String queryStatement) { _queryStatement = queryStatement; }

    /** Closes the rows, and the session if this result set opened it. */
    @Override
    public void close()
    {
        super.close();
        if (_ownSession && !_session._non_existent())
        {
            try
            {
                _session.Close();
            }
            catch (GenericError e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
