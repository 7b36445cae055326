package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;

/**
 * The ORDER BY clause of a SAS SQL query.
 */
public class SQLSASOrderBy extends SQLOrderByAbstract
{
    @Override
    public String toString()
    {
        // While the sort is delayed, toString shows a marker instead of the clause.
        return delayedSort() ? "/* sort delayed */" : writeSQL();
    }
}
