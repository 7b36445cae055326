package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.Locale;

/**
 * An OLAP data set whose formatted cells are its unformatted values: reports that ask for
 * unformatted data read the raw cell values where they read formatted cells. Every other call is
 * passed to the wrapped data set.
 */
public class UnformattedOlapDataSet implements OLAPDataSetInterface
{
    /**
     * Every call except getFormattedCells is passed to this data set unchanged.
     */
    private final OLAPDataSetInterface _component;

    /**
     * Wraps a data set.
     *
     * @param component the data set.
     * @throws ExecutionException if no data set is given.
     */
    public UnformattedOlapDataSet(OLAPDataSetInterface component) throws ExecutionException
    {
        // Checked once here so that every forwarded call has a data set to go to.
        if (component == null)
        {
            throw new ExecutionException("No OLAP data set to read unformatted values from");
        }
        _component = component;
    }

    /**
     * @return the wrapped data set.
     */
    public OLAPDataSetInterface getComponent()
    {
        return _component;
    }

    /**
     * Gets the unformatted values of cells as text; a missing value is an empty string.
     */
    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException
    {
        // The raw cells are read over the same range, so the result has as many entries as the
        // wrapped set returns.
        Object[] cells = _component.getCells(startCell, endCell);
        String[] values = new String[cells.length];
        for (int i = 0; i < cells.length; i++)
        {
            // Null becomes "", so a missing value cannot be told from an empty text value. A
            // Double 1234.5 comes out as "1234.5", without any format.
            values[i] = (cells[i] == null) ? "" : cells[i].toString();
        }
        return values;
    }

    /** {@inheritDoc} */
    public MetadataInterface getDatabaseMetadata() throws OLAPException
    {
        return _component.getDatabaseMetadata();
    }

    /** {@inheritDoc} */
    public String getCubeName() throws OLAPException
    {
        return _component.getCubeName();
    }

    /** {@inheritDoc} */
    public int getContextType() throws OLAPException
    {
        return _component.getContextType();
    }

    /** {@inheritDoc} */
    public void setContextType(int value) throws OLAPException
    {
        _component.setContextType(value);
    }

    /** {@inheritDoc} */
    public Object getConnection() throws OLAPException
    {
        return _component.getConnection();
    }

    /** {@inheritDoc} */
    public void setConnection(Object connection) throws OLAPException
    {
        _component.setConnection(connection);
    }

    /** {@inheritDoc} */
    public Locale getLocale() throws OLAPException
    {
        return _component.getLocale();
    }

    /** {@inheritDoc} */
    public void setLocale(Locale locale) throws OLAPException
    {
        _component.setLocale(locale);
    }

    /** {@inheritDoc} */
    public void executeQuery(String query) throws OLAPException
    {
        _component.executeQuery(query);
    }

    /** {@inheritDoc} */
    public void executeQuery() throws OLAPException
    {
        _component.executeQuery();
    }

    /** {@inheritDoc} */
    public void setQueryStatement(String queryStatement) throws OLAPException
    {
        _component.setQueryStatement(queryStatement);
    }

    /** {@inheritDoc} */
    public void setReadOnly(boolean isReadOnly) throws OLAPException
    {
        _component.setReadOnly(isReadOnly);
    }

    /** {@inheritDoc} */
    public PerformanceTuning getPerformanceTuning() throws OLAPException
    {
        return _component.getPerformanceTuning();
    }

    /** {@inheritDoc} */
    public void setPerformanceTuning(PerformanceTuning performanceTuning)
    {
        _component.setPerformanceTuning(performanceTuning);
    }

    /** {@inheritDoc} */
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException
    {
        return _component.getResultSetMetadata();
    }

    /** {@inheritDoc} */
    public String getQueryStatement() throws OLAPException
    {
        return _component.getQueryStatement();
    }

    /** {@inheritDoc} */
    public long getCellCount() throws OLAPException
    {
        return _component.getCellCount();
    }

    /** {@inheritDoc} */
    public Object[] getCells(long startCell, long endCell) throws OLAPException
    {
        // Raw cells come from the same source that getFormattedCells reads, so the two reads
        // agree.
        return _component.getCells(startCell, endCell);
    }

    /** {@inheritDoc} */
    public void setCells(long startCell, long endCell, Object[] cellValues) throws OLAPException
    {
        _component.setCells(startCell, endCell, cellValues);
    }

    /** {@inheritDoc} */
    public void setFormattedCells(long startCell, long endCell, String[] cellValues) throws OLAPException
    {
        // Values set here go to the wrapped set. They do not change what getFormattedCells of this
        // wrapper returns, since that reads raw cells.
        _component.setFormattedCells(startCell, endCell, cellValues);
    }

    /** {@inheritDoc} */
    public boolean isReadOnly() throws OLAPException
    {
        return _component.isReadOnly();
    }

    /** {@inheritDoc} */
    public void close() throws OLAPException
    {
        // Closing the wrapper closes the wrapped data set.
        _component.close();
    }
}
