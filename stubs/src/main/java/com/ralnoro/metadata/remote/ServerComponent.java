// Stand-in for the metadata server's server component object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type ServerComponent; the values live in the generic object (see CMetadata). */
public interface ServerComponent extends DeployedComponent
{
    default AssociationList getComputeTasks() throws RemoteException, MdException
    {
        return getAssociation("ComputeTasks");
    }

    /**
     * fetch is ignored here; the real client reads the server only when it is true.
     */
    default AssociationList getComputeTasks(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("ComputeTasks");
    }
}
