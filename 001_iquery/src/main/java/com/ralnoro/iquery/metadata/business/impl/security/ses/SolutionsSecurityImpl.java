/*
 * Answers table-access, column-access and row-filter questions by sending table-information
 * requests through an event broker found by remote discovery. It only does so for tables whose
 * metadata object carries a "HonorTableSecurity" extension set to Y. isDataAccessible and
 * getDataFilter first check static caches kept per session and per table; on a miss they call
 * getTableInfo, which runs doInit to gather login data, the broker and an optional remote entity
 * key, then builds, sends and parses a request. Brokers and remote contexts also sit in a shared
 * session-dependent cache, which getTableInfo, the session-end listener, finalization and
 * disabling entity-key mode all tear down again.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.AbstractSecurityImpl;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.MetadataSourceFactory;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.ServiceLoader;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.events.EventFactory;
import com.ralnoro.services.events.EventInterface;
import com.ralnoro.services.events.broker.EventBrokerServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Default security broker implementation for custom sas solutions security service.
 * <p>
 * This class will look up an event broker service that provides a more
 * detailed column/row security model.
 * 
 */
public final class SolutionsSecurityImpl extends AbstractSecurityImpl implements DataSecurityInterface {
    /**
     * Bit flags for the action argument of getTableInfo; they can be OR-ed together, and
     * newTableInfoServiceRequest turns each set bit into one entry of the request's action list.
     */
    public static final int TABLEINFO_ACTION_GET_IS_AUTHORIZED = 1;

    /**
     * Filter flag; getDataFilter requests it on its own.
     */
    public static final int TABLEINFO_ACTION_GET_FILTER = 2;

    /**
     * Columns flag; the column check requests it on its own.
     */
    public static final int TABLEINFO_ACTION_GET_COLUMNS = 4;

    /**
     * Unlock flag; when set, its code goes first in the action list, ahead of the other actions.
     * Nothing in this class passes it.
     */
    public static final int TABLEINFO_ACTION_UNLOCK_SESSION = 8;

    /**
     * Equals 7, the three query flags together; the unlock flag is not part of it.
     */
    public static final int TABLEINFO_ACTION_GET_ALL = TABLEINFO_ACTION_GET_IS_AUTHORIZED | TABLEINFO_ACTION_GET_FILTER
            | TABLEINFO_ACTION_GET_COLUMNS;

    // Use entity key to talk to the service
    private boolean _useSessionContextEntityKey = true;

    // Local cache lookup key
    static final String CACHED_EVENT_BROKER_LOOKUP_KEY = EventBrokerServiceInterface.class.getName();

    /**
     * Broker used by getTableInfo. Once set it stays on the instance, because the teardown methods
     * clear only the shared cache entry and not this field.
     */
    private EventBrokerServiceInterface _eventBroker;

    /**
     * Remote entity key sent instead of user credentials when entity-key mode is on. It is cleared
     * after every getTableInfo call, so the next doInit fetches a new one.
     */
    private String _sessionEntityKey;

    /**
     * Lock ID sent with the entity key, built in doInit as "SolutionsSecurityImpl -
     * userid@domain".
     */
    private String _sessionLockID;

    // User Login Information
    private String _userid;

    /**
     * Password from the user's login; this class logs it only as "****".
     */
    private String _password;

    private String _domain;

    /**
     * Host and port (next field) of the metadata server, used to build the metadata source for
     * remote discovery.
     */
    private String _host;

    private String _port;

    /**
     * Repository name given at construction, passed to the metadata source lookup and shown in
     * login-failure messages. The constructor rejects null.
     */
    private String _foundationRepository;

    /**
     * Remote user/session context held by this instance while set; cleanupRemoteSession closes it
     * and drops its cache entry.
     */
    private SolutionsRemoteContext _remoteSessionAndUserContext = null;

    /**
     * Cache key under which the remote context was looked up or stored, kept so
     * removeCachedSessionAndUserContext removes the same entry later.
     */
    private String _remoteSessionAndUserContextCacheKey = null;

    /**
     * Static cache shared by all instances, holding brokers and remote contexts per session
     * context; entries stored with a listener are torn down when that session ends.
     */
    private static final SessionContextDependentCache _cachedSessionObjects = SessionContextDependentCache
            .getNewInstance();

    /**
     * Static map from session entity key to a map from fully qualified table name to the list of
     * authorized column names. The outer map is synchronized; the inner HashMaps are guarded by
     * locking the outer map in getCachedObject and putCachedObject.
     */
    private static Map _contextsToAuthorizedColumns = Collections.synchronizedMap(new HashMap());

    /**
     * Same two-level layout, holding each table's filter text; an empty string stands for "no
     * filter" so it still counts as a cache hit.
     */
    private static Map _contextsToTableFilters = Collections.synchronizedMap(new HashMap());

    /**
     * Same two-level layout, holding one Boolean per table for table-level access.
     */
    private static Map _contextsToTableAuthorizations = Collections.synchronizedMap(new HashMap());

