// Stand-in for the metadata server's property object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Property; the values live in the generic object (see CMetadata). */
public interface Property extends Root
{
    default String getPropertyName() throws RemoteException
    {
        return getAttribute("PropertyName");
    }

    default void setPropertyName(String value) throws RemoteException
    {
        setAttribute("PropertyName", value);
    }

    default String getDefaultValue() throws RemoteException
    {
        return getAttribute("DefaultValue");
    }

    default void setDefaultValue(String value) throws RemoteException
    {
        setAttribute("DefaultValue", value);
    }

    default String getDelimiter() throws RemoteException
    {
        return getAttribute("Delimiter");
    }

    default void setDelimiter(String value) throws RemoteException
    {
        setAttribute("Delimiter", value);
    }

    default int getUseValueOnly() throws RemoteException
    {
        String v = getAttribute("UseValueOnly");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setUseValueOnly(int value) throws RemoteException
    {
        setAttribute("UseValueOnly", Integer.toString(value));
    }

    default Root getAssociatedObject() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("AssociatedObject");
        return l.isEmpty() ? null : (Root) l.get(0);
    }
}
