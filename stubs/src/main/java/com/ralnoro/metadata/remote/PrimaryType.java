// Stand-in for the metadata server's primary object type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type PrimaryType; the values live in the generic object (see CMetadata). */
public interface PrimaryType extends Root
{
    default int getIsHidden() throws RemoteException
    {
        String v = getAttribute("IsHidden");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setIsHidden(int value) throws RemoteException
    {
        setAttribute("IsHidden", Integer.toString(value));
    }
}
