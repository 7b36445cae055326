// Stand-in for the metadata server's physical table object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type PhysicalTable; the values live in the generic object (see CMetadata). */
public interface PhysicalTable extends Root
{
    default String getTableName() throws RemoteException
    {
        return getAttribute("TableName");
    }

    default void setTableName(String value) throws RemoteException
    {
        setAttribute("TableName", value);
    }

    default String getSASTableName() throws RemoteException
    {
        return getAttribute("SASTableName");
    }

    default void setSASTableName(String value) throws RemoteException
    {
        setAttribute("SASTableName", value);
    }

    default String getMemberType() throws RemoteException
    {
        return getAttribute("MemberType");
    }

    default void setMemberType(String value) throws RemoteException
    {
        setAttribute("MemberType", value);
    }

    default RelationalSchema getTablePackage() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("TablePackage");
        return l.isEmpty() ? null : (RelationalSchema) l.get(0);
    }

    default AssociationList getColumns() throws RemoteException, MdException
    {
        return getAssociation("Columns");
    }

    /**
     * Ignores fetch and returns the held list; in the client library, true reads the association
     * from the server when not yet loaded.
     */
    default AssociationList getColumns(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Columns");
    }

    default AssociationList getUniqueKeys() throws RemoteException, MdException
    {
        return getAssociation("UniqueKeys");
    }

    /**
     * Ignores fetch as well, as do the other boolean forms below.
     */
    default AssociationList getUniqueKeys(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("UniqueKeys");
    }

    default AssociationList getForeignKeys() throws RemoteException, MdException
    {
        return getAssociation("ForeignKeys");
    }

    default AssociationList getForeignKeys(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("ForeignKeys");
    }

    default AssociationList getIndexes() throws RemoteException, MdException
    {
        return getAssociation("Indexes");
    }

    default AssociationList getIndexes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Indexes");
    }
}
