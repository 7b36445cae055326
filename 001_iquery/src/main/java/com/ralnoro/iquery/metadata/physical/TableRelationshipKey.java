package com.ralnoro.iquery.metadata.physical;

/**
 * A key that takes part in relationships between tables: a unique or a foreign key.
 */
public interface TableRelationshipKey extends Key {
}
