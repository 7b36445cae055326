// Stand-in for the information service's smart object of a server component (a logical server or a server context).
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/** A server component as a smart object. */
public interface ServerInterface extends MetadataInterface
{
    /** @return the smart objects of the compute tasks (e.g. stored processes) of the component */
    List getComputeTasks(boolean fetch) throws ServiceException, RemoteException;
}
