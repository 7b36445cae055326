// Stand-in for the metadata server's hierarchy object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Hierarchy; the values live in the generic object (see CMetadata). */
public interface Hierarchy extends Root
{
    default String getUniqueName() throws RemoteException
    {
        return getAttribute("UniqueName");
    }

    default void setUniqueName(String value) throws RemoteException
    {
        setAttribute("UniqueName", value);
    }

    default String getAllMember() throws RemoteException
    {
        return getAttribute("AllMember");
    }

    default void setAllMember(String value) throws RemoteException
    {
        setAttribute("AllMember", value);
    }

    default String getDefaultMember() throws RemoteException
    {
        return getAttribute("DefaultMember");
    }

    default void setDefaultMember(String value) throws RemoteException
    {
        setAttribute("DefaultMember", value);
    }

    default Dimension getOwningDimension() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("OwningDimension");
        return l.isEmpty() ? null : (Dimension) l.get(0);
    }

    default AssociationList getLevels() throws RemoteException, MdException
    {
        return getAssociation("Levels");
    }

    default AssociationList getLevels(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Levels");
    }

    default AssociationList getNamedSets() throws RemoteException, MdException
    {
        return getAssociation("NamedSets");
    }

    default AssociationList getNamedSets(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("NamedSets");
    }

    default AssociationList getCalculatedMembers() throws RemoteException, MdException
    {
        return getAssociation("CalculatedMembers");
    }

    default AssociationList getCalculatedMembers(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("CalculatedMembers");
    }
}