    private static final Logger _logger = Logger.getLogger(SolutionsSecurityImpl.class);

    /**
     * Requires a repository name; a null one is logged and rejected with a MetadataException.
     * Nothing remote is contacted here; that waits for the first getTableInfo call.
     */
    public SolutionsSecurityImpl(SessionContextInterface session, String foundationRepository) throws MetadataException {
        super(session);
        _foundationRepository = foundationRepository;
        if (foundationRepository == null) {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNoFoundation.txt");
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
    }

    // Cleans up the remote session, the cached broker and the session entity key when finalized
    @Override
    protected void finalize() throws Throwable {
        // Runs the same three teardown steps as getTableInfo's finally block, for this instance's
        // session context, before the superclass finalizer.
        cleanupRemoteSession();
        removeCachedSecurityBroker(getSessionContext());
        cleanupSessionEntityKey();
        super.finalize();
    }

    /**
     * Prepares what getTableInfo needs and returns the broker, in three guarded stages. It reads
     * login details if _userid is unset. It finds a broker if none is held, trying the session
     * cache and then a new discovery lookup. It fetches a remote entity key if that mode is on and
     * no key is held. It is synchronized so concurrent callers on one instance do not fill the
     * fields twice, and every failure is logged and rethrown as MetadataException.
     */
    synchronized EventBrokerServiceInterface doInit(SessionContextInterface session) throws MetadataException {
        boolean useEntityKey = isSessionContextEntityKeyAccessEnabled();
        DiscoveryServiceInterface discoveryService = DiscoveryService.defaultInstance();
        UserContextInterface userContext;
        try {
            userContext = session.getUserContext();
            if (_logger.isDebugEnabled()) {
                _logger.debug("found user context=" + userContext);
            }
        } catch (RemoteException e) {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingUserContext.txt");
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString(), e);
            }
            throw new MetadataException(msg, e);
        }

