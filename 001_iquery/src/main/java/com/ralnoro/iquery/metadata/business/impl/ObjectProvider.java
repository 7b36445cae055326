package com.ralnoro.iquery.metadata.business.impl;

/**
 * Something read from persisted XML that stands for another object, one that is not a model item
 * itself (a locale, a map, foreign XML ...). The reader replaces the provider by the object it
 * provides once the definition has been read.
 */
public interface ObjectProvider {

    /**
     * @return the object provided
     */
    public Object getObject();
}
