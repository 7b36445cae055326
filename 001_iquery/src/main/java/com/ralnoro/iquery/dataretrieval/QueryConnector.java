package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.util.LogUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * Query connector that remembers the result sets it produces and closes them
 * and the related connections on request.
 */
@SASScope("ALL")
@SubjectToChange
public class QueryConnector extends SimpleQueryConnector implements QueryConnectorInterface {
    /**
     * Tracks every result set this connector returns so closeAll and closeResult can release them.
     */
    private ResultSetManager _resultSetManager;

    /**
     * this one will just create the QConnector
     */
    public QueryConnector() {
        super();
        _resultSetManager = new ResultSetManager();
    }

    /**
     * Executes the given BusinessQuery and remembers the resulting result set.
     * 
     * @param iqi {@link BusinessQuery} containing the query instructions
     * @param retrievalPolicy retrieval policy to apply
     * @return a {@link ResultSetInterface} representing data
     * @throws DataRetrievalException Thrown when the result set cannot be retrieved.
     * @throws ExecutionException The instructions cannot be executed.
     */
    @Override
    @SASScope
    protected ResultSetInterface processIQI(final BusinessQuery iqi, final RetrievalPolicy retrievalPolicy)
            throws DataRetrievalException, ExecutionException {
        // Set only after every step succeeds, so an exception is logged as a failure in the
        // finally block.
        boolean success = false;
        long startTime = LogUtils.logStartTime("logIQDataSelection"); //$NON-NLS-1$
        LogUtils.dumpXML(iqi, this);

        ResultSetInterface rsi = null;

        try {
            rsi = super.processIQI(iqi, retrievalPolicy);

            // Only BusinessModel queries carry a session; other queries are not registered for
            // session-wide close.
            if (iqi instanceof BusinessModel) {
            	// remember the query connector for this user session
            	SessionQueryConnectorsManager.registerQueryConnector(this, ((BusinessModel) iqi).getSession());
            }

            // Remembered only after a successful retrieval; a thrown exception leaves the manager
            // unchanged.
            _resultSetManager.remember(iqi, rsi, retrievalPolicy);
            success = true;
        } finally {
            LogUtils.logEndTime("logIQDataSelection", startTime, success); //$NON-NLS-1$
        }
        return rsi;
    }

