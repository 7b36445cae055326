// Stand-in for the metadata server's root object type (every object has extensions, properties, notes).
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Root; the values live in the generic object (see CMetadata). */
public interface Root extends CMetadata
{
    default AssociationList getExtensions() throws RemoteException, MdException
    {
        return getAssociation("Extensions");
    }

    /**
     * This stub ignores fetch in each overload; the real client reads the server only when fetch
     * is true.
     */
    default AssociationList getExtensions(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Extensions");
    }

    default AssociationList getProperties() throws RemoteException, MdException
    {
        return getAssociation("Properties");
    }

    default AssociationList getProperties(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Properties");
    }

    default AssociationList getPropertySets() throws RemoteException, MdException
    {
        return getAssociation("PropertySets");
    }

    default AssociationList getPropertySets(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("PropertySets");
    }

    default AssociationList getNotes() throws RemoteException, MdException
    {
        return getAssociation("Notes");
    }

    default AssociationList getNotes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Notes");
    }

    default AssociationList getTrees() throws RemoteException, MdException
    {
        return getAssociation("Trees");
    }

    default AssociationList getTrees(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Trees");
    }

    /** Replaces the notes of the object with the given ones and sets the fill state of the list. */
    void setNotes(AssociationList notes, int state) throws RemoteException, MdException;
}
