package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * A strategy runs a business query of one kind (relational, OLAP, embedded data...) and gives
 * its result. The query names its strategy class; {@link StrategySelector} creates it.
 */
@SASScope
public interface StrategyInterface {

    /**
     * Runs the query and returns its result.
     *
     * @param businessQuery the query
     * @param retrievalPolicy the policy to run it under
     * @return the result
     * @throws IntelligentQueryException if the query cannot be run
     */
    ResultSetInterface retrieveResultSet(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
            throws IntelligentQueryException;

    /**
     * Returns the text of the physical query (the code or statement) the query runs as.
     *
     * @param businessQuery the query
     * @return the physical query
     * @throws IntelligentQueryException if it cannot be generated
     */
    String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException;

    /**
     * Returns the structure of the query's result: "Tabular" or "MultiDimensional".
     *
     * @param businessQuery the query
     * @param retrievalPolicy the policy the query would run under
     * @return the structure
     * @throws IntelligentQueryException if it cannot be told
     */
    String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
            throws IntelligentQueryException;
}
