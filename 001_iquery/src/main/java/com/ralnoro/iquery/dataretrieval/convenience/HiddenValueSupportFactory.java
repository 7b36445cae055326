package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.DataServicesException;

/**
 * This factory creates HiddenValueSupport objects.
 */
@SASScope
public class HiddenValueSupportFactory
{
  /**
   * Creates a new instance of HiddenValueSupport.
   * 
   * @return a new HiddenValueSupport
   * @throws DataServicesException
   */
  public static HiddenValueSupport getInstance() 
                                   throws DataServicesException
  {
    // Each call returns a fresh object; nothing is cached or shared between callers.
    final HiddenValueSupport hvSupport = new HiddenValueSupport();
    
    return hvSupport;
  }
}
