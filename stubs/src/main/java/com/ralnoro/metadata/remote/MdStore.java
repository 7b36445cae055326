// Stand-in for the metadata server client's store of metadata objects.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A store of metadata objects on the client side of the metadata server stand-in. */
public interface MdStore
{
    /** @return the factory the store belongs to */
    MdFactory getFactory() throws RemoteException;

    /** @return the unique identifier of the store */
    String getIdentifier() throws RemoteException;

    /** @return the name given when the store was created */
    String getName() throws RemoteException;
}
