package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;

/**
 * Simple QueryExecutor which expects a strategy to be set on the query
 * container. The result set is stored in the container for later use.
 * 
 * A QueryContainer may appear in different states during query processing
 * 
 *  - without result set<br> 
 *  - completed with given result set
 */
@SASScope
public class QueryExecutor {

	/**
	 * Process a given query, the provided query container must
	 * provide the <br>
	 * 
	 * - strategy <br>
	 * - the original query to execute <br>
	 * - a retrieval policy <br>
	 * 
	 * If the container already holds a result set nothing is done.
	 * 
	 * @param queryContainer a queryContainer
	 * @throws DataRetrievalException if the queryContainer does not hold the sufficient
	 *             data or the result set cannot be retrieved
	 */
	public void execute(final QueryContainer queryContainer) throws DataRetrievalException {
		// A container that already holds a result set is left untouched, so calling this again
		// does not run the query again.
		if (queryContainer.getResultSet() == null) {
		    // The query is checked before the strategy, so a container missing both reports the
		    // missing query.
		    if (queryContainer.getBusinessQuery() == null) {
		        throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("QueryExecutor.execute.NoQueryContainer.txt")); //$NON-NLS-1$
		    }

		    StrategyInterface strategy = queryContainer.getStrategy();

			if (strategy == null) {
			    throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("QueryExecutor.execute.NoStrategy.txt")); //$NON-NLS-1$
			}
			
			ResultSetInterface resultSet;
			
			try {
				resultSet = strategy.retrieveResultSet(queryContainer.getBusinessQuery(), queryContainer.getRetrievalPolicy());
			} catch (DataRetrievalException e) {				
				// Rethrown as it is so it is not wrapped twice by the broader catch below.
				throw e;
			} catch (IntelligentQueryException e) {
			    DataRetrievalException e2 = new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("QueryExecutor.execute.NoResultSet.txt")); //$NON-NLS-1$
                // The cause may already be set by the constructor; if so, initCause throws
                // IllegalStateException.
                e2.initCause(e);
                throw e2;
			}
			
			// Stored only on success, so a failed run leaves the container without a result set
			// and it can be retried.
			queryContainer.setResultSet(resultSet);
        }
	}

}
