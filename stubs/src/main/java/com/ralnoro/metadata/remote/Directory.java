// Stand-in for the metadata server's directory object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Directory; the values live in the generic object (see CMetadata). */
public interface Directory extends DeployedDataPackage
{
    default String getDirectoryName() throws RemoteException
    {
        return getAttribute("DirectoryName");
    }

    default void setDirectoryName(String value) throws RemoteException
    {
        setAttribute("DirectoryName", value);
    }
}
