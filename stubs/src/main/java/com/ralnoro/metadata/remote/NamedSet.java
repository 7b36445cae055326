// Stand-in for the metadata server's named set object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type NamedSet; the values live in the generic object (see CMetadata). */
public interface NamedSet extends Root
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

    default AssociationList getAssociatedHierarchies() throws RemoteException, MdException
    {
        return getAssociation("AssociatedHierarchies");
    }

    /**
     * fetch is ignored here; the real client reads the server only when it is true.
     */
    default AssociationList getAssociatedHierarchies(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("AssociatedHierarchies");
    }
}
