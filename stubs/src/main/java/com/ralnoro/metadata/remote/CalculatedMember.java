// Stand-in for the metadata server's calculated member object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type CalculatedMember; the values live in the generic object (see CMetadata). */
public interface CalculatedMember extends Root
{
    default String getUniqueName() throws RemoteException
    {
        return getAttribute("UniqueName");
    }

    default void setUniqueName(String value) throws RemoteException
    {
        setAttribute("UniqueName", value);
    }

    default String getExpression() throws RemoteException
    {
        return getAttribute("Expression");
    }

    default void setExpression(String value) throws RemoteException
    {
        setAttribute("Expression", value);
    }

    default Hierarchy getOwningHierarchy() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("OwningHierarchy");
        return l.isEmpty() ? null : (Hierarchy) l.get(0);
    }
}
