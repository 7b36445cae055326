// Stand-in for the metadata server's deployed data package object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type DeployedDataPackage; the values live in the generic object (see CMetadata). */
public interface DeployedDataPackage extends PrimaryType
{
    default AssociationList getDeployedComponents() throws RemoteException, MdException
    {
        return getAssociation("DeployedComponents");
    }

    default AssociationList getDeployedComponents(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("DeployedComponents");
    }

    default AssociationList getUsingPackages() throws RemoteException, MdException
    {
        return getAssociation("UsingPackages");
    }

    default AssociationList getUsingPackages(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("UsingPackages");
    }

    default AssociationList getUsedByPackages() throws RemoteException, MdException
    {
        return getAssociation("UsedByPackages");
    }

    default AssociationList getUsedByPackages(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("UsedByPackages");
    }
}
