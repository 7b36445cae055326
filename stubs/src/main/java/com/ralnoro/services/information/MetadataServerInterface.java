// Stand-in for the information service's metadata server: searches, smart objects and repositories over the metadata server stand-in.
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/** A metadata server seen through the information service. */
public interface MetadataServerInterface extends ServerInterface
{
    /**
     * Searches the server for objects of a type.
     *
     * @param reposId  a repository id (short or full), or null for every repository
     * @param type     the metadata type; subtypes are included
     * @param template a read template; the stand-in always reads whole objects, but an
     *                 {@code <XMLSELECT search="Type[@Attr='value' ...]"/>} in it filters the objects
     * @param filter   a filter on attributes, or null
     * @return the smart objects ({@code MetadataInterface}) of the objects found
     */
    List search(String reposId, String type, String template, FilterComponent filter)
        throws ServiceException, RemoteException;

    /** As {@link #search} but gives the metadata objects themselves ({@code CMetadata}). */
    List searchObjects(String reposId, String type, String template, FilterComponent filter)
        throws ServiceException, RemoteException;

    /** @return the client factory of the metadata server */
    MdFactory getFactory() throws RemoteException;

    /** @return the store the server reads into and creates objects in */
    MdObjectStore getObjectStore() throws RemoteException;

    /** @return the user the server is signed in for */
    String getUserName() throws RemoteException;

    /**
     * @param permission a permission name, e.g. "ReadMetadata", "WriteMetadata"
     * @param objectId   the id of an object, a repository id, or null for the server
     * @return whether the signed-in user has the permission
     */
    boolean isAuthorized(String permission, String objectId) throws RemoteException;
}
