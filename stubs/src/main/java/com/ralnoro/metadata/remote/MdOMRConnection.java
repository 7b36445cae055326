// Stand-in for the metadata client's connection to the metadata server.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.Map;

/** The connection of a factory to the metadata server, with the credentials it was opened with. */
public interface MdOMRConnection
{
    /**
     * @return the credentials the connection was opened with, under the keys
     *         "AuthenticationDomain", "Username" and "Password"; null if it was opened without any
     */
    Map getCredentialMap() throws RemoteException;

    /** @return the user id the connection is signed in with, or null */
    String getUserName() throws RemoteException;
}
