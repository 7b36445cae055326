package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.information.metadata.MetadataInterface;

/**
 * A physical resource that wraps an object of the information services (a stored process, for one).
 */
public interface JFSResource extends PhysicalResource {

    /**
     * Returns the wrapped information services object, or null when this resource is unresolved.
     */
    MetadataInterface getMetadataInterface();

    /**
     * Returns the absolute path of this resource in the metadata folders.
     */
    String getLocation();
}
