// Stand-in for the metadata server's cube dimension object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Dimension; the values live in the generic object (see CMetadata). */
public interface Dimension extends Root
{
    default String getUniqueName() throws RemoteException
    {
        return getAttribute("UniqueName");
    }

    default void setUniqueName(String value) throws RemoteException
    {
        setAttribute("UniqueName", value);
    }

    default String getDimensionType() throws RemoteException
    {
        return getAttribute("DimensionType");
    }

    default void setDimensionType(String value) throws RemoteException
    {
        setAttribute("DimensionType", value);
    }

    default AssociationList getCubes() throws RemoteException, MdException
    {
        return getAssociation("Cubes");
    }

    default AssociationList getCubes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Cubes");
    }

    default AssociationList getHierarchies() throws RemoteException, MdException
    {
        return getAssociation("Hierarchies");
    }

    default AssociationList getHierarchies(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Hierarchies");
    }

    default AssociationList getLevels() throws RemoteException, MdException
    {
        return getAssociation("Levels");
    }

    default AssociationList getLevels(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Levels");
    }

    default AssociationList getMeasures() throws RemoteException, MdException
    {
        return getAssociation("Measures");
    }

    default AssociationList getMeasures(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Measures");
    }
}
