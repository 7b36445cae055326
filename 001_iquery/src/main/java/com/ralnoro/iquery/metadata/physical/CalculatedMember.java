package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A calculated member of a hierarchy of an OLAP cube.
 */
public interface CalculatedMember extends OlapItem {

    /**
     * Returns the hierarchy the calculated member belongs to.
     */
    Hierarchy getOwningHierarchy() throws MetadataException;
}
