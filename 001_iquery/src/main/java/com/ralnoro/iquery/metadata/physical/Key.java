package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A key of a physical table: a set of its columns.
 */
public interface Key {

    /**
     * Returns the columns of the key, as {@link Column} objects.
     */
    List getColumns() throws MetadataException;
}
