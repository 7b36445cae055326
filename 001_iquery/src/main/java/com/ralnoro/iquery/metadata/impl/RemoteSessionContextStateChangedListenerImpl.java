package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * The listener that a session-dependent cache puts into a session's attributes, so that the
 * session service tells it when the listener is removed or the session ends. It passes the event
 * on to the cache; a listener that was serialized with the session finds its cache again through
 * the cache's ID.
 */
public class RemoteSessionContextStateChangedListenerImpl
    implements RemoteSessionContextStateChangedListener, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Logger _logger = Logger.getLogger(RemoteSessionContextStateChangedListenerImpl.class);

    /**
     * What the session state changes are passed on to.
     */
    public static interface SessionContextStateChangedListener
    {
        /**
         * Called with each state change of a session being listened to.
         * @param stateChangedEvent the change
         */
        void contextStateChanged(SessionContextStateChangedEvent stateChangedEvent);
    }

    /** The listener the events go to, while in this virtual machine. */
    private transient SessionContextStateChangedListener _listener;
    /** The ID of the cache the events go to, when the listener is a session-dependent cache. */
    private final String _cacheID;

    /**
     * Creates the listener.
     * @param listener what the session state changes are passed on to
     * @throws RemoteException if the listener cannot be made available to the session service
     */
    public RemoteSessionContextStateChangedListenerImpl(SessionContextStateChangedListener listener)
        throws RemoteException
    {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        _listener = listener;
        // Only a session-dependent cache keeps an ID. Since the listener field is transient, any
        // other listener is lost when this object is serialized, and its events are then dropped.
        _cacheID = (listener instanceof SessionContextDependentCache)
            ? ((SessionContextDependentCache) listener).getID() : null;
    }

    /**
     * Passes a session state change on to the listener.
     * @param event the change
     */
    public void contextStateChanged(SessionContextStateChangedEvent event) throws RemoteException
    {
        // The field is read once into a local, so the null checks and the call below all see the
        // same target.
        SessionContextStateChangedListener target = _listener;
        if (target == null && _cacheID != null) {
            // After deserialization the field is null. The cache is looked up by its ID and stored
            // back, so later events skip the lookup.
            target = SessionContextDependentCache.getInstance(_cacheID);
            _listener = target;
        }
        // When no target can be found, the event is dropped with a debug message rather than an
        // error.
        if (target == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("No listener left for " + event);
            }
            return;
        }
        target.contextStateChanged(event);
    }
}
