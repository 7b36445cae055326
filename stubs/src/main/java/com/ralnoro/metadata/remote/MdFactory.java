// Stand-in for the metadata server client's factory of stores and objects.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Creates object stores and metadata objects, and hands out the client utilities. */
public interface MdFactory
{
    /**
     * Creates a store.
     *
     * @param parent a parent store, or null
     * @param name   a name for the store
     */
    MdObjectStore createObjectStore(MdObjectStore parent, String name) throws MdException, RemoteException;

    /**
     * Creates a new object of a metadata type in a store; it is written to the repository when the
     * store is committed.
     *
     * @param store       the store that holds the new object
     * @param parent      an object to associate the new one with, or null (unused here)
     * @param name        the name of the object
     * @param type        the metadata type, e.g. "PhysicalTable"
     * @param shortReposId the 8-character id of the repository, e.g. "A5B6C7D8"
     */
    CMetadata createComplexMetadataObject(MdObjectStore store, CMetadata parent, String name, String type,
                                          String shortReposId) throws MdException, RemoteException;

    MdOMIUtil getOMIUtil() throws RemoteException;

    MdUtil getUtil() throws RemoteException;

    MdOMRConnection getConnection() throws RemoteException;
}
