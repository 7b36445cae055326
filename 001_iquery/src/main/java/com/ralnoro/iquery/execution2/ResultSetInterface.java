package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * The result of running a query: it wraps the concrete result that the server gave (a JDBC
 * {@link java.sql.ResultSet} for relational queries, an OLAP data set for multidimensional ones)
 * together with the date it was produced and metadata that ties its columns or tuples back to
 * the data items of the query.
 * <p>
 * Type codes returned by {@link #getType()}: {@link #TYPE_MULTIDIMENSIONAL},
 * {@link #TYPE_TABULAR}, {@link #TYPE_EMBEDDED_TABULAR}, {@link #TYPE_EMBEDDED_MULTIDIMENSIONAL}.
 */
@SASScope("ALL")
public interface ResultSetInterface {

    /** Type of a result holding an OLAP data set. */
    int TYPE_MULTIDIMENSIONAL = 0;

    /** Type of a result holding a JDBC result set. */
    int TYPE_TABULAR = 1;

    /** Type of a tabular result read from embedded XML data. */
    int TYPE_EMBEDDED_TABULAR = 2;

    /** Type of a multidimensional result read from embedded XML data. */
    int TYPE_EMBEDDED_MULTIDIMENSIONAL = 3;

    /**
     * Returns the concrete result: a <code>java.sql.ResultSet</code> or an
     * <code>OLAPDataSetInterface</code>.
     *
     * @return the concrete result
     * @throws ExecutionException if the result cannot be reached
     */
    Object getResultSet() throws ExecutionException;

    /**
     * Returns the kind of this result, one of the <code>TYPE_</code> constants.
     *
     * @return the type code
     * @throws ExecutionException if the type cannot be told
     */
    int getType() throws ExecutionException;

    /**
     * Returns the date this result was produced.
     *
     * @return the date of the result
     */
    Date getResultSetDate();

    /**
     * Returns the SAS log of the code run to produce the result.
     *
     * @return the log, or null when none was kept
     */
    String getSASLog();

    /**
     * Returns the log of the stored processes run for the query before its code.
     *
     * @return the log, or null when no stored process ran
     */
    String getStoredProcessLog();

    /**
     * Returns metadata that ties the result back to the data items of the query that produced it.
     *
     * @return the metadata, or null when it cannot be built
     * @throws ExecutionException if the metadata cannot be read
     */
    IQResultSetMetaData getIQMetaData() throws ExecutionException;

    /**
     * Returns metadata that ties the result back to the data items of the given query.
     *
     * @param businessQuery the query whose data items the result holds
     * @return the metadata
     * @throws ExecutionException if the metadata cannot be read
     */
    IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException;

    /**
     * Writes the data of the result as embedded XML under the given element.
     *
     * @param parentElement the element to write into
     * @throws ExecutionException if the data cannot be read or written
     */
    void write(Element parentElement) throws ExecutionException;

    /**
     * Releases the result and what it holds on the server.
     *
     * @throws ExecutionException if the result cannot be closed
     */
    void close() throws ExecutionException;
}
