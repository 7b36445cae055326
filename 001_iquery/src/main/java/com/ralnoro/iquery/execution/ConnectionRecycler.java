package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMCommon.ISessionControlHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.omg.CORBA.SystemException;

/**
 * The <code>ConnectionRecycler</code> class recycles connections based
 * upon a session and establishes an appropriate connection given a NonPersistent
 * <code>DataSelection</code> object.
 * The connections are created based on <code>UserContext</code> and
 * <code>LogicalServer</code> objects.
 *
 */
public class ConnectionRecycler implements java.io.Serializable, SessionContextDependentCache.SessionContextEndListener {
    private int _killTimer = 1;

    private final static String SESSION_CACHE_KEY = "com.ralnoro.iquery.execution.ConnectionRecycler";

    private static final long serialVersionUID = 1L;
    private static final SessionContextDependentCache _sessionCache = SessionContextDependentCache.getNewInstance();


    /**
     * <code>ServerToUserMapping</code> maps connections to server and user.
     */
    protected ServerToUserMapping _connectionMap = new ServerToUserMapping();


    /**
     * <code>ConnectionRecycler</code> constructor
     */
    private ConnectionRecycler() {
        
    }

    /**
     * Gets a connection for <code>DataSelection</code> from the pool of
     * connections or creates a new connection.
     *
     * @param dataSelection
     *       <code>DataSelection</code> object.
     * @param logicalServer
     *       <code>LogicalServer</code> object.
     * @return <code>ConnectionInterface</code> object from the pool of connections
     *       which matches the <code>LogicalServer</code> or <code>DataSelection</code> or a new connection.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ConnectionFactoryException
     *       if there are problems with DataServer access objects.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     */
    public synchronized ConnectionInterface getConnection(DataSelection dataSelection, LogicalServer logicalServer, RetrievalPolicy retrievalPolicy) throws RemoteException, ConnectionFactoryException, ServiceException {
        // The user context comes from the data selection's session. The LogicalServer is resolved
        // to a metadata LogicalServerInterface through that user's auth server before delegating.
        UserContextInterface userContext = dataSelection.getSession().getUserContext();
        LogicalServerInterface lsi = getLogicalServerInterfaceUsingAuthServer(logicalServer, userContext);
        return getConnection(dataSelection, lsi, retrievalPolicy);
    }

    /**
     * Gets a connection for <code>DataSelection</code> from the pool of
     * connections or creates a new connection.
     *
     * @param dataSelection
     *       <code>DataSelection</code> object.
     * @param logicalServer
     *       <code>LogicalServerInterface</code> object.
     * @return <code>ConnectionInterface</code> object from the pool of connections
     *       which matches the <code>LogicalServer</code> or <code>DataSelection</code> or a new connection.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ConnectionFactoryException
     *       if there are problems with DataServer access objects.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     * @throws IllegalArgumentException
     *             if <code>dataSelection</code> is null
     */
    public synchronized ConnectionInterface getConnection(DataSelection dataSelection, LogicalServerInterface logicalServer, RetrievalPolicy retrievalPolicy) throws RemoteException, ConnectionFactoryException, ServiceException {
        // A null dataSelection is rejected first with IllegalArgumentException. Its cause is an
        // ExecutionException carrying the same message. After this check dataSelection is known to
        // be non-null.
        if (dataSelection == null) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.getConnection.NoDataSelection.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        } else {
            if (isOLAPServer(logicalServer)) {
                if (dataSelection == null) {
                    MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.getConnection.NoDataSelection.txt");
                    IllegalArgumentException e = new IllegalArgumentException(msg.toString());
                    e.initCause(new ExecutionException(msg));
                    throw e;
                }
            }
        }

        // The connection locale comes from the data selection's computational locale. The
        // default-locale branch is reached only if dataSelection is null.
        Locale connectionLocale = null;
        if (dataSelection != null) {
            connectionLocale = dataSelection.getComputationalLocale();
        } else {
            connectionLocale = Locale.getDefault();
        }

