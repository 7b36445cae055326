package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.util.ChainedException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Result of a relational query: the JDBC result set read from the workspace server's
 * connection. A row set (for example the offline cache of the rows) may stand in for the
 * result set towards readers. Closing the result closes the result set, its statement, the
 * statement's connection and a server connection opened for this result alone.
 */
public class TabularResultSet extends AbstractResultSet {

    private static final Logger _logger = Logger.getLogger(TabularResultSet.class);

    /** The JDBC result set of the query. */
    protected ResultSet _resultSet;

    /** Rows handed to readers in place of the result set, or null. */
    private SQLRowSet _rowSet;

    /** Metadata built on first request. */
    private IQResultSetMetaData _iqRsmd;

    /** The statement that produced the result set, or null. */
    private Statement _statement;

    /** The JDBC connection of the statement, or null. */
    private Connection _connection;

    /** Server connection that lives as long as this result, or null. */
    private ConnectionInterface _serverConnection;

    /**
     * Creates the result of a relational query.
     *
     * @param resultSet the JDBC result set
     */
    public TabularResultSet(ResultSet resultSet) {
        _resultSet = resultSet;
        // The statement and its connection are captured while the result set is open. If reading
        // fails, whatever was read before the failure is kept, and close() then closes only what
        // is known.
        if (resultSet != null) {
            try {
                _statement = resultSet.getStatement();
                _connection = (_statement == null) ? null : _statement.getConnection();
            } catch (SQLException e) {
                _logger.debug("The statement of the result set cannot be read; it is left to its owner", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Hands over a server connection that was opened for this result alone; it is closed with
     * the result.
     *
     * @param serverConnection the connection, or null
     */
    public void setServerConnection(ConnectionInterface serverConnection) {
        _serverConnection = serverConnection;
    }

    /**
     * Sets the rows handed to readers in place of the result set.
     *
     * @param rowSet the rows, or null to hand out the result set itself
     */
    public void setRowSet(SQLRowSet rowSet) {
        _rowSet = rowSet;
    }

    /**
     * Returns the rows of the result: the row set when one was set, else the JDBC result set.
     *
     * @return a <code>java.sql.ResultSet</code>
     * @throws ExecutionException never here
     */
    public Object getResultSet() throws ExecutionException {
        // Only readers get the row set; write() and close() always use the JDBC result set.
        return (_rowSet != null) ? _rowSet : _resultSet;
    }

    /**
     * Returns {@link ResultSetInterface#TYPE_TABULAR}.
     *
     * @return 1
     * @throws ExecutionException never here
     */
    public int getType() throws ExecutionException {
        return TYPE_TABULAR;
    }

    /** {@inheritDoc} */
    public IQResultSetMetaData getIQMetaData() throws ExecutionException {
        if (_iqRsmd == null) {
            // The metadata is cached, so a row set set later does not rebuild it. The first of the
            // two getIQMetaData calls decides whether a query is used.
            _iqRsmd = new IQRelationalResultSetMetaData((ResultSet) getResultSet());
        }
        return _iqRsmd;
    }

    /** {@inheritDoc} */
    public IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException {
        if (_iqRsmd == null) {
            _iqRsmd = new IQRelationalResultSetMetaData((ResultSet) getResultSet(), businessQuery);
        }
        return _iqRsmd;
    }

    /**
     * Writes the rows of the JDBC result set as embedded data under the element.
     *
     * @param parentElement the element to write into
     * @throws ExecutionException if the rows cannot be read or written
     */
    @Override
    public void write(Element parentElement) throws ExecutionException {
        try {
            // The rows come from the JDBC result set even when a row set stands in for it.
            EmbeddedData data = new EmbeddedData(_resultSet);
            data.setResultSetDate(getResultSetDate());
            data.write(parentElement);
        } catch (Exception e) {
            // The root cause is logged, but the thrown exception wraps e itself so the whole chain
            // is kept.
            Throwable t = ChainedException.getRootException(e);
            if (t == null) {
                t = e;
            }
            String msg = IQDataServicesResourceBundle.getStringResource("TabularResultSet.write.Exception.txt"); //$NON-NLS-1$
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg, t);
            }
            throw new ExecutionException(e, msg);
        }
        super.write(parentElement);
    }

    /**
     * Closes the result set, its statement and the statement's connection, then reports the
     * closing to the listeners.
     *
     * @throws ExecutionException if the JDBC objects cannot be closed
     */
    @Override
    public void close() throws ExecutionException {
        if (isClosed()) {
            return;
        }
        // Every close step runs even if an earlier one failed. Only the first failure is kept, and
        // it is thrown after super.close(), so the result is marked closed and the listeners are
        // told either way.
        SQLException failure = null;
        try {
            // isClosed() may itself throw; that counts as the first failure.
            if (_resultSet != null && !_resultSet.isClosed()) {
                _resultSet.close();
            }
        } catch (SQLException e) {
            failure = e;
        }
        try {
            if (_statement != null) {
                _statement.close();
            }
        } catch (SQLException e) {
            failure = (failure == null) ? e : failure;
        }
        try {
            if (_connection != null) {
                // Under JDBC, closing the connection also ends any other statement still open on
                // it.
                _connection.close();
            }
        } catch (SQLException e) {
            failure = (failure == null) ? e : failure;
        }
        // The server connection is closed whatever the JDBC steps did. Clearing the field keeps it
        // from being closed twice.
        if (_serverConnection != null) {
            ConnectionResources.close(_serverConnection);
            _serverConnection = null;
        }
        super.close();
        if (failure != null) {
            throw new ExecutionException(failure, IQDataServicesResourceBundle.getStringResource("TabularResultSet.close.SQLException.txt")); //$NON-NLS-1$
        }
    }

    @Override
    public String toString() {
        return "TabularResultSet@" + Integer.toHexString(hashCode()) + "[date=" + getResultSetDate() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
