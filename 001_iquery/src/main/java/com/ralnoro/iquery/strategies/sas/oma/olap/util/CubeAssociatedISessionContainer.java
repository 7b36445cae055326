package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MDX sessions open on one cube: which of them are active, the cache keys each one serves,
 * and which of them carry a filter on the cube.
 */
public class CubeAssociatedISessionContainer
{
    /** Cache keys of each active session, in the order the sessions became active. */
    private final Map<ISession, List<String>> _keysBySession = new LinkedHashMap<ISession, List<String>>();

    /** The sessions carrying a filter on the cube. */
    private final Set<ISession> _filteredSessions = new LinkedHashSet<ISession>();

    /**
     * Creates the container of a cube with its first session.
     *
     * @param session the first session open on the cube.
     * @param cacheKey the cache key the session serves.
     */
    public CubeAssociatedISessionContainer(ISession session, String cacheKey)
    {
        // The first session goes through the same path as later ones, so a null session leaves the
        // container empty.
        setISessionActive(session, cacheKey);
    }

    /**
     * Marks a session active on the cube for a cache key; a key already recorded is not repeated.
     *
     * @param session the session.
     * @param cacheKey the cache key, null records the session only.
     */
    public synchronized void setISessionActive(ISession session, String cacheKey)
    {
        if (session == null)
        {
            return;
        }
        List<String> keys = _keysBySession.get(session);
        // The map keeps sessions in the order they first became active, and each key list keeps
        // keys in the order they were added.
        if (keys == null)
        {
            keys = new ArrayList<String>();
            _keysBySession.put(session, keys);
        }
        // A null key records only the session. A key appears at most once per session, though the
        // same key may be recorded for several sessions.
        if (cacheKey != null && !keys.contains(cacheKey))
        {
            keys.add(cacheKey);
        }
    }

    /**
     * Gets the active sessions.
     *
     * @return a copy of the list of active sessions.
     */
    public synchronized List getActiveISessions()
    {
        // A copy is returned, so callers can walk it outside the lock while sessions are added or
        // removed.
        return new ArrayList<ISession>(_keysBySession.keySet());
    }

    /**
     * Removes a session from the cube, with its keys and filter state.
     *
     * @param session the session.
     */
    public synchronized void removeActiveISession(ISession session)
    {
        // The filter state goes too, so a removed session no longer makes the cube count as
        // filtered.
        _keysBySession.remove(session);
        _filteredSessions.remove(session);
    }

    /**
     * Gets the cache keys a session serves.
     *
     * @param session the session.
     * @return the keys (the list kept by this container), null when the session is not active.
     */
    public synchronized List getKeyCache(ISession session)
    {
        // The returned list is the one this container keeps, so changes made through it bypass
        // this container's lock.
        return _keysBySession.get(session);
    }

    /**
     * Gets one cache key of a session.
     *
     * @param session the session.
     * @param index the index of the key.
     * @return the key, null when the session has no key at that index.
     */
    public synchronized String getSpecifiKeyCache(ISession session, int index)
    {
        List<String> keys = _keysBySession.get(session);
        // A negative or too-large index gives null instead of an exception.
        return (keys == null || index < 0 || index >= keys.size()) ? null : keys.get(index);
    }

    /**
     * Gets the first cache key of a session.
     *
     * @param session the session.
     * @return the key, null when the session has none.
     */
    public synchronized String getFirstKeyCache(ISession session)
    {
        return getSpecifiKeyCache(session, 0);
    }

    /**
     * Removes a cache key of a session.
     *
     * @param session the session.
     * @param cacheKey the key.
     */
    public synchronized void removeKeyCache(ISession session, String cacheKey)
    {
        List<String> keys = _keysBySession.get(session);
        if (keys != null)
        {
            // Removing the last key leaves the session active with an empty list; only
            // removeActiveISession ends it. An absent key changes nothing.
            keys.remove(cacheKey);
        }
    }

    /**
     * Records that a session carries a filter on the cube.
     *
     * @param session the session.
     */
    public synchronized void setISessionFilter(ISession session)
    {
        // A session can be marked filtered without being active, since this set is kept apart from
        // the key map.
        if (session != null)
        {
            _filteredSessions.add(session);
        }
    }

    /**
     * Records that a session no longer carries a filter on the cube.
     *
     * @param session the session.
     */
    public synchronized void setISessionUnFilter(ISession session)
    {
        _filteredSessions.remove(session);
    }

    /**
     * Tells whether a session carries a filter on the cube.
     *
     * @param session the session.
     * @return true when it is filtered.
     */
    public synchronized boolean isCubeSessionFiltered(ISession session)
    {
        return _filteredSessions.contains(session);
    }

    /**
     * Tells whether any session carries a filter on the cube.
     *
     * @return true when a session is filtered.
     */
    public synchronized boolean isCubeFiltered()
    {
        // This is true when any session is marked, whether or not it is active.
        return !_filteredSessions.isEmpty();
    }

    /**
     * Describes the sessions of the cube, for the log.
     *
     * @param cubeName the name of the cube.
     * @return the description.
     */
    public synchronized String reportISessionCaches(String cubeName)
    {
        // For example: "Cube Sales: 1 active session(s)" followed by one line per session, such as
        // "session S keys [k1] (filtered)".
        StringBuffer report = new StringBuffer("Cube ").append(cubeName).append(": ")
            .append(_keysBySession.size()).append(" active session(s)");
        for (Iterator<Map.Entry<ISession, List<String>>> iter = _keysBySession.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry<ISession, List<String>> entry = iter.next();
            report.append("\n  session ").append(entry.getKey()).append(" keys ").append(entry.getValue())
                .append(_filteredSessions.contains(entry.getKey()) ? " (filtered)" : "");
        }
        return report.toString();
    }
}
