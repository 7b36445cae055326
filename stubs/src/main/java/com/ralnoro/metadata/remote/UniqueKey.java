// Stand-in for the metadata server's unique key object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type UniqueKey; the values live in the generic object (see CMetadata). */
public interface UniqueKey extends Root
{
    default int getIsPrimary() throws RemoteException
    {
        String v = getAttribute("IsPrimary");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setIsPrimary(int value) throws RemoteException
    {
        setAttribute("IsPrimary", Integer.toString(value));
    }

    default PhysicalTable getTable() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Table");
        return l.isEmpty() ? null : (PhysicalTable) l.get(0);
    }

    default AssociationList getKeyedColumns() throws RemoteException, MdException
    {
        return getAssociation("KeyedColumns");
    }

    /**
     * fetch is ignored in these overloads; the real client reads the server only when it is true.
     */
    default AssociationList getKeyedColumns(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("KeyedColumns");
    }

    default AssociationList getForeignKeys() throws RemoteException, MdException
    {
        return getAssociation("ForeignKeys");
    }

    default AssociationList getForeignKeys(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("ForeignKeys");
    }
}
