package com.ralnoro.iquery.metadata.resourceutil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The replacements chosen by the global mediators: for each source resource, the resource that
 * replaces it.
 */
public class BasicResourceReplacementMapping {

    /**
     * Insertion-ordered: getMappings lists sources in the order they were first added, and giving
     * a source a new target with addMapping keeps its place.
     */
    private final Map<BasicResource, BasicResource> _mappings = new LinkedHashMap<BasicResource, BasicResource>();

    /**
     * Records that the source is replaced by the target, in place of any earlier choice.
     *
     * @param source the resource to replace
     * @param target the resource that replaces it
     */
    public synchronized void addMapping(BasicResource source, BasicResource target) {
        _mappings.put(source, target);
    }

    /**
     * Forgets the replacement of the source.
     *
     * @param source the resource
     */
    public synchronized void removeMapping(BasicResource source) {
        _mappings.remove(source);
    }

    /**
     * Returns the resource that replaces the source, or null if none was chosen.
     *
     * @param source the resource
     * @return its replacement
     */
    public synchronized BasicResource getMapping(BasicResource source) {
        return _mappings.get(source);
    }

    /**
     * @return a copy of all the replacements, source to target
     */
    public synchronized Map<BasicResource, BasicResource> getMappings() {
        // A copy, so callers can iterate it without holding this object's lock, and later changes
        // do not show through.
        return new LinkedHashMap<BasicResource, BasicResource>(_mappings);
    }
}
