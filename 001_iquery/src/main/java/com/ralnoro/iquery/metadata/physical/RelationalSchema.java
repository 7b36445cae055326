package com.ralnoro.iquery.metadata.physical;

/**
 * A schema of relational tables.
 */
public interface RelationalSchema extends Schema {
}
