// Stand-in for the metadata server's level object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Level; the values live in the generic object (see CMetadata). */
public interface Level extends Root
{
    default String getUniqueName() throws RemoteException
    {
        return getAttribute("UniqueName");
    }

    default void setUniqueName(String value) throws RemoteException
    {
        setAttribute("UniqueName", value);
    }

    default int getCardinality() throws RemoteException
    {
        String v = getAttribute("Cardinality");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setCardinality(int value) throws RemoteException
    {
        setAttribute("Cardinality", Integer.toString(value));
    }

    default Dimension getOwningDimension() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("OwningDimension");
        return l.isEmpty() ? null : (Dimension) l.get(0);
    }

    default AssociationList getHierarchies() throws RemoteException, MdException
    {
        return getAssociation("Hierarchies");
    }

    default AssociationList getHierarchies(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Hierarchies");
    }
}
