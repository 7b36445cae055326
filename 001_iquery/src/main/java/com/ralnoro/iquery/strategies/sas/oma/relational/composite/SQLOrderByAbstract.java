package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ORDER BY clause of a query. The sort items are the items of the sort order precedence of
 * the data selection that have a sort direction and an active role. When the sort has to wait
 * for post processing (ranking, fractions of totals, sorts on hidden aggregates), the clause is
 * delayed: it writes nothing and a later step sorts the results.
 */
public abstract class SQLOrderByAbstract extends SQLComponentAbstract
{
    /**
     * Whether the sort is left to a later step.
     */
    private boolean _delayedSort = false;

    /**
     * The code worked out by prepareSQL; empty when nothing is sorted or the sort is delayed.
     */
    protected String _orderBySQL = "";

    /**
     * Tells whether the sort is left to a later step.
     *
     * @return true when this clause does not sort the results.
     */
    public boolean delayedSort()
    {
        return _delayedSort;
    }

    /**
     * Sets whether the sort is left to a later step.
     *
     * @param delayedSort true to write no ORDER BY.
     */
    public void setDelayedSort(boolean delayedSort)
    {
        _delayedSort = delayedSort;
    }

    /**
     * Gets the items the query is sorted by, in sort precedence order.
     *
     * @return the sort items.
     * @throws GenerationException if the roles of the items cannot be read.
     */
    public List<DataItem> getSortItems() throws GenerationException
    {
        List<DataItem> sortItems = new ArrayList<DataItem>();
        // With no data selection there are no sort items, so prepareSQL writes no ORDER BY.
        if (_dataSelection == null)
        {
            return sortItems;
        }
        List precedence = _dataSelection.getEffectiveSortOrderPrecedence();
        for (Iterator iter = precedence.iterator(); iter.hasNext();)
        {
            DataItem item = (DataItem) iter.next();
            DataItemActionType direction = item.getSortDirection();
            // Items with no sort direction are left out. The remaining items keep their precedence
            // order.
            if (direction == null || direction == DataItemActionType.SORT_NONE)
            {
                continue;
            }
            Role role;
            try
            {
                role = _dataSelection.getResultItemRole(item);
            }
            catch (MetadataException e)
            {
                // Rethrown as a generation error so callers of this method handle one exception
                // type.
                throw new GenerationException(e, null);
            }
            if (role == null || role == Role.BACKGROUND || Role.isInactiveRole(_dataSelection, role))
            {
                continue;
            }
            // An item listed twice in the precedence is sorted on once, at its first place.
            if (!sortItems.contains(item))
            {
                sortItems.add(item);
            }
        }
        return sortItems;
    }

    /**
     * Works out the clause, unless the sort is delayed.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        // Cleared first, so a second prepareSQL after setDelayedSort(true) writes nothing instead
        // of the earlier clause.
        _orderBySQL = "";
        if (_delayedSort)
        {
            return;
        }
        List<DataItem> sortItems = getSortItems();
        if (sortItems.isEmpty())
        {
            return;
        }
        SQLExpressionAbstract expressionWriter = getSQLFactory().createSQLExpression();
        shareContextWith(expressionWriter);
        // With two items the clause is "\norder by " + first + ", " + second, each written with
        // its own direction.
        StringBuffer sql = new StringBuffer("\norder by ");
        for (int i = 0; i < sortItems.size(); i++)
        {
            DataItem item = sortItems.get(i);
            // Each item gets its own direction object, because items can sort in different
            // directions.
            SQLOrderAbstract direction = getSQLFactory().createSQLOrder(item.getSortDirection());
            // Prepared before it is handed to the expression writer, so its keyword is already
            // worked out.
            direction.prepareSQL();
            if (i > 0)
            {
                sql.append(", ");
            }
            sql.append(expressionWriter.generateDataItemOrderBySQL(item, direction));
        }
        _orderBySQL = sql.toString();
    }

    @Override
    public String writeSQL()
    {
        return _orderBySQL;
    }
}
