package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs business queries: for each query a {@link StrategySelector} picks the strategy the query
 * names, and a {@link QueryExecutor} has it retrieve the result. The connector's computational
 * locale and stored process names are handed to the strategies. It keeps nothing of the
 * results; {@link QueryConnector} adds the bookkeeping.
 */
@SASScope("ALL")
public class SimpleQueryConnector implements OverrideLocaleInterface, OverrideStpNamesInterface {

    private static final Logger _logger = Logger.getLogger(SimpleQueryConnector.class);

    /**
     * Default policy for calls that pass none. The constructor sets it to FRESHEST, and
     * setRetrievalPolicy may replace it, even with null.
     */
    private RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();
    private Locale _computationLocale;
    private StpNames _stpNames;

    /**
     * Creates a connector with a default (freshest) retrieval policy.
     */
    public SimpleQueryConnector() {
        _retrievalPolicy.setPolicyValue(RetrievalPolicy.FRESHEST);
    }

    /**
     * Returns the retrieval policy used when none is given.
     *
     * @return the policy
     */
    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    /**
     * Sets the retrieval policy used when none is given.
     *
     * @param retrievalPolicy the policy
     */
    public void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
        _retrievalPolicy = retrievalPolicy;
    }

    /** {@inheritDoc} */
    public Locale getComputationalLocale() {
        return _computationLocale;
    }

    /** {@inheritDoc} */
    public void setComputationalLocale(Locale overrideComputationalLocale) {
        _computationLocale = overrideComputationalLocale;
    }

    /** {@inheritDoc} */
    public StpNames getStpNames() {
        return _stpNames;
    }

    /** {@inheritDoc} */
    public void setStpNames(StpNames stpNames) {
        _stpNames = stpNames;
    }

    /**
     * Runs the queries with the connector's retrieval policy.
     *
     * @param queries the business queries
     * @return the result of each query, by query ID
     * @throws DataRetrievalException if a query cannot be run
     */
    public Map<String, ResultSetInterface> retrieveQueryResultMap(List queries) throws DataRetrievalException {
        return retrieveQueryResultMap(queries, getRetrievalPolicy());
    }

    /**
     * Runs the queries with the given retrieval policy, in order.
     *
     * @param queries the business queries
     * @param retrievalPolicy the policy; null takes the connector's policy
     * @return the result of each query, by query ID
     * @throws DataRetrievalException if a query cannot be run
     */
    public Map<String, ResultSetInterface> retrieveQueryResultMap(List queries, RetrievalPolicy retrievalPolicy)
            throws DataRetrievalException {
        // A null policy falls back to the connector's own policy at call time, so a later
        // setRetrievalPolicy affects later calls only.
        RetrievalPolicy policy = (retrievalPolicy == null) ? getRetrievalPolicy() : retrievalPolicy;
        // Results keep the order the queries ran in. A repeated query ID overwrites the earlier
        // result but keeps its first position.
        Map<String, ResultSetInterface> results = new LinkedHashMap<String, ResultSetInterface>();
        // A null list gives an empty map, never null.
        if (queries == null) {
            return results;
        }
        for (Iterator it = queries.iterator(); it.hasNext();) {
            // A null or non-BusinessQuery element stops the whole call. Results already gathered
            // for earlier queries are not returned.
            BusinessQuery query = toBusinessQuery(it.next());
            try {
                results.put(query.getID(), processIQI(query, policy));
            } catch (ExecutionException e) {
                // The first failing query ends the run; later queries are not tried.
                throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("SimpleQueryConnector.retrieveQueryResultMap.ExecutionException.txt")); //$NON-NLS-1$
            }
        }
        return results;
    }

    /**
     * Returns the physical query (code or statement) of a query, as its strategy generates it.
     *
     * @param businessQuery the query
     * @return the physical query
     * @throws IntelligentQueryException if the strategy cannot be created or fails
     */
    public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
        // A new container and strategy are made on every call, always under the connector's
        // policy.
        QueryContainer container = newContainer(businessQuery, getRetrievalPolicy());
        return container.getStrategy().getPhysicalQuery(businessQuery);
    }

    /**
     * Returns the structure ("Tabular" or "MultiDimensional") of a query's result.
     *
     * @param businessQuery the query
     * @return the structure
     * @throws IntelligentQueryException if the strategy cannot be created or fails
     */
    public String getResultSetStructure(BusinessQuery businessQuery) throws IntelligentQueryException {
        QueryContainer container = newContainer(businessQuery, getRetrievalPolicy());
        return container.getStrategy().getResultSetStructure(businessQuery, container.getRetrievalPolicy());
    }

    /**
     * Runs one query: its strategy is selected and retrieves the result.
     *
     * @param iqi the query
     * @param retrievalPolicy the policy to run it under
     * @return the result
     * @throws DataRetrievalException if the query cannot be run
     * @throws ExecutionException if the query's instructions fail
     */
    @SASScope
    protected ResultSetInterface processIQI(final BusinessQuery iqi, final RetrievalPolicy retrievalPolicy)
            throws DataRetrievalException, ExecutionException {
        // Each query gets its own container and strategy. The locale and stored process names are
        // read when the query runs, not when the list is passed in.
        QueryContainer container = newContainer(iqi, retrievalPolicy);
        new QueryExecutor().execute(container);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Query " + iqi.getID() + " gave " + container.getResultSet()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return container.getResultSet();
    }

    private QueryContainer newContainer(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws DataRetrievalException {
        if (businessQuery == null) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("QueryExecutor.execute.NoQueryContainer.txt")); //$NON-NLS-1$
        }
        // The container carries the policy the caller chose, which may differ from the
        // connector's.
        QueryContainer container = new QueryContainer(retrievalPolicy);
        container.setBusinessQuery(businessQuery);
        container.setComputationalLocale(getComputationalLocale());
        container.setStpNames(getStpNames());
        // The strategy must be selected last: StrategySelector reads the locale and stored process
        // names from the container, so selecting it earlier would hand the strategy nulls.
        container.setStrategy(new StrategySelector().getStrategy(container));
        return container;
    }

    /**
     * A null element also fails here, since null is never an instance of BusinessQuery.
     */
    private static BusinessQuery toBusinessQuery(Object query) throws DataRetrievalException {
        if (!(query instanceof BusinessQuery)) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "SimpleQueryConnector.NotABusinessQuery.fmt.txt", new Object[] { query })); //$NON-NLS-1$
        }
        return (BusinessQuery) query;
    }
}
