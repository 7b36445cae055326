package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.services.information.RepositoryInterface;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Keeps the stored text of information maps once it has been fetched from the repository, so that
 * a map read again through the same brief map does not fetch its (large) text again. The text is
 * held per brief map object, with the time the map's object was last updated on the server
 * (attribute MetadataUpdated): a map saved since has another time, so its old text is never
 * served. Entries go with their brief maps; at most a configured number are kept.
 */
public final class TextStoreMgr
{
    /**
     * Debug output only; it reports hits and misses of the text lookup.
     */
    private static final Logger _logger = Logger.getLogger(TextStoreMgr.class);

    /** The system property that sets how many map texts are kept at most (0 turns caching off). */
    public static final String PROPERTY_MAX_ENTRIES = "SASQueryServices.mapTextCacheMaxEntries";

    /** How many map texts are kept at most by default. */
    private static final int DEFAULT_MAX_ENTRIES = 100;

    /**
     * Created when the class loads; every caller shares this one cache.
     */
    private static final TextStoreMgr _instance = new TextStoreMgr();

    /** The attribute of the map's object that tells when it was last updated. */
    private static final String UPDATED_ATTRIBUTE = "MetadataUpdated"; //$NON-NLS-1$

    /**
     * The update times and texts (two-element arrays), by brief map; weak keys, so an entry goes
     * when its brief map is no longer used.
     */
    private final Map<BriefInformationMap, String[]> _texts =
        Collections.synchronizedMap(new WeakHashMap<BriefInformationMap, String[]>());

    private TextStoreMgr()
    {
    }

    /**
     * @return the manager of the map texts
     */
    public static TextStoreMgr instance()
    {
        // Always the same instance, so texts stored through one caller are found by all others.
        return _instance;
    }

    /**
     * Gets the stored text of a map if it is kept and the map has not been saved since.
     * @param briefMap the brief map the text was stored for
     * @param repository the repository the map is read from
     * @return the text, or null if it is not kept
     * @throws RemoteException if the time of the map's last update cannot be read
     */
    public String getMapText(BriefInformationMap briefMap, RepositoryInterface repository) throws RemoteException
    {
        // A null brief map can never have been stored, because storing one throws, so it is a
        // miss.
        if (briefMap == null) {
            return null;
        }
        String[] entry = _texts.get(briefMap);
        // The update time is read from the server on every lookup. A hit still costs one attribute
        // read, but not the text. A map saved after its text was kept has another time, so it
        // misses.
        String text = (entry != null && entry[0].equals(lastUpdated(briefMap))) ? entry[1] : null;
        if (_logger.isDebugEnabled()) {
            _logger.debug((text == null ? "No cached text for " : "Cached text found for ") + briefMap
                + " in " + repository);
        }
        return text;
    }

    /**
     * Keeps the stored text of a map. Nothing is kept when caching is turned off; when the cache
     * is full it is emptied first.
     * @param briefMap the brief map the text belongs to
     * @param text the stored text
     * @throws IllegalStateException if the brief map is null
     * @throws RemoteException if the time of the map's last update cannot be read
     */
    public void storeMapText(BriefInformationMap briefMap, String text) throws RemoteException
    {
        if (briefMap == null) {
            throw new IllegalStateException("No brief map to store the text of");
        }
        int maxEntries = IQSystemProperties.getIntProperty(PROPERTY_MAX_ENTRIES, DEFAULT_MAX_ENTRIES);
        if (maxEntries <= 0 || text == null) {
            // Drops any older text for this map, so turning caching off or storing null never
            // leaves an earlier text to be served.
            _texts.remove(briefMap);
            return;
        }
        // Size check, clear and put are one step under the map's own lock. Without it, two stores
        // could both see room and go past the limit.
        synchronized (_texts) {
            // Replacing the text of a map already kept never empties the cache. With 100 entries,
            // a 101st new map clears all of them first, then is stored alone.
            if (_texts.size() >= maxEntries && !_texts.containsKey(briefMap)) {
                _texts.clear();
            }
            // The time kept is the one read now, when the text is stored.
            _texts.put(briefMap, new String[] { lastUpdated(briefMap), text });
        }
    }

    /** @return the time the map's object was last updated on the server, "" if it is not known */
    private static String lastUpdated(BriefInformationMap briefMap) throws RemoteException
    {
        // A RemoteException from reading the attribute reaches the caller of get or store.
        String updated = briefMap.getRepositoryEntity().getAttribute(UPDATED_ATTRIBUTE);
        return (updated == null) ? "" : updated;
    }
}
