// Stand-in for the user service's user context: holds a user's name, logins and authentication server in memory.
package com.ralnoro.services.user;

import com.ralnoro.metadata.remote.MdCredential;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A user held in memory: name, unique id, logins (one per domain, the first one being the
 * sign-in login) and the authentication server and repository its caller sets. It signs in to
 * nothing: whoever makes it vouches for the logins.
 */
public class UserContext implements UserContextInterface
{
    private static final int FORMAT = 1;

    private final String _name;
    private final String _uniqueId;
    private final List<UserIdentityInterface> _identities = new ArrayList<UserIdentityInterface>();
    private ServerInterface _authServer;
    private RepositoryInterface _authRepository;
    private SessionContextInterface _session;
    private boolean _destroyed;

    public UserContext(String name)
    {
        this(name, "UserContext:" + UUID.randomUUID());
    }

    private UserContext(String name, String uniqueId)
    {
        _name = name;
        _uniqueId = uniqueId;
    }

    /** Adds a login; a login for a domain that already has one replaces it. */
    public synchronized void addIdentity(UserIdentityInterface identity) throws java.rmi.RemoteException
    {
        for (int i = 0; i < _identities.size(); i++)
        {
            if (same(_identities.get(i).getDomain(), identity.getDomain()))
            {
                _identities.set(i, identity);
                return;
            }
        }
        _identities.add(identity);
    }

    /** The logins, in the order added. */
    public synchronized List<UserIdentityInterface> getIdentities()
    {
        return new ArrayList<UserIdentityInterface>(_identities);
    }

    public synchronized void setAuthServer(ServerInterface server)
    {
        _authServer = server;
    }

    public synchronized void setAuthRepository(RepositoryInterface repository)
    {
        _authRepository = repository;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public String getName()
    {
        return _name;
    }

    public String getUniqueId()
    {
        return _uniqueId;
    }

    public synchronized String getResolvedUserId() throws java.rmi.RemoteException
    {
        if (!_identities.isEmpty() && _identities.get(0).getPrincipal() != null)
            return String.valueOf(_identities.get(0).getPrincipal());
        return _name;
    }

    public synchronized UserIdentityInterface getIdentityByDomain(String domain) throws java.rmi.RemoteException
    {
        for (UserIdentityInterface identity : _identities)
            if (same(identity.getDomain(), domain))
                return identity;
        return null;
    }

    /** The login for the domain as a credential; it never challenges, since it signs in to nothing. */
    public synchronized MdCredential requestCredentials(String authDomain, boolean issueChallenge, String prompt)
    {
        for (UserIdentityInterface identity : _identities)
            if (same(identity.getDomain(), authDomain))
                return toCredential(identity);
        return null;
    }

    /** The logins for the domain as credentials. */
    public synchronized List requestCredentialList(String authDomain, boolean issueChallenge, String prompt)
    {
        List<MdCredential> credentials = new ArrayList<MdCredential>();
        for (UserIdentityInterface identity : _identities)
            if (same(identity.getDomain(), authDomain))
                credentials.add(toCredential(identity));
        return credentials;
    }

    private static MdCredential toCredential(UserIdentityInterface identity)
    {
        return new MdCredential(identity.getPrincipal() == null ? null : identity.getPrincipal().toString(),
            identity.getCredential() == null ? null : identity.getCredential().toString(), identity.getDomain());
    }

    public synchronized ServerInterface getAuthServer() throws ServiceException
    {
        if (_authServer == null)
            throw new ServiceException("The user " + _name + " has no authentication server.");
        return _authServer;
    }

    public synchronized RepositoryInterface getAuthRepository() throws ServiceException
    {
        if (_authRepository == null)
            throw new ServiceException("The user " + _name + " has no authentication repository.");
        return _authRepository;
    }

    public synchronized SessionContextInterface getSessionContext()
    {
        return _session;
    }

    public synchronized void setSessionContext(SessionContextInterface session)
    {
        _session = session;
    }

    public synchronized byte[] toByteArray() throws java.rmi.RemoteException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(FORMAT);
            writeString(out, _name);
            writeString(out, _uniqueId);
            out.writeInt(_identities.size());
            for (UserIdentityInterface identity : _identities)
            {
                writeString(out, identity.getDomain());
                writeString(out, identity.getPrincipal() == null ? null : identity.getPrincipal().toString());
                writeString(out, identity.getCredential() == null ? null : identity.getCredential().toString());
            }
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new java.rmi.RemoteException("Cannot write the user context " + _name, e);
        }
    }

    /** Rebuilds a user context from the form made by {@link #toByteArray()}, with the same unique id. */
    public static UserContext fromByteArray(byte[] data) throws ServiceException
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != FORMAT)
                throw new ServiceException("Not the byte form of a user context.");
            UserContext user = new UserContext(readString(in), readString(in));
            int n = in.readInt();
            for (int i = 0; i < n; i++)
                user._identities.add(new UserIdentity(readString(in), readString(in), readString(in)));
            return user;
        }
        catch (IOException e)
        {
            throw new ServiceException("Cannot read the user context.", e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public synchronized void destroy()
    {
        _destroyed = true;
        _identities.clear();
        _session = null;
    }

    /** Whether {@link #destroy()} was called. */
    public synchronized boolean isDestroyed()
    {
        return _destroyed;
    }

    @Override
    public String toString()
    {
        return "UserContext[" + _name + ", " + _uniqueId + "]";
    }
}
