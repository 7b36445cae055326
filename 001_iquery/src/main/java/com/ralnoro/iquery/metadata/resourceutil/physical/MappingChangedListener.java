package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A mediator whose candidates depend on the choice of its parent mediator.
 */
public interface MappingChangedListener {

    /**
     * The parent mediator chose another replacement: the candidates are found again and the
     * choice is reset.
     *
     * @param event the change, whose source is the parent mediator
     * @throws MetadataException if the candidates cannot be found
     */
    void updateChildMappingFromParent(MappingChangedEvent event) throws MetadataException;
}
