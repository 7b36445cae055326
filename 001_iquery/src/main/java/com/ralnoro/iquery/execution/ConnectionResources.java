package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactory;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Opens and closes the resources of the servers: connections to logical servers, MDX sessions
 * on OLAP servers, and the metadata and data set objects over those sessions.
 * <p>
 * A connection to a logical server is made by the connection factory to the server it reaches
 * under the logical server's name (or its entity key): a workspace for a workspace server, an
 * MDX server for an OLAP server.
 */
public final class ConnectionResources {

    private static final Logger _logger = Logger.getLogger(ConnectionResources.class);

    /**
     * Holds static helpers only; never instantiated.
     */
    private ConnectionResources() {
    }

    /**
     * Opens a connection to a logical server for a user.
     *
     * @param logicalServer the logical server
     * @param userContext the user, or null
     * @return the connection
     * @throws ServiceException if the logical server cannot be read
     * @throws RemoteException if the metadata server cannot be reached
     * @throws ConnectionFactoryException if the connection factory reaches no server for the logical server
     */
    public static ConnectionInterface getConnection(LogicalServerInterface logicalServer, UserContextInterface userContext)
            throws ServiceException, RemoteException, ConnectionFactoryException {
        // A null server fails with ConnectionFactoryException rather than a NullPointerException.
        if (logicalServer == null) {
            throw new ConnectionFactoryException(IQDataServicesResourceBundle.getStringResource("ConnectionResources.getConnection.NoServer.txt")); //$NON-NLS-1$
        }
        String serverName = logicalServer.getName();
        // The name is tried first and the entity key only as a fallback. If neither is reachable,
        // the error names the logical server by name only.
        if (!ConnectionFactory.isReachable(serverName)) {
            serverName = logicalServer.getEntityKey();
        }
        if (!ConnectionFactory.isReachable(serverName)) {
            throw new ConnectionFactoryException(IQDataServicesResourceBundle.getMessageString(
                    "ConnectionResources.getConnection.NoServerObject.fmt.txt", new Object[] { logicalServer.getName() })); //$NON-NLS-1$
        }
        // In the shown code the user context is used only for the debug message; the connection is
        // chosen by server alone.
        ConnectionInterface connection = ConnectionFactory.getConnection(serverName);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Opened connection to " + logicalServer.getName() + " for " + ((userContext == null) ? null : userContext.getName())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return connection;
    }

    /**
     * Closes a connection; a failure to close is logged only.
     *
     * @param connection the connection, or null
     */
    public static void close(ConnectionInterface connection) {
        if (connection == null) {
            return;
        }
        // Only RuntimeException is caught and logged. Callers can close in a finally block without
        // masking an earlier exception.
        try {
            connection.close();
        } catch (RuntimeException e) {
            _logger.warn("Problem closing connection " + connection, e); //$NON-NLS-1$
        }
    }

    /**
     * Opens an MDX session on an OLAP server.
     *
     * @param mdxServer the OLAP server
     * @param locale the locale of the session, or null for the server's
     * @return the session
     * @throws GenericError if the server refuses the session
     */
    public static ISession newISession(IMDXServer mdxServer, Locale locale) throws GenericError {
        // The locale is sent as its toString form, e.g. Locale.US as "en_US". A null locale passes
        // null to the server.
        return mdxServer.OpenSession((locale == null) ? null : locale.toString());
    }

    /**
     * Creates a plain metadata interface over an MDX session.
     *
     * @param session the session
     * @return the metadata interface
     * @throws OLAPException if the session's metadata cannot be read
     */
    public static MetadataInterface newOLAPMetadataInterface(ISession session) throws OLAPException {
        return new Metadata(session);
    }

    /**
     * Creates a metadata interface over an MDX session that can be tied to the connection and
     * business model it serves.
     *
     * @param session the session
     * @return the metadata interface
     * @throws OLAPException if the session's metadata cannot be read
     */
    public static IQMetadataInterface newIQMetadata(ISession session) throws OLAPException {
        // Related connection, cache key and business model start as null; callers set them after
        // creation.
        return new SessionMetadata(session);
    }

    /**
     * Creates a data set over an MDX session; its statement is run by
     * <code>executeQuery(String)</code>.
     *
     * @param session the session
     * @param connection the connection the session was opened on, or null
     * @return the data set
     */
    public static IQOLAPDataSetInterface newOLAPDataSet(ISession session, ConnectionInterface connection) {
        return new SessionOLAPDataSet(session, connection);
    }

    /**
     * Metadata over an MDX session, tied to the connection resource, cache key and business
     * model it was made for.
     */
    private static final class SessionMetadata extends Metadata implements IQMetadataInterface {
        private OLAPConnectionResource _relatedConnection;
        private String _cacheKey;
        private BusinessModel _relatedBusinessModel;

        SessionMetadata(ISession session) throws OLAPException {
            super(session);
        }

        public OLAPConnectionResource getRelatedConnection() {
            return _relatedConnection;
        }

        public void setRelatedConnection(OLAPConnectionResource relatedConnection) {
            _relatedConnection = relatedConnection;
        }

        public String getCacheKey() {
            return _cacheKey;
        }

        public void setCacheKey(String cacheKey) {
            _cacheKey = cacheKey;
        }

        public BusinessModel getRelatedBusinessModel() {
            return _relatedBusinessModel;
        }

        public void setRelatedBusinessModel(BusinessModel relatedBusinessModel) {
            _relatedBusinessModel = relatedBusinessModel;
        }
    }

