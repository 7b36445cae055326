// Stand-in for the metadata server's index object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Index; the values live in the generic object (see CMetadata). */
public interface Index extends Root
{
    default String getIndexName() throws RemoteException
    {
        return getAttribute("IndexName");
    }

    default void setIndexName(String value) throws RemoteException
    {
        setAttribute("IndexName", value);
    }

    default PhysicalTable getTable() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Table");
        return l.isEmpty() ? null : (PhysicalTable) l.get(0);
    }

    default AssociationList getColumns() throws RemoteException, MdException
    {
        return getAssociation("Columns");
    }

    default AssociationList getColumns(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Columns");
    }
}
