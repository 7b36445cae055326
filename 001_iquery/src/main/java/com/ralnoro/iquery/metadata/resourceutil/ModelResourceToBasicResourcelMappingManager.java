package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.OriginatingPhysicalResourceToBasicMapping;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceObjectRelationshipUtility;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps one basic resource for each physical resource of a resource replacement, and the
 * mappings that start from the resources of the map.
 */
public class ModelResourceToBasicResourcelMappingManager {

    private final PhysicalResourceObjectRelationshipUtility _relationshipUtility;

    /** The basic resource of each physical resource, by identity of the physical resource. */
    private final Map<PhysicalResource, BasicResource> _basicResources = new IdentityHashMap<PhysicalResource, BasicResource>();

    /** The mappings, each once, in the order they were added. */
    private final List<OriginatingPhysicalResourceToBasicMapping> _mappings = new ArrayList<OriginatingPhysicalResourceToBasicMapping>();

    /**
     * @param relationshipUtility the relationships between the physical resources
     */
    public ModelResourceToBasicResourcelMappingManager(PhysicalResourceObjectRelationshipUtility relationshipUtility) {
        _relationshipUtility = relationshipUtility;
    }

    /**
     * @return the relationships between the physical resources
     */
    public PhysicalResourceObjectRelationshipUtility getRelationshipUtility() {
        return _relationshipUtility;
    }

    /**
     * Returns the basic resource of the physical resource, made the first time it is asked for.
     *
     * @param physicalResource the physical resource
     * @return its basic resource, or null for a null resource
     * @throws MetadataException if the resource cannot be described
     */
    public synchronized BasicResource getMappedBasicResource(PhysicalResource physicalResource) throws MetadataException {
        BasicResource out = null;
        // A null resource gives null and is not stored.
        if (physicalResource != null) {
            // Looked up by identity: two distinct but equal physical resource objects each get
            // their own basic resource.
            out = _basicResources.get(physicalResource);
            // The lookup and the insert run under the lock, so one physical resource never gets
            // two basic resources.
            if (out == null) {
                out = new BasicResource(physicalResource);
                _basicResources.put(physicalResource, out);
            }
        }
        return out;
    }

    /**
     * Returns the basic resources of the physical resources, in the same order.
     *
     * @param physicalResources the physical resources
     * @return their basic resources
     * @throws MetadataException if a resource cannot be described
     */
    public List getMappedBasicResources(List physicalResources) throws MetadataException {
        List out = new ArrayList();
        // A null list gives an empty list.
        if (physicalResources != null) {
            for (Iterator it = physicalResources.iterator(); it.hasNext();) {
                Object obj = it.next();
                // Nulls and entries that are not physical resources are skipped, so the result can
                // be shorter than the input, and positions shift after a skipped entry.
                if (obj instanceof PhysicalResource) {
                    out.add(getMappedBasicResource((PhysicalResource) obj));
                }
            }
        }
        return out;
    }

    /**
     * Returns the physical resource the basic resource describes, or null.
     *
     * @param basicResource the basic resource
     * @return its physical resource
     */
    public PhysicalResource getPhysicalResourceMapping(BasicResource basicResource) {
        return (basicResource == null) ? null : basicResource.getPhysicalResource();
    }

    /**
     * Adds a mapping that starts from a resource of the map; a mapping is kept once.
     *
     * @param mapping the mapping
     */
    public synchronized void addMapping(OriginatingPhysicalResourceToBasicMapping mapping) {
        boolean known = false;
        for (int i = 0; i < _mappings.size() && !known; i++) {
            // Compared by identity, not equals, so only the same mapping object counts as already
            // added.
            known = _mappings.get(i) == mapping;
        }
        if (!known) {
            _mappings.add(mapping);
        }
    }

    /**
     * @return the mappings, in the order they were added
     */
    public synchronized List<OriginatingPhysicalResourceToBasicMapping> getMappings() {
        return new ArrayList<OriginatingPhysicalResourceToBasicMapping>(_mappings);
    }

    /**
     * @return the mediators of all the mappings, each mapping's chain top level first
     */
    public List getMediators() {
        List out = new ArrayList();
        // Iterates a snapshot, so each mapping's mediator list is read without holding this
        // manager's lock.
        for (OriginatingPhysicalResourceToBasicMapping mapping : getMappings()) {
            out.addAll(mapping.getMediatorList());
        }
        return out;
    }
}
