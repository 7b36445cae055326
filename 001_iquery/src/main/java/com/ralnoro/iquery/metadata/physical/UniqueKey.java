package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A unique key of a physical table.
 */
public interface UniqueKey extends TableRelationshipKey {

    /**
     * Returns the foreign keys that refer to this unique key, as {@link ForeignKey} objects.
     */
    List getForeignKeys() throws MetadataException;
}
