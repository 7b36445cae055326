// Stand-in for the information service's server: a metadata server as the platform services see it.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.util.List;

/** A server of the information service: host, port, authentication domain and its repositories. */
public interface ServerInterface
{
    /** @return the name of the server, used as the server part of path URLs */
    String getName() throws RemoteException;

    String getHost() throws RemoteException;

    int getPort() throws RemoteException;

    /** @return the authentication domain of the server */
    String getDomain() throws RemoteException;

    /** @return the repositories of the server ({@link RepositoryInterface}), foundation first */
    List getRepositories() throws ServiceException, RemoteException;

    /** @return the repository with a name (case ignored), or null */
    RepositoryInterface getRepository(String name) throws ServiceException, RemoteException;

    /**
     * Wraps a metadata object (a {@code com.ralnoro.metadata.remote.CMetadata}) in its smart object;
     * a smart object is returned as it is. The same object always gives the same smart object.
     *
     * @return the smart object, or null for null or an object of another kind
     */
    MetadataInterface factoryProcess(Object metadataObject) throws ServiceException, RemoteException;

    /** @return the object at a path, or null if there is none */
    MetadataInterface getObjectByPath(PathUrl path) throws ServiceException, RemoteException;

    /**
     * Drops the changes not yet written to the repositories: new objects not yet saved are
     * forgotten.
     *
     * @param all true for the changes of every repository (the stand-in has one pending list)
     */
    void clearPendingChanges(boolean all) throws ServiceException, RemoteException;
}
