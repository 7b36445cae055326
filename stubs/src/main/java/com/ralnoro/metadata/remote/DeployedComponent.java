// Stand-in for the metadata server's deployed component object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type DeployedComponent; the values live in the generic object (see CMetadata). */
public interface DeployedComponent extends PrimaryType
{
    default String getClassIdentifier() throws RemoteException
    {
        return getAttribute("ClassIdentifier");
    }

    default void setClassIdentifier(String value) throws RemoteException
    {
        setAttribute("ClassIdentifier", value);
    }

    default String getProductName() throws RemoteException
    {
        return getAttribute("ProductName");
    }

    default void setProductName(String value) throws RemoteException
    {
        setAttribute("ProductName", value);
    }

    default String getSoftwareVersion() throws RemoteException
    {
        return getAttribute("SoftwareVersion");
    }

    default void setSoftwareVersion(String value) throws RemoteException
    {
        setAttribute("SoftwareVersion", value);
    }

    default AssociationList getUsedByComponents() throws RemoteException, MdException
    {
        return getAssociation("UsedByComponents");
    }

    default AssociationList getUsedByComponents(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("UsedByComponents");
    }

    default AssociationList getUsingComponents() throws RemoteException, MdException
    {
        return getAssociation("UsingComponents");
    }

    default AssociationList getUsingComponents(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("UsingComponents");
    }

    default AssociationList getDataPackages() throws RemoteException, MdException
    {
        return getAssociation("DataPackages");
    }

    default AssociationList getDataPackages(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("DataPackages");
    }

    default AssociationList getSourceConnections() throws RemoteException, MdException
    {
        return getAssociation("SourceConnections");
    }

    default AssociationList getSourceConnections(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("SourceConnections");
    }
}
