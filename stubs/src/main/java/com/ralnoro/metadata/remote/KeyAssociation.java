// Stand-in for the metadata server's key column pair object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type KeyAssociation; the values live in the generic object (see CMetadata). */
public interface KeyAssociation extends Root
{
    default Column getForeignKeyColumn() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("ForeignKeyColumn");
        return l.isEmpty() ? null : (Column) l.get(0);
    }

    default Column getUniqueKeyColumn() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("UniqueKeyColumn");
        return l.isEmpty() ? null : (Column) l.get(0);
    }

    default ForeignKey getForeignKey() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("ForeignKey");
        return l.isEmpty() ? null : (ForeignKey) l.get(0);
    }
}
