// Stand-in for the information service's smart object of a SAS library.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/** A library as a smart object. */
public interface SASLibraryInterface extends MetadataInterface
{
    String getLibref() throws ServiceException, RemoteException;

    boolean isPreassigned() throws ServiceException, RemoteException;
}
