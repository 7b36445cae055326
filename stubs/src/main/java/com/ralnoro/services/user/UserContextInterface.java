// Stand-in for the user service's user context: a user's identity, logins and authentication server.
package com.ralnoro.services.user;

import com.ralnoro.metadata.remote.CredentialResolver;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.rmi.RemoteException;

/**
 * A user: a name, a unique id, logins by domain, the server it authenticated to. It resolves the
 * credentials of its logins for the library name generator.
 */
public interface UserContextInterface extends CredentialResolver
{
    /** The user's name. */
    String getName() throws RemoteException;

    /** An id unique to this user context. */
    String getUniqueId() throws RemoteException;

    /** The user id the user signed in as. */
    String getResolvedUserId() throws RemoteException;

    /** The login of the user for the given authentication domain, or null if there is none. */
    UserIdentityInterface getIdentityByDomain(String domain) throws RemoteException;

    /** The metadata server the user authenticated to. */
    ServerInterface getAuthServer() throws ServiceException, RemoteException;

    /** The default repository of the server the user authenticated to. */
    RepositoryInterface getAuthRepository() throws ServiceException;

    /** The session this user is in, or null. */
    SessionContextInterface getSessionContext() throws RemoteException;

    /** Sets the session this user is in. */
    void setSessionContext(SessionContextInterface session) throws RemoteException;

    /** The user's name, id and logins in byte form, from which the user service rebuilds it. */
    byte[] toByteArray() throws RemoteException;

    /** Ends the user context: it forgets its logins and session. */
    void destroy() throws RemoteException;
}
