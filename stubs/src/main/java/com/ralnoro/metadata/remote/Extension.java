// Stand-in for the metadata server's extension (name/value) object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Extension; the values live in the generic object (see CMetadata). */
public interface Extension extends Root
{
    default String getValue() throws RemoteException
    {
        return getAttribute("Value");
    }

    default void setValue(String value) throws RemoteException
    {
        setAttribute("Value", value);
    }

    default String getExtensionType() throws RemoteException
    {
        return getAttribute("ExtensionType");
    }

    default void setExtensionType(String value) throws RemoteException
    {
        setAttribute("ExtensionType", value);
    }

    default Root getOwningObject() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("OwningObject");
        return l.isEmpty() ? null : (Root) l.get(0);
    }
}
