package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An index of a physical table.
 */
public interface Index {

    /**
     * Returns the key of the index.
     */
    IndexKey getKey() throws MetadataException;
}
