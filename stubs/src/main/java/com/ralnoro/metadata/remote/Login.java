// Stand-in for the metadata server's login (user id and password) object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Login; the values live in the generic object (see CMetadata). */
public interface Login extends Root
{
    default String getUserID() throws RemoteException
    {
        return getAttribute("UserID");
    }

    default void setUserID(String value) throws RemoteException
    {
        setAttribute("UserID", value);
    }

    default String getPassword() throws RemoteException
    {
        return getAttribute("Password");
    }

    default void setPassword(String value) throws RemoteException
    {
        setAttribute("Password", value);
    }

    default AuthenticationDomain getDomain() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Domain");
        return l.isEmpty() ? null : (AuthenticationDomain) l.get(0);
    }

    default Identity getAssociatedIdentity() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("AssociatedIdentity");
        return l.isEmpty() ? null : (Identity) l.get(0);
    }
}
