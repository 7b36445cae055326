// Stand-in for the session service's session context: a user's session with attributes and named locks.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/**
 * A session of one user. It holds named attributes, hands out named locks, and tells the
 * attributes that are {@link RemoteSessionContextStateChangedListener}s when they are removed
 * and when the session ends. Once destroyed, every call throws IllegalStateException.
 */
public interface SessionContextInterface
{
    /** The key that identifies this session among all sessions. */
    String getEntityKey() throws RemoteException;

    /** The user this session belongs to. */
    UserContextInterface getUserContext() throws RemoteException;

    /** The attribute of the given name, or null. */
    Object getAttribute(String name) throws IllegalStateException, RemoteException;

    /** Sets (or with null removes) the attribute of the given name. */
    void setAttribute(String name, Object value) throws IllegalStateException, RemoteException;

    /** Removes the attribute of the given name; a listener removed so is told of it. */
    void removeAttribute(String name) throws IllegalStateException, RemoteException;

    /**
     * Takes the session lock of the given name, waiting while another thread holds it, and
     * returns the object to hand to {@link #unlock(Object)}. A thread may take a lock it holds.
     */
    Object lock(String name) throws IllegalStateException, RemoteException;

    /** Releases a lock taken with {@link #lock(String)}. */
    void unlock(Object lock) throws IllegalStateException, RemoteException;

    /** Whether this session has not been destroyed. */
    boolean isValid() throws RemoteException;

    /** Ends the session: the listeners among its attributes are told, and it holds nothing more. */
    void destroy() throws ServiceException, RemoteException;
}
