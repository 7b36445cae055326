package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.IMDXAdmin;
import com.ralnoro.iom.SASMDX.IMDXAdminHelper;
import com.ralnoro.iom.SASMDX.IMDXAdmin_1_1;
import com.ralnoro.iom.SASMDX.IMDXAdmin_1_1Helper;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.ISession_1_1Helper;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.NoSuchSession;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.CubeAssociatedISessionContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQISession;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.ISessionCacheContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.StringHolder;

public class OLAPConnectionResource implements ConnectionInterface
{
    /*#############################################
     * #         Static Text  Info             #
     * #############################################
     */
    private static final boolean _cubeFieldInclusion[] =
    {
        true, true, true, true, false, false, true, false, //0
        false, false, false, false, true, false, true, true //8

    };

    /**
     * General logger for this class. Calls that build strings are guarded by isDebugEnabled so
     * message text is not assembled when debug is off.
     */
    private static final Logger _logger = Logger.getLogger (OLAPConnectionResource.class);

    /**
     * Separate performance category; cancelAllRunningQueries times itself only when this logger
     * has debug enabled.
     */
    private static final Logger _perfCLogger = Logger.getLogger ("com.ralnoro.iquery.perf.Connections");

    /**
     * Query statements listed by the session-level fallback are logged under the utility's
     * category, not this class's.
     */
    private static final Logger _olapUtilLogger = Logger.getLogger (OLAPConnectionInfoUtil.class);

    /**
     * Returns an arbitrary string resource from the data services resource bundle.
     *
     * @param key the string resource key
     * @return the message
     */
    protected static String getMessage (final String key)
    {
        // Resource keys are looked up as given; a missing key is handled by the bundle, not here.
        return IQDataServicesResourceBundle.getStringResource (key);
    }

    /*#############################################
    * #         Private Instance Members              #
    * #############################################
    */
    // The connection that is opened and used to create ISessions for olap cube use
    private ConnectionInterface _connection = null;

    //An indicator to indicate that the connection is closed
    private boolean _isClosed = false;
    //indicates which constructor was used.
    private String _constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";

    //if the map session is a metadata_session then used this to do any of the following work for metadata query
    private ISession _olapSchemaISession = null;

    // The connection that is opened for a individual report based on the olap schema used for this query
    private ConnectionInterface _olapSchemaConnection = null;

    /**
     * the cache that maps a cube list with its current unfiltered active isesions associated with each cube list.
     * In the case where this is all a metadata query and there is no filtering that happens on a cube then the
     * default isession is not in the list.  This list might contain inactive isessions that need to be closed down.
     */
    private HashMap _cubeKeyedContainerCache = new HashMap();

    /**
     * the cache that maps each open ISession to the IQISession that tracks the metadata interfaces and
     * IQOLAPDataSet sets connected to it.
     * this cache is used to get ride of any unused hanging ISessions
     **/
    private HashMap _IQISessionContainerCache = new HashMap();

    /**
     * The locale that gives the information needed to be used for this olap schema
     */
    private Locale _locale = null;

    /**
     * The map that is used to off set the metaIntrefaces that are created so that thye can be removed from the pool when done.
     */
    private HashMap _metaIConnectionToSession = new HashMap();

    /**
     * The map that is used to off set the olap data sets that are created so that thye can be removed from the pool when done.
     */
    private HashMap _olapDataSetConnectionToSession = new HashMap();

    /**
     * default open session for this OLAPConnectionResource object
     */
    private ISession _defaultOpenSession = null;
    /**
     * the cache that maps a name with its filter expression and isession to be used in a query. This will contain all open ISessions
     * associated with all queries associated with a single report. There may be many hanging IQOLAPDataSet
     * sets and metadata interfaces connected to a single ISession
     **/
    private HashMap _sessionKeyedContainerCache = new HashMap();

    /**
     *  List of isessions that are left open but are no longer used in a connection.
     */
    private List _sessionsThatAreInactive = new ArrayList();

    /**
     * List of stale isessions that have to be removed from the active isessions of the cube container.
     */
    private List _listToCacheToRemove = new ArrayList();

    /**
     * Used to keep track of what cube has an isession associated to it.
     */
    private IdentityList _cubesWithIsessions = new IdentityList();

    // maps each ISession to its unique identifier
    private HashMap _listOfSessionID = new HashMap();

    /**
     * Admin object used to list and cancel MDX result sets by session id. It is set only by the
     * constructor that takes a Locale; the other constructors leave it null, so cancel paths that
     * use it need that constructor.
     */
    private IMDXAdmin_1_1 _obMDXAdmin_1_1 = null;

    /*#############################################
    * #         Constructor and Setup              #
    * #############################################
    */

    /**
     * Constructor for use for metadata query
     * @param connection the raw connection
     */
    public OLAPConnectionResource (final ConnectionInterface connection) throws ExecutionException
    {
        // Metadata-query variant: it opens its own default session right away, so a failed open
        // fails construction.
        super ();

        _connection = connection;
        // A null business model makes the session take the JVM default locale, because _locale is
        // still null here.
        _defaultOpenSession = createSingleISession (null);

    }

    /**
     * Constructor for use for metadata query
     * @param connection the raw connection
     * @param session the metadata cube connection
     */
    public OLAPConnectionResource (final ConnectionInterface connection, final ISession session)
    {
        super ();
        _connection = connection;
        // The caller's session is used as is. It is not put in the IQISession or id caches, so
        // isISessionBeingUsed reports it as free and cancel finds no id for it.
        _defaultOpenSession = session;
    }


    /*#############################################
     * #         Constructor                 #
     * #############################################
     */
    /**
     * Constructor for use for all other queries outside of the metadata query such as
     * dqaux calls, parent filter queries, or generation of class cubes or groupby only columns
     * @param connection the raw connection
     * @param locale the locale to use for this connection, the default locale if null
     */
    public OLAPConnectionResource (final ConnectionInterface connection, final Locale locale) throws GenerationException
    {
        super ();
        _connection = connection;
        // The locale must be fixed before the default session is opened, because
        // createSingleISession reads _locale.
        if (locale != null)
        {
            _locale = locale;
        }
        else
        {
            _logger.debug ("There is no local passed into this connection object");
            _locale = Locale.getDefault ();
        }

        try
        {
            _defaultOpenSession = createSingleISession (null);
        }
        catch (ExecutionException e)
        {
            // The server error text comes first and the resource text second, matching the
            // two-argument formatter.
            final String[] msgArgs = { e.getLocalizedMessage (), IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPExceptionGetIsession.txt") };
            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
            throw new GenerationException (msF, e);
        }

        //The mdx Admin object that is needed for performing a cancel call.
        IMDXAdmin mdxAdmin = IMDXAdminHelper.narrow (getObject ());
        _logger.debug ("Narrowing the IMDXAdmin object");
        // The admin object is narrowed from the same CORBA object as the connection; if the narrow
        // fails the connection cannot cancel queries, so construction fails.
        if (mdxAdmin == null)
        {
            throw new GenerationException (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadIDMMDXADMObj.txt"));
        }

        // Cancelling needs the 1_1 level of the admin interface; the base interface alone is
        // rejected.
        _obMDXAdmin_1_1 = IMDXAdmin_1_1Helper.narrow (mdxAdmin);

        if (_obMDXAdmin_1_1 == null)
        {
            throw new GenerationException (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadIDMMDXADMObj.txt"));
        }
        else
        {
            _logger.debug ("Narrowing the IMDXAdmin_1_1 object to perform cancel.");
        }
    }

    /**
     * Adds a cube to the cube cache.  If the cube is not in the list then a new cache entry is made.
     * If it is be sure to set the isession as active.
     * @param session the isession associated to a Business  model.
     * @param cubeName the unique name associated to a cube
     * @param cacheSessionkey the isession cache key
     */
    private void addCubeToCache (final ISession session, final String cubeName, final String cacheSessionkey)
    {
        // The first session seen for a cube creates its container. Later sessions are marked
        // active on the existing container under the given key.
        if (!_cubeKeyedContainerCache.containsKey (cubeName))
        {
            CubeAssociatedISessionContainer cubeContainer = new CubeAssociatedISessionContainer (session, cacheSessionkey);

            // Only the put is synchronized; the containsKey check above is not inside the lock.
            synchronized (_cubeKeyedContainerCache)
            {
                _cubeKeyedContainerCache.put (cubeName, cubeContainer);
            }
            // _cubesWithIsessions mirrors the keys of _cubeKeyedContainerCache; the cleanup loops
            // iterate over this list rather than the map.
            _cubesWithIsessions.add (cubeName);

            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("Add to value to cube cache: " + cubeName + cacheSessionkey);
            }
        }
        else
        {
            CubeAssociatedISessionContainer container = (CubeAssociatedISessionContainer) _cubeKeyedContainerCache.get (cubeName);
            container.setISessionActive (session, cacheSessionkey);
            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("Update value in cube cache: " + cubeName + cacheSessionkey);
            }
        }
    }

    /**
     * The schema session can be set only once; a second call throws rather than leaking the first
     * session, which close() is expected to shut.
     */
    public void setOLAPSchemaISession (final ISession isession)
    {
        if (_olapSchemaISession != null)
        {
            throw new IllegalStateException ("OLAP Schema ISession already set on OLAP Connection Resource: " + this);
        }
        _olapSchemaISession = isession;
    }

    /**
     * The connection is checked first, then the session through the one-argument setter, so either
     * one already set makes the call throw.
     */
    public void setOLAPSchemaISession (final ISession isession, final ConnectionInterface connection)
    {
        if (_olapSchemaConnection != null)
        {
            throw new IllegalStateException ("OLAP Schema Connection already set on OLAP Connection Resource: " + this);
        }
        // The session is set before the connection is stored; if the session is already set, the
        // exception leaves the connection field unchanged.
        setOLAPSchemaISession (isession);
        _olapSchemaConnection = connection;
    }

    /*#############################################
     * #         getOpenResultsForISession                 #
     * #############################################
     */
    private UUIDSeqHolder getOpenResultSetsForISession (final ISession session)
    {
        // Session-level fallback for listing queries, used when the admin call fails or the
        // session id is not known to the admin.
        UUIDSeqHolder queryID = new UUIDSeqHolder ();
        final ISession_1_1 session11 = ISession_1_1Helper.narrow (session);
        StringSeqHolder queryStmt = new StringSeqHolder();
        ResultSetTypeSeqHolder resultSetTypes = new ResultSetTypeSeqHolder();
        StringSeqHolder lastUpdateTime = new StringSeqHolder();
        LongSeqHolder sizes = new LongSeqHolder();
        LongSeqHolder totalCells = new LongSeqHolder();
        LongSeqHolder readCells = new LongSeqHolder();

        try
        {
            // Only the query ids are returned. The other holders exist because the IOM call fills
            // all of them.
            session11.ListQueries_2 (queryID, queryStmt, resultSetTypes, lastUpdateTime, sizes, totalCells, readCells);
            if (_olapUtilLogger.isDebugEnabled ())
            {
                _olapUtilLogger.debug (queryStmt.toString ());
            }
        }
        catch (GenericError e)
        {
            if (_logger.isEnabledFor (Level.ERROR))
            {
                // On failure the statement holder may not have been filled, so it is not read here.
                final String msgArgs = "The result set for this query can not get a value from the ISesssion_1_1 IOM call.";
                _logger.error (msgArgs);
            }
            queryID.value = new UUID[0];
        }
        // After a failed call the id holder is set to an empty list, so no open result set is
        // reported.
        if (queryID.value.length > 0)
        {
            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("Any open results using this query statment:" + queryStmt.value[0]);
            }
        }
        return queryID;
    }

