package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A named set of a hierarchy of an OLAP cube.
 */
public interface NamedSet extends OlapItem {

    /**
     * Returns the hierarchy the named set is defined on.
     */
    Hierarchy getOwningHierarchy() throws MetadataException;
}
