package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.List;
import java.util.Map;

/**
 * A connection through which queries are run.
 */
@SASScope("ALL")
public interface QueryConnectionInterface
{
  /**
   * Runs queries and gives their result sets.
   * @param queries the queries ({@link IntelligentQueryInterface}s)
   * @return the result set of each query, by query ID
   * @throws IntelligentQueryException if the queries cannot be run
   */
  Map<String, ResultSetInterface> retrieveQueryResultMap(List queries) throws IntelligentQueryException;
}
