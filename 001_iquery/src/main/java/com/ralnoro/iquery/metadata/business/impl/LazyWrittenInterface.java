package com.ralnoro.iquery.metadata.business.impl;

/**
 * A model item that is written to persisted XML only when something written refers to it, not
 * with the definition of the object that holds it (for example the qualified columns of a data
 * source table that no item uses).
 */
public interface LazyWrittenInterface {
}
