package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.metadata.remote.CMetadata;

/**
 * A physical resource that wraps an object of the metadata server.
 */
public interface OMAResource extends PhysicalResource, OMAWrapper {

    /**
     * Returns the wrapped metadata server object, or null when this resource is unresolved.
     */
    CMetadata getOMAObject();
}
