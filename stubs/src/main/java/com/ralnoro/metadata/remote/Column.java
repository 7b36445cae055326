// Stand-in for the metadata server's column object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Column; the values live in the generic object (see CMetadata). */
public interface Column extends Root
{
    default String getColumnName() throws RemoteException
    {
        return getAttribute("ColumnName");
    }

    default void setColumnName(String value) throws RemoteException
    {
        setAttribute("ColumnName", value);
    }

    default int getColumnLength() throws RemoteException
    {
        String v = getAttribute("ColumnLength");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setColumnLength(int value) throws RemoteException
    {
        setAttribute("ColumnLength", Integer.toString(value));
    }

    default String getColumnType() throws RemoteException
    {
        return getAttribute("ColumnType");
    }

    default void setColumnType(String value) throws RemoteException
    {
        setAttribute("ColumnType", value);
    }

    default String getSASColumnName() throws RemoteException
    {
        return getAttribute("SASColumnName");
    }

    default void setSASColumnName(String value) throws RemoteException
    {
        setAttribute("SASColumnName", value);
    }

    default int getSASColumnLength() throws RemoteException
    {
        String v = getAttribute("SASColumnLength");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setSASColumnLength(int value) throws RemoteException
    {
        setAttribute("SASColumnLength", Integer.toString(value));
    }

    default String getSASColumnType() throws RemoteException
    {
        return getAttribute("SASColumnType");
    }

    default void setSASColumnType(String value) throws RemoteException
    {
        setAttribute("SASColumnType", value);
    }

    default String getSASFormat() throws RemoteException
    {
        return getAttribute("SASFormat");
    }

    default void setSASFormat(String value) throws RemoteException
    {
        setAttribute("SASFormat", value);
    }

    default String getSASInformat() throws RemoteException
    {
        return getAttribute("SASInformat");
    }

    default void setSASInformat(String value) throws RemoteException
    {
        setAttribute("SASInformat", value);
    }

    default PhysicalTable getTable() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Table");
        return l.isEmpty() ? null : (PhysicalTable) l.get(0);
    }

    default AssociationList getIndexes() throws RemoteException, MdException
    {
        return getAssociation("Indexes");
    }

    default AssociationList getIndexes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Indexes");
    }

    default AssociationList getKeys() throws RemoteException, MdException
    {
        return getAssociation("Keys");
    }

    default AssociationList getKeys(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Keys");
    }
}
