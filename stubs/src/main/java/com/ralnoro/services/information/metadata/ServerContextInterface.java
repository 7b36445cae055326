// Stand-in for the information service's smart object of a server context (application server).
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/** A server context as a smart object. */
public interface ServerContextInterface extends ServerInterface
{
    /** @return the logical servers ({@link LogicalServerInterface}) of the context */
    List getServers() throws ServiceException, RemoteException;
}
