package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ForeignKey;
import com.ralnoro.iquery.metadata.business.UniqueKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a data source table of a map: the qualified columns of the table that make up
 * a physical foreign key, paired with the columns of the unique key it refers to.
 */
public class ForeignKeyImpl implements ForeignKey {

    private final com.ralnoro.iquery.metadata.physical.ForeignKey _underlyingKey;
    private final DataSourceTable _table;
    private final List _columns;
    private final List _columnPairs;
    /**
     * Not set by the constructor: null until setUniqueKey is called.
     */
    private UniqueKey _uniqueKey;

    /**
     * Makes a business foreign key.
     * @param underlyingKey the physical key
     * @param table the table the key belongs to
     * @param columns the qualified columns of the key, in key order
     * @param columnPairs the pairs {unique key column, foreign key column}, as QualifiedColumn[2]
     */
    public ForeignKeyImpl(com.ralnoro.iquery.metadata.physical.ForeignKey underlyingKey, DataSourceTable table,
            List columns, List columnPairs) {
        _underlyingKey = underlyingKey;
        _table = table;
        // The key keeps its own copies of both lists, and the getters hand out copies too, so
        // later changes to the caller's lists or to returned lists never alter the key.
        _columns = new ArrayList(columns);
        _columnPairs = new ArrayList(columnPairs);
    }

    public DataSourceTable getTable() {
        return _table;
    }

    public List getColumns() {
        return new ArrayList(_columns);
    }

    public List getColumnPairs() {
        return new ArrayList(_columnPairs);
    }

    public void setUniqueKey(UniqueKey key) {
        _uniqueKey = key;
    }

    public UniqueKey getUniqueKey() {
        return _uniqueKey;
    }

    public com.ralnoro.iquery.metadata.physical.ForeignKey getUnderlyingKey() {
        return _underlyingKey;
    }

    @Override
    public String toString() {
        // Shows the table and the columns only; the column pairs and the unique key are left out.
        return "ForeignKey[" + _table + ", " + _columns + "]";
    }
}
