// Stand-in for the user service: rebuilds user contexts and holds the current user.
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** The service that holds user contexts. */
public interface UserServiceInterface
{
    /** A user context rebuilt from the byte form made by {@link UserContextInterface#toByteArray()}. */
    UserContextInterface fromByteArray(byte[] bytes) throws ServiceException, RemoteException;

    /** Makes the given user the current user of this service. */
    void setUser(UserContextInterface user) throws ServiceException, RemoteException;

    /** The current user of this service, or null. */
    UserContextInterface getUser() throws RemoteException;
}
