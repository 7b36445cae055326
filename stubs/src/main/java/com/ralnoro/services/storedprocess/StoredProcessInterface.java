// Stand-in for the stored process service's stored process: a program with parameters.
package com.ralnoro.services.storedprocess;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** A stored process of the stored process service: its name and the descriptors of its parameters. */
public interface StoredProcessInterface
{
    String getName() throws RemoteException;

    /** The descriptors of the stored process's parameters. */
    AttributeDescriptorInterface[] getParameters() throws RemoteException, ServiceException;
}
