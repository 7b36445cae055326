// Stand-in for the information service's smart object of a physical table.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/** A table as a smart object. */
public interface PhysicalTableInterface extends MetadataInterface
{
    /** @return the library that holds the table, or null */
    SASLibraryInterface getLibrary() throws ServiceException, RemoteException;
}
