package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

import java.util.List;

/**
 * A unique (or primary) key of a data source table, with the foreign keys of the tables of the
 * map that refer to it.
 */
@SASScope
public interface UniqueKey extends Key {

    /** @return the foreign keys ({@link ForeignKey}) that refer to this key */
    public List getForeignKeys();

    /** @return true if this is the primary key of its table */
    public boolean isPrimary();

    /** @return the physical unique key this business key stands for */
    public com.ralnoro.iquery.metadata.physical.UniqueKey getUnderlyingKey();
}
