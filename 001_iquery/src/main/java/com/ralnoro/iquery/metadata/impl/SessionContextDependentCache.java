/*
 * Keeps values cached per session context, keyed by the session's entity key, together with
 * per-session lists of callbacks to run when that session ends. Each instance gets a random UUID
 * and is registered in a static map, so other code can look it up again with the string from
 * getID. Storing a value with a listener installs, once per session and instance, a remote
 * state-change listener as a session attribute; when an event with state 1 or 2 arrives,
 * contextStateChanged calls the end listeners and drops that session's cache. Public methods lock
 * _cachedSessionObjects first and then _sessionEndListenerLists, and the underscore-prefixed
 * private methods expect those locks to be held already.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Also serves as the callback of the state-changed listener interface: _addListener wraps this
 * instance in a RemoteSessionContextStateChangedListenerImpl, and contextStateChanged is the
 * method that receives the events.
 */
public final class SessionContextDependentCache implements RemoteSessionContextStateChangedListenerImpl.SessionContextStateChangedListener {

    /**
     * Registry of every instance created by getNewInstance, keyed by its uuid; the synchronized
     * wrapper serialises single put and get calls without any extra locking.
     */
    private static Map<UUID, SessionContextDependentCache> cache = Collections.synchronizedMap(new HashMap<UUID, SessionContextDependentCache>());
    /**
     * Prefix of the session attribute name; _addListener and removeOverallListener both append "_"
     * and the uuid, so each cache instance owns its own attribute in a shared session and two
     * instances do not overwrite each other's remote listener.
     */
    private static String SCDC_END_SESSION_LISTENER = "iquery.SessionContextDependentCache_sessionEndListener";
    /**
     * Set once in the constructor; the same value is the registry key, the getID result and the
     * suffix of the session attribute name.
     */
    private UUID uuid = null;

    private static final Logger _logger = Logger.getLogger(SessionContextDependentCache.class);

    /**
     * The only way to create an instance, since the constructor is private; the instance is
     * registered before it is returned, so getInstance(getID()) finds it at once.
     */
    public static SessionContextDependentCache getNewInstance() {
        SessionContextDependentCache scdc = new SessionContextDependentCache();
        cache.put(scdc.uuid, scdc);
        return scdc;
    }

    /**
     * Reverses getID: the string is parsed back into a UUID, and an id that was never registered
     * yields null. A string not in UUID form makes UUID.fromString throw IllegalArgumentException.
     */
    public static SessionContextDependentCache getInstance(String id) {
        UUID key = UUID.fromString(id);
        SessionContextDependentCache scdc = cache.get(key);
        return scdc;
    }


    private SessionContextDependentCache() {
        uuid = UUID.randomUUID();
    }

    /**
     * Maps a session's entity key to a plain HashMap of that session's cached keys and values. The
     * inner maps are not synchronized themselves, so every access to them happens while this outer
     * map's monitor is held.
     */
    private Map _cachedSessionObjects = Collections.synchronizedMap(new HashMap());

    /**
     * Maps a session's entity key to the list of SessionContextEndListener objects to call when
     * that session ends. This lock is always taken after _cachedSessionObjects and never before
     * it, so every method uses the same lock order.
     */
    private Map _sessionEndListenerLists = Collections.synchronizedMap(new HashMap());

