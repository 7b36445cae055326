package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

import java.util.List;

/**
 * A key of a data source table: the qualified columns of the table that make up a physical key.
 */
@SASScope
public interface Key {

    /** @return the table the key belongs to */
    public DataSourceTable getTable();

    /** @return the qualified columns of the key, in key order */
    public List getColumns();

    /** @return the physical key this business key stands for */
    public com.ralnoro.iquery.metadata.physical.Key getUnderlyingKey();
}
