package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;

/**
 * The sort direction written after one item of an ORDER BY clause.
 */
public abstract class SQLOrderAbstract extends SQLComponentAbstract
{
    /**
     * The sort direction of the item.
     */
    protected final DataItemActionType _sortDirection;

    /**
     * The code worked out by prepareSQL.
     */
    protected String _orderSQL = "";

    /**
     * Creates the sort direction of one item.
     *
     * @param sortDirection the sort direction, null for the default (ascending).
     */
    protected SQLOrderAbstract(DataItemActionType sortDirection)
    {
        // Null is kept as given. isDescending treats null like every type other than the two
        // descending sorts.
        _sortDirection = sortDirection;
    }

    /**
     * Tells whether the item is sorted in descending order.
     *
     * @return true for a descending sort.
     */
    public boolean isDescending()
    {
        // Hierarchical descending also counts as descending. Any other value, including SORT_NONE
        // and null, gives the ascending keyword.
        return _sortDirection == DataItemActionType.SORT_DESCENDING
            || _sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING;
    }

    /**
     * Works out the keyword of the direction.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        _orderSQL = isDescending() ? getDescendingKeyword() : getAscendingKeyword();
    }

    /**
     * Writes the direction; it is worked out on the spot when prepareSQL was not called.
     */
    @Override
    public String writeSQL()
    {
        // An empty string means the keyword is not worked out yet, so writing works without
        // prepareSQL.
        if (_orderSQL.length() == 0)
        {
            _orderSQL = isDescending() ? getDescendingKeyword() : getAscendingKeyword();
        }
        return _orderSQL;
    }

    /**
     * @return the text written for an ascending sort, with its leading space.
     */
    protected abstract String getAscendingKeyword();

    /**
     * @return the text written for a descending sort, with its leading space.
     */
    protected abstract String getDescendingKeyword();
}
