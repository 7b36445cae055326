package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.UniqueKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A unique (or primary) key of a data source table of a map: the qualified columns of the table
 * that make up a physical unique key, and the foreign keys of the map's tables that refer to it.
 */
public class UniqueKeyImpl implements UniqueKey {

    private final com.ralnoro.iquery.metadata.physical.UniqueKey _underlyingKey;
    private final DataSourceTable _table;
    private final List _columns;
    private final List _foreignKeys;
    private final boolean _primary;

    /**
     * Makes a business unique key.
     * @param underlyingKey the physical key
     * @param table the table the key belongs to
     * @param columns the qualified columns of the key, in key order
     * @param foreignKeys the business foreign keys that refer to the key
     * @param primary whether the key is the primary key of its table
     */
    public UniqueKeyImpl(com.ralnoro.iquery.metadata.physical.UniqueKey underlyingKey, DataSourceTable table,
            List columns, List foreignKeys, boolean primary) {
        _underlyingKey = underlyingKey;
        _table = table;
        // The lists are copied, so later changes to the caller's lists do not change the key. A
        // null list throws NullPointerException here.
        _columns = new ArrayList(columns);
        _foreignKeys = new ArrayList(foreignKeys);
        _primary = primary;
    }

    public DataSourceTable getTable() {
        return _table;
    }

    public List getColumns() {
        // Each call returns a new copy, so callers cannot change the columns or the foreign keys
        // of the key.
        return new ArrayList(_columns);
    }

    public List getForeignKeys() {
        return new ArrayList(_foreignKeys);
    }

    public boolean isPrimary() {
        return _primary;
    }

    public com.ralnoro.iquery.metadata.physical.UniqueKey getUnderlyingKey() {
        return _underlyingKey;
    }

    @Override
    public String toString() {
        // The primary key of table T with columns c1 and c2 prints as "PrimaryKey[T, [c1, c2]]".
        return (_primary ? "PrimaryKey" : "UniqueKey") + "[" + _table + ", " + _columns + "]";
    }
}