        if (_userid == null) {
            // The array is read by position: 0 userid, 1 password, 2 domain, 3 host, 4 port.
            String[] loginInformation = getLoginInformation(userContext);
            if (_logger.isDebugEnabled()) {
                // A clone is masked, so the debug log never shows the real password while the
                // array used below stays intact.
                String[] maskedLogin = (String[]) loginInformation.clone();
                maskedLogin[1] = "****";
                _logger.debug("Found user login=" + Arrays.asList(maskedLogin));
            }

            _userid = loginInformation[0];
            _password = loginInformation[1];
            _domain = loginInformation[2];
            _host = loginInformation[3];
            _port = loginInformation[4];

            if (_logger.isDebugEnabled()) {
                _logger.debug("From User Login> userid: " + _userid + " pass: ****, domain: " + _domain
                        + ", host:" + _host + ", port:" + _port);
            }

            // All five values are needed: the broker lookup uses host, port, user and password,
            // and the credential form of the request uses user, password and domain.
            if (_host == null || _port == null || _userid == null || _password == null || _domain == null) {
                MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingSessionContextLogin.txt");
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(msg.toString());
                }
                throw new MetadataException(msg);
            }
        }
        if (_eventBroker == null) {
            // A broker already cached for this session, by an earlier instance or call, is reused
            // before any discovery lookup.
            _eventBroker = getCachedEventBroker(session);
            if (_eventBroker == null) {
                try {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Getting Event Broker> host=" + _host + ", port=" + _port + ", user=" + _userid
                                + ", pwd=****, domain=" + _domain + ", repos=" + _foundationRepository);
                    }
                    _eventBroker = newEventBroker(discoveryService, _userid, _password, _domain, _host, _port,
                            _foundationRepository);
                } catch (Throwable e) {
                    MessageFormatter msg = getMessageFormatter(
                            "SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceLoginFailed.txt", new Object[] {
                                    _host, _port, _userid, _foundationRepository });
                    if (_logger.isEnabledFor(Level.ERROR)) {
                        _logger.error(msg.toString(), e);
                    }
                    throw new MetadataException(msg, e);
                }
                // Discovery may find no broker and return null; that case is reported with the
                // same message as a thrown failure.
                if (_eventBroker == null) {
                    MessageFormatter msg = getMessageFormatter(
                            "SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceLoginFailed.txt", new Object[] {
                                    _host, _port, _userid, _foundationRepository });
                    if (_logger.isEnabledFor(Level.ERROR)) {
                        _logger.error(msg.toString());
                    }
                    throw new MetadataException(msg);
                }
                // Cached under the interface's class name, so other instances on this session can
                // skip discovery until the entry is removed.
                putCachedEventBroker(session, _eventBroker);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("broker=" + _eventBroker);
                    _logger.debug("disc (after broker): " + discoveryService);
                }
            }
        }
        // Without entity-key mode no remote context is made, and the request carries userid,
        // password and domain instead.
        if (useEntityKey && _sessionEntityKey == null) {
            _sessionEntityKey = null; // just to be safe
            try {
                _sessionEntityKey = newRemoteEntityKey(discoveryService, _userid, _password, _domain, userContext);
                _sessionLockID = "SolutionsSecurityImpl - " + _userid + "@" + _domain;
            } catch (Exception e) {
                // On failure, any remote context already taken or built is closed and uncached so
                // the next call starts over; the key stays null, so this block runs again.
                cleanupRemoteSession();
                // keep _sessionEntityKey null
                MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingRemoteEntityKey.txt",
                        new Object[] { _userid, _domain });
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(msg.toString(), e);
                }
                throw new MetadataException(msg, e);
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("entity=" + _sessionEntityKey + ", lockid=" + _sessionLockID);
                _logger.debug("disc (after entity): " + discoveryService);
            }
        }
        return _eventBroker;
    }

    /**
     * Table-level access check; tables without the honor flag are always accessible. Otherwise it
     * consults the per-session Boolean cache and, on a miss, asks the service with only the
     * authorization action and caches the answer. If the session entity key cannot be read, the
     * cache is skipped and every call asks the service.
     */
    @Override
    protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException {
        boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable);
        if (!isHonorTableSecurityEnabled) {
            return true;
        }
        TableInfoServiceResponse infoResponse;
        SessionContextInterface session = getSessionContext();
        Boolean isAuthorized = (Boolean) getCachedObject(session, dataSourceTable, _contextsToTableAuthorizations);
        if (isAuthorized == null) {
            infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_IS_AUTHORIZED, session);
            boolean tableAuthorized = infoResponse.isAuthorized();
            isAuthorized = new Boolean(tableAuthorized);
            putCachedObject(session, dataSourceTable, _contextsToTableAuthorizations, isAuthorized);
        }
        return isAuthorized.booleanValue();
    }

    /**
     * Column-level access check. After the honor-flag test it picks the column's identifying name
     * and denies the column if its table is denied. It then checks the name against the table's
     * authorized column list, loaded from the service with the columns action on a cache miss.
     */
    @Override
    protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
        SessionContextInterface session = getSessionContext();

        String dbmsName = qualifiedColumn.getDbmsName();
        String sasName = qualifiedColumn.getSasName();
        String label = qualifiedColumn.getLabel();

        if (_logger.isDebugEnabled()) {
            _logger.debug(new StringBuilder().append("called isDataAccessible for ").append(
                    qualifiedColumn.getIdentityString()).append(" dbmsName=[").append(dbmsName).append("]").append(" sasName=[").append(sasName).append(
                    "]").append(" label=[").append(label).append("]").toString());
        }

        DataSourceTable dataSourceTable = qualifiedColumn.getDataSource();
        boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable);
        if (!isHonorTableSecurityEnabled) {
            return true;
        }

        // The first non-blank of dbmsName, sasName and label wins; for example, dbmsName "  " with
        // sasName "AGE" gives "AGE". The chosen value is compared untrimmed.
        String columnName = null;
        if ((dbmsName != null) && (dbmsName.trim().length() != 0)) {
            columnName = dbmsName;
            if (_logger.isDebugEnabled())
                _logger.debug("using dbmsName=[" + dbmsName + "]");
        } else if ((sasName != null) && (sasName.trim().length() != 0)) {
            columnName = sasName;
            if (_logger.isDebugEnabled())
                _logger.debug("using sasName=[" + sasName + "]");
        } else if ((label != null) && (label.trim().length() != 0)) {
            columnName = label;
            if (_logger.isDebugEnabled())
                _logger.debug("using label=[" + label + "]");
        } else {
            // no identifying data in qualified column so deny access
            return false;
        }

        if (!isDataAccessible(dataSourceTable))
            return false; // column belongs to table that is flagged not accessible so deny column
        // A list is cached even when empty, so a table with no authorized columns is not asked
        // again for other columns in the same session.
        List authorizedColumns = (List) getCachedObject(session, dataSourceTable, _contextsToAuthorizedColumns);
        if (authorizedColumns == null) {
            TableInfoServiceResponse infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_COLUMNS, session);
            authorizedColumns = ListUtils.newCOWList();
            List columns = infoResponse.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                ColumnTO column = (ColumnTO) columns.get(i);
                String authorizedColumn = column.getName();
                authorizedColumns.add(authorizedColumn);
            }
            putCachedObject(session, dataSourceTable, _contextsToAuthorizedColumns, authorizedColumns);
        }
        if ((authorizedColumns == null) || (authorizedColumns.size() == 0)) {
            return false;
        } else {
            // Exact, case-sensitive String match against the names the service returned.
            return authorizedColumns.contains(columnName);
        }
    }

    /**
     * Row filter for a table, or an empty string when the honor flag is off. A null filter from
     * the service becomes "" before caching, because getCachedObject returns null for a miss and a
     * cached null would trigger a new request on every call.
     */
    @Override
    protected String getDataFilter(DataSourceTable dataSourceTable) throws MetadataException {
        boolean isHonorTableSecurityEnabled = isHonorTableSecurityEnabled(dataSourceTable);
        if (!isHonorTableSecurityEnabled) {
            return "";
        }
        SessionContextInterface session = getSessionContext();
        String filterText = (String) getCachedObject(session, dataSourceTable, _contextsToTableFilters);
        if (filterText == null) {
            TableInfoServiceResponse infoResponse = getTableInfo(dataSourceTable, TABLEINFO_ACTION_GET_FILTER, session);
            filterText = infoResponse.getFilter();
            if (filterText == null) {
                filterText = "";
            }
            putCachedObject(session, dataSourceTable, _contextsToTableFilters, filterText);
        }
        return filterText;
    }

    /**
     * True only when the table is an OMAResource whose metadata object is a Root carrying the
     * honor extension with value Y; any other table type gives false without a remote call. Errors
     * reading the extensions, checked or not, are rethrown as MetadataException.
     */
    @Override
    public boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException {
        boolean ret = false;
        Table table = dataSourceTable.getTable();
        if (table instanceof OMAResource) {
            OMAResource omaResource = (OMAResource) table;
            CMetadata cMetadata = omaResource.getOMAObject();
            if (cMetadata instanceof Root) {
                Root root = (Root) cMetadata;
                try {
                    ret = isHonorTableSecurityEnabled(root);
                } catch (Throwable e) {
                    MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.txt",
                            new Object[] { dataSourceTable, dataSourceTable.getIntraModelID() });
                    if (_logger.isEnabledFor(Level.ERROR)) {
                        _logger.error(msg.toString());
                    }
                    throw new MetadataException(msg, e);
                }
            }
        }
        return ret;
    }

    /**
     * Scans the Root's extensions and stops at the first whose name matches "HonorTableSecurity"
     * or "Honor Table Security", ignoring case. A null value gives false with an info message, and
     * a trimmed " y " gives true. "N" or an empty value gives false, while any other value, such
     * as "yes", gives false with a warning. No matching extension also gives false.
     */
    private boolean isHonorTableSecurityEnabled(Root rootObject) throws RemoteException, MdException {
        boolean ret = false;
        List extns = AssociationListUtil.get(rootObject.getExtensions(true));
        if ((extns != null) && (extns.size() > 0)) {
            boolean found = false;
            Iterator iter = extns.iterator();
            while (iter.hasNext() && !found) {
                Extension extension = (Extension) iter.next();
                String name = extension.getName();
                if (name.equalsIgnoreCase("HonorTableSecurity") || name.equalsIgnoreCase("Honor Table Security")) {
                    found = true;
                    String value = extension.getValue();
                    if (value == null) {
                        ret = false;
                        MessageFormatter msg = getMessageFormatter(
                                "SolutionsSecurityImpl.InfoHonorTableSecurityValueEmpty.txt", new Object[] { value,
                                        name, rootObject.getName() });
                        if (_logger.isInfoEnabled()) {
                            _logger.info(msg.toString());
                        }
                    } else {
                        value = value.trim();
                        if (value.equalsIgnoreCase("Y")) {
                            ret = true;
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("Found value '" + value + "' for HonorTableSecurity extension '" + name
                                        + "' on OMR object '" + rootObject.getName() + "'.");
                            }
                        } else {
                            ret = false;
                            if ((value.length() > 0) && !value.equalsIgnoreCase("N")) {
                                MessageFormatter msg = getMessageFormatter(
                                        "SolutionsSecurityImpl.WarnHonorTableSecurityValueInvalid.txt", new Object[] {
                                                value, name, rootObject.getName() });
                                if (_logger.isEnabledFor(Level.WARN)) {
                                    _logger.warn(msg.toString());
                                }
                            } else if (_logger.isDebugEnabled()) {
                                _logger.debug("Found value '" + value + "' for HonorTableSecurity extension '" + name
                                        + "' on OMR object '" + rootObject.getName() + "'.");
                            }
                        }
                    }
                }
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("HonorTableSecurity for OMR object '" + rootObject.getName() + "' is " + ret + ".");
        }
        return ret;
    }

    /**
     * Sends one table-information request and returns the parsed reply. doInit must fill the
     * broker, credentials and entity key before the request is built from them. The request
     * becomes the body of a new event, whose serialized form is sent synchronously. The finally
     * block always tears down the remote context, the session's cached broker entry and the entity
     * key, whether or not the send worked, so each call gets a fresh entity key on its next
     * doInit.
     */
    public TableInfoServiceResponse getTableInfo(DataSourceTable dsTable, int action, SessionContextInterface session)
            throws MetadataException {
        // A null session is rejected at once; doInit and the caches key everything on it.
        if (session == null) {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorSessionContextInvalid.txt");
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
        EventInterface event;
        String respString = null;
        try {
            EventBrokerServiceInterface eventBroker = doInit(session);
            TableInfoServiceRequest infoRequest = newTableInfoServiceRequest(session, dsTable, action);
            if (_logger.isDebugEnabled()) {
                _logger.debug("request=" + infoRequest.toString());
            }
            event = newSASSolutionsServiceRequestedEvent();
            event.setBody(infoRequest.toString());

            try {
                // The serialized event is cast to String because the broker takes and returns
                // text; the reply text goes to newTableInfoServiceResponse below.
                respString = eventBroker.sendSyncEvent((String) event.serialize(0));
            } catch (Throwable e) {
                MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorTalkingToHostTable.txt",
                        new Object[] { dsTable, dsTable.getIntraModelID() });
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(msg.toString(), e);
                }
                throw new MetadataException(msg, e);
            }
        } finally {
            _logger.debug("getTableInfo() finally block - Removing remote session from cache, destroy user and session context and cleanup session entity key.");
            cleanupRemoteSession();
            removeCachedSecurityBroker(session);
            cleanupSessionEntityKey();
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("response=" + respString);
        }
        TableInfoServiceResponse infoResponse = newTableInfoServiceResponse(respString);
        if (infoResponse == null) {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.txt", new Object[] {
                    dsTable, dsTable.getIntraModelID() });
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
        // A reply that parses but carries an error flag becomes an exception that includes the
        // service's error text.
        if (infoResponse.isInError()) {
            MessageFormatter msg = getMessageFormatter("SolutionsSecurityImpl.ErrorFromSESGettingTableInfo.txt",
                    new Object[] { dsTable, dsTable.getIntraModelID(), infoResponse.getError() });
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
        return infoResponse;
    }

    /**
     * Builds the request for one table, adding codes for the set bits in a fixed order: unlock 99,
     * authorize 0, filter 1, columns 2. For example, TABLEINFO_ACTION_GET_ALL (7) gives [0, 1, 2]
     * and 9 gives [99, 0]. Credentials come from fields filled by doInit, so doInit must run
     * first: entity key and lock ID in entity-key mode, otherwise userid, password and domain.
     */
    synchronized TableInfoServiceRequest newTableInfoServiceRequest(SessionContextInterface session,
            DataSourceTable dsTable, int action) throws MetadataException {
        boolean useEntityKey = isSessionContextEntityKeyAccessEnabled();

        List actions = ListUtils.newCOWList();

        if ((action & TABLEINFO_ACTION_UNLOCK_SESSION) > 0)
            actions.add(new Integer(99));

        if ((action & TABLEINFO_ACTION_GET_IS_AUTHORIZED) > 0)
            actions.add(new Integer(0));

        if ((action & TABLEINFO_ACTION_GET_FILTER) > 0)
            actions.add(new Integer(1));

        if ((action & TABLEINFO_ACTION_GET_COLUMNS) > 0)
            actions.add(new Integer(2));

        String tableNameString = getFullyQualifiedTableName(dsTable);
        String tableRespository = getRepositoryName(session, dsTable);

        TableInfoServiceRequest request = newTableInfoServiceRequest(tableRespository, tableNameString, actions);
        if (useEntityKey) {
            request.setSessionContext(_sessionEntityKey);
            request.setSessionLockID(_sessionLockID);
        } else {
            request.setUserid(_userid);
            request.setPassword(_password);
            request.setDomain(_domain);
        }
        return request;
    }

    /**
     * Plain request holding repository, table name and action list; no credentials are set here.
     */
    TableInfoServiceRequest newTableInfoServiceRequest(String repository, String table, List actions) {
        TableInfoServiceRequest request = new TableInfoServiceRequest();
        request.setRepository(repository);
        request.setTableName(table);
        request.setActions(actions);
        return request;
    }

    /**
     * Builds the request event with a new VMID identity per call, priority 10 and this class's
     * name as sender. The credentials set on the event are fixed literal strings; the user's real
     * credentials or entity key travel in the request body.
     */
    EventInterface newSASSolutionsServiceRequestedEvent() {
        EventFactory eventFactory = new EventFactory();

        EventInterface event = eventFactory.newEvent("SAS.Solutions.Service.Requested");
        event.setIdentity(new VMID().toString());
        event.setCredentials("name", "password", "domain");
        event.setPriority(10);
        event.setFrom(getClass().getName());
        event.setResponseType("result");

        return event;
    }
    /**
     * Passes fixed values for the software component and the three deployment groups; only the
     * connection data varies between calls.
     */
    private MetadataSourceInterface getMetadataSource_v920(String host, String port, String userid, String password, String repository) throws ServiceException {
        return getMetadataSource("Remote Services", "Core", "Stored Process", "Event", host, port, userid, password, repository);
    }
    
    /**
     * Copies the arguments into the property names the metadata source factory reads, then builds
     * the source. Every value must be non-null because Properties.setProperty rejects null. doInit
     * checks host, port, user and password first, and the constructor stops a null repository.
     */
    private MetadataSourceInterface getMetadataSource(String softwareComponent, String deploymentGroup1, String deploymentGroup2, String deploymentGroup3, 
                                                    String host, String port, String userid, String password, 
                                                    String repository) throws ServiceException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Building Lookup for Metadata Source> host=" + host + ", port=" + port + ", user=" + userid
                    + ", pwd=****, repos=" + repository);
        }

        Properties props = new Properties();
        props.setProperty("software_component", softwareComponent);
        props.setProperty("deployment_group_1", deploymentGroup1);
        props.setProperty("deployment_group_2", deploymentGroup2);
        props.setProperty("deployment_group_3", deploymentGroup3);
        props.setProperty("omr_host", host);
        props.setProperty("omr_port", port);
        props.setProperty("omr_user", userid);
        props.setProperty("omr_password", password);
        props.setProperty("omr_repository", repository);
        

        if (_logger.isDebugEnabled()) {
            // log a copy with the password masked
            Properties loggedProps = new Properties();
            loggedProps.putAll(props);
            loggedProps.setProperty("omr_password", "****");
            _logger.debug("Using props=" + loggedProps);
        }

        MetadataSourceInterface source = MetadataSourceFactory.newMetadataSource(props);
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("Metadata Source Lookup built=" + source);
        }

        return source;
    }

    /**
     * Cuts the response element out of the raw reply, from "<TableInfoServiceResponse " through
     * the closing tag, whose 27 characters are added to the end index. A reply lacking either tag
     * is logged in full and rejected. So is one whose opening tag has no attributes, since it then
     * lacks the trailing space.
     */
    TableInfoServiceResponse newTableInfoServiceResponse(String eventReplyText) throws MetadataException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("EventReply=[" + eventReplyText + "]");
        }
        String bodyText = null;
        int start = eventReplyText.indexOf("<TableInfoServiceResponse ");
        if (start != -1) {
            int end = eventReplyText.indexOf("</TableInfoServiceResponse>", start);
            if (end != -1) {
                bodyText = eventReplyText.substring(start, end + 27);
            }
        }
        if (bodyText == null) {
            MessageFormatter msg = new ArrayMessageFormatter(2, new Object[] {
                    getMessageFormatter("SolutionsSecurityImpl.ErrorCannotParseResponse.txt"), eventReplyText });
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(msg.toString() + "\n" + eventReplyText);
            }
            throw new MetadataException(msg);
        }
        TableInfoServiceResponse infoResponse = new TableInfoServiceResponse(bodyText);
        return infoResponse;
    }

    /**
     * Turning the mode off tears down the remote context, the cached broker and the entity key at
     * once, so later requests carry user credentials. Turning it on only sets the flag, and the
     * next doInit fetches a key.
     */
    public void enableSessionContextEntityKeyAccess(boolean enable) {
        _useSessionContextEntityKey = enable;
        if (!enable) {
            cleanupRemoteSession();
            removeCachedSecurityBroker(getSessionContext());
            cleanupSessionEntityKey();
        }
    }

    public boolean isSessionContextEntityKeyAccessEnabled() {
        return _useSessionContextEntityKey;
    }

    /**
     * Registers the remote discovery services found through the metadata source into the given
     * discovery service, then asks it for an event broker. It may return null when none is found,
     * and doInit checks for that.
     */
    EventBrokerServiceInterface newEventBroker(DiscoveryServiceInterface disc, String userid, String password,
            String domain, String host, String port, String repository) throws InitializationException,
            ServiceNotAvailableException, RemoteException, ServiceException {
        EventBrokerServiceInterface eventBroker = null;
        MetadataSourceInterface source = getMetadataSource_v920(host, port, userid, password, repository);
        ServiceLoader.lookupRemoteDiscoveryServices(source, disc);
        if (_logger.isDebugEnabled()) {
            _logger.debug("discovery service (after lookup remote services): " + disc);
            _logger.debug("Getting Event Broker> host=" + host + ", port=" + port + ", user=" + userid
                    + ", pwd=****, repos=" + repository);
        }
        eventBroker = findEventBrokerService(disc);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Broker found=" + eventBroker);
        }
        return eventBroker;
    }

    /**
     * Returns the entity key of a remote user/session context. It reuses the instance's context,
     * or else one cached for this session under a key such as "<SolutionsRemoteContext class
     * name>-DOM/user1". Failing both, it builds a new one from the discovery service and user
     * context and caches it with a session-end listener.
     */
    String newRemoteEntityKey(DiscoveryServiceInterface disc, String userid, String password, String domain,
            UserContextInterface userContext) throws ServiceException, RemoteException {
        SessionContextInterface session = getSessionContext();
        if (_logger.isDebugEnabled())
            _logger.debug("1.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
        // Reuse any remote user and session contexts we've created
        // for the user
        if (_remoteSessionAndUserContext == null) {

            // The key depends on domain and userid, so different logins on one session keep
            // separate contexts; the field lets cleanup remove the same entry.
            String remoteSessionAndUserContextCacheKey = (SolutionsRemoteContext.class.getName() + "-" + domain + "/" + userid);
            _remoteSessionAndUserContextCacheKey = remoteSessionAndUserContextCacheKey;
            _remoteSessionAndUserContext = getCachedSessionAndUserContext(session, remoteSessionAndUserContextCacheKey);
            if (_logger.isDebugEnabled())
                _logger.debug("2.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
            if (_remoteSessionAndUserContext == null) {
                _remoteSessionAndUserContext = new SolutionsRemoteContext(disc, userContext);
                if (_logger.isDebugEnabled())
                    _logger.debug("3.newRemoteEntityKey() - " + _remoteSessionAndUserContext);
                setCachedSessionAndUserContext(session, _remoteSessionAndUserContextCacheKey,
                        _remoteSessionAndUserContext);
            }
        }

        String remoteEntityKey = _remoteSessionAndUserContext.getRemoteEntityKey();
        if (_logger.isDebugEnabled()) {
            _logger.debug("remote entityKey: " + remoteEntityKey);
        }
        return remoteEntityKey;
    }

    /**
     * Cleans up a potential remote session.
     */
    private synchronized void cleanupRemoteSession() {
        // The cache entry is removed before closing, so the cache does not keep handing out a
        // closed context.
        if (_remoteSessionAndUserContext != null) {
            _logger.debug("cleanup RemoteUserContext and RemoteSessionContext");
            SessionContextInterface session = getSessionContext();
            removeCachedSessionAndUserContext(session);
            _remoteSessionAndUserContext.close();
        }
        // Nulls the field even when it was already null, so newRemoteEntityKey looks up or builds
        // a context next time.
        _remoteSessionAndUserContext = null;
        _logger.debug("Cleaned up remote session at: ");
    }

    /**
     * Cleanup the session entity key
     */
    private synchronized void cleanupSessionEntityKey() {
        // Only the key is cleared; the lock ID stays until doInit builds a new one with the next
        // key.
        _sessionEntityKey = null;
        _logger.debug("Session Entity key cleanup ");
    }

    /**
     * Asks discovery for any service implementing the event broker interface, using a one-class
     * template; the result can be null.
     */
    private static EventBrokerServiceInterface findEventBrokerService(DiscoveryServiceInterface disc)
            throws InitializationException, RemoteException, ServiceException, ServiceNotAvailableException {

        Class[] eventBrokerClasses = new Class[] { EventBrokerServiceInterface.class };
        ServiceTemplate eventTemplate = new ServiceTemplate(eventBrokerClasses);

        if (_logger.isDebugEnabled()) {
            _logger.debug("event broker classes=" + Arrays.asList(eventBrokerClasses));
            _logger.debug("event broker template=" + eventTemplate);
        }

        EventBrokerServiceInterface ebs = (EventBrokerServiceInterface) disc.findService(eventTemplate);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Event Broker Service:" + ebs);
            _logger.debug("discovery service (after broker): " + disc);
        }
        return ebs;
    }

    /**
     * Reads the broker from the shared cache for this session. The key is the same for every
     * instance, so instances sharing a session share one broker entry.
     */
    private synchronized EventBrokerServiceInterface getCachedEventBroker(SessionContextInterface session) {
        EventBrokerServiceInterface cachedBroker;
        // just use the key directly.
        String cacheKey = CACHED_EVENT_BROKER_LOOKUP_KEY;
        cachedBroker = (EventBrokerServiceInterface) _cachedSessionObjects.get(session, cacheKey);
        if (_logger.isDebugEnabled()) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
            _logger.debug("cached broker=" + cachedBroker);
        }
        return cachedBroker;
    }

    /**
     * A cache failure is only logged at debug level; the broker stays in the instance field and
     * the caller carries on.
     */
    private synchronized void putCachedEventBroker(SessionContextInterface session,
            EventBrokerServiceInterface eventBroker) {
        // just use the key directly.
        String cacheKey = CACHED_EVENT_BROKER_LOOKUP_KEY;
        if (_logger.isDebugEnabled()) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
            _logger.debug("caching broker=" + eventBroker);
        }
        try {
            _cachedSessionObjects.put(session, cacheKey, eventBroker);
        } catch (SessionContextDependentCacheException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("could not cache Event Broker", e);
            }
        }
    }

    /**
     * Reads the remote context stored under the login-specific key; null means none was stored yet
     * or it was removed.
     */
    private synchronized SolutionsRemoteContext getCachedSessionAndUserContext(SessionContextInterface session,
            String cacheKey) {
        SolutionsRemoteContext remoteSessionAndUserContext;
        if (_logger.isDebugEnabled()) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
        }
        remoteSessionAndUserContext = (SolutionsRemoteContext) _cachedSessionObjects.get(session, cacheKey);
        if (_logger.isDebugEnabled()) {
            _logger.debug("cached remote session=" + remoteSessionAndUserContext);
        }
        return remoteSessionAndUserContext;
    }

    /**
     * Stores the remote context together with a session-end listener. If the cache rejects the
     * entry, the failure is only logged and no listener is registered for that context.
     */
    private synchronized void setCachedSessionAndUserContext(SessionContextInterface session, String cacheKey,
            SolutionsRemoteContext remoteSessionAndUserContext) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
            _logger.debug("caching remote session=" + remoteSessionAndUserContext);
        }

        try {
            // When the session ends this listener tears down the remote context, broker and key,
            // drops the session's cached table answers, and deregisters itself so it does not
            // fire again.
            SessionContextDependentCache.SessionContextEndListener listener = new SessionContextDependentCache.SessionContextEndListener() {
                // Receives the ending session; the cleanup calls still act on the fields of the
                // instance that created the listener.
                public void sessionEnd(SessionContextInterface session) {
                    _logger.debug("In SessionContextEndListener sessionEnd ");
                    cleanupRemoteSession();
                    removeCachedSecurityBroker(session);
                    _logger.debug("Removed the CachedSessionEndListener.");
                    _cachedSessionObjects.removeSessionContextEndListener(session, this, false);
                    cleanupSessionEntityKey();
                    try {
                        // The same entity key that getCachedObject and putCachedObject use as the
                        // outer key, so all three static caches drop this session's tables.
                        String contextKey = session.getEntityKey();
                        _contextsToAuthorizedColumns.remove(contextKey);
                        _contextsToTableFilters.remove(contextKey);
                        _contextsToTableAuthorizations.remove(contextKey);
                    } catch (RemoteException e) {
                        // the entries cannot be found without the key
                    }
                }
            };
            _cachedSessionObjects.put(session, cacheKey, remoteSessionAndUserContext, listener);
        } catch (SessionContextDependentCacheException e) {
            _logger.debug("could not cache Remote Session and User Context", e);
        }
    }

    /**
     * Removes the SasSolutionsService Broker
     */
    private synchronized void removeCachedSecurityBroker(SessionContextInterface session) {
        String cacheKey = CACHED_EVENT_BROKER_LOOKUP_KEY;
        _cachedSessionObjects.removeCachedValue(session, cacheKey);
        if (_logger.isDebugEnabled()) {
            // Logs a fresh lookup after removal, which shows whether the entry is really gone.
            _logger.debug("Remove CachedSecurityBroker - " + _cachedSessionObjects.get(session, cacheKey));
        }
    }

    /**
     * Removes the remote session and user context
     */
    private synchronized void removeCachedSessionAndUserContext(SessionContextInterface session) {
        // The key is set whenever this instance created or took the context from the cache.
        _cachedSessionObjects.removeCachedValue(session, _remoteSessionAndUserContextCacheKey);
    }

    /**
     * Two-level lookup: session entity key first, then fully qualified table name. Returns null
     * for a miss, an unreadable entity key or a table whose name cannot be built, and callers
     * treat null as "ask the service".
     */
    private Object getCachedObject(SessionContextInterface session, DataSourceTable dataSourceTable,
            Map contextTableObjectstMap) {
        String contextKey = null;
        try {
            contextKey = session.getEntityKey();
        } catch (RemoteException e) {
            return null; // would rather not retry call to get IQ session object here
        }
        String tableKey = getTableName(dataSourceTable);
        if (tableKey == null)
            return null;
        Object object = null;
        // The outer map is synchronized but the inner HashMap is not, so reads lock the outer map
        // the same way writes do.
        synchronized (contextTableObjectstMap) {
            Map tableObjects = (Map) contextTableObjectstMap.get(contextKey);
            if (tableObjects != null) {
                object = tableObjects.get(tableKey);
            }
        }
        return object;
    }

    /**
     * Mirror of getCachedObject: creates the per-session inner map on first use, then stores the
     * value. If the entity key or table name is unavailable it returns without storing, and that
     * result simply goes uncached.
     */
    private void putCachedObject(SessionContextInterface session, DataSourceTable dataSourceTable,
            Map contextTableObjectstMap, Object object) {
        String contextKey = null;
        try {
            contextKey = session.getEntityKey();
        } catch (RemoteException e) {
            return; // would rather not retry call to get IQ session object here
        }
        String tableKey = getTableName(dataSourceTable);
        if (tableKey == null)
            return;
        synchronized (contextTableObjectstMap) {
            Map tableObjects = (Map) contextTableObjectstMap.get(contextKey);
            if (tableObjects == null) {
                tableObjects = new HashMap();
                contextTableObjectstMap.put(contextKey, tableObjects);
            }
            tableObjects.put(tableKey, object);
        }
    }

    /**
     * Turns a failure to build the fully qualified name into null, which both cache methods take
     * as "skip the cache".
     */
    private String getTableName(DataSourceTable dataSourceTable) {
        String tableName;
        try {
            tableName = getFullyQualifiedTableName(dataSourceTable);
        } catch (MetadataException e) {
            return null;
        }
        return tableName;
    }
}
