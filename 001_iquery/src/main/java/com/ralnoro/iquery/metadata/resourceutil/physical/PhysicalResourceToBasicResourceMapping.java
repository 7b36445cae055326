package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A one-to-one mapping between basic resources and the physical resources they describe.
 * Physical resources are matched by identity, basic resources by equality.
 */
public class PhysicalResourceToBasicResourceMapping {

    /**
     * Keyed by identity: two physical resources that are equal but distinct objects keep separate
     * mappings.
     */
    private final Map<PhysicalResource, BasicResource> _physicalToBasic = new IdentityHashMap<PhysicalResource, BasicResource>();
    private final Map<BasicResource, PhysicalResource> _basicToPhysical = new HashMap<BasicResource, PhysicalResource>();

    /**
     * Maps the basic resource and the physical resource to each other, replacing earlier
     * mappings of either.
     *
     * @param basicResource the basic resource
     * @param physicalResource the physical resource it describes
     */
    public void addMapping(BasicResource basicResource, PhysicalResource physicalResource) {
        // This keeps both maps one-to-one. If the physical resource was mapped to another basic
        // resource, that one's reverse entry goes. After (A, P) then (B, P), A no longer maps to
        // P.
        BasicResource oldBasic = _physicalToBasic.put(physicalResource, basicResource);
        if (oldBasic != null && !oldBasic.equals(basicResource)) {
            _basicToPhysical.remove(oldBasic);
        }
        // The same applies the other way: after (A, P) then (A, Q), P no longer maps to A.
        PhysicalResource oldPhysical = _basicToPhysical.put(basicResource, physicalResource);
        // Compared by identity, to match the identity-keyed map.
        if (oldPhysical != null && oldPhysical != physicalResource) {
            _physicalToBasic.remove(oldPhysical);
        }
    }

    /**
     * Returns the basic resource mapped to the physical resource, or null.
     *
     * @param physicalResource the physical resource
     * @return the basic resource
     */
    public Object getSourceObject(PhysicalResource physicalResource) {
        return _physicalToBasic.get(physicalResource);
    }

    /**
     * Returns the physical resource mapped to the basic resource, or null.
     *
     * @param basicResource the basic resource
     * @return the physical resource
     */
    public Object getTargetObject(BasicResource basicResource) {
        return _basicToPhysical.get(basicResource);
    }
}
