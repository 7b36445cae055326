package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;

/**
 * The HAVING clause of a SAS SQL query: the filters on aggregated values.
 */
public class SQLSASHaving extends SQLWhereAbstract
{
    @Override
    protected String getKeyword()
    {
        return "having";
    }

    /**
     * Join conditions stay out of HAVING; they filter rows, so only WHERE carries them.
     */
    @Override
    protected boolean includesJoinConditions()
    {
        return false;
    }
}
