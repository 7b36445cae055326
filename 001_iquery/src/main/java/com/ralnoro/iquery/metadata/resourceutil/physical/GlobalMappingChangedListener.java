package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A local mediator that follows the choice of the global mediator for the same source resource.
 */
public interface GlobalMappingChangedListener {

    /**
     * Takes the choice of the global mediator.
     *
     * @param event the change, whose source is the global mediator
     * @throws MetadataException if the choice cannot be taken
     */
    void updateFromGlobalChange(MappingChangedEvent event) throws MetadataException;

    /**
     * Tells the children of this local mediator, once all local mediators took the new choice.
     *
     * @param event the change, whose source is the global mediator
     * @throws MetadataException if a child cannot update its choice
     */
    void updateLocalChildren(MappingChangedEvent event) throws MetadataException;
}
