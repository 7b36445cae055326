package com.ralnoro.iquery.metadata.physical;

/**
 * A TCP/IP connection to a server.
 */
public interface Connection extends PhysicalResource {
}