    /**
     * Utility method to close some resultSet not needed anymore by the client.
     * 
     * @param sessionContext SessionContext is needed, because we may contact the
     *            Recycler.
     * @param options {@link CloseOptions} flags, which determine what result sets,
     *            connections and server sessions will be closed.
     * @throws ExecutionException {@link ExecutionException} when the resource
     *             cannot be closed
     * @throws DataRetrievalException MetaData retrieval exception
     */
    public void closeResources(final SessionContextInterface sessionContext, final int options) throws DataRetrievalException,
            ExecutionException {
        // The low four bits select result sets; bits 12 to 15 select connections and are handled
        // separately below.
        if ((options & QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS) != 0) {
            // SCOPE_SESSION widens the close to every connector registered for the session, not
            // just this one.
            if ((options & QueryConnector.CloseOptions.SCOPE_SESSION) != 0) {
                // close the result sets of all query connectors registered for this session
                SessionQueryConnectorsManager.closeAll(sessionContext, options & QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS);
            } else if ((options & QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS) != 0) {
                // The check above already makes this condition true, so without SCOPE_SESSION only
                // this connector's result sets close.
                _resultSetManager.closeAll(options & QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS);
            }
        }

        // connection options are handed to the connection recycler
        if ((options & QueryConnector.CloseOptions.ALL_CONNECTION_OPTIONS) != 0) {
            try {
                // Both remaining bits and sessionContext go to the recycler; a RemoteException is
                // wrapped as DataRetrievalException.
                ConnectionRecycler connectionRecycler =
                    ConnectionRecycler.getInstance(sessionContext);
                connectionRecycler.closeResources(sessionContext, options & QueryConnector.CloseOptions.ALL_CONNECTION_OPTIONS);
            } catch (RemoteException e) {
                throw new DataRetrievalException(e,
                        IQDataServicesResourceBundle.getStringResource("QueryConnector.closeResources.RemoteException.txt")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Closes result set of querier and releases resources without logging off
     * from the session.
     *
     * @param result the result to close
     * @throws DataRetrievalException MetaData retrieval exception
     */
    public void closeResult(final ResultSetInterface result) throws DataRetrievalException {
        _resultSetManager.closeResult(result);
    }

    /**
     * Close all open ResultSets of the session and the connections of the
     * session context without logging off from session.
     * 
     * @param sessionContext SessionContext is needed, because we may contact the
     *            Recycler.
     * @throws DataRetrievalException MetaData retrieval exception
     */
    public void close(final SessionContextInterface sessionContext) throws DataRetrievalException {
        try {
            // all ResultSets scoped to this Session will be closed
            this.closeResources(sessionContext,
                    QueryConnector.CloseOptions.SCOPE_SESSION | QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS);
            
            // Runs after the result sets are closed, so the connections they used are released
            // last.
            ConnectionRecycler connectionRecycler = ConnectionRecycler.getInstance(sessionContext);
            connectionRecycler.closeConnections(sessionContext);
        } catch (RemoteException e) {
            throw new DataRetrievalException(e,
                    IQDataServicesResourceBundle.getStringResource("QueryConnector.close.RemoteException.txt")); //$NON-NLS-1$
        } catch (ExecutionException e) {
            // ExecutionException is wrapped with the same message text as the RemoteException.
            throw new DataRetrievalException(e,
                    IQDataServicesResourceBundle.getStringResource("QueryConnector.close.RemoteException.txt")); //$NON-NLS-1$
        }
    }

    /**
     * Flags for the close command, which determine what result sets,
     * connections and sessions are closed.
     */
    public static class CloseOptions {
        /**
         * close tabular connections
         */
        public static final int TABULAR_CONNECTION = 1 << 12;

        /**
         * the same for OLAP resources
         */
        public static final int OLAP_CONNECTION = 1 << 13;

        /**
         * close OLAP sessions
         */
        public static final int OLAP_SESSION = 1 << 15;

        /**
         * Mask covering all connection option bits.
         */
        @SASScope
        public static final int ALL_CONNECTION_OPTIONS = 0xF000;

        /**
         * cancel a running query
         */
        @SASScope
        public static final int CANCEL_QUERY = 1 << 4;

        /**
         * close basic tabular ResultSets
         */
        public static final int TABULAR_BASIC_RESULTSETS = 1 << 0;

        /**
         * close offline tabular ResultSets
         */
        public static final int TABULAR_OFFLINE_RESULTSETS = 1 << 1;

        /**
         * close OLAP ResultSets
         */
        public static final int OLAP_RESULTSETS = 1 << 3;

        /**
         * Mask covering all result set option bits.
         */
        @SASScope
        public static final int ALL_RESULTSET_OPTIONS = 0xF;

        /**
         * used in conjunction with close() to restrict the scope to the current
         * session
         */
        public static final int SCOPE_SESSION = 1 << 8;

        /**
         * close basic tabular ResultSets and tabular connections
         */
        @SASScope
        public static final int PAGE_RENDERING_COMPLETE_OPTIONS =
            QueryConnector.CloseOptions.TABULAR_BASIC_RESULTSETS | QueryConnector.CloseOptions.TABULAR_CONNECTION;

        /**
         * close basic and offline tabular ResultSets and OLAP ResultSets
         */
        @SASScope
        public static final int CLOSE_RESULTSETS_OPTIONS =
            QueryConnector.CloseOptions.TABULAR_BASIC_RESULTSETS | QueryConnector.CloseOptions.TABULAR_OFFLINE_RESULTSETS | QueryConnector.CloseOptions.OLAP_RESULTSETS;

        /**
         * close all resources, which are related with ResultSets, and tabular
         * connections.
         */
        @SASScope
        public static final int REPORT_CLOSED_OPTIONS =
            QueryConnector.CloseOptions.CLOSE_RESULTSETS_OPTIONS | QueryConnector.CloseOptions.PAGE_RENDERING_COMPLETE_OPTIONS;

        /**
         * close all resources, which are related with a session after user
         * logoff
         */
        @SASScope
        public static final int USER_LOGOFF_OPTIONS =
            QueryConnector.CloseOptions.REPORT_CLOSED_OPTIONS | QueryConnector.CloseOptions.OLAP_CONNECTION | QueryConnector.CloseOptions.OLAP_SESSION;
    }
}
