package com.ralnoro.iquery.metadata.physical;

/**
 * A server that serves OLAP cubes.
 */
public interface OlapServer extends SoftwareServer {
}