    /*#############################################
    * #         getOpenResultsForISession                 #
    * #############################################
    */
    private UUIDSeqHolder getOpenResultSetsForISession (final UUID sessionID, final ISession session)
    {
        // The admin object was narrowed in the constructor; this method only uses it.
        _logger.debug ("Narrowing the IMDXAdmin_1_1 object.");
        UUIDSeqHolder queryID = new UUIDSeqHolder ();
        StringSeqHolder queryStmt = new StringSeqHolder();
        ResultSetTypeSeqHolder resultSetTypes = new ResultSetTypeSeqHolder();
        StringSeqHolder lastUpdateTime = new StringSeqHolder();
        LongSeqHolder sizes = new LongSeqHolder();
        LongSeqHolder totalCells = new LongSeqHolder();
        LongSeqHolder readCells = new LongSeqHolder();

        try
        {
            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("Getting MDX Query for this MDXAdmin and session." + sessionID);
            }
            // The admin lists the queries of a session by its UUID; the id comes from
            // _listOfSessionID or from the session itself.
            _obMDXAdmin_1_1.ListMDXQueries (sessionID, queryID, queryStmt, resultSetTypes, lastUpdateTime, sizes, totalCells, readCells);

            // A freshly created holder is never null; the statements are logged one per line only
            // at debug level.
            if (queryStmt != null)
            {
                if (_logger.isDebugEnabled ())
                {
                    for (int i = 0; i < queryStmt.value.length; i++)
                    {
                        _logger.debug (queryStmt.value[i]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (_logger.isDebugEnabled ())
            {
                _logger.debug (e.getLocalizedMessage (), e);
            }
            queryID = getOpenResultSetsForISession (session);
        }
        return queryID;
    }

    /**
     * Cancels the open result sets of all the ISessions held by this connection object.
     * @throws ExecutionException if an open result set can not be closed.
     */
    public void cancelAllRunningQueries () throws ExecutionException
    {
        // The query text stays empty; the log line at the end of each cancel prints only the
        // session and result-set ids.
        String query = "";
        long start = 0L;
        // Nothing is cancelled after close() has released the base connection.
        if (_connection != null && !_isClosed)
        {
            if (_perfCLogger.isDebugEnabled ())
            {
                ExtraLoggingContexts.debugLogConnectionPerformance ("> Canceling a set of queries: " + this.getClass ().getCanonicalName ());
                start = System.currentTimeMillis ();
            }

            // Only sessions that are active on some cube and tracked in the IQISession cache are
            // cancelled; when no cube is cached, only the default session is.
            List sessionList = getIsessionList ();
            Iterator keysForQueries = sessionList.iterator ();
            ISession session = null;
            UUIDSeqHolder listOfResultSetOpen = null;
            while (keysForQueries.hasNext ())
            {
                session = (ISession) keysForQueries.next ();

                //The session id that should be used to do the holder lookup
                UUID sessionID = (UUID) _listOfSessionID.get (session);
                if (_logger.isDebugEnabled ())
                {
                    _logger.debug ("SessionId that is about to be canceled. " + sessionID);
                }
                if (sessionID == null)
                {
                    if (_logger.isEnabledFor (Level.ERROR))
                    {
                        _logger.error (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadISession.txt"));
                    }
                }

                // A remote session that no longer exists is skipped; calling into it would fail.
                if (!session._non_existent ())
                {
                    if (sessionID == null)
                    {
                        sessionID = session.UniqueIdentifier ();
                    }
                    listOfResultSetOpen = getOpenResultSetsForISession (sessionID, session);
                    if (listOfResultSetOpen != null)
                    {
                        if (listOfResultSetOpen.value.length == 0)
                        {
                            _logger.debug ("No queries are running for this Isession:");
                        }
                        for (int resultIdx = 0; resultIdx < listOfResultSetOpen.value.length; resultIdx++)
                        {
                            final UUID ui = listOfResultSetOpen.value[resultIdx];

                            try
                            {
                                // The normal path: cancel through the admin, which may run while
                                // the session is busy.
                                _obMDXAdmin_1_1.CancelMDXResultSet (sessionID, ui);
                            }
                            catch (final NoSuchSession e)
                            {

                                final ISession_1_1 session11 = ISession_1_1Helper.narrow (session);
                                try
                                {
                                    final UUID[] openResultSetIds = getOpenResultSetsForISession (session11).value;
                                    for (int i = 0; i < openResultSetIds.length; i++)
                                    {
                                        final UUID resultSetOpen = openResultSetIds[i];
                                        if (_logger.isDebugEnabled ())
                                        {
                                            _logger.debug (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResourceOldISessionClose.txt"));
                                        }
                                        session11.CloseResultSet (resultSetOpen);
                                    }
                                }
                                catch (final GenericError closeError)
                                {
                                    // A failure to close even directly is raised to the caller and
                                    // stops cancelling the remaining sessions.
                                    throw new ExecutionException (null, closeError);
                                }
                            }
                            catch (final GenericError e)
                            {
                                final ISession_1_1 session11 = ISession_1_1Helper.narrow (session);
                                try
                                {
                                    final UUID[] openResultSetIds = getOpenResultSetsForISession (session11).value;
                                    for (int i = 0; i < openResultSetIds.length; i++)
                                    {
                                        final UUID resultSetOpen = openResultSetIds[i];
                                        if (_logger.isDebugEnabled ())
                                        {
                                            _logger.debug (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResourceOldISessionClose.txt"));
                                        }
                                        session11.CloseResultSet (resultSetOpen);
                                    }
                                }
                                catch (final GenericError closeError)
                                {
                                    throw new ExecutionException (null, closeError);
                                }
                            }
                            catch (final NO_PERMISSION e)
                            {
                                if (_logger.isEnabledFor (Level.ERROR))
                                {
                                    _logger.error (e.getLocalizedMessage ());
                                }

                                final ISession_1_1 session11 = ISession_1_1Helper.narrow (session);
                                try
                                {
                                    final UUID[] openResultSetIds = getOpenResultSetsForISession (session11).value;
                                    for (int i = 0; i < openResultSetIds.length; i++)
                                    {
                                        final UUID resultSetOpen = openResultSetIds[i];
                                        if (_logger.isDebugEnabled ())
                                        {
                                            _logger.debug (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResourceOldISessionClose.txt"));
                                        }
                                        session11.CloseResultSet (resultSetOpen);
                                    }
                                }
                                catch (final GenericError closeError)
                                {
                                    throw new ExecutionException (null, closeError);
                                }
                            }
                            if (_logger.isDebugEnabled ())
                            {
                                _logger.debug ("Query Canceled : " + query + " : " + sessionID + " : " + ui);
                            }
                        }
                    }
                }
                else
                {
                    if (_logger.isDebugEnabled ())
                    {
                        _logger.debug (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.noSessionToClearOut.txt"));
                    }
                }
            }
        }
        else
        {
            _logger.debug ("The base connection has already been closed and released.");
        }

        // The elapsed time is measured from start, which stays 0 when perf debug was off at entry,
        // so the figure is only meaningful when the flag held throughout.
        if (_perfCLogger.isDebugEnabled ())
        {
            long end = System.currentTimeMillis ();
            ExtraLoggingContexts.debugLogConnectionPerformance ("< done (" + (end - start) + "ms)");
        }
    }

    /**
     * Clear out and close the ISessions held by this connection, except the default open session,
     * and release the resources cached for them.
     */
    public void closeAllReleasedUnusedISessions () throws ExecutionException
    {

        // get an iterator that has all the isessions held by this connection.
        final Iterator keysForQueries = getIsessionList ().iterator ();
        // The session list is a snapshot, so closing sessions does not disturb the iteration.
        while (keysForQueries.hasNext ())
        {
            final ISession session = (ISession) keysForQueries.next ();
            // If it exists and it is not the default open session then we clear out.

            if (!session._non_existent () && (session != null) && !session.equals (_defaultOpenSession))
            {

                try
                {

                    // Cached metadata for the session is dropped before it is closed. A failure
                    // here is only logged so that the close still happens.
                    Metadata.clearCache (session, 2);
                }
                catch (final OLAPException e)
                {

                    if (_logger.isDebugEnabled ())
                    {

                        _logger.debug (e.getLocalizedMessage (), e);
                    }
                }
                // The CORBA reference is released before Close is called on it. A failure of Close
                // is tolerated and only logged.
                session._release ();
                _logger.debug ("ISession is being released. ");

                try
                {

                    session.Close ();
                    _logger.debug ("ISession is being closed. ");
                }
                catch (final GenericError e)
                {

                    // if we have an exception then that is fine.
                    if (_logger.isDebugEnabled ())
                    {

                        _logger.debug (e.getLocalizedMessage (), e);
                    }
                }
            }
            else
            {

                if (_logger.isDebugEnabled ())
                {

                    _logger.debug (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.noSessionToClearOut.txt"));
                }
            }
        }

        // Closes out any resource that is cached to the ISession.

        closeOutISessionResource ();
    }

    /**
     * A new key is put under the lock. A replacement removes and re-puts outside the lock, so the
     * last value given for a key wins.
     */
    private void addISessionToCache (final String key, final ISessionCacheContainer value)
    {

        if (!_sessionKeyedContainerCache.containsKey (key))
        {

            synchronized (_sessionKeyedContainerCache)
            {

                _sessionKeyedContainerCache.put (key, value);
            }
            if (_logger.isDebugEnabled ())
            {

                _logger.debug ("Add to value to Isession cache: " + key);
            }
        }
        else
        {

            _sessionKeyedContainerCache.remove (key);
            _sessionKeyedContainerCache.put (key, value);

            if (_logger.isDebugEnabled ())
            {

                _logger.debug ("Update value in Isession cache: " + key);
            }
        }
    }

    /**
     * Applies the prefilter state cached for the key to the cube.  If no olap values are given they are
     * built from a new metadata interface on the default open session.
     * @throws GenerationException - if the olap value is not provided.
     * @throws ExecutionException if there is an internal error in the open query call.
     */
    public void applyFilterStateOnCube (final BusinessModel model, final String key, final OLAPDataSetInterface dataSet, final OLAPValues olapValues)
            throws ExecutionException,
                GenerationException
    {
        // When olapValues is null, values are built from a fresh metadata interface on the default
        // session, which is done only for DataSelection models. For any other model the values
        // stay null and the three-argument overload throws IllegalArgumentException.
        OLAPValues localOLAPValues = olapValues;
        if (olapValues == null)
        {
            // 65535 is passed as the object-selection argument of getObjects, as elsewhere in this
            // class.
            final List<DataItem> resultItems = model.getObjects (65535, DataItem.class);
            MetadataInterface metaI;
            try
            {
                metaI = ConnectionResources.newOLAPMetadataInterface (_defaultOpenSession);
                if (model instanceof DataSelection)
                {
                    localOLAPValues = new OLAPValues (metaI, resultItems, (DataSelection) model);
                }
            }
            catch (OLAPException e)
            {
                // The key is appended to the message so the failing cache entry can be identified.
                throw new ExecutionException (e, e.getLocalizedMessage () + " " + key);

            }
        }
        applyFilterStateOnCube(model, key, localOLAPValues);
    }

    /**
     * Applies the prefilter state cached for the key to the cube.  If no olap values are given they are
     * built from the given metadata interface.
     * @param model the structure of the DataSelection or InformationMap. This is needed to detect the layout and generate a MDX Query.
     * @param key the cache key of the business model
     * @param metaI the metadata interface used to build the olap values
     * @param olapValues the olap values to apply
     * @throws GenerationException - if the olap value is not provided.
     * @throws ExecutionException if there is an internal error in the open query call.
     */
    public void applyFilterStateOnCube (final BusinessModel model, final String key, final MetadataInterface metaI, final OLAPValues olapValues)
        throws ExecutionException, GenerationException
    {
        // Same as the overload above but reuses the caller's metadata interface; non-DataSelection
        // models still end up with null values.
        OLAPValues localOLAPValues = olapValues;
        if (olapValues == null)
        {
            final List<DataItem> resultItems = model.getObjects (65535, DataItem.class);
            if (model instanceof DataSelection)
            {
                localOLAPValues = new OLAPValues(metaI, resultItems, (DataSelection) model);
            }
        }
        applyFilterStateOnCube(model, key, localOLAPValues);
    }

    /**
     * Applies the prefilter state cached for the key to the ISession of the business model.
     * @param model the structure of the DataSelection or InformationMap. This is needed to detect the layout and generate a MDX Query.
     * @param key the cache key of the business model
     * @param olapValues the olap values to apply
     * @throws GenerationException - if the olap value is not provided.
     * @throws ExecutionException if there is an internal error in the open query call.
     */
    public void applyFilterStateOnCube (final BusinessModel model, final String key, final OLAPValues olapValues)
        throws ExecutionException, GenerationException
    {
        // Use the cache key to find out if we have an filter state to apply.
        if (olapValues == null)
        {
            // Callers must supply values; the null case is rejected before any cache lookup.
            throw new IllegalArgumentException();
        }

        final String cubeName = OLAPConnectionInfoUtil.getCubeName (model);
        // Applying a filter needs the container that storeInformationInCache created for this key;
        // a missing container is an error, not a no-op.
        ISessionCacheContainer container = (ISessionCacheContainer) _sessionKeyedContainerCache.get (key);
        if (container != null)
        {

            final PreFilterDLLGeneration preFilterDLL = container.getPreFilterContainer ();
            if (preFilterDLL == null)
            {
                final String[] msgArgs =
                {
                     key, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilNullPrefilter.txt")
                };
                final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
                throw new ExecutionException (msF);
            }

            // The values were checked for null above, so this always replaces the prefilter's
            // values with the given ones.
            if (olapValues != null)
            {
                preFilterDLL.setOLAPValues (olapValues);
            }

            if (preFilterDLL.getOLAPValues () != null)
            {
                final ISession isession = getBusinessModelISession (key);

                if (_logger.isDebugEnabled ())
                {
                    _logger.debug ("Apply pre-filtered state: " + preFilterDLL.getPreFilterClause ());
                }
                // The cube container has to exist because the session's filtered state is recorded
                // there.
                final CubeAssociatedISessionContainer containerCube = getCubeContainerFromCache (cubeName);
                if (containerCube == null)
                {
                    final String[] msgArgs =
                    {
                         cubeName, key, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilNullPrefilter.txt")
                    };
                    final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
                    throw new ExecutionException (msF);
                }
                else if (getListOfParentFilterStringValue (model).size () > 0)
                {
                    containerCube.setISessionFilter (isession);
                }

                // After the filter is applied the reapply flag is cleared, so isFilterToBeApplied
                // reports false for this key until it is set again.
                preFilterDLL.applyFilter (isession, model);
                container.setReapply (false);
            }
            else
            {
                final String[] msgArgs =
                {
                     key, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilNoOLAPValues.txt")
                };
                final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
                throw new ExecutionException (msF);
            }
        }
        else
        {
            final String[] msgArgs =
            {
                 key, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilNullPrefilter.txt")
            };
            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
            throw new ExecutionException (msF);
        }
    }

    /**
     * Empties one cube's content on a session. With keepOpenResultSetsOnISession true a busy
     * session is refused. With false, every open result set is cancelled first.
     */
    private void clearOutContentsOfSingleISession (
        final ISession session,
        final String cubeName,
        final String schemaName,
        final boolean keepOpenResultSetsOnISession) throws ExecutionException
    {
        try
        {

            // make sure that the isession is not being used
            if (keepOpenResultSetsOnISession)
            {
                // Clearing a session that still has metadata interfaces or data sets open would
                // pull state from under them, so the call fails instead.
                if (isISessionBeingUsed (session))
                {
                    final String[] msgArgs =
                    {
                         cubeName, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResourceUnUsualClearFilterCase.txt")
                    };
                    final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
                    throw new ExecutionException (msF);
                }
            }
            else
            {
                final UUID sessionID = session.UniqueIdentifier ();
                final UUIDSeqHolder listOfResultSetOpen = getOpenResultSetsForISession (sessionID, session);

                // i advances only after a cancel returns; a NoSuchSession ends the loop by
                // exception, and other GenericErrors fall to the outer catch.
                for (int i = 0; i < listOfResultSetOpen.value.length;)
                {
                    final UUID resultSetOpen = listOfResultSetOpen.value[i];

                    if (_logger.isEnabledFor (Level.ERROR))
                    {
                        _logger.error ("Closing resultSet that is left open when it should not be.. " + cubeName);
                    }

                    try
                    {
                        _obMDXAdmin_1_1.CancelMDXResultSet (sessionID, resultSetOpen);
                        i++;
                    }
                    catch (final NoSuchSession e)
                    {
                        throw new ExecutionException (null, e);
                    }
                }
            }

            // The rowset is opened and closed while holding the session's monitor, so two clears
            // on the same session do not interleave.
            synchronized (session)
            {
                // The schema label and cube name pick the cube; an empty first argument is passed
                // as is.
                final ICubeSet cubeSet = session.CubeMetadata ("", schemaName, cubeName, _cubeFieldInclusion);
                cubeSet.Close ();
                if (_logger.isDebugEnabled ())
                {
                    _logger.debug ("Closing rowset: " + cubeSet.toString ());
                }
            }
        }
        catch (final GenericError e)
        {
            throw new ExecutionException (e, IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPGServer.txt"));
        }
        catch (final InvalidMask e)
        {
            throw new ExecutionException (e, IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPIMServer.txt"));
        }
        catch (final EmptySet e)
        {
            throw new ExecutionException (e, IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPEServer.txt"));
        }// end try catch

    }

    /**
     * For any filter state on the cube that is active on the cube out.
     * @param businessModel the business model in which the filter should be removed.
     * @throws ExecutionException
     * @throws MetadataException
     * @throws GenerationException
     */
    private void clearOutFilterStateOnCube (final BusinessModel businessModel, final PreFilterDLLGeneration prefilter, final ISession session, final boolean keepOpenResultSetsOnISession)
            throws ExecutionException,
                MetadataException,
        GenerationException
    {
        // cubeName and schemaName are fetched before the null checks. getCube(...) is dereferenced
        // first, so a model with no cube fails there rather than in the checks below.
        String cubeName = null;

        cubeName = OLAPConnectionInfoUtil.getCubeName (businessModel);
        final String schemaName = OLAPConnectionInfoUtil.getCube (businessModel).getOwningOlapSchema ().getLabel ();

        // A missing cube, session or schema is logged and the method returns without changing any
        // cache.
        if (cubeName == null)
        {

            if (_logger.isEnabledFor (Level.ERROR))
            {
                _logger.error (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.noCubeToClearOut.txt"));
            }
            return;
        }
        else if (session == null)
        {

            if (_logger.isEnabledFor (Level.ERROR))
            {
                _logger.error (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.noSessionToClearOut.txt"));
            }
            return;
        }
        else if (schemaName == null)
        {

            if (_logger.isEnabledFor (Level.ERROR))
            {
                _logger.error (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.noSchemaToClearOut.txt"));
            }
            return;
        }

        // Clearing happens before the cache bookkeeping, so an exception leaves the session's
        // inactive/filtered state unchanged.
        clearOutContentsOfSingleISession (session, cubeName, schemaName, keepOpenResultSetsOnISession);

        final CubeAssociatedISessionContainer containerCube = getCubeContainerFromCache (cubeName);

        // an inactive isession that is cleared out becomes active again

        if (_sessionsThatAreInactive.contains (session))
        {
            _sessionsThatAreInactive.remove (session);
            final String key = MDXGenerationUtil.buildCacheKey (businessModel, _constructor);
            containerCube.setISessionActive (session, key);
        }

        //remove the prefilter from the isession if one was applied
        if ((prefilter != null) && containerCube.isCubeSessionFiltered (session))
        {

            prefilter.removeFilter (session);
            containerCube.setISessionUnFilter (session);
        }
        else
        {
            _logger.debug ("No filter was applied for this ISession, we will continue.  ISession is resolved when the ISession is closed.");
        }
    }

    /*#############################################
    * #      Close (ConnectionInterface Method)       #
    * #############################################
    */
    public void close ()
    {

        // ensure that no keep around isession is resource still around.

        try
        {

            // Sessions and the schema connection are closed before the base connection, because
            // they were opened through it.
            if (_defaultOpenSession != null)
            {

                // The cache is cleared only for a session that still exists; the field is nulled
                // either way.
                if (!_defaultOpenSession._non_existent ())
                {

                    Metadata.clearCache (_defaultOpenSession, 2);

                    _logger.debug ("close the last default Isession");

                    _defaultOpenSession.Close ();
                }
                // Nulling the field makes a second close() skip this block.
                _defaultOpenSession = null;
            }

            if (_olapSchemaISession != null)
            {

                if (!_olapSchemaISession._non_existent ())
                {

                    Metadata.clearCache (_olapSchemaISession, 2);

                    _logger.debug ("close the Isession left opened for the olapSchema connection. ");

                    _olapSchemaISession.Close ();
                }

                _olapSchemaISession = null;
            }

            if (_olapSchemaConnection != null)
            {

                _logger.debug ("close the Connection left opened for the olapSchema connection. ");

                _olapSchemaConnection.close ();

                _olapSchemaConnection = null;
            }

        }
        catch (final OLAPException e)
        {

            // if we have an exception then that is fine.
            if (_logger.isDebugEnabled ())
            {

                _logger.debug (e.getLocalizedMessage (), e);
            }
        }
        catch (final GenericError ge)
        {
            // if we have an exception then that is fine.
            if (_logger.isDebugEnabled ())
            {
                _logger.debug (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.cachedISessionClose.txt"));
                _logger.debug (ge.getLocalizedMessage (), ge);
            }
        }
        _logger.debug ("Closed this OLAPConnectionResource and all its resources");

        // _isClosed makes close() idempotent for the base connection and makes getConnection()
        // return null afterwards.
        if (_connection != null && !_isClosed)
        {
            _connection.close ();
            _isClosed = true;
        }
    }

    /**
     * Removes a previously applied parent filter from the isession of the business model, or
     * moves the business model to a new isession if the current one is being used.
     * @return the isession to use for this business model
     */
    private ISession closePreviousParentFilterDefinition (
        final String key,
        final BusinessModel businessModel,
        final ISessionCacheContainer container,
        final CubeAssociatedISessionContainer cubeContainer,
        final String cubeName,
        final String schema,
        final List currentFilterDefinition
        ) throws
            ExecutionException,
            MetadataException,
            GenerationException
    {

        // Returns either the model's current session with its old filter removed, or a new session
        // when the current one cannot be reused.
        final ISession _session = (container != null) ? container.getISession () : _defaultOpenSession;
        final PreFilterDLLGeneration prefilter = getFullParentFilterObjectForBusinessModel (businessModel, key);

        final List activeIsessions = cubeContainer.getActiveISessions ();

        // if isession has become not active then set to active.

        if (!activeIsessions.contains (_session) && !_sessionsThatAreInactive.contains (_session))
        {

            final ISession tempISession = createSingleISession (businessModel);
            storeInformationInCache (currentFilterDefinition, key, businessModel, tempISession, cubeName, prefilter);
            // This is the session that should be used for the life of the operation
            return tempISession;
        }
        else if (!activeIsessions.contains (_session) && _sessionsThatAreInactive.contains (_session))
        {

            // A parked session is moved back to active on the cube under this key.
            _sessionsThatAreInactive.remove (_session);
            cubeContainer.setISessionActive (_session, key);
        }

        // A busy session is left alone; its filter cannot be cleared while interfaces are open on
        // it.
        if (isISessionBeingUsed (_session))
        {

            final ISession tempISession = createSingleISession (businessModel);
            storeInformationInCache (currentFilterDefinition, key, businessModel, tempISession, cubeName, prefilter);

            // This is the session that should be used for the life of the operation
            return tempISession;
        }

        // Filter out the session for this business model
        clearOutFilterStateOnCube (businessModel, prefilter, _session, true);
        // The key's cache entry is dropped once the filter is gone, since the model now has no
        // parent filter.
        removeCacheEntries (key, cubeName);

        return _session;
    }

    /**
     * Lists the sessions that are both active on some cube and tracked in the IQISession cache.
     */
    public List getIsessionList ()
    {

        final List returnList = new ArrayList ();

        final Set listOfCubes = _cubeKeyedContainerCache.keySet ();

        // With no cube cached, only the default session can be in use, and it is included only if
        // it is tracked.
        if (listOfCubes.size () == 0)
        {

            if (_IQISessionContainerCache.containsKey (_defaultOpenSession))
            {

                returnList.add (_defaultOpenSession);
            }
        }
        else
        {

            final Iterator iterator = listOfCubes.iterator ();
            CubeAssociatedISessionContainer cubeCache;
            String cubeName;
            Iterator sessionIterator;
            // Sessions from all cubes are gathered into one list before the tracking check.
            final IdentityList listOfSessions = new IdentityList ();
            while (iterator.hasNext ())
            {

                cubeName = iterator.next ().toString ();
                cubeCache = getCubeContainerFromCache (cubeName);

                //get all the Isessions in the list and add them to the list

                listOfSessions.addAll (cubeCache.getActiveISessions ());
            }

            IQISession iqISession;
            ISession isessionObject;
            sessionIterator = listOfSessions.toList ().iterator ();

            while (sessionIterator.hasNext ())
            {

                isessionObject = (ISession) sessionIterator.next ();

                if (_IQISessionContainerCache.containsKey (isessionObject))
                {

                    iqISession = (IQISession) _IQISessionContainerCache.get (isessionObject);
                    // The session is read back from its IQISession rather than from the cube list.
                    returnList.add (iqISession.getISession ());
                }
            }
        }
        return returnList;
    }

    /**
     * Releases every tracked IQISession and empties every cache. The default session is released
     * only when no cube is cached.
     */
    private void closeOutISessionResource ()
    {

        final Set listOfCubes = _cubeKeyedContainerCache.keySet ();

        if (listOfCubes.size () == 0)
        {

            if (_IQISessionContainerCache.containsKey (_defaultOpenSession))
            {
                final IQISession iqISession = (IQISession) _IQISessionContainerCache.get (_defaultOpenSession);
                _logger.debug ("IQISession is being released and removed from keyed list. ");
                // The entry is removed before its resources are released, so the cache no longer
                // hands it out.
                _IQISessionContainerCache.remove (_defaultOpenSession);
                iqISession.releaseISessionResources ();

            }
        }
        else
        {

            final Iterator iterator = listOfCubes.iterator ();
            CubeAssociatedISessionContainer cubeCache;
            String cubeName;
            Iterator sessionIterator;
            final IdentityList listOfSessions = new IdentityList ();
            while (iterator.hasNext ())
            {

                cubeName = iterator.next ().toString ();
                cubeCache = getCubeContainerFromCache (cubeName);

                //get all the Isessions in the list and add them to the list

                listOfSessions.addAll (cubeCache.getActiveISessions ());
            }

            IQISession iqISession;
            ISession isessionObject;
            sessionIterator = listOfSessions.toList ().iterator ();

            while (sessionIterator.hasNext ())
            {

                isessionObject = (ISession) sessionIterator.next ();

                if (_IQISessionContainerCache.containsKey (isessionObject))
                {
                    _logger.debug ("IQISession is being released and removed from keyed list. ");
                    iqISession = (IQISession) _IQISessionContainerCache.get (isessionObject);
                    _IQISessionContainerCache.remove (isessionObject);
                    iqISession.releaseISessionResources ();
                }
            }
        }

        _listOfSessionID.clear ();

        // Entries are removed one by one while iterating over a copy, since removing through the
        // live list would disturb the iteration.
        final Iterator cubeSessionIterator = _cubesWithIsessions.toList ().iterator ();
        while (cubeSessionIterator.hasNext ())
        {
            Object obj = cubeSessionIterator.next ();
            _cubesWithIsessions.remove (obj);
        }

        // The map clears come last because the loops above read _cubeKeyedContainerCache and
        // _IQISessionContainerCache.
        _cubeKeyedContainerCache.clear ();
        _IQISessionContainerCache.clear ();
        _listToCacheToRemove.clear ();
        _metaIConnectionToSession.clear ();
        _olapDataSetConnectionToSession.clear ();
        _sessionKeyedContainerCache.clear ();
        _sessionsThatAreInactive.clear ();

        _logger.debug ("Clear out all objects that are in any lists that are stored in this connection object. ");
    }

    /**
     * This will remove ISession that are not in use or have not been inactive.
     * Cache will be updated to get rid of references associated to this ISession and release and resources associated.
     * @throws ExecutionException
     */
    public void closeUnusedConnectionObjects (final String cubeName) throws ExecutionException
    {

        /**
         * Names of the cubes that are left without any active ISession; they are removed from the caches at the end.
         */
        List cubesToDelete = new ArrayList ();

        _logger.debug ("Close down unused connection objects");
        String cubeToCheck = null;
        // The cube list is iterated as a copy, so containers can change during the pass.
        final Iterator cubeIterator = _cubesWithIsessions.toList ().iterator ();
        while (cubeIterator.hasNext ())
        {
            cubeToCheck = (String) cubeIterator.next ();

            final CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer) _cubeKeyedContainerCache.get (cubeToCheck);
            ISession isessiontoClose = null;

            final IdentityList otherPossibleInactiveISession = new IdentityList ();
            // The active list is copied before iterating, because the calls below can change it.
            final List possiblelist = ListUtils.newList (cubeContainer.getActiveISessions ());

            otherPossibleInactiveISession.addAll (possiblelist);

            //first pick out the single ISessions that are not used

            final Iterator it = otherPossibleInactiveISession.toList ().iterator ();
            while (it.hasNext ())
            {

                isessiontoClose = (ISession) it.next ();

                // The default session is never parked or closed here; only free, non-default
                // sessions are.
                if ((isessiontoClose != null) && !isISessionBeingUsed (isessiontoClose) && !isessiontoClose.equals (_defaultOpenSession))
                {

                    String keyOld = null;

                    final List keyOldCache = cubeContainer.getKeyCache (isessiontoClose);
                    if (keyOldCache != null)
                    {

                        final Iterator thedrillthru = keyOldCache.iterator ();
                        keyOld = null;
                        ISessionCacheContainer containerOld;
                        // Keys are read by index ct rather than through the iterator. ct advances
                        // only on the branch with no cached container. The loop ends on the size
                        // check or on a null key.
                        int ct = 0;
                        while (thedrillthru.hasNext ())
                        {

                            keyOld = cubeContainer.getSpecifiKeyCache (isessiontoClose, ct);
                            containerOld = getISessionContainerFromCache (keyOld);

                            if (containerOld != null)
                            {
                                // A filtered session's key is removed from the cube's key list
                                // before its cache entries are dropped.
                                if (cubeContainer.isCubeSessionFiltered (isessiontoClose))
                                {
                                    cubeContainer.removeKeyCache (isessiontoClose, keyOld);
                                }

                                removeCacheEntries (keyOld, cubeToCheck);
                            }
                            else
                            {

                                removeCacheEntries (keyOld, cubeToCheck);
                                if (keyOld == null)
                                {
                                    break;
                                }
                                ct++;
                            }
                            if (ct >= keyOldCache.size ())
                            {
                                break;
                            }
                        }

                        // A parked session is marked unfiltered, so it must be cleared before a
                        // filter is applied to it again.
                        if (!_sessionsThatAreInactive.contains (isessiontoClose) && !isessiontoClose.equals (_defaultOpenSession))
                        {

                            _sessionsThatAreInactive.add (isessiontoClose);
                            cubeContainer.setISessionUnFilter (isessiontoClose);
                        }
                    }
                }
            }
        }
        ISession isessiontoClose = null;

        //get rid of any inactive ISession that are not used.

        final Iterator sessionIterator = _sessionsThatAreInactive.iterator ();

        while (sessionIterator.hasNext ())
        {

            isessiontoClose = (ISession) sessionIterator.next ();

            // A session that became busy since it was parked is skipped; it is not closed.
            if (!isISessionBeingUsed (isessiontoClose) && !isessiontoClose.equals (_defaultOpenSession))
            {
                // The id is dropped so that cancelAllRunningQueries no longer targets this
                // session.
                _listOfSessionID.remove (isessiontoClose);

                final Iterator cubeNameIterator = _cubesWithIsessions.toList ().iterator ();
                while (cubeNameIterator.hasNext ())
                {
                    final String cubeNameFromCubeList = (String) cubeNameIterator.next ();

                    final CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer) _cubeKeyedContainerCache.get (cubeNameFromCubeList);

                    if (cubeContainer != null)
                    {
                        // The session is removed from every cube, not only the one it was parked
                        // under.
                        cubeContainer.removeActiveISession (isessiontoClose);
                        // we need to delete the cubeAssociatedISession container associated to the cube list if there is no more active sessions left on the container
                        if (cubeContainer.getActiveISessions ().size () == 0)
                        {
                            cubesToDelete.add (cubeNameFromCubeList);
                        }
                    }
                }

                final IQISession iqISession;

                if (_IQISessionContainerCache.containsKey (isessiontoClose))
                {
                    _logger.debug ("Finding a single isession that is no longer used.  ");
                    iqISession = (IQISession) _IQISessionContainerCache.get (isessiontoClose);

                    //First remove all the cache entries and make sure the Isession resources are release.
                    _IQISessionContainerCache.remove (isessiontoClose);

                    reportOpenConnectionInAISessionDebugMode (iqISession);

                    if (iqISession != null)
                    {

                        iqISession.releaseISessionResources ();
                    }
                }

                // Close is attempted only on a session that still exists remotely; a close failure
                // is logged and ignored.
                if ((isessiontoClose != null) && !isessiontoClose._non_existent ())
                {

                    try
                    {

                        isessiontoClose.Close ();
                        _logger.debug ("Close down that single isession that is no longer used.  ");
                    }
                    catch (final GenericError e)
                    {

                        if (_logger.isDebugEnabled ())
                        {

                            _logger.debug (e.getLocalizedMessage (), e);
                        }
                    }
                }
                isessiontoClose = null;
                _logger.debug ("****Closing unused ISession");
            }
        }

        // The default session is kept open, but it is detached from other cubes when it is idle.
        // cubeName keeps its link, compared ignoring case.
        if (!isISessionBeingUsed (_defaultOpenSession) && (_cubesWithIsessions.size () > 0))
        {

            final Iterator cubeNameIterator = _cubesWithIsessions.toList ().iterator ();
            while (cubeNameIterator.hasNext ())
            {
                final String cubeNameFromCubeList = (String) cubeNameIterator.next ();

                if (!cubeNameFromCubeList.equalsIgnoreCase (cubeName))
                {

                    final CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer) _cubeKeyedContainerCache.get (cubeNameFromCubeList);

                    if (cubeContainer != null)
                    {
                        final String keyOld = cubeContainer.getFirstKeyCache (_defaultOpenSession);
                        final ISessionCacheContainer containerOld = getISessionContainerFromCache (keyOld);
                        // Only an unfiltered default session with a cached entry is detached; a
                        // filtered one keeps its cube link.
                        if ((containerOld != null) && !cubeContainer.isCubeSessionFiltered (_defaultOpenSession))
                        {
                            cubeContainer.removeActiveISession (_defaultOpenSession);
                            _logger.debug ("****Closing unused ISession");
                            // we need to delete the cubeAssociatedISession container associated to the
                            // cube list if there is no more active sessions left on the container
                            if (cubeContainer.getActiveISessions ().size () == 0)
                            {
                                cubesToDelete.add (cubeNameFromCubeList);
                            }

                            if (_IQISessionContainerCache.containsKey (_defaultOpenSession))
                            {
                                _logger.debug ("Finding a single isession that is no longer used and release stale resources.  ");
                                final IQISession iqISession = (IQISession) _IQISessionContainerCache.get (_defaultOpenSession);
                                if (iqISession != null)
                                {
                                    // The default session's IQISession stays in the cache; only
                                    // its resources are released.
                                    iqISession.releaseISessionResources ();
                                }
                            }
                        }
                    }
                }
            }
        }

        // All parked sessions are forgotten, including busy ones that were skipped above.
        _sessionsThatAreInactive.clear ();

        // get rid of those cubeName list in the CubeAssociatedISessionContainer that is not associated
        // to any ISession.
        final Iterator deleteIterator = cubesToDelete.iterator ();

        while (deleteIterator.hasNext ())
        {
            _logger.debug ("Getting rid of any key cache list that may be associated to a closed down ISession.  ");

            final String cubeDeleting = (String) deleteIterator.next ();
            // Cubes are removed from both the map and the list, which keeps the two in step.
            _cubeKeyedContainerCache.remove (cubeDeleting);
            _cubesWithIsessions.remove (cubeDeleting);
        }
        cubesToDelete = null;
    }

    /**
     * Resets a session that is marked filtered but has no key entries. The session is closed, and
     * queued for removal from the cube's active list. If it was the default session, a new one
     * replaces it; otherwise null is returned. A failure to close is logged and returns the
     * original session.
     */
    private ISession resetStaleIsession (final CubeAssociatedISessionContainer cubeContainer, final ISession isessionIn, final BusinessModel businessModel)
    {

        cubeContainer.setISessionUnFilter (isessionIn);
        // The removal is deferred because the caller is still iterating over the cube's active
        // list.
        _listToCacheToRemove.add (isessionIn);

        ISession isessionObject = isessionIn;
        _logger.debug ("This session is defined as filter but there is no prefilter applied. Close it out and get rid of it.");
        try
        {
            isessionObject.Close ();

            if (isessionObject.equals (_defaultOpenSession))
            {
                isessionObject = createSingleISession (businessModel);
            }
            else
            {
                isessionObject = null;
            }
        }
        catch (Exception e)
        {
            if (_logger.isEnabledFor (Level.ERROR))
            {
                _logger.error (e.getLocalizedMessage (), e);
            }
        }
        return isessionObject;
    }

    /**
     * Picks the session a model should use and updates every cache to match. It clears stale
     * filters, reuses or creates sessions depending on the model type and constructor mode, and
     * returns the chosen session, which also becomes the default.
     */
    private ISession createCachedISession (final BusinessModel businessModel, final String key, final String constructor) throws ExecutionException, MetadataException, GenerationException

    {
        ISession isessionToUse = _defaultOpenSession;
        // IGNOREISESSION bypasses all cache work and hands back the current default session.
        if (constructor.equalsIgnoreCase ("IGNOREISESSION"))
        {
            return isessionToUse;
        }

        boolean shouldApplyFilter = false;
        ISessionCacheContainer container;
        PreFilterDLLGeneration prefilter = null;
        String schema;
        final String cubeName = OLAPConnectionInfoUtil.getCubeName (businessModel);

        /**
         * the pre filter list of definition that have been applied.
         */
        List previousFilterDefinition;
        /**
         * the current active filter list of definitions.
         */
        final List currentFilterDefinition;

        // The schema label is read eagerly, so a model whose cube has no owning schema fails here.
        schema = OLAPConnectionInfoUtil.getCube (businessModel).getOwningOlapSchema ().getLabel ();

        // get the container that holds the isessions associated to this cube.

        CubeAssociatedISessionContainer cubeContainer = getCubeContainerFromCache (cubeName);

        if (_logger.isDebugEnabled ())
        {

            _logger.debug (">>>>>>>>>>>>>>> Begin create cacheISession: ");

            if (cubeContainer != null)
            {

                _logger.debug (reportISessionInDebugMode (cubeContainer));
                _logger.debug (cubeContainer.reportISessionCaches (cubeName));
            }
        }
        /*
         * Check other container objects.
         * If there is no filter or error exception then release it.
         */

        previousFilterDefinition = new ArrayList ();
        container = null;

        currentFilterDefinition = getListOfParentFilterStringValue (businessModel);

        try
        {

            if (cubeContainer != null)
            {

                final List listOfISessionsToCheck = cubeContainer.getActiveISessions ();

                final Iterator iterator = listOfISessionsToCheck.iterator ();
                ISession isessionObject = null;
                boolean ignoreFilterSession = false;
                while (iterator.hasNext ())
                {

                    isessionObject = (ISession) iterator.next ();
                    // Busy sessions are never cleared or parked in this pass.
                    if (!isISessionBeingUsed (isessionObject))
                    {

                        String keyOld = null;
                        final List keyOldCache = cubeContainer.getKeyCache (isessionObject);
                        if (keyOldCache != null)
                        {

                            final Iterator it = keyOldCache.iterator ();
                            keyOld = null;
                            ISessionCacheContainer containerOld;
                            // Same index-based walk as in closeUnusedConnectionObjects: ct
                            // advances only when no container is cached, and the loop exits on the
                            // size check or a null key.
                            int ct = 0;
                            while (it.hasNext ())
                            {
                                keyOld = cubeContainer.getSpecifiKeyCache (isessionObject, ct);
                                containerOld = getISessionContainerFromCache (keyOld);
                                if (containerOld != null)
                                {
                                    if (cubeContainer.isCubeSessionFiltered (isessionObject))
                                    {
                                        final PreFilterDLLGeneration prefilterOld = containerOld.getPreFilterContainer ();
                                        // Only a non-empty prefilter clause is worth clearing from
                                        // the cube.
                                        if (prefilterOld.getPreFilterClause ().length () > 0)
                                        {

                                            clearOutFilterStateOnCube (businessModel, prefilterOld, isessionObject, true);
                                        }
                                        cubeContainer.removeKeyCache (isessionObject, keyOld);
                                    }
                                    else
                                    {
                                        final PreFilterDLLGeneration prefilterOld = containerOld.getPreFilterContainer ();
                                        if (prefilterOld.getPreFilterClause ().length () > 0)
                                        {

                                            clearOutFilterStateOnCube (businessModel, prefilterOld, isessionObject, true);
                                        }
                                    }

                                    removeCacheEntries (keyOld, cubeName);
                                }
                                else
                                {

                                    removeCacheEntries (keyOld, cubeName);
                                    if (keyOld == null)
                                    {
                                        break;
                                    }
                                    ct++;
                                }
                                if (ct >= keyOldCache.size ())
                                {
                                    break;
                                }
                            }
                        } // keyOldCache != null
                        else if (cubeContainer.isCubeSessionFiltered (isessionObject))
                        {
                            //Stale Session and now needs to be closed.
                            //last case for safety.. clean out the isession so people do not run into problem with
                            //charging ahead and create new isessions.
                            final ISession isessionObjectout = resetStaleIsession (cubeContainer, isessionObject, businessModel);

                            if (isessionObjectout != null)
                            {
                                //reset the default if it is the same as freshly started clean
                                _defaultOpenSession = isessionObjectout;
                                isessionToUse = isessionObjectout;
                            }

                            // Once a stale session has been reset, the reuse and park steps are
                            // skipped for the rest of the loop.
                            ignoreFilterSession = true;
                        }

                        if (!ignoreFilterSession)
                        {
                            // If the chosen session is busy, this idle one takes its place as the
                            // default and is marked unfiltered.
                            if (isISessionBeingUsed (isessionToUse))
                            {
                                isessionToUse = isessionObject;
                                _defaultOpenSession = isessionToUse;
                                cubeContainer.setISessionUnFilter (_defaultOpenSession);

                                if (_sessionsThatAreInactive.contains (_defaultOpenSession))
                                {
                                    _sessionsThatAreInactive.remove (_defaultOpenSession);
                                }
                            }
                            else if (!_sessionsThatAreInactive.contains (isessionObject) && !isessionObject.equals (_defaultOpenSession))
                            {

                                _sessionsThatAreInactive.add (isessionObject);
                                cubeContainer.setISessionUnFilter (isessionObject);
                            }
                        }
                    }
                }
            }

            // Stale sessions that were closed are no longer active for this cube.

            final Iterator cacheRemoveIterator = _listToCacheToRemove.iterator ();
            // Stale sessions are dropped from the cube here, after its active list is no longer
            // being iterated. cubeContainer is dereferenced without a null check.
            while (cacheRemoveIterator.hasNext ())
            {

                cubeContainer.removeActiveISession ((ISession) cacheRemoveIterator.next ());
            }
            _listToCacheToRemove.clear ();

            // get the current level isession to use if it was used in a previous map state and
            // see if the current state matches the previous state that was applied to the session

            container = getISessionContainerFromCache (key);

            if (container != null)
            {

                // The previous definition is taken only from a container that recorded a filter,
                // so it can be compared with the current list below.
                if (container.isPreviouslyFilter ())
                {

                    previousFilterDefinition = container.getDDLDefinition ();
                }
            }

            // check to see if the core isession is a filtered connection
            // if it is and the newly build business model is not filter then
            // make it not active.

            boolean sessionIsFiltered = false;

            if (cubeContainer != null)
            {

                sessionIsFiltered = cubeContainer.isCubeSessionFiltered (isessionToUse);
            }

            // Information Map Triggering
            if (businessModel instanceof InformationMap)
            {

                if (sessionIsFiltered)
                {

                    isessionToUse = setNewParentFilterDefinition (key, isessionToUse, businessModel, cubeName, schema, currentFilterDefinition, constructor, cubeContainer);
                }
            }
            // Data selection operations
            else if (businessModel instanceof LookThroughDataSelection)
            {
                if (!_sessionKeyedContainerCache.containsKey (key))
                {
                    // A new key gets a filtered session when the model has parent filters or the
                    // session already carries a filter.
                    if ((currentFilterDefinition.size () > 0) || sessionIsFiltered)
                    {

                        shouldApplyFilter = true;
                        isessionToUse = setNewParentFilterDefinition (key, isessionToUse, businessModel, cubeName, schema, currentFilterDefinition, constructor, cubeContainer);
                    }
                }
                else
                {

                    final ISession isessionObject = container.getISession ();
                    isessionToUse = isessionObject;
                    // A known key reuses its cached session, which also becomes the default.
                    _defaultOpenSession = isessionToUse;

                    // The filter is reapplied only when the current expression list differs from
                    // the one stored for the key.
                    final boolean isDifferent = MDXGenerationUtil.areListsDifferent (currentFilterDefinition, previousFilterDefinition);

                    // List is different, we need to make sure that the object we are
                    // about to generate has the filter applied.
                    if (isDifferent)
                    {

                        // keepOpenResultSetsOnISession is false here: open result sets on the busy
                        // session are cancelled before it is cleared.
                        if (isISessionBeingUsed (isessionToUse))
                        {

                            clearOutFilterStateOnCube (businessModel, container.getPreFilterContainer (), isessionToUse, false);
                        }
                        shouldApplyFilter = true;
                        container.setDDLDefinition (currentFilterDefinition);
                    }
                }
            }
            // generation constructor
            else if (constructor.equalsIgnoreCase ("GENERATION"))
            {

                if (!_sessionKeyedContainerCache.containsKey (key))
                {
                    if ((currentFilterDefinition.size () > 0) || sessionIsFiltered)
                    {

                        shouldApplyFilter = true;
                        isessionToUse = setNewParentFilterDefinition (key, isessionToUse, businessModel, cubeName, schema, currentFilterDefinition, constructor, cubeContainer);
                    }
                }
                else
                {

                    ISession isessionObject = container.getISession ();
                    // A container whose session was released by removeCacheEntries falls back to
                    // the default session.
                    if (isessionObject == null)
                    {
                        _logger.debug ("isession for this container object was null. use default.");
                        isessionObject = _defaultOpenSession;
                    }
                    isessionToUse = isessionObject;
                    final boolean isDifferent = MDXGenerationUtil.areListsDifferent (currentFilterDefinition, previousFilterDefinition);

                    if (isDifferent)
                    {

                        if (isISessionBeingUsed (isessionToUse))
                        {

                            clearOutFilterStateOnCube (businessModel, container.getPreFilterContainer (), isessionToUse, false);
                        }
                        container.setDDLDefinition (currentFilterDefinition);
                        shouldApplyFilter = true;
                    }
                    else if (!cubeContainer.isCubeSessionFiltered (isessionObject) && (currentFilterDefinition.size () > 0))
                    {

                        shouldApplyFilter = true;
                        isessionToUse = setNewParentFilterDefinition (key, isessionObject, businessModel, cubeName, schema, currentFilterDefinition, constructor, cubeContainer);
                    }
                }
            }
            // applying parent filters to data selection
            else if (businessModel instanceof DataSelection)
            {

                shouldApplyFilter = false;
                // A data selection with no parent filters only needs an old filter removed; with
                // filters, a session is set up for them.
                if (currentFilterDefinition.size () == 0)
                {
                    if ((previousFilterDefinition.size () > 0) || sessionIsFiltered)
                    {

                        isessionToUse = closePreviousParentFilterDefinition (key, businessModel, container, cubeContainer, cubeName, schema, currentFilterDefinition);
                    }
                }
                else
                {

                    isessionToUse = setNewParentFilterDefinition (key, isessionToUse, businessModel, cubeName, schema, currentFilterDefinition, constructor, cubeContainer);
                }
            }

            // Final processing.

            // last effort to get the right container.
            if (container == null)
            {
                container = getISessionContainerFromCache (key);
            }

            if (container != null)
            {
                container.setReapply (shouldApplyFilter);
            }

            // create it for the caching purpose.
            if (container == null && currentFilterDefinition.size () == 0)
            {
                cubeContainer = (CubeAssociatedISessionContainer) _cubeKeyedContainerCache.get (cubeName);
                if (cubeContainer == null)
                {
                    cubeContainer = new CubeAssociatedISessionContainer (isessionToUse, key);
                    _cubesWithIsessions.add (cubeName);
                    _cubeKeyedContainerCache.put (cubeName, cubeContainer);
                }
                else
                {
                    cubeContainer.setISessionActive (isessionToUse, key);
                    cubeContainer.setISessionUnFilter (isessionToUse);
                }
            }

            // Finally clear out the container out if the ISession is not actively being used.

            if (shouldApplyFilter)
            {
                // prefilter is still null here, so only the cube content is cleared; no prefilter
                // is removed.
                if (!isISessionBeingUsed (isessionToUse))
                {
                    clearOutFilterStateOnCube (businessModel, prefilter, isessionToUse, true);

                }
            }
            // The chosen session becomes the default for later calls on this connection.
            _defaultOpenSession = isessionToUse;
            if (_logger.isDebugEnabled ())
            {

                _logger.debug (">>>>>>>>>>>>>>> End of create cached ISession:: ");
                if (cubeContainer != null)
                {
                    _logger.debug (reportISessionInDebugMode (cubeContainer));
                    _logger.debug (cubeContainer.reportISessionCaches (cubeName));
                }
            }
        }
        catch (MetadataException e)
        {
            final String[] msgArgs = { e.getLocalizedMessage (), IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPExceptionGetIsession.txt") };
            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);

            throw new GenerationException (msF, e);
        }// end try catch

        // The default session must never stay parked, or the next cleanup would close it.
        if (_sessionsThatAreInactive.contains (_defaultOpenSession))
        {
            _sessionsThatAreInactive.remove (_defaultOpenSession);
        }

        return isessionToUse;
    }

    /**
     * Performs the task needed to create meta data interface to that cube.
     * @param businessModel the businessModel of the DataSelection or InformationMap. This is needed to detect the layout and generate a MDX Query.
     * @return return an IQMetadataInterface object
     * @throws GenerationException - if the sub classes are not defined.
     * @throws ExecutionException if there is an internal error in the open query call.
     */
    public MetadataInterface createMetadataInterface (final BusinessModel businessModel)
            throws GenerationException,
                ExecutionException, MetadataException
    {

        IQMetadataInterface metadataInterface = null;

        // The default mode is recorded in _constructor, which later cache-key builds in
        // clearOutFilterStateOnCube rely on.
        _constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";

        final String key = MDXGenerationUtil.buildCacheKey (businessModel, _constructor);
        ISession session;
        IQISession iqSession;

        try
        {

            session = createCachedISession (businessModel, key, _constructor);

            metadataInterface = ConnectionResources.newIQMetadata (session);
            metadataInterface.setRelatedConnection (this);
            metadataInterface.setCacheKey (key);
            metadataInterface.setRelatedBusinessModel (businessModel);

            // Each interface is registered on its session's IQISession; that registration is what
            // makes the session count as in use.
            iqSession = (IQISession) _IQISessionContainerCache.get (session);

            // A session chosen outside createSingleISession is not tracked yet, so tracking is
            // added here.
            if (iqSession == null)
            {

                _logger.error ("ISession could not be found in the cache so create one and move on. ");
                iqSession = new IQISession (session);
                _IQISessionContainerCache.put (session, iqSession);
            }

            iqSession.setMetadataInterface (metadataInterface);
            _metaIConnectionToSession.put (metadataInterface, iqSession);

            // For a look through data selection re-issue the prefilter that is already associated to the key.
            if (businessModel instanceof LookThroughDataSelection && isFilterToBeApplied (key))
            {
                applyFilterStateOnCube (businessModel, key, metadataInterface, null);
            }
        }
        catch (final OLAPException e)
        {
            final String[] msgArgs =
            {
                 e.getLocalizedMessage (), IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.OLAPEX.noMeta.txt")
            };

            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);

            throw new GenerationException (msF, e);
        }
        if (metadataInterface == null)
        {

            throw new GenerationException (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadMetaI.txt"));
        }
        if (_logger.isDebugEnabled ())
        {
            _logger.debug ("Creating a metadataInterface for this businessModel " + businessModel.getIdentityString ());
        }
        return metadataInterface;
    }

    /**
     * Performs the task needed to create meta data interface to that cube.
     * @param dataSelection the businessModel of the DataSelection or InformationMap. This is needed to detect the layout and generate a MDX Query.
     * @param constructor that will indicate what pattern to take to get an ISession
     * @return return an IQMetadataInterface object
     * @throws GenerationException - if the sub classes are not defined.
     * @throws ExecutionException if there is an internal error in the open query call.
     */
    public MetadataInterface createMetadataInterface (final BusinessModel dataSelection, final String constructor)
            throws ExecutionException,
                MetadataException, GenerationException

    {
        IQMetadataInterface metadataInterface = null;
        // The caller's mode is stored; it affects keys built later for reactivated sessions.
        _constructor = constructor;
        final String key = MDXGenerationUtil.buildCacheKey (dataSelection, constructor);
        ISession session;
        IQISession iqSession;

        try
        {
            session = createCachedISession (dataSelection, key, constructor);
            metadataInterface = ConnectionResources.newIQMetadata (session);
            metadataInterface.setRelatedConnection (this);

            iqSession = (IQISession) _IQISessionContainerCache.get (session);

            if (iqSession == null)
            {

                _logger.error ("ISession could not be found in the cache so create one and move on. ");
                iqSession = new IQISession (session);
                _IQISessionContainerCache.put (session, iqSession);
            }

            iqSession.setMetadataInterface (metadataInterface);
            _metaIConnectionToSession.put (metadataInterface, iqSession);
        }
        catch (final OLAPException e)
        {
            if (_logger.isEnabledFor (Level.ERROR))
            {
                _logger.error (dataSelection.getIdentityString () + " " + constructor + " " + e.getLocalizedMessage ());
            }

            throw new ExecutionException (e, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionResource.OLAPEX.noMeta.txt"));
        }
        if (metadataInterface == null)
        {

            throw new ExecutionException (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadMetaI.txt"));
        }
        if (_logger.isDebugEnabled ())
        {

            _logger.debug ("INTERNAL CALL: Creating a metadataInterface: " + dataSelection.getIdentityString () + "  " + constructor);
        }
        return metadataInterface;
    }

    /**
     * Performs the task needed to create an olap data set on the isession cached for the business model.
     * @param model the businessModel of the DataSelection or InformationMap. This is needed to detect the layout and generate a MDX Query.
     * @param constructor that will indicate what pattern to take to get an ISession
     * @param connection the connection to the cube.
     * @return return an IQOLAPDataSetInterface object
     * @throws GenerationException - if the sub classes are not defined.
     * @throws OLAPException if the data set can not be created.
     */
    public IQOLAPDataSetInterface createOLAPDataSet (final BusinessModel model, final String constructor, final ConnectionInterface connection)
            throws GenerationException, OLAPException

    {
        ISession isession = _defaultOpenSession;
        IQOLAPDataSetInterface mdDataSet = null;
        final String key = MDXGenerationUtil.buildCacheKey (model, constructor);

        // Falls back to the default session when the key has no container or the container's
        // session was released.
        final ISessionCacheContainer container = getISessionContainerFromCache (key);

        if (container == null)
        {
            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("No container for this cache was found: " + key + " " + model.getIdentityString () + " " + constructor + " Using default ISession.");
            }
            isession = _defaultOpenSession;
        }
        else
        {
            isession = container.getISession ();
        }

        if (isession == null)
        {
            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("No Isession associated to this container for this cache was found: " + key + " Using default ISession.");
            }
            isession = _defaultOpenSession;
        }

        mdDataSet = ConnectionResources.newOLAPDataSet (isession, connection);

        mdDataSet.setRelatedConnection (this);

        IQISession iqSession = (IQISession) _IQISessionContainerCache.get (isession);

        if (iqSession == null)
        {

            _logger.error ("ISession could not be found in the cache so create one and move on. ");
            iqSession = new IQISession (isession);
            _IQISessionContainerCache.put (isession, iqSession);
        }
        // Registering the data set marks the session as in use until
        // releaseOLAPDataSetFromISession is called.
        iqSession.setOLAPDataSetInterface (mdDataSet);
        _olapDataSetConnectionToSession.put (mdDataSet, iqSession);

        return mdDataSet;
    }

    /**
     * Return the locale associated to this connection object.
     * @param businessModel the businessModel of the DataSelection or InformationMap.
     * @return the locale associated to this connection object.
     */
    public Locale getConnectionLocale (final BusinessModel businessModel)
    {
        // The model argument is ignored; every model shares the connection's locale.
        return _locale;
    }

    /**
     * Create a ISession object and store it in the caches that map the ISession to its
     * IQISession and to its unique identifier.  In cases of the metadata only query case a null is used..
     * @param businessModel the business model the ISession is created for, may be null
     * @return a returns an ISession Object
     * @throws ExecutionException
     */
    private ISession createSingleISession (final BusinessModel businessModel) throws ExecutionException
    {

        ISession session = null;
        final IQISession iqISession;

        final org.omg.CORBA.Object obj = _connection.getObject ();

        final IMDXServer mdxServer = IMDXServerHelper.narrow (obj);

        if (_locale == null)
        {
            if (_logger.isDebugEnabled ())
            {
                final MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter ("ConnectionRecycler.fetchPFSConnection.NoLocale.txt");
                _logger.debug (msg.toString ());
            }

            // The locale is set once: the model's computational locale, or the JVM default when
            // there is no model. Later sessions reuse it.
            _locale = (businessModel != null) ? businessModel.getComputationalLocale () : Locale.getDefault ();
        }

        try
        {
            session = ConnectionResources.newISession (mdxServer, _locale);
        }
        catch (final GenericError e)
        {

            final List<Object> msg = new ArrayList<Object> ();
            msg.add (e);
            if (businessModel != null)
                msg.add (businessModel.getIdentityString ());
            msg.add (IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPExceptionGetIsession.txt"));
            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msg.toArray ());
            throw new ExecutionException (msF, e);
        }

        if (session != null)
        {

            iqISession = new IQISession (session);
            _IQISessionContainerCache.put (session, iqISession);

            // The UUID is fetched once here so cancel can address the session through the admin
            // without another remote call.
            _listOfSessionID.put (session, session.UniqueIdentifier ());
        }
        else
        {
            final List<Object> msg = new ArrayList<Object> ();
            if (businessModel != null)
                msg.add (businessModel.getIdentityString ());
            msg.add (IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadISession.txt"));
            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msg.toArray ());
            throw new ExecutionException (msF);
        }
        return session;
    }

    /**
     * Generates a password through the wrapped connection.
     *
     * @param factoryType the connection factory type
     * @param userHolder the first holder passed on to the wrapped connection
     * @param passwordHolder the second holder passed on to the wrapped connection
     */
    public void generatePassword (final String factoryType, final StringHolder userHolder, final StringHolder passwordHolder)
            throws ConnectionFactoryException
    {
        _connection.generatePassword (factoryType, userHolder, passwordHolder);
    }

    /**
     *  Returns an ISession that is associated to a specific business model for setup purposes
     * @param key a unique identifier used for this business model
     * @return  Returns an ISession that can be used for all other queries for the granite slider and groupby columns
     * @throws ExecutionException
     */
    private ISession getBusinessModelISession (final String key) throws ExecutionException
    {

        ISession session = null;
        // Keys without a cached container use the default session.
        if (_sessionKeyedContainerCache.containsKey (key))
        {

            final ISessionCacheContainer container = getISessionContainerFromCache (key);
            session = container.getISession ();

            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("Getting value from cache for: " + key);
            }
        }
        else
        {
            session = _defaultOpenSession;
        }

        if (_logger.isDebugEnabled ())
        {

            final boolean sessionBeingUsed = isISessionBeingUsed (session);
            _logger.debug ("The business query Isession that you are requesting is being used... " + sessionBeingUsed);
        }
        // A container whose session was released yields null, which is raised as an error with the
        // key.
        if (session == null)
        {

            final String[] msgArgs =
            {
                 key, IQDataServicesResourceBundle.getStringResource ("OLAPConnectionInfoUtilBadISession.txt")
            };

            final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);

            throw new ExecutionException (msF);
        }

        return session;
    }

    /**
     * @return the _connection, or null if it is closed
     */
    public ConnectionInterface getConnection ()
    {
        if (_isClosed)
        {
            return null;
        }
        return _connection;
    }

    /**
     * Gets the current value of the locale associated to this connection object
     * @return  the Locale of this connection object
     */
    public Locale getConnectionResourceLocale ()
    {
        return _locale;
    }

    /**
     * Returns the container of the isessions associated to a cube.
     * @param cubeName the name of the cube
     * @return the cached container, or null if there is none
     */
    public CubeAssociatedISessionContainer getCubeContainerFromCache (final String cubeName)
    {

        // Returns null when nothing is cached; despite the log text, nothing is constructed.
        CubeAssociatedISessionContainer value = null;

        if (_cubeKeyedContainerCache.containsKey (cubeName))
        {

            value = (CubeAssociatedISessionContainer) _cubeKeyedContainerCache.get (cubeName);

            if (_logger.isDebugEnabled ())
            {

                _logger.debug ("Getting ISession from cache for this key:" + cubeName);
            }
        }
        else
        {
            if (_logger.isDebugEnabled ())
            {

                _logger.debug (" No cached container found for: " + cubeName + ": constructing one.");
            }
        }
        return value;
    }

    /**
     * Get the PreFilterDLLGeneration container that is associated to a prefilter state on a cube
     * @param model
     * @param key
     * @return
     * @throws GenerationException
     */
    public PreFilterDLLGeneration getFullParentFilterObjectForBusinessModel (final BusinessModel model, final String key) throws GenerationException
    {

        final String cubeName = OLAPConnectionInfoUtil.getCubeName (model);
        PreFilterDLLGeneration preFilterDLLContainer = null;

        // A prefilter is created only for a key that already has a container. With no container,
        // null is returned.
        final ISessionCacheContainer cacheContainer = getISessionContainerFromCache (key);

        if (cacheContainer != null)
        {
            preFilterDLLContainer = cacheContainer.getPreFilterContainer ();
            if (preFilterDLLContainer == null)
            {
                if (_logger.isDebugEnabled ())
                {
                    _logger.debug ("Could not find a prefilter container for this key, creating one:" + key + " " + model.getIdentityString ());
                }

                preFilterDLLContainer = new PreFilterDLLGeneration ();
                // This check always holds inside the outer null check.
                if (cacheContainer != null)
                {
                    cacheContainer.setPreFilerContainer (preFilterDLLContainer);
                }

                if (_cubeKeyedContainerCache.containsKey (cubeName))
                {
                    final CubeAssociatedISessionContainer cubeContainer = getCubeContainerFromCache (cubeName);

                    final ISession cachISession = cacheContainer.getISession ();
                    if (cachISession != null)
                    {
                        final String cacheKey = cubeContainer.getFirstKeyCache (cachISession);

                        // Registers the key on the cube only when the session has no key there
                        // yet.
                        if (cacheKey == null)
                        {
                            cubeContainer.setISessionActive (cachISession, key);
                        }
                    }
                }
            }
        }
        return preFilterDLLContainer;
    }

    /**
     * Returns the isession cache container stored for a key.
     * @param key the cache key
     * @return the cached container, or null if there is none
     */
    public ISessionCacheContainer getISessionContainerFromCache (final String key)
    {

        ISessionCacheContainer value = null;

        // Returns null for an unknown key; the log text aside, nothing is created.
        if (_sessionKeyedContainerCache.containsKey (key))
        {

            value = (ISessionCacheContainer) _sessionKeyedContainerCache.get (key);

            if (_logger.isDebugEnabled ())
            {
                _logger.debug ("Getting ISession from cache for this key:" + key);
            }
        }
        else
        {
            if (_logger.isDebugEnabled ())
            {
                _logger.debug (" No cached container found for: " + key + ": constructing one.");
            }
        }
        return value;
    }

    /**
     * Return a list of the MDX expressions of all the parent filters that are effective on a DataSelection.  This is used
     * to help find a filter definition.
     * @param businessModel
     * @return
     * @throws GenerationException
     */
    public List getListOfParentFilterStringValue (final BusinessModel businessModel) throws GenerationException
    {

        final List filterStringList = new ArrayList ();

        if (businessModel instanceof DataSelection)
        {

            final DataSelection model = (DataSelection) businessModel;

            // check if there is any filterItems that are present in this
            // building block that have a parent filter associated to it.
            final Iterator filterIt = model.getEffectiveFilters ().iterator ();
            while (filterIt.hasNext ())
            {
                final FilterItem filterItemDefinition = (FilterItem) filterIt.next ();

                // Each effective filter is reduced to its real expression. Only member filters
                // (not business-group ones) and the four time filter kinds produce MDX.
                final ExpressionInterface filterExpression = MDXGenerationUtil.getRealEffectiveFilter (filterItemDefinition, model);

                String logInfo;
                if (filterExpression != null)
                {
                    logInfo = filterExpression.toString ();

                    String filterExpressionString = "";
                    if ((filterExpression instanceof MemberFilterExpression) && !(filterExpression instanceof BusinessGroupMemberFilterExpression))
                    {
                        // expression level Member Filter instance information for debugging.
                        _logger.debug (logInfo);
                        filterExpressionString = MemberFilter.getMDXExpression (model, "", (MemberFilterExpression) filterExpression);
                    }
                    else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression)
                    {

                        // expression level Member Filter instance information for debugging.
                        _logger.debug (logInfo);
                        filterExpressionString = TimeFirstLastPeriodsFilter.getMDXExpression ((TimeFilterFirstLastPeriodsExpression) filterExpression, model);
                    }
                    else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression)
                    {

                        // expression level Member Filter instance information for debugging.
                        _logger.debug (logInfo);
                        filterExpressionString = TimeNParallelPeriodsFilter.getMDXExpression ((TimeFilterNParallelPeriodsExpression) filterExpression, model);
                    }
                    else if (filterExpression instanceof TimeFilterNPeriodsExpression)
                    {

                        // expression level Member Filter instance information for debugging.
                        _logger.debug (logInfo);
                        filterExpressionString = TimeNPeriodsFilter.getMDXExpression ((TimeFilterNPeriodsExpression) filterExpression, model);
                    }
                    else if (filterExpression instanceof TimeRangeFilterExpression)
                    {

                        // expression level Member Filter instance information for debugging.
                        _logger.debug (logInfo);
                        filterExpressionString = TimeRangeFilter.getMDXExpression ((TimeRangeFilterExpression) filterExpression, model);
                    }

                    // Other filter kinds yield an empty string and are left out, so the list may
                    // be empty even when filters exist.
                    if (filterExpressionString.length () > 0)
                    {
                        filterStringList.add (filterExpressionString);
                    }
                }
            }
        }

        return filterStringList;
    }

    /*#############################################
     * #      getObject (ConnectionInterface Method)    #
     * #############################################
     */
    @Override
    public org.omg.CORBA.Object getObject ()
    {
        return _connection.getObject ();
    }

    /*#############################################
     * #      getSession     #
     * #############################################
     */
    public ISession getSession ()
    {

        return _defaultOpenSession;
    }

    public boolean isCubeFiltered (final String cubeName)
    {
        boolean isCubeFiltered = false;
        CubeAssociatedISessionContainer cubeContainer;
        cubeContainer = getCubeContainerFromCache (cubeName);
        if (cubeContainer != null)
        {
            isCubeFiltered = cubeContainer.isCubeFiltered ();
        }

        return isCubeFiltered;
    }

    /**
     * Tells whether the prefilter cached for the key has to be applied again.
     * @param key the cache key
     */
    public boolean isFilterToBeApplied (final String key)
    {
        // An unknown key never needs reapplying.
        final ISessionCacheContainer container = getISessionContainerFromCache (key);

        if (container == null)
        {
            return false;
        }

        return container.toReapply ();
    }

    /**
     * Tells whether the cube is filtered and a filter container is cached for the key.
     * @param key the cache key
     * @param cube the name of the cube
     */
    public boolean isFilterApplied (final String key, final String cube)
    {
        boolean returnValue = false;

        // Both conditions are required: the cube is filtered and the key has a container.
        if (isCubeFiltered (cube))
        {
            ISessionCacheContainer container;
            container = getISessionContainerFromCache (key);
            if (container != null)
            {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Test to see if there are open connections that are not closed.
     * @param session ISession to check
     * @throws ExecutionException
     */
    public boolean isISessionBeingUsed (final ISession session) throws ExecutionException
    {

        boolean isISessionBeingUsed = false;
        final IQISession iqSession;

        // Use the IQISession to find out whether the isession is free

        if (_IQISessionContainerCache.containsKey (session))
        {
            iqSession = (IQISession) _IQISessionContainerCache.get (session);

            if (iqSession != null)
            {
                if (!iqSession.isFree ())
                {
                    isISessionBeingUsed = true;
                }
            }
            else
            {
                _logger.error ("IQISession was null while ISession was not.");
            }
        }
        return isISessionBeingUsed;
    }

    /**
     * @param metaInterface
     */
    public void releaseMetadataInterfaceFromISession (final IQMetadataInterface metaInterface)
    {
        // An unknown interface is ignored. The mapping is kept after release, unlike the data set
        // map below.
        if (_metaIConnectionToSession.containsKey (metaInterface))
        {
            final IQISession iqISession = (IQISession) _metaIConnectionToSession.get (metaInterface);
            iqISession.releaseMetadataInterface (metaInterface);
        }
    }

    /**
     * @param olapDataSetInterface
     */
    public void releaseOLAPDataSetFromISession (final IQOLAPDataSetInterface olapDataSetInterface)
    {
        if (_olapDataSetConnectionToSession.containsKey (olapDataSetInterface))
        {
            final IQISession iqISession = (IQISession) _olapDataSetConnectionToSession.get (olapDataSetInterface);
            if (iqISession != null)
            {
                iqISession.releaseOLAPDataSetInterface (olapDataSetInterface);
            }
            else
            {
                _logger.error ("Can not find IQOLAP dataset interface for this ISession.");
            }
            // The data set mapping is removed even when its IQISession was missing.
            _olapDataSetConnectionToSession.remove (olapDataSetInterface);
        }
    }

    /**
     * Remove the cache entries stored for a key and release the olap values of its prefilter.
     * @param key
     * @param cubeName
     */
    private synchronized void removeCacheEntries (final String key, final String cubeName) throws ExecutionException
    {
        final ISessionCacheContainer container = getISessionContainerFromCache (key);
        if (container != null)
        {
            PreFilterDLLGeneration pff = container.getPreFilterContainer ();
            // The container's prefilter is dereferenced without a check, so a container whose
            // prefilter was already nulled would fail here.
            final OLAPValues olapValues = pff.getOLAPValues ();
            if (olapValues != null)
            {
                olapValues.release ();
            }

            List pffList = container.getDDLDefinition ();
            // The definition list is cleared in place, so any caller still holding the same list
            // sees it empty.
            pffList.clear ();
            pffList = null;

            pff = null;
            container.setPreFilerContainer (null);
            container.setISession (null);

            _sessionKeyedContainerCache.remove (key);
        }
        if (_logger.isDebugEnabled ())
        {

            _logger.debug ("Associated List being removed for this key:" + key);
        }
    }

    public String reportISessionInDebugMode (final CubeAssociatedISessionContainer cubeContainer)
    {

        final StringBuilder report = new StringBuilder ();

        if (cubeContainer != null)
        {

            final List activeISessions = cubeContainer.getActiveISessions ();

            ISession isessionObject;
            final Iterator activeIterator = activeISessions.iterator ();

            while (activeIterator.hasNext ())
            {

                isessionObject = (ISession) activeIterator.next ();

                try
                {

                    final boolean isBeingUsed = isISessionBeingUsed (isessionObject);

                    report.append (MDXGenerationUtil.NEWLINE + "ActiveISession: ").append (isessionObject).append (" Used: ");
                    if (isBeingUsed)
                    {
                        report.append ("<<true>>");
                    }
                    else
                    {

                        report.append ("<<false>>");
                    }

                    report.append (" Filtered: ").append (cubeContainer.isCubeSessionFiltered (isessionObject));

                    final StringSeqHolder QryStmt = new StringSeqHolder ();
                    final ResultSetTypeSeqHolder RSType = new ResultSetTypeSeqHolder ();
                    final BooleanSeqHolder isRunning = new BooleanSeqHolder ();
                    final LongSeqHolder Size = new LongSeqHolder ();

                    final ISession_1_1 session11 = ISession_1_1Helper.narrow (isessionObject);
                    // Queries are listed on the session itself, so the report works without the
                    // admin object.
                    session11.ListQueries (QryStmt, RSType, isRunning, Size);

                    final String[] queries = QryStmt.value;
                    for (int j = 0; j < queries.length; j++)
                    {

                        // The cube shown is the text between the first '[' and the next ']',
                        // trimmed. For "SELECT ... FROM [Sales ]" that gives "Sales". A statement
                        // without a closing bracket throws, and the generic catch below reports
                        // it.
                        final int start = queries[j].indexOf ('[') + 1;
                        final int end = queries[j].indexOf (']', start);
                        final String cube = queries[j].substring (start, end).trim ();

                        report.append (MDXGenerationUtil.NEWLINE).append ("     ").append (" Cube: ").append (cube).append (MDXGenerationUtil.NEWLINE).append ("     ")
                                .append ("     ").append (" MDX: ").append (queries[j]);
                    }
                }
                catch (final GenericError e)
                {
                    report.append ("A determination for this Isession use could not occur.." + e.getLocalizedMessage ());
                }
                catch (final Exception e)
                {
                    report.append ("A determination for this Isession use could not occur.." + e.getLocalizedMessage ());
                }
            }
        }
        return report.toString ();
    }

    /**
     * Logs the metadata interfaces and olap data sets that are still associated to an ISession about to be closed.
     * @param isessionContainer the IQISession of the ISession
     */
    private void reportOpenConnectionInAISessionDebugMode (final IQISession isessionContainer)
    {
        try
        {
            if (_logger.isDebugEnabled ())
            {

                int counterM = 0;
                int counterD = 0;
                Iterator metadataIterator;
                MetadataInterface metaa;
                Iterator dataSetIterator;
                OLAPDataSetInterface dataSet;
                if (isessionContainer != null)
                {
                    // Both lists are copied before iterating, so logging does not hold them.
                    metadataIterator = isessionContainer.getMetadataList ().toList ().iterator ();

                    while (metadataIterator.hasNext ())
                    {

                        metaa = (MetadataInterface) metadataIterator.next ();

                        _logger.debug ("**MetdataInteface associated to this ISession to be closed: " + metaa.getConnection () + " " + metaa.toString ());
                        counterM++;
                    }
                    dataSetIterator = isessionContainer.getOLAPDataSetList ().toList ().iterator ();
                    while (dataSetIterator.hasNext ())
                    {

                        dataSet = (OLAPDataSetInterface) dataSetIterator.next ();

                        // The data set line reuses the metadata-interface wording; counterD counts
                        // data sets.
                        _logger.debug ("**MetdataInteface associated to this ISession to be closed: " + dataSet.getConnection () + " " + dataSet.getQueryStatement ());
                        counterD++;
                    }
                }
                _logger.debug ("** Number of MetdataInteface associated to ISession: " + counterM);
                _logger.debug ("** Number of MetdataInteface associated to ISession: " + counterD);
            }
        }
        catch (final OLAPException e)
        {
            if (_logger.isEnabledFor (Level.ERROR))
            {
                final String[] msgArgs =
                {
                     e.getLocalizedMessage (), IQDataServicesResourceBundle.getStringResource ("OLAPStrategyOLAPExceptionGetIsession.txt")
                };

                final ArrayMessageFormatter msF = new ArrayMessageFormatter (2, msgArgs);
                _logger.error (msF.toString ());
            }
        }
    }

    /**
     * Will get a filter in place on an isession that is being used if it is available.  If it is then it will
     * create an isession and redo the filter.
     * @param key the unique identifier of the businessModel
     * @param iSessionUsed the isession being used for the building block
     * @param businessModel the business model that is associated to this query
     * @param cubeName the name of the cube that is being filtered.
     * @param schema the name of the schema
     * @param currentFilterDefinition the current filter definition that is associated to the
     * @return the isession to use to process the result.
     * @throws ExecutionException
     * @throws MetadataException
     * @throws GenerationException
     */
    private ISession setNewParentFilterDefinition (
        final String key,
        final ISession iSessionUsed,
        final BusinessModel businessModel,
        final String cubeName,
        final String schema,
        final List currentFilterDefinition,
        final String constructionType,
        final CubeAssociatedISessionContainer cubeContainer
        ) throws ExecutionException,
            MetadataException,
            GenerationException
    {

        PreFilterDLLGeneration prefilter = null;
        ISession session = iSessionUsed;

        final ISessionCacheContainer container = getISessionContainerFromCache (key);

        if (container != null)
        {

            final ISession containerSession = container.getISession ();

            // The container's session replaces the passed one only when the passed one is not
            // null.
            if (session != null)
                session = containerSession;

            prefilter = getFullParentFilterObjectForBusinessModel (businessModel, key);

            boolean markSessionAsFiltered = false;

            // Only the default mode checks for an existing filter to clear before reuse.
            if (constructionType.equalsIgnoreCase ("DEFAULT_CONSTRUCTOR_BEHAVIOR"))
            {
                if (cubeContainer.isCubeSessionFiltered (session))
                {
                    markSessionAsFiltered = true;
                }
            }

            // if the isession is filtered then it has to be cleared out, or a new isession is used
            // when it is being used.
            if (markSessionAsFiltered)
            {

                // A busy filtered session cannot be cleared, so a fresh session is opened instead.
                if (isISessionBeingUsed (session))
                {

                    session = createSingleISession (businessModel);
                }
                else
                {
                    clearOutFilterStateOnCube(businessModel, prefilter, session, true);
                }
            }
        }
        else
        {

            prefilter = new PreFilterDLLGeneration ();

            // With no container for the key, a busy session is replaced, either by a new one or,
            // for plain data selections, by an unfiltered active session of the cube. An idle
            // session is cleared and reused.
            if (isISessionBeingUsed (session))
            {

                if (constructionType.equals ("GENERATION"))
                {

                    session = createSingleISession (businessModel);
                }
                else
                {

                    if (businessModel instanceof LookThroughDataSelection)
                    {

                        session = createSingleISession (businessModel);
                    }
                    else
                    {

                        boolean isSessionFiltered = false;

                        if (cubeContainer != null)
                        {

                            isSessionFiltered = cubeContainer.isCubeSessionFiltered (session);
                        }
                        if (isSessionFiltered)
                        {
                            final Iterator potentialIterator = cubeContainer.getActiveISessions ().iterator ();
                            ISession potentialsession;

                            // The loop does not stop early, so the last unfiltered active session
                            // found is chosen.
                            while (potentialIterator.hasNext ())
                            {
                                potentialsession = (ISession) potentialIterator.next ();
                                if (!cubeContainer.isCubeSessionFiltered (potentialsession))
                                {
                                    isSessionFiltered = false;
                                    session = potentialsession;
                                }
                            }
                        }
                        // If no unfiltered session was found, a new one is opened.
                        if (isSessionFiltered)
                        {
                            session = createSingleISession (businessModel);
                        }
                    }
                }
            }
            else
            {
                // The session is idle, so keepOpenResultSetsOnISession is true and a busy session
                // would throw.
                clearOutContentsOfSingleISession (session, cubeName, schema, true);
            }
        }
        // The chosen session is recorded for the key; with an empty definition list, nothing is
        // stored.
        storeInformationInCache (currentFilterDefinition, key, businessModel, session, cubeName, prefilter);
        return session;
    }

    /**
     * Set store the information about the isession to the cache.
     * @param currentFilterDefinition
     * @param key
     * @param model
     * @param isession
     * @param cubeName
     * @param prefilter
     */
    private void storeInformationInCache (
        final List currentFilterDefinition,
        final String key,
        final BusinessModel model,
        final ISession isession,
        final String cubeName,
        PreFilterDLLGeneration prefilter)
    {

        String totalType;

        // Nothing is cached for an empty filter definition list; such models are tracked by
        // createCachedISession instead.
        if (currentFilterDefinition.size () > 0)
        {

            ISessionCacheContainer container = getISessionContainerFromCache (key);

            if (container == null)
            {

                if (prefilter == null)
                {
                    prefilter = new PreFilterDLLGeneration ();
                }
                // Generate a cache to associate the generation string to the cube name.
                container = new ISessionCacheContainer (isession, cubeName, prefilter, currentFilterDefinition, key, model);

                addISessionToCache (key, container);
            }
            else
            {

                container.setDDLDefinition (currentFilterDefinition);
                container.setISession (isession);

                // Check to see if there are total indicator preset for this state.
                if (model instanceof DataSelection)
                {
                    // On update, the row and column total types of a data selection are copied to
                    // the container; a newly created container does not get them here.
                    totalType = ((DataSelection) model).getTotalType (Role.ROW);
                    container.setTotalIndicator (totalType, Role.ROW);
                    totalType = ((DataSelection) model).getTotalType (Role.COLUMN);
                    container.setTotalIndicator (totalType, Role.COLUMN);
                }
            }
            // The session is registered on the cube for this key, whether the container is new or
            // updated.
            addCubeToCache (isession, cubeName, key);

            if (_logger.isDebugEnabled ())
            {

                _logger.debug ("Associated List being stored for this ISession cache key:" + key);
            }
        }
    }

    @Override
    public String toString ()
    {
        // Shows whether the wrapper is closed and which connection it wraps, without touching any
        // session.
        return getClass ().getSimpleName () + " wrapping " + (_isClosed ? "(closed) " : "") + (_connection == null ? "null connection" : _connection.toString ());

    }

    public IMDXAdmin_1_1 getAdmin ()
    {
        // Null unless the Locale constructor was used.
        return _obMDXAdmin_1_1;

    }

}
