package com.ralnoro.iquery.metadata.physical;

/**
 * A schema of a database management system, reached through the SAS libraries that use it.
 */
public interface DatabaseSchema extends RelationalSchema {
}
