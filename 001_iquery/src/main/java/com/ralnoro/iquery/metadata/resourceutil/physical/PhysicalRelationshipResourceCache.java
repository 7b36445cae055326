package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the child resources found for a parent resource and a resource type, so that they are
 * asked of the parent once. Parents are matched by identity.
 */
public class PhysicalRelationshipResourceCache {

    /** For each parent, the children found for each type. */
    private final Map<PhysicalResource, Map<ExternalResourceType, List>> _cache = new IdentityHashMap<PhysicalResource, Map<ExternalResourceType, List>>();

    /**
     * Returns the children kept for the parent and type, or null if none were kept.
     *
     * @param parent the parent resource
     * @param type the type of the children
     * @return the children, or null
     */
    public synchronized List get(PhysicalResource parent, ExternalResourceType type) {
        // Null means nothing was kept; a kept empty list comes back as is, so null and empty mean
        // different things.
        Map<ExternalResourceType, List> byType = _cache.get(parent);
        return (byType == null) ? null : byType.get(type);
    }

    /**
     * Keeps the children found for the parent and type.
     *
     * @param parent the parent resource
     * @param type the type of the children
     * @param children the children
     */
    public synchronized void put(PhysicalResource parent, ExternalResourceType type, List children) {
        // Parents are keys by identity: two equal but distinct parent objects get separate
        // entries.
        Map<ExternalResourceType, List> byType = _cache.get(parent);
        if (byType == null) {
            byType = new HashMap<ExternalResourceType, List>();
            _cache.put(parent, byType);
        }
        // A second put for the same parent and type replaces the earlier list; the list is kept as
        // given, not copied.
        byType.put(type, children);
    }
}
