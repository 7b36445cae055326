// Stand-in for the metadata server's foreign key object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type ForeignKey; the values live in the generic object (see CMetadata). */
public interface ForeignKey extends Root
{
    default PhysicalTable getTable() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Table");
        return l.isEmpty() ? null : (PhysicalTable) l.get(0);
    }

    default UniqueKey getPartnerUniqueKey() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("PartnerUniqueKey");
        return l.isEmpty() ? null : (UniqueKey) l.get(0);
    }

    default AssociationList getKeyedColumns() throws RemoteException, MdException
    {
        return getAssociation("KeyedColumns");
    }

    default AssociationList getKeyedColumns(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("KeyedColumns");
    }

    default AssociationList getKeyAssociations() throws RemoteException, MdException
    {
        return getAssociation("KeyAssociations");
    }

    default AssociationList getKeyAssociations(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("KeyAssociations");
    }
}