    /**
     * A data set over an MDX session: each statement it is given runs on the session as an OLAP
     * server data set, which then answers the cell and metadata calls.
     */
    private static final class SessionOLAPDataSet implements IQOLAPDataSetInterface {
        private final ISession _session;
        private final ConnectionInterface _connection;
        private OLAPConnectionResource _relatedConnection;
        private BusinessQuery _businessQuery;
        private OLAPDataSet _dataSet;
        private String _queryStatement;
        private int _contextType;
        private Locale _locale;
        /**
         * Settings are stored here and also pushed to the current data set. Each new data set made
         * by executeQuery() gets them too, so they survive re-execution. Read-only starts true.
         */
        private boolean _readOnly = true;
        private PerformanceTuning _performanceTuning;

        SessionOLAPDataSet(ISession session, ConnectionInterface connection) {
            _session = session;
            _connection = connection;
        }

        public OLAPConnectionResource getRelatedConnection() {
            return _relatedConnection;
        }

        public void setRelatedConnection(OLAPConnectionResource relatedConnection) {
            _relatedConnection = relatedConnection;
        }

        public BusinessQuery getBusinessQuery() {
            return _businessQuery;
        }

        public void setBusinessQuery(BusinessQuery businessQuery) {
            _businessQuery = businessQuery;
        }

        /**
         * Cell and metadata calls before the first executeQuery, or after close, throw
         * OLAPException instead of a NullPointerException.
         */
        private OLAPDataSet dataSet() throws OLAPException {
            if (_dataSet == null) {
                throw new OLAPException(IQDataServicesResourceBundle.getStringResource("ConnectionResources.OLAPDataSet.NotExecuted.txt")); //$NON-NLS-1$
            }
            return _dataSet;
        }

        public void executeQuery(String query) throws OLAPException {
            _queryStatement = query;
            executeQuery();
        }

        public void executeQuery() throws OLAPException {
            // The previous data set is closed first, so each wrapper holds at most one open OLAP
            // data set.
            if (_dataSet != null) {
                _dataSet.close();
            }
            // Context type goes into the constructor. A null locale or tuning is not applied,
            // leaving the data set's own default.
            _dataSet = new OLAPDataSet(_session, _queryStatement, _contextType);
            if (_locale != null) {
                _dataSet.setLocale(_locale);
            }
            _dataSet.setReadOnly(_readOnly);
            if (_performanceTuning != null) {
                _dataSet.setPerformanceTuning(_performanceTuning);
            }
        }

        /**
         * Only stores the statement; it runs on the next executeQuery().
         */
        public void setQueryStatement(String queryStatement) throws OLAPException {
            _queryStatement = queryStatement;
        }

        public String getQueryStatement() throws OLAPException {
            return _queryStatement;
        }

        public MetadataInterface getDatabaseMetadata() throws OLAPException {
            return dataSet().getDatabaseMetadata();
        }

        public String getCubeName() throws OLAPException {
            return dataSet().getCubeName();
        }

        public int getContextType() throws OLAPException {
            return _contextType;
        }

        public void setContextType(int value) throws OLAPException {
            _contextType = value;
            if (_dataSet != null) {
                _dataSet.setContextType(value);
            }
        }

        /** The MDX session the data set runs on, as for a plain OLAP data set. */
        public Object getConnection() throws OLAPException {
            return _session;
        }

        /**
         * Not stored. It applies to the current data set only and is lost when executeQuery()
         * creates a new one.
         */
        public void setConnection(Object connection) throws OLAPException {
            dataSet().setConnection(connection);
        }

        public Locale getLocale() throws OLAPException {
            return _locale;
        }

        public void setLocale(Locale locale) throws OLAPException {
            _locale = locale;
            if (_dataSet != null) {
                _dataSet.setLocale(locale);
            }
        }

        public void setReadOnly(boolean isReadOnly) throws OLAPException {
            _readOnly = isReadOnly;
            if (_dataSet != null) {
                _dataSet.setReadOnly(isReadOnly);
            }
        }

        public boolean isReadOnly() throws OLAPException {
            return _readOnly;
        }

        public PerformanceTuning getPerformanceTuning() throws OLAPException {
            return _performanceTuning;
        }

        public void setPerformanceTuning(PerformanceTuning performanceTuning) {
            _performanceTuning = performanceTuning;
            if (_dataSet != null) {
                _dataSet.setPerformanceTuning(performanceTuning);
            }
        }

        public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
            return dataSet().getResultSetMetadata();
        }

        public long getCellCount() throws OLAPException {
            return dataSet().getCellCount();
        }

        public Object[] getCells(long startCell, long endCell) throws OLAPException {
            return dataSet().getCells(startCell, endCell);
        }

        public String[] getFormattedCells(long startCell, long endCell) throws OLAPException {
            return dataSet().getFormattedCells(startCell, endCell);
        }

        public void setCells(long startCell, long endCell, Object[] cellValues) throws OLAPException {
            dataSet().setCells(startCell, endCell, cellValues);
        }

        public void setFormattedCells(long startCell, long endCell, String[] cellValues) throws OLAPException {
            dataSet().setFormattedCells(startCell, endCell, cellValues);
        }

        /**
         * Safe to call twice. The session and the connection stay open; only the data set is
         * closed.
         */
        public void close() throws OLAPException {
            if (_dataSet != null) {
                _dataSet.close();
                _dataSet = null;
            }
        }

        @Override
        public String toString() {
            return "SessionOLAPDataSet[" + _queryStatement + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
