package com.ralnoro.iquery.metadata.physical;

/**
 * The key of an index: the columns the index is built on.
 */
public interface IndexKey extends Key {
}
