// Stand-in for the metadata server's OLAP schema object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type OLAPSchema; the values live in the generic object (see CMetadata). */
public interface OLAPSchema extends DeployedDataPackage
{
    default AssociationList getCubes() throws RemoteException, MdException
    {
        return getAssociation("Cubes");
    }

    /**
     * fetch is ignored here; the real client reads the server only when it is true.
     */
    default AssociationList getCubes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Cubes");
    }
}