    /**
     * Returns null in three cases the caller cannot tell apart: nothing is cached for the session
     * or key, a null value was stored, or the session's entity key could not be read (that failure
     * is logged, not thrown).
     */
    public Object get(SessionContextInterface session, Object key) {
        Object cachedValue = null;

        if (_logger.isDebugEnabled())
            _logger.debug("get(s,k): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
        synchronized (_cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("get(s,k): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
            try {
                cachedValue = _get(session, key);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("get(s,k): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
            }
        }

        return cachedValue;
    }

    private Object _get(SessionContextInterface session, Object key) {
        Object cachedValue = null;

        try {
            String sessionKey = session.getEntityKey();
            Map sessionObjects = (Map)_cachedSessionObjects.get(sessionKey);
            if (sessionObjects != null) {
                // have seen this session before
                cachedValue = sessionObjects.get(key);
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
        return cachedValue;
    }

    /**
     * Same as the four-argument put with no end listener, so no remote listener is installed and
     * nothing is notified when the session ends.
     */
    public void put(SessionContextInterface session, Object key, Object value)
            throws SessionContextDependentCacheException {

        put(session, key, value, null);
    }

    /**
     * Holds _cachedSessionObjects for the whole store. The nested addSessionContextEndListener
     * call re-enters that monitor, which Java allows for the same thread, and then takes
     * _sessionEndListenerLists, keeping the usual order.
     */
    public void put(SessionContextInterface session, Object key, Object value, SessionContextEndListener sessionEndListener)
            throws SessionContextDependentCacheException {

        if (_logger.isDebugEnabled())
            _logger.debug("put(s,k,v,l): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
        synchronized (_cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("put(s,k,v,l): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
            try {
              _put(session, key, value, sessionEndListener);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("put(s,k,v,l): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
            }
        }

    }

    private void _put(SessionContextInterface session, Object key, Object value, SessionContextEndListener sessionEndListener)
            throws SessionContextDependentCacheException {
      // The listener is registered before the value is stored, so if registration throws, the
      // value is not cached either.
      addSessionContextEndListener(session, sessionEndListener);

      try {
            // Unlike get, a failure to read the entity key here is rethrown as
            // SessionContextDependentCacheException through excNoEntityKey, so a put never drops
            // the value without the caller knowing.
            String sessionKey = session.getEntityKey();
            Map sessionObjects = (Map)_cachedSessionObjects.get(sessionKey);
            if (sessionObjects == null) {
                // see this session for the first time
                sessionObjects = new HashMap();
                _cachedSessionObjects.put(sessionKey, sessionObjects);
            }
            sessionObjects.put(key, value);
        } catch (RemoteException e) {
            excNoEntityKey(e);
      }
    }

    public void removeCachedValue(SessionContextInterface session, Object key) {

        if (_logger.isDebugEnabled())
            _logger.debug("removeCachedValue(s,k): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
        synchronized (_cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("removeCachedValue(s,k): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
            try {
                _remove(session, key);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("removeCachedValue(s,k): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
            }
        }

    }

    private void _remove(SessionContextInterface session, Object key) {
        try {
            String sessionKey = session.getEntityKey();
            Map sessionObjects = (Map)_cachedSessionObjects.get(sessionKey);
            if (sessionObjects != null) {
                sessionObjects.remove(key);
                // Dropping the inner map once it is empty keeps the outer map free of empty
                // entries. For example, caching k1 and then removing k1 leaves no entry, so
                // getSessionContextCacheKeys returns null rather than an empty list.
                if (sessionObjects.size() == 0) {
                    _cachedSessionObjects.remove(sessionKey);
                }
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
    }


    /**
     * Returns a new list holding a snapshot of the keys, so the caller may iterate it after the
     * lock is released. Null means nothing is cached for the session or its entity key could not
     * be read.
     */
    public List getSessionContextCacheKeys(SessionContextInterface session) {

        if (_logger.isDebugEnabled())
            _logger.debug("getSessionContextCacheKeys(s): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
        synchronized (_cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("getSessionContextCacheKeys(s): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
            try {
                return _getKeys(session);
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("getSessionContextCacheKeys(s): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
            }
        }
    }

    private List _getKeys(SessionContextInterface session) {
        try {
            String sessionKey = session.getEntityKey();
            Map sessionObjects = (Map)_cachedSessionObjects.get(sessionKey);
            if (sessionObjects == null) {
                return null;
            } else {
                List keys = ListUtils.newList();
                Iterator iter = sessionObjects.keySet().iterator();
                while(iter.hasNext()) {
                    Object key = iter.next();
                    keys.add(key);
                }
                return keys;
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
            return null;
        }

    }

    /**
     * A null listener returns before any lock is taken, so put(s,k,v) never touches session
     * attributes. Otherwise both locks are taken in the fixed order before _addListener runs.
     */
    public void addSessionContextEndListener(SessionContextInterface session,
            SessionContextEndListener sessionEndListener) throws SessionContextDependentCacheException {
        if (sessionEndListener == null) {
            return;
        }

        if (_logger.isDebugEnabled())
            _logger.debug("addSessionContextEndListener(s,l): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
        synchronized (_cachedSessionObjects) {
            if (_logger.isDebugEnabled())
                _logger.debug("addSessionContextEndListener(s,l): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
            try {
                if (_logger.isDebugEnabled())
                    _logger.debug("addSessionContextEndListener(s,l): About to sync on " + _objSyncMsgString(_sessionEndListenerLists));
                synchronized (_sessionEndListenerLists) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("addSessionContextEndListener(s,l): Started sync on " + _objSyncMsgString(_sessionEndListenerLists));
                    try {
                        _addListener(session, sessionEndListener);
                    } finally {
                        if (_logger.isDebugEnabled())
                            _logger.debug("addSessionContextEndListener(s,l): Ending sync on " + _objSyncMsgString(_sessionEndListenerLists));
                    }
                }
            } finally {
                if (_logger.isDebugEnabled())
                    _logger.debug("addSessionContextEndListener(s,l): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
            }
        }
    }

    /**
     * Caller holds both locks. Makes sure the session carries this instance's remote listener
     * attribute, then appends the end listener to the session's list.
     */
    private void _addListener(SessionContextInterface session,
            SessionContextEndListener sessionEndListener) throws SessionContextDependentCacheException {
        // For an instance whose id is X, the attribute name is the prefix followed by "_" and X,
        // which is the same name removeOverallListener deletes.
        String scdcKey =  SCDC_END_SESSION_LISTENER + "_" + uuid.toString();

        RemoteSessionContextStateChangedListener listener = null;
        try {
            // Both failure kinds are logged and turned into SessionContextDependentCacheException
            // carrying the localized message, so the caller only has to handle one checked
            // exception type.
            listener = (RemoteSessionContextStateChangedListener) session.getAttribute(scdcKey);
        } catch (IllegalStateException e) {
            _logger.debug("Could not find the Remote State Changed Listener", e);
            String[] msgArgs = new String[] {e.getLocalizedMessage()};
            String msg = IQMetadataResourceBundle.getMessageString("SessionContextDependentCacheNoListener.fmt.txt", msgArgs);
            _logger.error( msg, e);
            throw new SessionContextDependentCacheException(e, msg);
        } catch (RemoteException e) {
            _logger.debug("Could not find the Remote State Changed Listener", e);
            String[] msgArgs = new String[] {e.getLocalizedMessage()};
            String msg = IQMetadataResourceBundle.getMessageString("SessionContextDependentCacheNoListener.fmt.txt", msgArgs);
            _logger.error( msg, e);
            throw new SessionContextDependentCacheException(e, msg);
        }

        // Only the first registration for a session and instance creates the remote listener;
        // later calls find the attribute and reuse it, so the session holds at most one such
        // attribute per cache instance.
        if (listener == null) {
            try {
                listener = new RemoteSessionContextStateChangedListenerImpl(this);
                session.setAttribute(scdcKey, listener);
            } catch (IllegalStateException e) {
                _logger.debug("Could not add 'this' as the Remote State Changed Listener", e);
                String[] msgArgs = new String[] {e.getLocalizedMessage()};
                String msg = IQMetadataResourceBundle.getMessageString("SessionContextDependentCacheNoListener.fmt.txt", msgArgs);
                _logger.error( msg, e);
                throw new SessionContextDependentCacheException(e, msg);
            } catch (RemoteException e) {
                _logger.debug("Could not add 'this' as the Remote State Changed Listener", e);
                String[] msgArgs = new String[] {e.getLocalizedMessage()};
                String msg = IQMetadataResourceBundle.getMessageString("SessionContextDependentCacheNoListener.fmt.txt", msgArgs);
                _logger.error( msg, e);
                throw new SessionContextDependentCacheException(e, msg);
            }
        }

        try {
            String sessionKey = session.getEntityKey();
            List sessionEndListeners = (List) _sessionEndListenerLists.get(sessionKey);
            if (sessionEndListeners == null) {
                sessionEndListeners = ListUtils.newList();
                _sessionEndListenerLists.put(sessionKey, sessionEndListeners);
            }
            // contains compares with equals, so adding the same listener twice leaves a single
            // entry; removal in _removeListener compares by identity instead.
            if (!sessionEndListeners.contains(sessionEndListener)) {
                sessionEndListeners.add(sessionEndListener);
            }
        } catch (RemoteException e) {
            excNoEntityKey(e);
        }
    }


    /**
     * Returns a copy made by ListUtils.newList under both locks, so later changes to the returned
     * list do not change what is registered. A null session gives null without taking any lock.
     */
    public List getSessionContextEndListeners(SessionContextInterface session) {
        if (session != null) {
            if (_logger.isDebugEnabled())
                _logger.debug("getSessionContextEndListeners(s): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
            synchronized (_cachedSessionObjects) {
                if (_logger.isDebugEnabled())
                    _logger.debug("getSessionContextEndListeners(s): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
                try {
                    if (_logger.isDebugEnabled())
                        _logger.debug("getSessionContextEndListeners(s): About to sync on " + _objSyncMsgString(_sessionEndListenerLists));
                    synchronized (_sessionEndListenerLists) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("getSessionContextEndListeners(s): Started sync on " + _objSyncMsgString(_sessionEndListenerLists));
                        try {
                            return _getListeners(session);
                        } finally {
                            if (_logger.isDebugEnabled())
                                _logger.debug("getSessionContextEndListeners(s): Ending sync on " + _objSyncMsgString(_sessionEndListenerLists));
                        }
                    }
                } finally {
                    if (_logger.isDebugEnabled())
                        _logger.debug("getSessionContextEndListeners(s): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
                }
            }
        }
        return null;
    }

    private List _getListeners(SessionContextInterface session) {
        List list = null;
        try {
            String sessionKey = session.getEntityKey();
            List sessionEndListeners = (List) _sessionEndListenerLists.get(sessionKey);
            list = ListUtils.newList(sessionEndListeners);
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
        return list;
    }

    /**
     * Keeps the session's cached values; only the listener is taken out.
     */
    public void removeSessionContextEndListener(SessionContextInterface session,
            SessionContextEndListener endListener) {
        removeSessionContextEndListener(session, endListener, false);
    }

    /**
     * With removeCachedValue true, the session's cached values are dropped as well, even if other
     * listeners remain. A null session is ignored.
     */
    public void removeSessionContextEndListener(SessionContextInterface session,
            SessionContextEndListener endListener,
            boolean removeCachedValue) {
        if (session != null) {
            if (_logger.isDebugEnabled())
                _logger.debug("removeSessionContextEndListener(s,l): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
            synchronized (_cachedSessionObjects) {
                if (_logger.isDebugEnabled())
                    _logger.debug("removeSessionContextEndListener(s,l): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
                try {
                    if (_logger.isDebugEnabled())
                        _logger.debug("removeSessionContextEndListener(s,l): About to sync on " + _objSyncMsgString(_sessionEndListenerLists));
                    synchronized (_sessionEndListenerLists) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("removeSessionContextEndListener(s,l): Started sync on " + _objSyncMsgString(_sessionEndListenerLists));
                        try {
                            _removeListener(session, endListener, removeCachedValue);
                        } finally {
                            if (_logger.isDebugEnabled())
                                _logger.debug("removeSessionContextEndListener(s,l): Ending sync on " + _objSyncMsgString(_sessionEndListenerLists));
                        }
                    }
                } finally {
                    if (_logger.isDebugEnabled())
                        _logger.debug("removeSessionContextEndListener(s,l): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
                }
            }
        }
    }

    /**
     * Caller holds both locks. Removes the listener, then tidies up whichever per-session entries
     * are left empty.
     */
    private void _removeListener(SessionContextInterface session, SessionContextEndListener endListener,
                                                      boolean removeCachedValue) {
        try {
            String sessionKey = session.getEntityKey();
            List sessionEndListeners = (List) _sessionEndListenerLists.get(sessionKey);
            if (sessionEndListeners != null) {
                Iterator itListens = sessionEndListeners.iterator();
                while (itListens.hasNext()) {
                    SessionContextEndListener listener = (SessionContextEndListener) itListens.next();
                    // Identity comparison: an object that is only equal to endListener, and not
                    // the same instance, stays in the list.
                    if (listener == endListener) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("removing listener: " + listener);
                        itListens.remove();
                    }
                }
            }

            // clean up empty/null lists/maps
            Map sessionObjects = (Map)_cachedSessionObjects.get(sessionKey);
            // Setting sessionObjects to null makes the following test treat the session's cache as
            // already gone.
            if (sessionObjects != null && removeCachedValue) {
                _cachedSessionObjects.remove(sessionKey);
                sessionObjects = null;
            }
            // The listener-list entry is only dropped when the session also has no cached values
            // left. For example, with values {k=v} and listeners [L], removing L without
            // removeCachedValue leaves an empty list registered; with removeCachedValue true, both
            // entries go.
            if ((sessionObjects == null || sessionObjects.isEmpty())
                && (sessionEndListeners == null || sessionEndListeners.isEmpty())) {
                if (sessionEndListeners != null) {
                    _sessionEndListenerLists.remove(sessionKey);
                }
                if (sessionObjects != null) {
                    _cachedSessionObjects.remove(sessionKey);
                }
            }
            if (_logger.isDebugEnabled()) {
                // When removeCachedValue dropped the cache, this logs null.
                _logger.debug("Cleared cached sesssion objects: " + sessionObjects);
                _logger.debug("Cleared listeners ");
            }
        } catch (RemoteException e) {
            logNoEntityKey(e);
        }
    }


    /**
     * Clears the session's listeners without calling them, unlike contextStateChanged, then drops
     * its cached values and deletes the session attribute that holds the remote listener.
     */
    public void removeSession(SessionContextInterface session) {
        if (session != null) {
            if (_logger.isDebugEnabled())
                _logger.debug("removeSession(s): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
            synchronized (_cachedSessionObjects) {
                if (_logger.isDebugEnabled())
                    _logger.debug("removeSession(s): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
                try {

                    String sessionKey = null;
                    try {
                        sessionKey = session.getEntityKey();
                    } catch (RemoteException e) {
                        logNoEntityKey(e);
                    }

                    // If the entity key could not be read, nothing is cleared, but the attribute
                    // removal below still runs.
                    if (sessionKey != null) {
                        if (_logger.isDebugEnabled())
                            _logger.debug("removeSession(s): About to sync on " + _objSyncMsgString(_sessionEndListenerLists));
                        synchronized (_sessionEndListenerLists) {
                            if (_logger.isDebugEnabled())
                                _logger.debug("removeSession(s): Started sync on " + _objSyncMsgString(_sessionEndListenerLists));
                            try {
                                _removeListeners(sessionKey);
                            } finally {
                                if (_logger.isDebugEnabled())
                                    _logger.debug("removeSession(s): Ending sync on " + _objSyncMsgString(_sessionEndListenerLists));
                            }
                        }
                        _removeCached(sessionKey);
                    }
                    //no more listeners, remove the remote listener so that we dont get the event fired
                    int stateChanged = 1;
                    // Passing 1 means an IllegalStateException from the removal is still logged as
                    // an error; only 2 suppresses that message.
                    removeOverallListener(session, stateChanged);
                } finally {
                    if (_logger.isDebugEnabled())
                        _logger.debug("removeSession(s): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
                }
            }
        }
    }

    /**
     * Called with _sessionEndListenerLists held. The list is cleared before its entry is removed,
     * so anyone still holding that list object also sees it empty.
     */
    private void _removeListeners(String sessionKey) {
        List sessionEndListeners = (List) _sessionEndListenerLists.get(sessionKey);
        if (sessionEndListeners != null) {
            sessionEndListeners.clear();
            _sessionEndListenerLists.remove(sessionKey);
        }

    }

    /**
     * Removes the entry even when no inner map exists, so calling it for an unknown key changes
     * nothing.
     */
    private void _removeCached(String sessionKey) {
        Map sessionObjects = (Map)_cachedSessionObjects.get(sessionKey);
        if (_logger.isDebugEnabled())
            _logger.debug("Clearing cached sesssion objects: " + sessionObjects);
        if (sessionObjects != null) {
            sessionObjects.clear();
        }
        _cachedSessionObjects.remove(sessionKey);
    }

    /**
     * Takes no lock itself; its callers hold _cachedSessionObjects. When stateChanged is 2, an
     * IllegalStateException from removeAttribute is not logged; a RemoteException is logged
     * whatever the state.
     */
    private void removeOverallListener(SessionContextInterface session, int stateChanged) {
        String scdcKey =  SCDC_END_SESSION_LISTENER + "_" + uuid.toString();
        try {
            session.removeAttribute(scdcKey);
        } catch (IllegalStateException e) {
            if (stateChanged != 2) {
                _logger.debug("Could not find the Remote State Changed Listener to remove", e);
                // The localized message is only built when ERROR is enabled, which skips the
                // bundle lookup otherwise.
                if (_logger.isEnabledFor(Level.ERROR)) {
                    String[] msgArgs = new String[] {e.getLocalizedMessage()};
                    String msg = IQMetadataResourceBundle.getMessageString("SessionContextDependentCacheNoListener.fmt.txt", msgArgs);
                    _logger.error( msg, e);
                }
            }
        } catch (RemoteException e) {
            _logger.debug("Could not find the Remote State Changed Listener to remove", e);
            if (_logger.isEnabledFor(Level.ERROR)) {
                String[] msgArgs = new String[] {e.getLocalizedMessage()};
                String msg = IQMetadataResourceBundle.getMessageString("SessionContextDependentCacheNoListener.fmt.txt", msgArgs);
                _logger.error( msg, e);
            }

        }
        if (_logger.isDebugEnabled())
            _logger.debug("Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
    }

    /**
     * This string is the form that getInstance accepts.
     */
    public String getID(){
        return uuid.toString();
    }

    /**
     * Synchronized on the instance, so two events for this cache never run at the same time;
     * inside, it takes the two map locks in the usual order. Events with a state other than 1 or 2
     * are ignored.
     */
    public synchronized void contextStateChanged(SessionContextStateChangedEvent stateChangedEvent) {
        int stateChanged = stateChangedEvent.getStateChange();
        if (_logger.isDebugEnabled())
            _logger.debug("contextStateChanged fired=" + stateChangedEvent);
        if (stateChanged == 1 ||
            stateChanged == 2) {

            _logger.debug("detected: OBJECT_REMOVED or SESSION_CONTEXT_DESTROYED");

            SessionContextInterface eventSession = stateChangedEvent.getSessionContext();

            if (_logger.isDebugEnabled())
                _logger.debug("Event Session: " + eventSession);

            if (eventSession != null) {
                if (_logger.isDebugEnabled())
                    _logger.debug("Session End Event Received for session " + eventSession);

                if (_logger.isDebugEnabled())
                    _logger.debug("contextStateChanged(e): About to sync on " + _objSyncMsgString(_cachedSessionObjects));
                synchronized (_cachedSessionObjects) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("contextStateChanged(e): Started sync on " + _objSyncMsgString(_cachedSessionObjects));
                    try {

                        String eventSessionKey = null;
                        try {
                            eventSessionKey = eventSession.getEntityKey();
                        } catch (RemoteException e) {
                            logNoEntityKey(e);
                        }

                        if (eventSessionKey != null) {
                            if (_logger.isDebugEnabled())
                                _logger.debug("contextStateChanged(e): About to sync on " + _objSyncMsgString(_sessionEndListenerLists));
                            synchronized (_sessionEndListenerLists) {
                                if (_logger.isDebugEnabled())
                                    _logger.debug("contextStateChanged(e): Started sync on " + _objSyncMsgString(_sessionEndListenerLists));
                                try {
                                    // Listeners are called before the cached values are removed,
                                    // so a listener may still read this session's values during
                                    // sessionEnd; get re-enters the monitor this thread already
                                    // holds.
                                    _notifySessionEnd(eventSessionKey, eventSession);
                                } finally {
                                    if (_logger.isDebugEnabled())
                                        _logger.debug("contextStateChanged(e): Ending sync on " + _objSyncMsgString(_sessionEndListenerLists));
                                }
                            }
                            _removeCached(eventSessionKey);
                            // The session attribute is only removed while the listener-list map
                            // still holds entries after this session's entry has been dropped.
                            if (!_sessionEndListenerLists.isEmpty()) {
                                removeOverallListener(eventSession, stateChanged);
                            }
                        }
                    } finally {
                        if (_logger.isDebugEnabled())
                            _logger.debug("contextStateChanged(e): Ending sync on " + _objSyncMsgString(_cachedSessionObjects));
                    }
                }
            } else {
                _logger.debug("This event is not for a cached session, ignore it");
            }
        }
    }

    /**
     * Caller holds both locks. Each listener is called in the order added, from a copy of the list,
     * so a listener may remove itself; an exception thrown by one listener stops the loop, and the
     * list is then neither cleared nor removed.
     */
    private void _notifySessionEnd(String eventSessionKey,
                                   SessionContextInterface eventSession) {
        // notify listeners that the session we're watching is ending
        List sessionEndListeners = (List) _sessionEndListenerLists.get(eventSessionKey);
        if (sessionEndListeners != null) {
            Iterator itListens = ListUtils.newList(sessionEndListeners).iterator();
            while (itListens.hasNext()) {
                SessionContextEndListener listener = (SessionContextEndListener) itListens.next();
                if (_logger.isDebugEnabled())
                    _logger.debug("Ending for listener: " + listener);
                listener.sessionEnd(eventSession);
            }

            // remove listener list for this session
            sessionEndListeners.clear();
        }
        _sessionEndListenerLists.remove(eventSessionKey);
    }

    /**
     * Callback run from contextStateChanged while this cache's monitor and both map locks are
     * held, so an implementation that waits on another thread needing those locks would block that
     * thread.
     */
    public static interface SessionContextEndListener extends EventListener {
      public void sessionEnd(SessionContextInterface session);
    }



        /**
         * Builds a debug label for a lock. hashCode on a synchronizedMap delegates to the wrapped
         * HashMap, whose hash depends on its contents, so the hex part changes as entries change
         * and does not identify the map object; computing it also walks every entry.
         */
        private String _objSyncMsgString(Object obj) {
        return obj.getClass().getName() + "@" + Integer.toHexString(obj.hashCode());
    }

    /**
     * Used on the store paths, where a missing entity key must fail the call; the read and remove
     * paths call logNoEntityKey alone and carry on.
     */
    private void excNoEntityKey(RemoteException e)
            throws SessionContextDependentCacheException {
        String msg = logNoEntityKey(e);
        throw new SessionContextDependentCacheException(e, msg);
    }

  /**
   * Logs the exception with its stack at debug, then the localized message at error, and returns
   * that message so excNoEntityKey can reuse it in the exception it throws.
   */
  private String logNoEntityKey(RemoteException e) {
        _logger.debug("Could not get session entity key", e);
        String[] msgArgs = new String[]{e.getLocalizedMessage()};
        String msg = IQMetadataResourceBundle.getMessageString(
            "SessionContextDependentCacheNoEntityKey.fmt.txt", msgArgs);
        _logger.error(msg, e);
        return msg;
    }
}
