// Stand-in for the metadata server's text object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Text; the values live in the generic object (see CMetadata). */
public interface Text extends Root
{
    default String getTextRole() throws RemoteException
    {
        return getAttribute("TextRole");
    }

    default void setTextRole(String value) throws RemoteException
    {
        setAttribute("TextRole", value);
    }

    default String getTextType() throws RemoteException
    {
        return getAttribute("TextType");
    }

    default void setTextType(String value) throws RemoteException
    {
        setAttribute("TextType", value);
    }
}
