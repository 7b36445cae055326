// Stand-in for the information service's smart object: a metadata object of the metadata server stand-in with its services.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.List;

/** A smart object: wraps one metadata object and gives its name, place, prompts and state. */
public interface MetadataInterface
{
    String getName() throws RemoteException;

    void setName(String name) throws RemoteException;

    String getDescription() throws RemoteException;

    void setDescription(String description) throws RemoteException;

    /** @return the type: the public type of the object if it has one, else its metadata type */
    String getType() throws RemoteException;

    /** @return the key that identifies the object on its server, "OMSOBJ:Type/id" */
    String getEntityKey() throws RemoteException;

    /** @return the id of the metadata object */
    String getReposId() throws ServiceException, RemoteException;

    /** @return the wrapped metadata object */
    CMetadata getRepositoryEntity() throws RemoteException;

    RepositoryInterface getRepository() throws RemoteException;

    /** @return the folder that holds the object, or null */
    FolderInterface getParent() throws ServiceException, RemoteException;

    /** @return the path URL of the object (folder path, name and type), or null if it is in no folder */
    PathUrl getPathUrl() throws ServiceException, RemoteException;

    /** @return the names of the keywords of the object */
    List getKeywords() throws ServiceException, RemoteException;

    /** @return the prompt smart objects associated with the object */
    List getPrompts() throws ServiceException, RemoteException;

    /** Associates the object with the given prompt smart objects (replacing the earlier ones). */
    void setPrompts(List prompts) throws ServiceException, RemoteException;

    /** @return the usage version of the object (0.0 if it has none) */
    UsageVersion getUsageVersion() throws ServiceException, RemoteException;

    /** @return whether this software can write over the object (its usage version is not newer) */
    boolean isCompatible() throws ServiceException, RemoteException;

    /** @return whether the signed-in user has a permission on the object */
    boolean isAuthorized(String permission) throws ServiceException, RemoteException;

    /** @return whether the object was deleted from its repository */
    boolean isDeleted() throws RemoteException;

    /** @return whether the smart object was destroyed */
    boolean isDestroyed() throws RemoteException;

    /** @return whether the object still exists (saved or waiting to be saved) */
    boolean isObjectAlive() throws ServiceException, RemoteException;

    /** Writes the object, and the new objects waiting with it, to the repository. */
    void update() throws ServiceException, RemoteException;

    /** Ends the smart object; the metadata object is left as it is. */
    void destroy() throws RemoteException;
}
