package com.ralnoro.iquery.metadata.physical;

/**
 * A server that serves relational data.
 */
public interface RelationalServer extends SoftwareServer {
}
