package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

/**
 * One column of a select list: the declaration of a data item, with its alias, label and format.
 */
public abstract class SQLColumnAbstract extends SQLComponentAbstract
{
    /**
     * The data item the column is declared for.
     */
    protected final DataItem _dataItem;

    /**
     * The code worked out by prepareSQL.
     */
    protected String _columnSQL = "";

    /**
     * Creates a column for a data item.
     *
     * @param dataItem the data item, not null.
     */
    protected SQLColumnAbstract(DataItem dataItem)
    {
        _dataItem = dataItem;
    }

    /**
     * Gets the data item of the column.
     *
     * @return the data item.
     */
    public DataItem getDataItem()
    {
        return _dataItem;
    }

    /**
     * Gets the name of the column in the result: the result set ID of the data item.
     *
     * @return the alias of the column.
     */
    public String getAlias()
    {
        // The result set ID, not the label, names the column, so readers of the result look
        // columns up by it.
        return _dataItem.getResultSetID();
    }

    /**
     * Gets the label of the column.
     *
     * @return the label of the data item, may be null.
     */
    public String getLabel()
    {
        return _dataItem.getLabel();
    }

    /**
     * Gets the format the column is shown with.
     *
     * @return the format, or null when the item has none.
     * @throws GenerationException if the format cannot be worked out.
     */
    public String getFormat() throws GenerationException
    {
        String format = GenerationUtil.generateFormat(_dataItem);
        // A blank format counts as none, so callers need to test only for null.
        if (format != null && format.trim().length() == 0)
        {
            format = null;
        }
        return format;
    }

    @Override
    public String writeSQL()
    {
        // This is empty until prepareSQL sets it, and never null before that.
        return _columnSQL;
    }

    @Override
    public String toString()
    {
        // getAlias reads the data item, so this throws when the column was made with a null item.
        return getClass().getSimpleName() + "[" + getAlias() + "]";
    }
}