        return getConnection(dataSelection, logicalServer, retrievalPolicy, connectionLocale);
    }

    /**
     * @param dataSelection - Return associated connection for this <code>DataSelection</code>
     * @param logicalServer - server location
     * @param retrievalPolicy - retrieval query attributes
     * @param locale - connection locale
     * @return
     * @throws RemoteException
     * @throws ConnectionFactoryException
     *             also when the query was cancelled while connecting
     * @throws ServiceException
     * @throws IllegalArgumentException
     *             if retrieval policy is null or unexpected value is retrieved
     *             from <code>RetrievalPolicy.ConnectionConfiguration.getConnectionLifetime</code>
     */
    public synchronized ConnectionInterface getConnection(final DataSelection dataSelection, LogicalServerInterface logicalServer, RetrievalPolicy retrievalPolicy, Locale locale) throws RemoteException, ConnectionFactoryException, ServiceException {
        // ----------------------------------------------------------------------------------------------------------------
        final boolean[] _killedWhileConnecting = { false };
        final DataSelection listenerDs = dataSelection;
        CancelQuerySupport.CancelQueryListener preConnectListener = new CancelQuerySupport.CancelQueryListener() {
            @Override
            public void cancelQueryPerformed(CancelQuerySupport.CancelQueryEvent event) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("cancelQueryPerformed on " + listenerDs + " " + listenerDs.getClass().getName() + "@" + Integer.toHexString(listenerDs.hashCode()) + " before connection complete " + " by event=" + event);
                }
                _killedWhileConnecting[0] = true;
            }

            @Override
            public SessionContextInterface getSession() {
                return listenerDs.getSession();
            }
        };
        // The listener is registered before connecting so that a cancel arriving during the
        // possibly slow connect is not lost. It is unregistered after the connect returns
        // normally. If getCommonConnection throws, the listener stays registered.
        CancelQuerySupport.registerQueryListener(dataSelection, preConnectListener);
        // ------------------------------------------------------------------------------------------------------------

        UserContextInterface userContext = dataSelection.getSession().getUserContext();
        ConnectionInterface connection;
        _logger.debug("Getting connection");
        connection = getCommonConnection(logicalServer, userContext, retrievalPolicy, locale);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Killed while connecting = " + _killedWhileConnecting[0]);
        }
        CancelQuerySupport.unRegisterQueryListener(dataSelection, preConnectListener);
        // On a cancel the connection obtained above is not returned. When the lifetime is 0 it is
        // closed; when the lifetime is 1 it stays in the pool and can be reused by a later request.
        if (_killedWhileConnecting[0]) {
            if (!(connection instanceof UserSessionConnectionDecorator)) {
                close(connection);
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("Cancel before getConnection() completed, detected by " + this.getClass().getName() + "@" + Integer.toHexString(hashCode()));
            }
            // and don't return that connection now that the dataSelection has been cancelled...
            String msg = IQDataServicesResourceBundle.getStringResource("ConnectionRecycler.getConnection.QueryCancelledWhileConnectingToServer.txt");
            ExecutionException e = new ExecutionException(msg, CancelQuerySupport.RC_CANCELLEDQUERY);
            // the cancellation is reported as a ConnectionFactoryException carrying the ExecutionException as cause
            ConnectionFactoryException cfe = new ConnectionFactoryException(msg);
            cfe.initCause(e);
            throw cfe;
        }

        // ------------------------------------------------------------------------------------------------------------

        if (_logger.isDebugEnabled()) {
            _logger.debug("Got connection = " + connection);
            String type = "Relational";
            if (connection instanceof UserSessionConnectionDecorator) {
                ConnectionInterface decoratedConn = ((UserSessionConnectionDecorator) connection).getComponent();
                _logger.debug("   wrapping connection = " + decoratedConn);
                if (decoratedConn instanceof OLAPConnectionResource) {
                    type = "OLAP (decorated)";
                }
            } else {
                if (connection instanceof OLAPConnectionResource) {
                    type = "OLAP";
                }
            }
            
            _logger.debug("Connection is of type: " + type);
        }
        
        return connection;
    }

    /**
     * @param logicalServer
     * @return
     * @throws ServiceException
     * @throws RemoteException
     */
    private boolean isOLAPServer(LogicalServerInterface logicalServer) throws ServiceException, RemoteException {
        // The OLAP check compares the logical server's class identifier with this fixed
        // lower-cased id. Any other identifier, including one that differs only in case, is
        // treated as non-OLAP.
        String olapServerId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6".toLowerCase();
        boolean isOLAPServer;
        isOLAPServer = logicalServer.getClassIdentifier().equals(olapServerId);
        return isOLAPServer;
    }

    /**
     * Closes all connections which match <code>SessionContextInterface</code>.
     *
     * @param sessionContext
     *       <code>SessionContextInterface</code> object.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws IllegalStateException
     *             indicates a severe problem closing DBMS connections (such as DBMS handle leaking).
     */
    public synchronized void closeConnections(SessionContextInterface sessionContext) throws IllegalStateException, RemoteException {
        // This iterates the live view of the pool. Removals happen inside the per-user maps, not
        // in this collection, so the iteration stays valid.
        Collection serverToUserCol = _connectionMap.values();

        // The session is unregistered from cancel support before its connections are closed.
        CancelQuerySupport.unRegisterSession(sessionContext);

        Iterator iter = serverToUserCol.iterator();
        while (iter.hasNext()) {
            UserToDomainMapping userMapping = (UserToDomainMapping) iter.next();
            // Each logical server's user map is keyed by the user's unique id. Only this session's
            // user's connection is closed, and at most one connection is closed per server.
            UserContextInterface userContext = sessionContext.getUserContext();
            if (userMapping.containsKey(userContext)) {
                Object connectionObject = userMapping.getConnection(userContext);
                if (connectionObject instanceof UserSessionConnectionDecorator) {
                    UserSessionConnectionDecorator connection = (UserSessionConnectionDecorator) connectionObject;
                    ConnectionInterface pfsConnection = connection.getComponent();
                    CancelQuerySupport.unRegisterConnection(pfsConnection);
                    CancelQuerySupport.unRegisterConnection(connection);
                    close(pfsConnection);
                } else {
                    ConnectionInterface connection = (ConnectionInterface) connectionObject;
                    CancelQuerySupport.unRegisterConnection(connection);
                    close(connection);
                }
                userMapping.remove(userContext);
            }
        }
    }

    public synchronized void closeResources(SessionContextInterface sessionContext, int options) throws IllegalStateException, RemoteException {
        // 61440 is 0xF000, so only bits 12 to 15 are accepted in options. For example, 0x3000
        // passes and 0x10 is rejected. As a result, the 0x10 cancel-queries bit can never reach
        // cancelConnection through this method.
        int bitMask = 61440;
        if ((options & ~bitMask) != 0) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.closeResources.InvalidOptions.fmt.txt", new Object[] { Integer.toBinaryString(options) });
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }

        // Only the calling session's user is considered under each logical server. Its entry is
        // removed only when closeIfMatchesOptions reports the connection as closed, so a
        // connection whose type is not selected stays pooled.
        Collection serverToUserCol = _connectionMap.entrySet();
        Iterator iter = serverToUserCol.iterator();
        while (iter.hasNext()) {
            Map.Entry suMapEntry = (Map.Entry)iter.next();
            UserToDomainMapping userMapping = (UserToDomainMapping) suMapEntry.getValue();
            UserContextInterface userContext = sessionContext.getUserContext();
            if (userMapping.containsKey(userContext)) {
                Object connectionObject = userMapping.getConnection(userContext);
                boolean closedConnection = false;
                if (connectionObject instanceof UserSessionConnectionDecorator) {
                    UserSessionConnectionDecorator connection = (UserSessionConnectionDecorator) connectionObject;
                    ConnectionInterface pfsConnection = connection.getComponent();
                    // For a decorated pooled connection, the inner connection is closed and the
                    // decorator is unregistered from cancel support as well. Both objects were
                    // registered separately.
                    closedConnection = closeIfMatchesOptions(pfsConnection, options);
                    if (closedConnection) {
                        CancelQuerySupport.unRegisterConnection(connection);
                    }
                } else {
                    ConnectionInterface connection = (ConnectionInterface) connectionObject;
                    closedConnection = closeIfMatchesOptions(connection, options);
                }
                if (closedConnection) {
                    userMapping.remove(userContext);
                }
            }
        }
    }

    /**
     * @param connection
     * @param options
     * @throws IllegalStateException
     * @return whether or not the connection was closed
     */
    private boolean closeIfMatchesOptions(ConnectionInterface connection, int options) throws IllegalStateException {
        boolean closed = false;
        boolean isOLAP = OLAPConnectionInfoUtil.isOLAP(connection);
        try {
            // 0x1000 selects relational connections, 0x2000 selects OLAP connections
            if (((!isOLAP) && ((options & 0x1000) != 0)) || (isOLAP && ((options & 0x2000) != 0))) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Closing " + (isOLAP ? "OLAP" : "relational") + " connection " + connection);
                }
                // cancelConnection already unregisters and closes the connection. The unregister
                // and close that follow repeat those calls on the same object.
                cancelConnection(connection, options);

                CancelQuerySupport.unRegisterConnection(connection);
                close(connection);
                closed = true;
            }
        } catch (SystemException e) {
            if (_logger.isEnabledFor(Level.WARN)) {
                _logger.warn("Problem closing connection " + connection + ", removing and continuing ", e);
            }
            closed = true;
        }
        return closed;
    }


    /**
     * Closes individual connection and removes it from the pool of connections.
     *
     * @param connection
     *       <code>ConnectionInterface</code> object.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws IllegalStateException
     *             if there are problem closing the pfs connection.
     */
    public synchronized void closeConnection(ConnectionInterface connection) throws IllegalStateException, RemoteException, ServiceException {
        // Callers may pass either the decorator or the inner connection. Both are unregistered
        // from cancel support, but only the inner one is closed.
        ConnectionInterface realConnection = connection;
        if (connection instanceof UserSessionConnectionDecorator) {
            UserSessionConnectionDecorator connectionDecorator = (UserSessionConnectionDecorator) connection;
            realConnection = connectionDecorator.getComponent();
        }

        CancelQuerySupport.unRegisterConnection(realConnection);

        if (realConnection != connection) {
            CancelQuerySupport.unRegisterConnection(connection);
        }

        try {
            ConnectionResources.close(realConnection);
        } catch (SystemException e) {
            if (_logger.isEnabledFor(Level.WARN)) {
                _logger.warn("Problem closing connection " + realConnection + ", removing and continuing ", e);
            }
        }

        // Pool entries are removed by identity with the object that was passed in. Passing the
        // inner connection therefore leaves its decorator entry in the pool.
        Iterator iterServerToUserMappings = _connectionMap.entrySet().iterator();
        while (iterServerToUserMappings.hasNext()) {
            Map.Entry serverToUserMapping = (Map.Entry) iterServerToUserMappings.next();
            UserToDomainMapping userMapping = (UserToDomainMapping) serverToUserMapping.getValue();
            if (userMapping != null) {
                Iterator iterUserToConnectionMappings = userMapping.map.entrySet().iterator();
                while (iterUserToConnectionMappings.hasNext()) {
                    Map.Entry userToConnectionMapping = (Map.Entry) iterUserToConnectionMappings.next();
                    ConnectionInterface value = (ConnectionInterface) userToConnectionMapping.getValue();
                    if (value != null) {
                        if (value == connection) {
                            iterUserToConnectionMappings.remove();
                        }
                    }
                }
            }
        }
    }


    /**
     * Cancels and closes an individual connection based on options.
     *
     * @param connection
     *              <code>ConnectionInterface</code> object.
     * @param options
     *       Flags for how to close a connection
     *       <UL>
     *       <LI>Cancel kills active relational queries
     *       <LI>Close OLAP closes OLAP connections
     *       <LI>Close non-OLAP closes non-OLAP (relational) connections
     *       </UL>
     * @throws IllegalStateException
     *             if cancelling the OLAP queries fails.
     */
    synchronized void cancelConnection(ConnectionInterface connection, int options) throws IllegalStateException {
        ConnectionInterface realConnection = connection;
        // Both the passed object and, if it is a decorator, its inner connection are unregistered.
        // Cancel events then no longer target a connection that is about to be closed.
        CancelQuerySupport.unRegisterConnection(connection);
        if (connection instanceof UserSessionConnectionDecorator) {
            realConnection = ((UserSessionConnectionDecorator) realConnection).getComponent();
            CancelQuerySupport.unRegisterConnection(realConnection);
        }

        boolean isOLAP = realConnection instanceof OLAPConnectionResource;

        if (isOLAP) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Canceling OLAP query(s) on connection " + realConnection);
            }
            OLAPConnectionResource olapConnection = (OLAPConnectionResource) realConnection;

            try {
                // For OLAP connections, a failure to cancel running queries is logged and rethrown
                // as IllegalStateException. A failure to close released sessions is only logged.
                olapConnection.cancelAllRunningQueries();
            } catch (IQueryServicesException e) {
                _logger.error("Cancel failed.", e);
                throw new IllegalStateException(e);
            }

            try {
                _logger.debug("Closing unused isessions.");
                olapConnection.closeAllReleasedUnusedISessions();
            } catch (IQueryServicesException e) {
                if (_logger.isEnabledFor(Level.WARN)) {
                    _logger.warn("Problem closing unused connection objects " + this + ", continuing: " + e.getLocalizedMessage(), e);
                }
            }
        } else {
            // 0x10 asks to kill running relational queries on the server
            if ((options & 0x10) != 0) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Canceling relational query(s) on connection " + realConnection);
                }
                org.omg.CORBA.Object obj = realConnection.getObject();
                ISessionControl iSessionControl = ISessionControlHelper.narrow(obj);
                if (iSessionControl != null) {
                    try {
                        iSessionControl.Kill(_killTimer);
                    } catch (GenericError e) {
                        _logger.error("Cancel failed.", e);
                        IllegalStateException e1 = new IllegalStateException(e);
                    }
                }
            }
        }

        close(realConnection);

        // Remove every cache entry that still refers to the closed connection.
        Set userToDomainMappings = new HashSet(_connectionMap.values());
        @SuppressWarnings("unchecked")
        Iterator iter = userToDomainMappings.iterator();
        while (iter.hasNext()) {
            UserToDomainMapping userMapping = (UserToDomainMapping) iter.next();
            Set entrySet = userMapping.entrySet();
            Iterator iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ConnectionInterface cacheValueConnection = (ConnectionInterface)entry.getValue();
                // The match is by identity with the object that was passed in, which may be the
                // decorator rather than realConnection.
                if (cacheValueConnection == connection) {
                    iterator.remove();
                }
            }
        }
    }



    /**
     * Fetches a special connection which needs to have the close() replaced with decrement, if more than one consumer of the same connection obj
     *
     * @param logicalServer
     *       <code>LogicalServerInterface</code> object from the Metadata Server.
     * @param userContextInterface
     *       <code>UserContextInterface</code> object.
     * @return a usable & sharable
     *       <code>ConnectionInterface</code> object
     * @throws IllegalStateException
     *       if there was a problem connecting to PFS servers.
     * @throws ConnectionFactoryException
     *       if there are problems with DataServer access objects.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     */
    private ConnectionInterface fetchNonCloseablePFSConnection(LogicalServerInterface logicalServer, UserContextInterface userContextInterface, Locale locale) throws IllegalStateException, ServiceException, RemoteException, ConnectionFactoryException {
        // Pooled lookup is keyed by the logical server's entity key and then by the user's unique
        // id. There is at most one shared connection per server and user pair.
        ConnectionInterface connection;
        connection = _connectionMap.getConnection(logicalServer, userContextInterface);
        if (connection == null) {
            connection = fetchPFSConnection(logicalServer, userContextInterface, locale);
            // Only pooled connections are wrapped in UserSessionConnectionDecorator. The
            // decorator, not the raw connection, is what is stored and returned.
            connection = new UserSessionConnectionDecorator(connection);
            _connectionMap.addConnection(connection, logicalServer, userContextInterface);
        }
        return connection;
    }

    private ConnectionInterface fetchPFSConnection(LogicalServerInterface omrLogicalServer, UserContextInterface userContextInterface, Locale locale) throws ServiceException, RemoteException, ConnectionFactoryException {
        ConnectionInterface connection;
        connection = open(omrLogicalServer, userContextInterface);
        // Connections to an OLAP server are wrapped in OLAPConnectionResource with the given
        // locale. This is the only place the locale is used. A wrapping failure becomes a
        // ConnectionFactoryException.
        if (isOLAPServer(omrLogicalServer)) {
            try {
                connection = new OLAPConnectionResource(connection, locale);
            } catch (IQueryServicesException e) {
                throw new ConnectionFactoryException(e.getLocalizedMessage(), e);
            }
        }
        return connection;
    }

    /**
     * Converts <code>LogicalServer</code> object from a connection to a
     * <code>LogicalServerInterface</code> object used with the Metadata Server.
     *
     * @param logicalServer
     *       <code>LogicalServer</code> object from a connection.
     * @param user
     *       <code>UserContextInterface</code> object.
     * @return <code>LogicalServerInterface</code> object
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     */
    private LogicalServerInterface getLogicalServerInterfaceUsingAuthServer(LogicalServer logicalServer, UserContextInterface user) throws ServiceException, RemoteException {
        ServerInterface server = user.getAuthServer();
        LogicalServerInterface omrLogicalServer = (LogicalServerInterface) server.factoryProcess(logicalServer);
        return omrLogicalServer;
    }


    /**
     * Get an instance bound to your session.
     *
     * @param sessionContext
     * @return instance for your session
     */
    public static synchronized ConnectionRecycler getInstance(SessionContextInterface sessionContext) throws RemoteException {
        // There is one recycler per session, stored under SESSION_CACHE_KEY. The recycler is also
        // passed as the session-end listener, so sessionEnd closes its connections.
        ConnectionRecycler recycler = (ConnectionRecycler) _sessionCache.get(sessionContext, SESSION_CACHE_KEY);

        if (recycler == null) {
            recycler = new ConnectionRecycler();
            try {
                _sessionCache.put(sessionContext, SESSION_CACHE_KEY, recycler, recycler);
            } catch (SessionContextDependentCacheException e) {
                throw new RemoteException("Unable to add ConnectionRecycler object to session cache", e);
            }
        }

        return recycler;
    }


    //
    // Temporary table name generation
    //
    protected String _temporaryTableName = "A";

    protected int _counter = 0;

    /**
     * This returns "A1", "A2" and so on, counting per recycler instance. The method is
     * synchronized, so concurrent callers never get the same name.
     */
    public synchronized String getNewTemporaryTableName() {
        _counter++;
        return _temporaryTableName + _counter;
    }


    private class ServerToUserMapping implements Serializable {
        private static final long serialVersionUID = 1L;

        private Map map = new HashMap();

        /**
         * Finds, if it exists, the <code>ConnectionInterface</code> related to the
         * <code>LogicalServerInterface</code> and <code>UserContextInterface</code> objects.
         *
         * @param logicalServer
         * @param userContext
         * @return <code>ConnectionInterface</code> if a connection exists, otherwise returns null when not found.
         */
        public ConnectionInterface getConnection(LogicalServerInterface logicalServer, UserContextInterface userContext) throws ServiceException, RemoteException {
            ConnectionInterface connection = null;
            // The outer key is the logical server's entity key. An unknown server yields null, not
            // an exception.
            String key = logicalServer.getEntityKey();
            if (map.containsKey(key)) {
                UserToDomainMapping userMapping = (UserToDomainMapping) map.get(key);
                connection = userMapping.getConnection(userContext);
            }
            return connection;
        }


        public void addConnection(ConnectionInterface connection, LogicalServerInterface logicalServer, UserContextInterface userContext) throws ServiceException, RemoteException {
            String entityKey = logicalServer.getEntityKey();
            UserToDomainMapping userMapping = (UserToDomainMapping) map.get(entityKey);
            if (userMapping == null) {
                userMapping = new UserToDomainMapping();
                map.put(entityKey, userMapping);
            }
            userMapping.addConnection(connection, userContext);
        }

        public Set entrySet() {
            return map.entrySet();
        }

        public Collection values() {
            return map.values();
        }
    }


    /**
     * Private inner class that maps client connections to sessions and metadata server.
     */
    private class UserToDomainMapping implements Serializable {
        private static final long serialVersionUID = 1L;

        private Map<String, ConnectionInterface> map = new HashMap<String, ConnectionInterface>();

        /**
         * Finds, if it exists, the <code>ConnectionInterface</code> related to the
         * <code>UserContext</code> object.
         *
         * @param userContext <code>UserContext</code> object.
         * @return <code>ConnectionInterface</code> if a connection exists, otherwise returns null when not found.
         * @throws RemoteException
         */
        public ConnectionInterface getConnection(UserContextInterface userContext) throws RemoteException {
            ConnectionInterface connection = null;
            // The inner key is the user's unique id, so different UserContext objects with the
            // same id share a single connection.
            String key = userContext.getUniqueId();
            if (map.containsKey(key)) {
                connection = map.get(key);
            }
            return connection;
        }

        /**
         * Use to map user and connection.
         *
         * @param connection <code>ConnectionInterface</code> object.
         * @param userContext <code>UserContext</code> object.
         * @throws RemoteException
         */
        public void addConnection(ConnectionInterface connection, UserContextInterface userContext) throws RemoteException {
            // Adding a connection replaces any connection already stored for this user without
            // closing it.
            map.put(userContext.getUniqueId(), connection);
        }

        /**
         * Finds if the <code>UserContext</code> object exits in the mapping.
         *
         * @param userContext <code>UserContext</code> object.
         * @return true if the <code>UserContext</code> object exists in the mapping; otherwise false.
         * @throws RemoteException
         */
        public boolean containsKey(UserContextInterface userContext) throws RemoteException {
            return map.containsKey(userContext.getUniqueId());
        }

        /**
         * Removes the <code>ConnectionInterface</code> object associated with the <code>UserContext</code> object.
         *
         * @param userContext <code>UserContext</code> object.
         * @return the connection object.
         * @throws RemoteException
         */
        public ConnectionInterface remove(UserContextInterface userContext) throws RemoteException {
            return map.remove(userContext.getUniqueId());
        }

        /**
         * Removes the <code>ConnectionInterface</code>.
         *
         * @param connection <code>ConnectionInterface</code> object.
         * @param userContext <code>UserContext</code> object.
         * @throws RemoteException
         */
        public void removeConnection(ConnectionInterface connection, UserContextInterface userContext) throws RemoteException {
            // The connection argument is ignored. Whatever connection is mapped for the user is
            // removed.
            map.remove(userContext.getUniqueId());
        }

        public Set<Map.Entry<String,ConnectionInterface>> entrySet() {
            return map.entrySet();
        }
    }


    /**
     * Gets a connection from the pool of connections or creates a new connection.
     *
     * @param logicalServer
     *       <code>LogicalServer</code> object.
     * @param userContext
     *       <code>UserContext</code> object.
     * @param retrievalPolicy
     *       <code>RetrievalPolicy</code> object.
     * @return <code>ConnectionInterface</code> object from the pool of connections
     *       which matches the <code>LogicalServer</code> or <code>DataSelection</code> or a new connection.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     * @throws GenericError
     *       not likely to be propagated upward.
     * @throws ConnectionFactoryException
     *       if there are problems with DataServer access objects.
     * @throws IllegalArgumentException
     *             if <code>retrievalPolicy</code> is null
     */
    public synchronized ConnectionInterface getWorkspaceConnection(LogicalServer logicalServer, UserContextInterface userContext, RetrievalPolicy retrievalPolicy) throws ServiceException, RemoteException, GenericError, ConnectionFactoryException {
        // assume general locale by default
        Locale connectionLocale = Locale.getDefault();

        // note: locale is only applied to OLAP connections
        return getWorkspaceConnection(logicalServer, userContext, retrievalPolicy, connectionLocale);
    }

    /**
     * Gets a connection from the pool of connections or creates a new connection.
     *
     * @param logicalServer
     *       <code>LogicalServer</code> object.
     * @param userContext
     *       <code>UserContext</code> object.
     * @param retrievalPolicy
     *       <code>RetrievalPolicy</code> object.
     * @param locale
     *       <code>Locale</code> to define locale (for formatting, sorting, capitalization, ...)
     * @return <code>ConnectionInterface</code> object from the pool of connections
     *       which matches the <code>LogicalServer</code> or <code>DataSelection</code> or a new connection.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     * @throws GenericError
     *       not likely to be propagated upward.
     * @throws ConnectionFactoryException
     *       if there are problems with DataServer access objects.
     * @throws IllegalArgumentException
     *             if <code>retrievalPolicy</code> is null
     */
    @SuppressWarnings("deprecation")
    public synchronized ConnectionInterface getWorkspaceConnection(LogicalServer logicalServer, UserContextInterface userContext, RetrievalPolicy retrievalPolicy, Locale connectionLocale) throws ServiceException, RemoteException, GenericError, ConnectionFactoryException {
        LogicalServerInterface lsi;
        lsi = getLogicalServerInterfaceUsingAuthServer(logicalServer, userContext);
        ConnectionInterface connection;
        connection = getCommonConnection(lsi, userContext, retrievalPolicy, connectionLocale);
        return connection;
    }

    /**
     * Gets a connection from the pool of connections or creates a new connection.
     *
     * @param logicalServer
     *       <code>LogicalServerInterface</code> object.
     * @param userContext
     *       <code>UserContextInterface</code> object.
     * @param retrievalPolicy
     *       <code>RetrievalPolicy</code> object.
     * @param locale
     *       <code>Locale</code> to define locale (for formatting, sorting, capitalization, ...)
     * @return <code>ConnectionInterface</code> object from the pool of connections
     *       which matches the <code>LogicalServer</code> or <code>DataSelection</code> or a new connection.
     * @throws RemoteException
     *       when there are problems with the connection to the server.
     * @throws ServiceException
     *       if there is a problem with the Metadata Server connection.
     * @throws GenericError
     *       not likely to be propagated upward.
     * @throws ConnectionFactoryException
     *       if there are problems with DataServer access objects.
     * @throws IllegalArgumentException
     *             if <code>retrievalPolicy</code> is null
     */
    public synchronized ConnectionInterface getWorkspaceConnection(LogicalServerInterface logicalServer, UserContextInterface userContext, RetrievalPolicy retrievalPolicy, Locale connectionLocale) throws ServiceException, RemoteException, GenericError, ConnectionFactoryException {
        ConnectionInterface connection;
        connection = getCommonConnection(logicalServer, userContext, retrievalPolicy, connectionLocale);
        return connection;
    }

    /**
     * @param server
     * @param user
     * @param retrievalPolicy
     * @param connectionLocale
     * @return
     * @throws ServiceException
     * @throws RemoteException
     * @throws ConnectionFactoryException
     * @throws IllegalArgumentException
     *             if retrieval policy is null or unexpected value is retrieved from
     *             <code>RetrievalPolicy.ConnectionConfiguration.getConnectionLifetime</code>
     */
    private ConnectionInterface getCommonConnection(LogicalServerInterface server, UserContextInterface user, RetrievalPolicy retrievalPolicy, Locale connectionLocale) throws ServiceException, RemoteException, ConnectionFactoryException {
        ConnectionInterface connection = null;
        if (retrievalPolicy == null) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.getConnection.NoRetrievalPolicy.txt");
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        } else {
            // Any connection lifetime other than 0 or 1 is rejected with IllegalArgumentException.
            int connectionLifetime = retrievalPolicy.getConnectionConfiguration().getConnectionLifetime();
            // 0 opens a fresh connection, 1 reuses the pooled connection for this server and user
            switch (connectionLifetime) {
                case 0: {
                    connection = fetchPFSConnection(server, user, connectionLocale);
                    break;
                }
                case 1: {
                    // With lifetime 1, an existing pooled connection is returned regardless of the
                    // locale passed in.
                    connection = fetchNonCloseablePFSConnection(server, user, connectionLocale);
                    break;
                }
                default: {
                    MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.getConnection.IllegalArgument.txt");
                    IllegalArgumentException e = new IllegalArgumentException(msg.toString());
                    e.initCause(new ExecutionException(msg));
                    throw e;
                }
            }
        }
        return connection;
    }

    /**
     * @see com.ralnoro.iquery.metadata.impl.SessionContextDependentCache.SessionContextEndListener#sessionEnd(com.ralnoro.services.session.SessionContextInterface)
     *
     * @param session
     *            The <code>SessionContextInterface</code> for a session that is ending.
     */
    @Override
    public void sessionEnd(final SessionContextInterface session) {
        _logger.debug("In SessionContextEndListener sessionEnd");
        // On session end, all 0xF000 option bits are passed, which closes both relational and OLAP
        // connections of this session. Running relational queries are not killed, because the 0x10
        // bit is outside the mask.
        int bitMask = 61440;
        try {
            closeResources(session, bitMask); //when session ends, close all the connections for that session
        } catch (RemoteException e) {
            _logger.error("Unable to close connectoin on session end event", e);
            if (_logger.isDebugEnabled()) {
                _logger.debug(">> " + _connectionMap.toString());
            }
        }
        // The listener is removed even if closing threw RemoteException, so sessionEnd is not
        // retained for that session.
        _sessionCache.removeSessionContextEndListener(session, this, true);
    }

    private void close(ConnectionInterface realConnection) {
        if (_logger.isDebugEnabled()) {
            // At debug level, the stack of every close is logged through an Exception that is not
            // thrown.
            _logger.debug("Close connection = " + realConnection, new Exception("not an error, stack location for ConnectionRecycler based closing of connection = " + realConnection));
        }

        ConnectionResources.close(realConnection);
    }

    private ConnectionInterface open(LogicalServerInterface omrLogicalServer, UserContextInterface userContextInterface) throws ServiceException, RemoteException, ConnectionFactoryException {
        ConnectionInterface realConnection;
        realConnection = ConnectionResources.getConnection(omrLogicalServer, userContextInterface);
        if (_logger.isDebugEnabled()) {
            // At debug level, the stack of every open is logged the same way, to pair opens with
            // closes.
            _logger.debug("Open connection = " + realConnection, new Exception("not an error, stack location for ConnectionRecycler based opening of connection = " + realConnection));
        }
        return realConnection;
    }

    private static final Logger _logger = Logger.getLogger(ConnectionRecycler.class);

}
