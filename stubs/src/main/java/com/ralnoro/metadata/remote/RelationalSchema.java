// Stand-in for the metadata server's relational schema object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type RelationalSchema; the values live in the generic object (see CMetadata). */
public interface RelationalSchema extends DeployedDataPackage
{
    default AssociationList getTables() throws RemoteException, MdException
    {
        return getAssociation("Tables");
    }

    /**
     * fetch is ignored here; the real client reads the server only when it is true.
     */
    default AssociationList getTables(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Tables");
    }
}
