package com.ralnoro.iquery.metadata.physical;

/**
 * Marks the objects that {@link OMAResourceFactory} builds around an object of the metadata server. The factory keeps one wrapper per server object and session.
 */
public interface OMAWrapper {
}
