// Stand-in for the metadata server's stored-text object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type TextStore; the values live in the generic object (see CMetadata). */
public interface TextStore extends Text
{
    default String getStoredText() throws RemoteException
    {
        return getAttribute("StoredText");
    }

    default void setStoredText(String value) throws RemoteException
    {
        setAttribute("StoredText", value);
    }
}
