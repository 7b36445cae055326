// Stand-in for the metadata server's database schema object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type DatabaseSchema; the values live in the generic object (see CMetadata). */
public interface DatabaseSchema extends RelationalSchema
{
    default String getSchemaName() throws RemoteException
    {
        return getAttribute("SchemaName");
    }

    default void setSchemaName(String value) throws RemoteException
    {
        setAttribute("SchemaName", value);
    }
}
