// Stand-in for the metadata server's SAS library object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type SASLibrary; the values live in the generic object (see CMetadata). */
public interface SASLibrary extends RelationalSchema
{
    default String getEngine() throws RemoteException
    {
        return getAttribute("Engine");
    }

    default void setEngine(String value) throws RemoteException
    {
        setAttribute("Engine", value);
    }

    default String getLibref() throws RemoteException
    {
        return getAttribute("Libref");
    }

    default void setLibref(String value) throws RemoteException
    {
        setAttribute("Libref", value);
    }

    default int getIsDBMSLibname() throws RemoteException
    {
        String v = getAttribute("IsDBMSLibname");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setIsDBMSLibname(int value) throws RemoteException
    {
        setAttribute("IsDBMSLibname", Integer.toString(value));
    }

    default int getIsPreassigned() throws RemoteException
    {
        String v = getAttribute("IsPreassigned");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setIsPreassigned(int value) throws RemoteException
    {
        setAttribute("IsPreassigned", Integer.toString(value));
    }

    default SASClientConnection getLibraryConnection() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("LibraryConnection");
        return l.isEmpty() ? null : (SASClientConnection) l.get(0);
    }

    default void setLibraryConnection(SASClientConnection value) throws RemoteException, MdException
    {
        AssociationList l = getAssociation("LibraryConnection");
        l.clear();
        if (value != null)
            l.add(value);
    }

    default AssociationList getDefaultLogins() throws RemoteException, MdException
    {
        return getAssociation("DefaultLogins");
    }

    /**
     * Ignores fetch and returns the held list; in the client library, true reads the association
     * from the server when not yet loaded.
     */
    default AssociationList getDefaultLogins(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("DefaultLogins");
    }
}
