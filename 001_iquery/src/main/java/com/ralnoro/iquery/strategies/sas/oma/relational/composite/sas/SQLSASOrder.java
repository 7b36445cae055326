package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderAbstract;

/**
 * The sort direction of one ORDER BY item in SAS SQL: nothing for ascending, DESC for descending.
 */
public class SQLSASOrder extends SQLOrderAbstract
{
    /**
     * Creates the sort direction of one item.
     *
     * @param sortDirection the sort direction of the item.
     */
    public SQLSASOrder(DataItemActionType sortDirection)
    {
        super(sortDirection);
    }

    @Override
    protected String getAscendingKeyword()
    {
        // Ascending is written explicitly as " ASC"; both keywords carry a leading space so they
        // can follow the item text directly.
        return " ASC";
    }

    @Override
    protected String getDescendingKeyword()
    {
        return " DESC";
    }
}
