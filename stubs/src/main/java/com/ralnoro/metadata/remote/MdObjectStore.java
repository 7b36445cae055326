// Stand-in for the metadata server client's object store, which holds and commits created and changed objects.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/**
 * An object store: objects created in it wait on its change list until
 * {@link #updatedMetadataAll()} writes them into the repository.
 */
public interface MdObjectStore extends MdStore
{
    /** Writes every object on the change list into the repository and clears the list. */
    void updatedMetadataAll() throws MdException, RemoteException;

    /** @return the objects created or changed since the last commit */
    List getChangeList() throws RemoteException;

    /** Takes an object off the change list, so that a commit does not write it. */
    void removeElementFromChangeList(CMetadata obj) throws RemoteException;

    /** Forgets an object: it leaves the change list and the store. */
    void removeElementFromStore(CMetadata obj) throws RemoteException;

    /** Ends the store: its change list is dropped. */
    void dispose() throws RemoteException;

    boolean isDisposed() throws RemoteException;
}
