// Stand-in for the information service's smart object of a server component of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;
import java.util.List;

/** A server component: its compute tasks are the smart objects of its ComputeTasks. */
public class ServerComponentObject extends MetadataObject implements ServerInterface
{
    public ServerComponentObject(MetadataServerInterface server, CMetadata component)
    {
        super(server, component);
    }

    public List getComputeTasks(boolean fetch) throws ServiceException, RemoteException
    {
        return smartObjects("ComputeTasks");
    }
}
