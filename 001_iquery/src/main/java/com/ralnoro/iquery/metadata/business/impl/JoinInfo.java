package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source reached while searching for joins, with the cost of reaching it and the data
 * sources passed on the way, from where the search started up to the one before it.
 */
public class JoinInfo {

    private final DataSource _dataSource;
    private final int _cost;
    private final List _joinPath;

    /**
     * A data source reached over a single join.
     * @param dataSource the data source reached
     * @param cost the cost of the join
     */
    public JoinInfo(DataSource dataSource, int cost) {
        // A single join has an empty path.
        this(dataSource, cost, new ArrayList());
    }

    /**
     * A data source reached over a path of joins.
     * @param dataSource the data source reached
     * @param cost the total cost of the joins on the path
     * @param joinPath the data sources passed, from the start of the search; copied
     */
    JoinInfo(DataSource dataSource, int cost, List joinPath) {
        _dataSource = dataSource;
        _cost = cost;
        // returnAllDataSources passes the same path list for every child. The copy keeps each
        // JoinInfo separate from it and from later changes.
        _joinPath = new ArrayList(joinPath);
    }

    /** @return the data source reached */
    public DataSource getDataSource() {
        return _dataSource;
    }

    /** @return the cost of reaching it */
    public int getCost() {
        return _cost;
    }

    /** @return the data sources passed, from the start of the search; a copy */
    public List getJoinPath() {
        return new ArrayList(_joinPath);
    }

    @Override
    public String toString() {
        return "JoinInfo[" + _joinPath + " -> " + _dataSource + ", cost " + _cost + "]";
    }
}
