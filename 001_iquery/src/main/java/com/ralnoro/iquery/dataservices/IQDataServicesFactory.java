package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;

/**
 * Factories for IQ data services.
  */
@SASScope("ALL")
@SubjectToChange
public class IQDataServicesFactory 
{
	/**
	 * Create a new IQDataServices.
	 *
	 * @return a new IQDataServices
	 * @throws DataServicesException
	 *             if the IQDataServices cannot be created
	 */
	 
	public static IQDataServices newService() throws DataServicesException
	{
		// The returned service has no metadata service set; the other overload sets one.
		IQDataServices iqDataServices = new IQDataServices();
		return iqDataServices;
	}
	
	/**
	 * Create a new IQDataServices, using the specified IQMetadataService
	 *
	 * @param iqService
	 *            an <code>IntelligentQueryMetadataServiceInterface</code>
	 * @return a new IQDataServices
	 * @throws DataServicesException
	 *             if the IQDataServices cannot be created
	 */
	 
	@SASScope
	public static IQDataServices newService(
			IntelligentQueryMetadataServiceInterface iqService) throws DataServicesException {
		
		IQDataServices iqDataServices = new IQDataServices();
		
		// set the IQ MetaData Service for use in this IQ Data Services instance
		iqDataServices.setService(iqService);
		return iqDataServices;
	}

}
