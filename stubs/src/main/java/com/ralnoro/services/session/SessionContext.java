// Stand-in for the session service's session context: an in-memory session of one user.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An in-memory session of one user: named attributes, named reentrant locks, and state-change
 * notices to the attributes that are listeners. Listeners are called outside the session's own
 * monitor, so they may call back into the session.
 */
public class SessionContext implements SessionContextInterface
{
    private final String _entityKey;
    private final UserContextInterface _user;
    private final Map<String, Object> _attributes = new LinkedHashMap<String, Object>();
    private final Map<String, NamedLock> _locks = new HashMap<String, NamedLock>();
    private boolean _destroyed;

    /** A session for the given user; the user context is told of it. */
    public SessionContext(UserContextInterface user) throws RemoteException
    {
        if (user == null)
            throw new IllegalArgumentException("A session needs a user context.");
        _user = user;
        _entityKey = "SessionContext:" + UUID.randomUUID();
        user.setSessionContext(this);
    }

    private void checkValid()
    {
        if (_destroyed)
            throw new IllegalStateException("The session context " + _entityKey + " has been destroyed.");
    }

    public String getEntityKey()
    {
        return _entityKey;
    }

    public synchronized UserContextInterface getUserContext()
    {
        checkValid();
        return _user;
    }

    public synchronized Object getAttribute(String name)
    {
        checkValid();
        return _attributes.get(name);
    }

    public void setAttribute(String name, Object value) throws RemoteException
    {
        if (value == null)
        {
            removeAttribute(name);
            return;
        }
        Object old;
        synchronized (this)
        {
            checkValid();
            old = _attributes.put(name, value);
        }
        if (old != null && old != value)
            tell(old, SessionContextStateChangedEvent.OBJECT_REMOVED);
    }

    public void removeAttribute(String name) throws RemoteException
    {
        Object old;
        synchronized (this)
        {
            checkValid();
            old = _attributes.remove(name);
        }
        if (old != null)
            tell(old, SessionContextStateChangedEvent.OBJECT_REMOVED);
    }

    /** The names of the attributes set now. */
    public synchronized List<String> getAttributeNames()
    {
        checkValid();
        return new ArrayList<String>(_attributes.keySet());
    }

    private void tell(Object attribute, int change) throws RemoteException
    {
        if (attribute instanceof RemoteSessionContextStateChangedListener)
            ((RemoteSessionContextStateChangedListener) attribute)
                .contextStateChanged(new SessionContextStateChangedEvent(this, change));
    }

    public Object lock(String name)
    {
        NamedLock lock;
        synchronized (this)
        {
            checkValid();
            lock = _locks.get(name);
            if (lock == null)
            {
                lock = new NamedLock(name);
                _locks.put(name, lock);
            }
        }
        lock.lock();
        return lock;
    }

    public void unlock(Object lock)
    {
        if (!(lock instanceof NamedLock) || ((NamedLock) lock).owner != this)
            throw new IllegalArgumentException("Not a lock of this session: " + lock);
        ((NamedLock) lock).unlock();
    }

    public synchronized boolean isValid()
    {
        return !_destroyed;
    }

    /**
     * Ends the session. Each attribute that is a listener is told the session ended, then the
     * attributes are dropped and the user context forgets this session.
     */
    public void destroy() throws ServiceException, RemoteException
    {
        List<Object> attributes;
        synchronized (this)
        {
            checkValid();
            _destroyed = true;
            attributes = new ArrayList<Object>(_attributes.values());
            _attributes.clear();
        }
        RemoteException failure = null;
        for (Object attribute : attributes)
        {
            try
            {
                tell(attribute, SessionContextStateChangedEvent.SESSION_CONTEXT_DESTROYED);
            }
            catch (RemoteException e)
            {
                if (failure == null)
                    failure = e;
            }
        }
        _user.setSessionContext(null);
        if (failure != null)
            throw failure;
    }

    @Override
    public String toString()
    {
        return "SessionContext[" + _entityKey + ", user=" + _user + (_destroyed ? ", destroyed" : "") + "]";
    }

    /** A named reentrant lock of this session. */
    private final class NamedLock extends ReentrantLock
    {
        private static final long serialVersionUID = 1L;
        final String name;
        final SessionContext owner = SessionContext.this;

        NamedLock(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return "SessionLock[" + name + "]";
        }
    }
}
