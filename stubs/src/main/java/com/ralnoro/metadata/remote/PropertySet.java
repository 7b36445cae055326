// Stand-in for the metadata server's property set object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type PropertySet; the values live in the generic object (see CMetadata). */
public interface PropertySet extends Root
{
    default String getSetRole() throws RemoteException
    {
        return getAttribute("SetRole");
    }

    default void setSetRole(String value) throws RemoteException
    {
        setAttribute("SetRole", value);
    }

    default Root getOwningObject() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("OwningObject");
        return l.isEmpty() ? null : (Root) l.get(0);
    }
}
