// Stand-in for the metadata server's authentication domain object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type AuthenticationDomain; the values live in the generic object (see CMetadata). */
public interface AuthenticationDomain extends Root
{
    default AssociationList getLogins() throws RemoteException, MdException
    {
        return getAssociation("Logins");
    }

    default AssociationList getLogins(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Logins");
    }

    default AssociationList getConnections() throws RemoteException, MdException
    {
        return getAssociation("Connections");
    }

    default AssociationList getConnections(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Connections");
    }
}
