package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;

/**
 * The WHERE clause of a SAS SQL query: the detail filters and the join conditions moved out of
 * the FROM clause.
 */
public class SQLSASWhere extends SQLWhereAbstract
{
    @Override
    protected String getKeyword()
    {
        return "where";
    }

    @Override
    protected boolean includesJoinConditions()
    {
        // The join conditions moved out of the FROM clause are added to the detail filters here.
        return true;
    }
}
