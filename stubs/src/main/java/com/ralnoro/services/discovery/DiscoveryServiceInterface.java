// Stand-in for the discovery service: finds a service that fits a template.
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** Finds services by template. */
public interface DiscoveryServiceInterface
{
    /** The first service that fits the template. */
    Object findService(ServiceTemplate template)
        throws ServiceNotAvailableException, RemoteException, ServiceException;
}
