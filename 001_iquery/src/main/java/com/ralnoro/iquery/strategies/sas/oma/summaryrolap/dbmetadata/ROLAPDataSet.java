package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.Locale;

/**
 * Wraps a result set and its metadata as a data set; query methods only keep the query text and
 * never run it.
 */
public class ROLAPDataSet implements OLAPDataSetInterface {

    private Object connection;
    private Locale locale;
    private String queryStatement;
    private boolean readOnly;
    private int contextType;

    private ResultSetInterface _resultSet;
    private MetadataInterface _metadata;

    /**
     * The result set must be a ROLAPResultSet, because setCell, setFormattedCell and pageOut cast
     * it to that type.
     */
    public ROLAPDataSet(ROLAPResultSet resultSet, MetadataInterface metadata) throws OLAPException {
        _resultSet = resultSet;
        _metadata = metadata;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getDatabaseMetadata()
     */
    public MetadataInterface getDatabaseMetadata() throws OLAPException {
        return _metadata;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getCubeName()
     */
    public String getCubeName() throws OLAPException {
        // The cube name is the name of the first cube from the metadata; no cubes at all is
        // reported as an error instead of returning null.
        MetadataInterface md = getDatabaseMetadata();
        CubeInterface[] cubes = md.getCubes(null);
        if (cubes == null || cubes.length < 1) {
            throw new OLAPException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoCube.txt"));
        }
        return cubes[0].getName();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getContextType()
     */
    public int getContextType() throws OLAPException {
        return contextType;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setContextType(int)
     */
    public void setContextType(int value) throws OLAPException {
        contextType = value;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getConnection()
     */
    public Object getConnection() throws OLAPException {
        return this.connection;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setConnection(java.lang.Object)
     */
    public void setConnection(Object connection) throws OLAPException {
        this.connection = connection;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getLocale()
     */
    public Locale getLocale() throws OLAPException {
        return locale;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setLocale(java.util.Locale)
     */
    public void setLocale(Locale locale) throws OLAPException {
        this.locale = locale;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#executeQuery(java.lang.String)
     */
    public void executeQuery(String query) throws OLAPException {
        // Executing only records the query as the current statement; no results change.
        this.setQueryStatement(query);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#executeQuery()
     */
    public void executeQuery() throws OLAPException {
        // Runs with the stored statement, which is null until one is set.
        executeQuery(queryStatement);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setQueryStatement(java.lang.String)
     */
    public void setQueryStatement(String queryStatement) throws OLAPException {
        this.queryStatement = queryStatement;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#setReadOnly(boolean)
     */
    public void setReadOnly(boolean isReadOnly) throws OLAPException {
        this.readOnly = isReadOnly;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getResultSetMetadata()
     */
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
        return _resultSet.getResultSetMetadata();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#getQueryStatement()
     */
    public String getQueryStatement() throws OLAPException {
        return queryStatement;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.OLAPDataSetInterface#isReadOnly()
     */
    public boolean isReadOnly() throws OLAPException {
        return readOnly;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.ResultSetInterface#getCells(long, long)
     */
    public Object[] getCells(long startCell, long endCell) throws OLAPException {
        return _resultSet.getCells(startCell, endCell);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.ResultSetInterface#getFormattedCells(long, long)
     */
    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException {
        return _resultSet.getFormattedCells(startCell, endCell);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.ResultSetInterface#getCellCount()
     */
    public long getCellCount() throws OLAPException {
        return _resultSet.getCellCount();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.ResultSetInterface#setCells(long, long, java.lang.Object[])
     */
    public void setCells(long startCell, long endCell, Object[] cellValues) throws OLAPException {
        _resultSet.setCells(startCell, endCell, cellValues);
    }

    /**
     * Set unformatted cell value
     * @param  cellIdx       Cell index
     * @param  cellValue     Cell value to be set
     */
    public void setCell(long cellIdx, Object cellValue) {
        ((ROLAPResultSet) _resultSet).setCell(cellIdx, cellValue);
    }

    /**
     * Set formatted cell value
     * @param  cellIdx       Cell index
     * @param  cellValue     Cell value to be set
     */
    public void setFormattedCell(long cellIdx, Object cellValue) {
        ((ROLAPResultSet) _resultSet).setFormattedCell(cellIdx, cellValue);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.ResultSetInterface#setFormattedCells(long, long, java.lang.String[])
     */
    public void setFormattedCells(long startCell, long endCell, String[] cellValues) throws OLAPException {
        _resultSet.setFormattedCells(startCell, endCell, cellValues);
    }

    /**
    * Close result set and release associated resources.
    * @throws OLAPException on error
    */
    public synchronized void close() throws OLAPException {
        // Closing releases the wrapped result set; the metadata and the stored query are kept.
        _resultSet.close();
    }

    /**
     * Performance tuning is not supported; always returns null.
     */
    public PerformanceTuning getPerformanceTuning() throws OLAPException {
        return null;
    }

    /**
     * Ignored, so getPerformanceTuning still returns null after this call.
     */
    public void setPerformanceTuning(PerformanceTuning pf) {
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.ResultSetInterface#pageOut()
     */
    public void pageOut() throws OLAPException {
        // Need to cast for call to pageOut
        // Currently its needed only for ROLAPResultSet
        if (_resultSet instanceof ROLAPResultSet) {
            ((ROLAPResultSet) _resultSet).pageOut();
        }
    }
}
