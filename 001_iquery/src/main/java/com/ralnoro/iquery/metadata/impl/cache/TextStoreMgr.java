package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.services.information.RepositoryInterface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Keeps the stored text of information maps once it has been fetched from the repository, so that
 * a map read again through the same brief map does not fetch its (large) text again. The text is
 * held per brief map object: a map saved again is found through a new brief map, so its old text
 * is never served. Entries go with their brief maps; at most a configured number are kept.
 */
public final class TextStoreMgr
{
    private static final Logger _logger = Logger.getLogger(TextStoreMgr.class);

    /** The system property that sets how many map texts are kept at most (0 turns caching off). */
    public static final String PROPERTY_MAX_ENTRIES = "SASQueryServices.mapTextCacheMaxEntries";

    /** How many map texts are kept at most by default. */
    private static final int DEFAULT_MAX_ENTRIES = 100;

    private static final TextStoreMgr _instance = new TextStoreMgr();

    /** The texts, by brief map; weak keys, so an entry goes when its brief map is no longer used. */
    private final Map<BriefInformationMap, String> _texts =
        Collections.synchronizedMap(new WeakHashMap<BriefInformationMap, String>());

    private TextStoreMgr()
    {
    }

    /**
     * @return the manager of the map texts
     */
    public static TextStoreMgr instance()
    {
        return _instance;
    }

    /**
     * Gets the stored text of a map if it is kept.
     * @param briefMap the brief map the text was stored for
     * @param repository the repository the map is read from
     * @return the text, or null if it is not kept
     */
    public String getMapText(BriefInformationMap briefMap, RepositoryInterface repository)
    {
        if (briefMap == null) {
            return null;
        }
        String text = _texts.get(briefMap);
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
     */
    public void storeMapText(BriefInformationMap briefMap, String text)
    {
        if (briefMap == null) {
            throw new IllegalStateException("No brief map to store the text of");
        }
        int maxEntries = IQSystemProperties.getIntProperty(PROPERTY_MAX_ENTRIES, DEFAULT_MAX_ENTRIES);
        if (maxEntries <= 0 || text == null) {
            _texts.remove(briefMap);
            return;
        }
        synchronized (_texts) {
            if (_texts.size() >= maxEntries && !_texts.containsKey(briefMap)) {
                _texts.clear();
            }
            _texts.put(briefMap, text);
        }
    }
}
