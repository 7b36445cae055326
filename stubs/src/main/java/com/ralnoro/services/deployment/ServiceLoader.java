// Stand-in for the deployment service's loader of remote service definitions into a discovery service.
package com.ralnoro.services.deployment;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;

/**
 * Loads the remote services a metadata source deploys into a discovery service. There are no
 * remote services here: the source is checked and recorded on the discovery service, which then
 * finds only the services its callers registered.
 */
public final class ServiceLoader
{
    private ServiceLoader()
    {
    }

    public static void lookupRemoteDiscoveryServices(MetadataSourceInterface source, DiscoveryServiceInterface discovery)
        throws ServiceException
    {
        if (source == null)
            throw new ServiceException("No metadata source to look up services from.");
        if (discovery == null)
            throw new ServiceException("No discovery service to load services into.");
        for (String name : MetadataSourceFactory.REQUIRED)
            if (source.getProperty(name) == null)
                throw new ServiceException("The metadata source setting " + name + " is missing.");
        if (discovery instanceof DiscoveryService)
            ((DiscoveryService) discovery).addSource(source);
    }
}
