// Stand-in for the OLAP storage API's data set over an in-memory result.
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.Locale;

/**
 * A data set over a result held in memory (embedded in a report): it has no server, no cube
 * metadata and cannot run queries.
 */
public class OLAPDataSet implements OLAPDataSetInterface
{
    private final ResultSet _resultSet;
    private Object _connection;
    private Locale _locale;
    private int _contextType;
    private PerformanceTuning _performanceTuning;

    public OLAPDataSet(ResultSet resultSet)
    {
        _resultSet = resultSet;
    }

    /** An embedded result has no cube metadata: always null. */
    public MetadataInterface getDatabaseMetadata() throws OLAPException { return null; }

    /** An embedded result has no cube: always null. */
    public String getCubeName() throws OLAPException { return null; }

    public int getContextType() throws OLAPException { return _contextType; }
    public void setContextType(int value) throws OLAPException { _contextType = value; }
    public Object getConnection() throws OLAPException { return _connection; }
    public void setConnection(Object connection) throws OLAPException { _connection = connection; }
    public Locale getLocale() throws OLAPException { return _locale; }
    public void setLocale(Locale locale) throws OLAPException { _locale = locale; }

    public void executeQuery(String query) throws OLAPException
    {
        throw new OLAPException("An embedded OLAP data set has no server to run the query: " + query);
    }

    public void executeQuery() throws OLAPException
    {
        executeQuery(getQueryStatement());
    }

    public String getQueryStatement() throws OLAPException { return _resultSet.getQueryStatement(); }
    public void setQueryStatement(String queryStatement) throws OLAPException { _resultSet.setQueryStatement(queryStatement); }
    public boolean isReadOnly() throws OLAPException { return _resultSet.isReadOnly(); }
    public void setReadOnly(boolean readOnly) throws OLAPException { _resultSet.setReadOnly(readOnly); }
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

    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException
    {
        _resultSet.setCells(startCell, endCell, values);
    }

    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException
    {
        _resultSet.setFormattedCells(startCell, endCell, values);
    }

    public PerformanceTuning getPerformanceTuning() throws OLAPException { return _performanceTuning; }
    public void setPerformanceTuning(PerformanceTuning performanceTuning) { _performanceTuning = performanceTuning; }

    public void close() throws OLAPException
    {
        _resultSet.close();
    }
}
