package com.ralnoro.iquery.metadata.physical;

/**
 * The primary key of a physical table.
 */
public interface PrimaryKey extends UniqueKey {
}
