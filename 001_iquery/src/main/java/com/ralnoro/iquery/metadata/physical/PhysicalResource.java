package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;

/**
 * A resource held outside the business model: in a metadata repository (libraries, tables, columns, cubes, servers ...) or defined in memory by the caller.
 * It is a model item of the map that uses it, so that it can take part in the map's resource relationships.
 */
public interface PhysicalResource extends BusinessModelResource, ModelItem {

    /**
     * Returns the label (name) of this resource.
     */
    String getLabel();

    /**
     * Returns the description of this resource.
     */
    String getDescription();

    /**
     * Whether this resource was read from a saved reference and is not bound to an actual resource.
     */
    boolean isUnresolved();

    /**
     * Returns a string that identifies this resource in messages: its type and its label.
     */
    String getIdentityString();
}
