package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;

/**
 * The WHERE clause of the detail view of a summary ROLAP query: the filters applied before
 * aggregation and the join conditions moved out of the FROM clause.
 */
public class SQLSASROLAPWhere extends SQLWhereAbstract
{
    @Override
    protected String getKeyword()
    {
        return "where";
    }

    /**
     * Returning true puts the join conditions into this WHERE clause next to the filters.
     */
    @Override
    protected boolean includesJoinConditions()
    {
        return true;
    }
}
