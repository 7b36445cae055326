// Stand-in for the metadata server's connection object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Connection; the values live in the generic object (see CMetadata). */
public interface Connection extends Root
{
    default String getAuthenticationType() throws RemoteException
    {
        return getAttribute("AuthenticationType");
    }

    default void setAuthenticationType(String value) throws RemoteException
    {
        setAttribute("AuthenticationType", value);
    }

    default String getCommunicationProtocol() throws RemoteException
    {
        return getAttribute("CommunicationProtocol");
    }

    default void setCommunicationProtocol(String value) throws RemoteException
    {
        setAttribute("CommunicationProtocol", value);
    }

    default String getApplicationProtocol() throws RemoteException
    {
        return getAttribute("ApplicationProtocol");
    }

    default void setApplicationProtocol(String value) throws RemoteException
    {
        setAttribute("ApplicationProtocol", value);
    }

    default String getHostName() throws RemoteException
    {
        return getAttribute("HostName");
    }

    default void setHostName(String value) throws RemoteException
    {
        setAttribute("HostName", value);
    }

    default int getPort() throws RemoteException
    {
        String v = getAttribute("Port");
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    default void setPort(int value) throws RemoteException
    {
        setAttribute("Port", Integer.toString(value));
    }

    default AuthenticationDomain getDomain() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Domain");
        return l.isEmpty() ? null : (AuthenticationDomain) l.get(0);
    }

    default void setDomain(AuthenticationDomain value) throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Domain");
        l.clear();
        if (value != null)
            l.add(value);
    }

    default DeployedComponent getSource() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Source");
        return l.isEmpty() ? null : (DeployedComponent) l.get(0);
    }

    default void setSource(DeployedComponent value) throws RemoteException, MdException
    {
        AssociationList l = getAssociation("Source");
        l.clear();
        if (value != null)
            l.add(value);
    }
}
