// Stand-in for the information service's smart object of a logical server.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/** A logical server as a smart object. */
public interface LogicalServerInterface extends ServerInterface
{
    /** @return the class identifier (the kind of server) */
    String getClassIdentifier() throws RemoteException;

    /** @return the server contexts ({@link ServerContextInterface}) the logical server serves */
    List getServed() throws ServiceException, RemoteException;
}
