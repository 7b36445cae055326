// Stand-in for the metadata server's machine object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Machine; the values live in the generic object (see CMetadata). */
public interface Machine extends Root
{
    default AssociationList getDeployedComponents() throws RemoteException, MdException
    {
        return getAssociation("DeployedComponents");
    }

    default AssociationList getDeployedComponents(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("DeployedComponents");
    }
}
