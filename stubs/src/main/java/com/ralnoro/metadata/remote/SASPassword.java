// Stand-in for the metadata server's stored password object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type SASPassword; the values live in the generic object (see CMetadata). */
public interface SASPassword extends Root
{
    default String getPassword() throws RemoteException
    {
        return getAttribute("Password");
    }

    default void setPassword(String value) throws RemoteException
    {
        setAttribute("Password", value);
    }
}
