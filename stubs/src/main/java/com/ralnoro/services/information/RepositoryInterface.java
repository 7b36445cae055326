// Stand-in for the information service's repository: one repository of the metadata server stand-in.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;

/** A repository of a metadata server. */
public interface RepositoryInterface
{
    /** @return the full id of the repository, "A0000001.RRRRRRRR" */
    String getBase() throws RemoteException;

    /** @return the name of the repository */
    String getName() throws RemoteException;

    /** @return the name the information service knows the repository by (its name) */
    String getISName() throws RemoteException;

    String getHost() throws RemoteException;

    int getPort() throws RemoteException;

    /** @return the server the repository belongs to */
    ServerInterface getServer() throws ServiceException, RemoteException;

    /** @return the root folder (a folder with no parent) with a name, or null */
    FolderInterface getRootFolder(String name) throws ServiceException, RemoteException;

    /** Creates a root folder and saves it. */
    FolderInterface newRootFolder(String name) throws ServiceException, RemoteException;

    /**
     * Creates a new object (written to the repository by {@link MetadataInterface#update()}).
     *
     * @param reposId the short or full id of the repository to create it in
     * @param name    its name
     * @param type    its metadata type
     * @return its smart object
     */
    MetadataInterface newMetadata(String reposId, String name, String type) throws ServiceException, RemoteException;

    /** Deletes the object of a smart object from the repository. */
    void deleteEntity(MetadataInterface smartObject) throws ServiceException, RemoteException;
}
