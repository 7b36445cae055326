package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SASOperations;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * Reads the tables made by the summary ROLAP code: runs a query on the workspace and hands back
 * its rows detached from the connection, and reads tuple values and _TYPE_ from them.
 */
public final class ResultSetUtil
{
    private static final Logger _logger = Logger.getLogger(ResultSetUtil.class);

    /** The value of a missing cell or tuple element. */
    public static final String MISSING_VALUE = ".";

    private ResultSetUtil()
    {
    }

    /**
     * Runs a query on the temporary tables of an execution and returns its rows. The table name
     * template in the query is replaced by the temporary table name of the execution; the rows are
     * copied, so the connection is closed before this returns and the rows can be scrolled.
     *
     * @param query the query.
     * @param executionContext the execution.
     * @param resultName the name the rows are known by, for the log.
     * @param tableNameTemplate the template replaced in the query.
     * @param isDual whether the caller reads formatted and unformatted values.
     * @param formatted whether formatted values are asked for.
     * @param dataSelection the data selection, for the log.
     * @return the rows.
     * @throws SQLException if the query fails.
     * @throws ExecutionException if no connection can be made.
     */
    public static ResultSet executeSQL(String query, ExecutionContext executionContext, String resultName,
        String tableNameTemplate, boolean isDual, boolean formatted, DataSelection dataSelection)
        throws SQLException, ExecutionException
    {
        // The template in the query is replaced by the execution's own temporary table name.
        String jdbcStatement = GenerationUtil.replaceTableName(query, tableNameTemplate, executionContext.getTemporaryTableName());
        if (_logger.isDebugEnabled())
        {
            _logger.debug(resultName + " (" + (dataSelection == null ? "" : dataSelection.getIdentityString())
                + (isDual ? ", dual" : "") + "): " + jdbcStatement);
        }
        ExecutionOptions executionOptions = new ExecutionOptions();
        executionOptions.setFormatted(formatted);
        Connection connection = SASOperations.createConnection(executionContext, executionOptions);
        try
        {
            Statement statement = SASOperations.createStatement(executionContext, connection, executionOptions);
            try
            {
                ResultSet resultSet = SASOperations.createTable(executionContext, statement, jdbcStatement);
                try
                {
                    // The rows are copied before the result set, statement and connection are
                    // closed in the finally blocks, so the returned rows stay readable after the
                    // close.
                    CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                    rows.populate(resultSet);
                    return readingNumbersAsInt(rows);
                }
                finally
                {
                    if (resultSet != null)
                    {
                        resultSet.close();
                    }
                }
            }
            finally
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
        }
        finally
        {
            if (connection != null)
            {
                connection.close();
            }
        }
    }

    /**
     * Wraps copied rows so that getInt also reads the numbers SAS hands back as doubles (such as
     * _TYPE_), which the copy would only parse from their text.
     */
    private static ResultSet readingNumbersAsInt(final CachedRowSet rows)
    {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
            (proxy, method, args) -> {
                // Only getInt with a single argument is intercepted. Every other call goes to the
                // copied rows unchanged.
                if (method.getName().equals("getInt") && args != null && args.length == 1)
                {
                    // The argument is either a column name or a 1-based column index.
                    Object value = (args[0] instanceof String) ? rows.getObject((String) args[0]) : rows.getObject(((Integer) args[0]).intValue());
                    if (value instanceof Number)
                    {
                        // Fractions are truncated, so a _TYPE_ read as 5.0 gives 5. A value that
                        // is not a Number falls through to the copy's own getInt.
                        return Integer.valueOf(((Number) value).intValue());
                    }
                }
                try
                {
                    return method.invoke(rows, args);
                }
                catch (InvocationTargetException e)
                {
                    // The cause is rethrown so callers see the SQLException itself. Otherwise it
                    // would arrive wrapped in an undeclared exception.
                    throw e.getCause();
                }
            });
    }

    /**
     * Reads the _TYPE_ of the current row of a tuple table.
     *
     * @param rs the rows, positioned on a row.
     * @param categoryCount the number of category columns before _TYPE_.
     * @return the _TYPE_ value.
     * @throws SQLException if the value cannot be read.
     */
    public static int readTypeValue(ResultSet rs, int categoryCount) throws SQLException
    {
        try
        {
            // Any SQLException from reading by name falls back to reading by position.
            return rs.getInt("_TYPE_");
        }
        catch (SQLException e)
        {
            // a table without the named column has _TYPE_ right after its categories
            return rs.getInt(categoryCount + 1);
        }
    }

    /**
     * Reads the category values of the current row of a tuple table into the names and labels of
     * the tuple elements.
     *
     * @param rs the rows, positioned on a row.
     * @param elementNames receives the values.
     * @param elementLabels receives the values as labels.
     * @param categoryCount the number of category columns.
     * @param totalTypeValue the _TYPE_ of the row.
     * @param axisInfo the axis of the tuple table.
     * @throws SQLException if a value cannot be read.
     */
    public static void readTupleValues(ResultSet rs, String[] elementNames, String[] elementLabels, int categoryCount,
        int totalTypeValue, ROLAPBuilderInformation.AxisInformation axisInfo) throws SQLException
    {
        int[] categoryIndices = axisInfo.getCategoryIndices();
        int totalCategoryCount = axisInfo.getROLAPBuilderInformation().getCategoryCount();
        for (int i = 0; i < categoryCount; i++)
        {
            String value;
            // Positions beyond the axis indices are always read from the row.
            if (i < categoryIndices.length && ROLAPUtil.isAbsentColumn(categoryIndices[i], totalTypeValue, totalCategoryCount))
            {
                // replaced by a total label afterwards
                value = "";
            }
            else
            {
                // The categories are the first columns, and JDBC counts from 1.
                value = handleMissing(rs.getString(i + 1));
            }
            elementNames[i] = value;
            elementLabels[i] = value;
        }
    }

    /**
     * Turns a value read from SAS into the value of a tuple element or a cell.
     *
     * @param value the value read, may be null.
     * @return the value without trailing blanks, or MISSING_VALUE for null.
     */
    public static String handleMissing(String value)
    {
        if (value == null)
        {
            // A null value becomes ".", the same value SAS shows for missing.
            return MISSING_VALUE;
        }
        int end = value.length();
        // Only trailing blanks are removed, so "ab  " gives "ab". An all-blank value gives "", not
        // MISSING_VALUE.
        while (end > 0 && value.charAt(end - 1) == ' ')
        {
            end--;
        }
        return value.substring(0, end);
    }
}
