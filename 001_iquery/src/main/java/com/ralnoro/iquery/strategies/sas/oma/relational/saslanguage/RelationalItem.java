package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;

/**
 * A column of a post processing table together with its sort direction: a sort key of the sort,
 * rank and fraction-of-total steps. Two items are equal when they name the same column.
 */
public class RelationalItem
{
    private final DataItem _dataItem;
    private final String _resultSetID;
    private final boolean _descending;

    /**
     * Creates the item of a data item, sorted in the data item's direction.
     *
     * @param dataItem the data item.
     */
    public RelationalItem(DataItem dataItem)
    {
        // The dataItem must not be null. Its result set ID must not be null either, because equals
        // and hashCode trim it.
        this(dataItem, isDescending(dataItem.getSortDirection()));
    }

    /**
     * Creates the item of a data item with a given direction.
     *
     * @param dataItem the data item.
     * @param descending true to sort in descending order.
     */
    public RelationalItem(DataItem dataItem, boolean descending)
    {
        _dataItem = dataItem;
        _resultSetID = dataItem.getResultSetID();
        _descending = descending;
    }

    /**
     * Tells whether a sort direction is descending.
     *
     * @param direction the direction, may be null.
     * @return true for a descending direction.
     */
    public static boolean isDescending(DataItemActionType direction)
    {
        // Null and any other direction count as ascending.
        return direction == DataItemActionType.SORT_DESCENDING
            || direction == DataItemActionType.SORT_HIERARCHICAL_DESCENDING;
    }

    /**
     * Gets the data item.
     *
     * @return the data item.
     */
    public DataItem getDataItem()
    {
        return _dataItem;
    }

    /**
     * Gets the name of the column: the result set ID of the data item.
     *
     * @return the column name.
     */
    public String getResultSetID()
    {
        return _resultSetID;
    }

    /**
     * Tells whether the column is sorted in descending order.
     *
     * @return true for a descending sort.
     */
    public boolean isDescending()
    {
        return _descending;
    }

    @Override
    public boolean equals(Object other)
    {
        // Direction is ignored and the names are trimmed, so "A" and "A " descending are equal.
        // contains() checks therefore keep only the first direction seen for a column.
        return other instanceof RelationalItem
            && _resultSetID.trim().equals(((RelationalItem) other)._resultSetID.trim());
    }

    @Override
    public int hashCode()
    {
        // Trimmed like equals, so equal items hash alike.
        return _resultSetID.trim().hashCode();
    }

    @Override
    public String toString()
    {
        return _resultSetID + (_descending ? " descending" : "");
    }
}
