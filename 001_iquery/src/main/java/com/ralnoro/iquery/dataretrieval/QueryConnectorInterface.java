package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Connection that runs queries under a retrieval policy and can close the resources it opened.
 */
@SASScope("ALL")
@SubjectToChange
public interface QueryConnectorInterface extends QueryConnectionInterface
{
    /**
     * Queries data for a list of queries, returning a {@link Map} of requested
     * query ID keys with their respective {@link ResultSetInterface}.
     * 
     * @param queries {@link List} of queries
     * @param retrievalPolicy retrieval policy to apply
     * @return {@link Map} of query IDs and {@link ResultSetInterface}
     * @throws IntelligentQueryException we fail to retrieve data
     */
    @NonNull
    Map<String, ResultSetInterface> retrieveQueryResultMap(
            List queries, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException;
    
    /**
     * Answers the specified RetrievalPolicy on retrieval/fetching of result
     * sets.
     * 
     * @return the applied RetrievalPolicy
     */
    RetrievalPolicy getRetrievalPolicy();
    
    /**
     * Sets the RetrievalPolicy which if specified must be applied to
     * retrieval/fetching of result sets.
     * 
     * @param retrievalPolicy RetrievalPolicy to override
     */
    void setRetrievalPolicy(RetrievalPolicy retrievalPolicy);
    
    /**
     * Closes resources such as result sets, connections and server sessions.
     * 
     * @param sessionContext SessionContext is needed, because we may contact the
     *            Recycler.
     * @param options close option flags, which determine what result sets,
     *            connections and server sessions will be closed.
     * @throws ExecutionException Thrown when resources cannot be closed
     * @throws DataRetrievalException MetaData retrieval exception
     */
    void closeResources(SessionContextInterface sessionContext, int options) throws DataRetrievalException, ExecutionException;
    
    /**
     * Closes result set of querier and releases resources without logging off
     * from the session.
     *
     * @param result the result to close
     * @throws DataRetrievalException MetaData retrieval exception
     */
    void closeResult(ResultSetInterface result) throws DataRetrievalException;
    
    /** 
     * @return Locale which must be used for computation of results
     */
    Locale getComputationalLocale();
    /**
     * Sets Locale to be used for computation. 
     * 
     * @param getComputationalLocale The new getComputationalLocale value
     */
    void setComputationalLocale(Locale getComputationalLocale);
}
