package com.ralnoro.iquery.metadata.physical;

/**
 * A physical resource that the caller defines in memory (a library, a table, a column) rather than one read from the metadata server.
 */
public interface InMemoryResource extends PhysicalResource {
}
