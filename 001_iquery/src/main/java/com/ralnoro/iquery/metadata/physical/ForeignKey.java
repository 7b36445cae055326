package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A foreign key of a physical table, referring to a unique key.
 */
public interface ForeignKey extends TableRelationshipKey {

    /**
     * Returns the table that holds this foreign key.
     */
    Table getTable() throws MetadataException;

    /**
     * Returns the column pairs of the key: two-element {@link Column} arrays, the unique key column first and the foreign key column second.
     */
    List getColumnPairs() throws MetadataException;

    /**
     * Returns the unique key this foreign key refers to.
     */
    UniqueKey getUniqueKey() throws MetadataException;
}
