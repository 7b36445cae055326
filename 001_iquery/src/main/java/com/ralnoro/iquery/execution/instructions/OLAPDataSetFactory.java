package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Gives the connections that OLAP data sets are made on: the connection of a query's session to
 * an OLAP server, as the OLAP connection resource itself (a session-wide pooled connection is
 * unwrapped).
 */
public final class OLAPDataSetFactory {

    private static final Logger _logger = Logger.getLogger(OLAPDataSetFactory.class);

    private OLAPDataSetFactory() {
    }

    /**
     * Returns the connection of the query's session to an OLAP server.
     *
     * @param dataSelection the query
     * @param logicalServer the OLAP server
     * @param policy the retrieval policy (its connection lifetime chooses a pooled or a new
     *            connection)
     * @param computationalLocale the locale of the connection
     * @return the connection: an <code>OLAPConnectionResource</code> for an OLAP server
     * @throws ExecutionException if the connection cannot be made or the query was cancelled
     */
    public static ConnectionInterface getOLAPConnectionResource(DataSelection dataSelection, LogicalServerInterface logicalServer,
            RetrievalPolicy policy, Locale computationalLocale) throws ExecutionException {
        try {
            // Each session has its own recycler, which, given the policy, hands out a pooled or a
            // new connection.
            ConnectionRecycler recycler = ConnectionRecycler.getInstance(dataSelection.getSession());
            ConnectionInterface connection = recycler.getConnection(dataSelection, logicalServer, policy, computationalLocale);
            // A session-wide pooled connection comes wrapped in the decorator; callers need the
            // component itself, so it is unwrapped here.
            if (connection instanceof UserSessionConnectionDecorator) {
                connection = ((UserSessionConnectionDecorator) connection).getComponent();
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("OLAP connection for " + dataSelection.getID() + ": " + connection); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return connection;
        } catch (ConnectionFactoryException e) {
            // An ExecutionException carried as the cause, such as a cancelled query, is rethrown
            // as it is so its own message is not replaced by the generic connection message.
            if (e.getCause() instanceof ExecutionException) {
                throw (ExecutionException) e.getCause();
            }
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.Connection.txt")); //$NON-NLS-1$
        } catch (RemoteException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.Connection.txt")); //$NON-NLS-1$
        } catch (ServiceException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.Connection.txt")); //$NON-NLS-1$
        }
    }
}
