// Stand-in for the information service's repository of a metadata server, with object creation, deletion and authorization.
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

/** A repository of a metadata server, giving access to its metadata objects. */
public interface OMIRepositoryInterface extends RepositoryInterface
{
    /** Creates a new metadata object in this repository; it is saved with the next update. */
    Root createMetadata(String name, String type) throws ServiceException, RemoteException;

    /** Deletes metadata objects. */
    void deleteEntities(List<Root> objects) throws ServiceException, RemoteException;

    /** @return the smart object of a metadata object (see {@link ServerInterface#factoryProcess}) */
    MetadataInterface factoryProcess(Object metadataObject) throws ServiceException, RemoteException;

    /** @return the name of the repository */
    String getDefaultRepositoryName() throws ServiceException, RemoteException;

    /**
     * @param user        the user, "" for the signed-in user
     * @param resourceURI "OMSOBJ:Type/id" of the object
     * @param permission  the permission name
     * @return whether the user has the permission on the object, with the conditions attached to it
     */
    AuthResult isAuthorizedWithConditions(String user, String resourceURI, String permission)
        throws ServiceException, RemoteException;

    /** @return whether the signed-in user has a permission on the repository itself */
    boolean isUserAuthorizedInRepository(String permission) throws ServiceException, RemoteException;
}
