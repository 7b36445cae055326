package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.codepolicy.SASScope;

/**
 * A query that the query layer can run: it has an ID, which names its result set among those of
 * a run, and names the strategy class that turns it into code and runs it.
 */
@SASScope("ALL")
public interface IntelligentQueryInterface
{
  /**
   * @return the ID of the query
   */
  String getID();

  /**
   * @return the fully qualified name of the strategy class that runs this query
   */
  String retrieveStrategyClassName();
}
