// Stand-in for the metadata server's file object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type File; the values live in the generic object (see CMetadata). */
public interface File extends DeployedDataPackage
{
    default String getFileName() throws RemoteException
    {
        return getAttribute("FileName");
    }

    default void setFileName(String value) throws RemoteException
    {
        setAttribute("FileName", value);
    }

    default String getTextRole() throws RemoteException
    {
        return getAttribute("TextRole");
    }

    default void setTextRole(String value) throws RemoteException
    {
        setAttribute("TextRole", value);
    }
}
