// Stand-in for the metadata server's identity (person or group) object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Identity; the values live in the generic object (see CMetadata). */
public interface Identity extends Root
{
    default String getDisplayName() throws RemoteException
    {
        return getAttribute("DisplayName");
    }

    default void setDisplayName(String value) throws RemoteException
    {
        setAttribute("DisplayName", value);
    }

    default AssociationList getLogins() throws RemoteException, MdException
    {
        return getAssociation("Logins");
    }

    default AssociationList getLogins(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Logins");
    }

    default AssociationList getIdentityGroups() throws RemoteException, MdException
    {
        return getAssociation("IdentityGroups");
    }

    default AssociationList getIdentityGroups(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("IdentityGroups");
    }
}
