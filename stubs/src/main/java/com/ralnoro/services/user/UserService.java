// Stand-in for the user service: rebuilds user contexts from their byte form and holds the current user.
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;

/**
 * Holds the current user and rebuilds user contexts from their byte form; the contexts it
 * rebuilds get the authentication server and repository this service was made with.
 */
public class UserService implements UserServiceInterface
{
    private final ServerInterface _authServer;
    private final RepositoryInterface _authRepository;
    private UserContextInterface _user;

    public UserService()
    {
        this(null, null);
    }

    public UserService(ServerInterface authServer, RepositoryInterface authRepository)
    {
        _authServer = authServer;
        _authRepository = authRepository;
    }

    public UserContextInterface fromByteArray(byte[] bytes) throws ServiceException
    {
        if (bytes == null)
            throw new ServiceException("No user context to read.");
        UserContext user = UserContext.fromByteArray(bytes);
        user.setAuthServer(_authServer);
        user.setAuthRepository(_authRepository);
        return user;
    }

    public synchronized void setUser(UserContextInterface user)
    {
        _user = user;
    }

    public synchronized UserContextInterface getUser()
    {
        return _user;
    }
}
