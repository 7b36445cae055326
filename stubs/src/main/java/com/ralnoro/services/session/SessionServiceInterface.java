// Stand-in for the session service: makes session contexts for users.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/** The service that makes sessions. */
public interface SessionServiceInterface
{
    /** A new session for the given user. */
    SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException;
}
