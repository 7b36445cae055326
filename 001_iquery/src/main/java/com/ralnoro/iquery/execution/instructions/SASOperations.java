package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.rio.MVAConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * JDBC access to the workspace server of an execution context: a connection on the context's
 * workspace, statements on it, and the rows of a table or query read through them. Every
 * statement run is noted in the context's running log.
 */
public final class SASOperations {

    /** Connection property telling whether values come formatted. */
    public static final String PROPERTY_APPLY_FORMATS = "applyFormats"; //$NON-NLS-1$

    private static final Logger _logger = Logger.getLogger(SASOperations.class);

    private SASOperations() {
    }

    /**
     * Opens a JDBC connection on the context's workspace.
     *
     * @param context the context, which must hold a workspace
     * @param options the options of the access
     * @return the connection; the caller closes it
     * @throws ExecutionException if the context has no workspace or the connection fails
     */
    public static Connection createConnection(ExecutionContext context, ExecutionOptions options) throws ExecutionException {
        IWorkspace workspace = context.getWorkspace();
        // The JDBC connection runs on the context's workspace, so without one there is nothing to
        // connect to.
        if (workspace == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("SASOperations.createConnection.NoWorkspace.txt")); //$NON-NLS-1$
        }
        Properties properties = new Properties();
        // With no options, values come formatted, so this sets "true" unless the options turn
        // formatting off.
        properties.setProperty(PROPERTY_APPLY_FORMATS, Boolean.toString(options == null || options.isFormatted()));
        try {
            return new MVAConnection(workspace, properties);
        } catch (SQLException e) {
            String msg = IQDataServicesResourceBundle.getStringResource("SASOperations.createConnection.SQLException.txt"); //$NON-NLS-1$
            // The failure is logged here as well as thrown, with the driver's exception attached.
            _logger.error(msg, e);
            throw new ExecutionException(e, msg);
        }
    }

    /**
     * Creates a read-only statement on a connection, scrollable unless the options say
     * otherwise.
     *
     * @param context the context
     * @param connection the connection
     * @param options the options of the access
     * @return the statement; the caller closes it
     * @throws SQLException if the statement cannot be created
     */
    public static Statement createStatement(ExecutionContext context, Connection connection, ExecutionOptions options) throws SQLException {
        // With no options the statement is scrollable, so the rows can be read in any order.
        // Read-only in both cases: rows cannot be updated through it.
        int type = (options == null || options.isScrollable()) ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
        return connection.createStatement(type, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Runs a query on a statement and returns its rows.
     *
     * @param context the context, whose running log notes the query
     * @param statement the statement
     * @param sql the query
     * @return the rows; the caller closes them
     * @throws SQLException if the query fails
     */
    public static ResultSet createTable(ExecutionContext context, Statement statement, String sql) throws SQLException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Reading rows: " + sql); //$NON-NLS-1$
        }
        // The query is logged before it runs, so a failing query still appears in the running log;
        // each entry ends with ";" and a newline.
        context.appendRunningLog("/* JDBC */ " + sql + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return statement.executeQuery(sql);
    }
}
