// Stand-in for the metadata server's client connection object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type SASClientConnection; the values live in the generic object (see CMetadata). */
public interface SASClientConnection extends Connection
{
    default String getRemoteAddress() throws RemoteException
    {
        return getAttribute("RemoteAddress");
    }

    default void setRemoteAddress(String value) throws RemoteException
    {
        setAttribute("RemoteAddress", value);
    }

    default String getService() throws RemoteException
    {
        return getAttribute("Service");
    }

    default void setService(String value) throws RemoteException
    {
        setAttribute("Service", value);
    }

    default SASPassword getSAPW() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("SAPW");
        return l.isEmpty() ? null : (SASPassword) l.get(0);
    }

    default void setSAPW(SASPassword value) throws RemoteException, MdException
    {
        AssociationList l = getAssociation("SAPW");
        l.clear();
        if (value != null)
            l.add(value);
    }

    default AssociationList getLibraries() throws RemoteException, MdException
    {
        return getAssociation("Libraries");
    }

    /**
     * Ignores fetch and returns the held list; in the client library, true reads the association
     * from the server when not yet loaded.
     */
    default AssociationList getLibraries(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Libraries");
    }
}
