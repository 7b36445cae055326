package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * An object (a result set, a model) that can tell which business query it comes from.
 */
@SASScope("ALL")
public interface BusinessQueryProviderInterface
{
  /**
   * @return the business query, or null if not known
   */
  BusinessQuery getBusinessQuery();
}
