package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The select list of a SAS SQL query: one column for each selected item that the results or the
 * post processing need, preceded by DISTINCT when the query asks for distinct rows.
 */
public class SQLSASSelect extends SQLComponentAbstract
{
    /**
     * Refilled by every prepareSQL; getSQLColumns hands out this same list, not a copy.
     */
    private final List<SQLColumnAbstract> _columns = new ArrayList<SQLColumnAbstract>();
    private String _selectSQL = "";

    /**
     * Gets the columns worked out by prepareSQL.
     *
     * @return the columns in select order.
     */
    public List<SQLColumnAbstract> getSQLColumns()
    {
        return _columns;
    }

    /**
     * Gets the data items selected, in select order.
     *
     * @return the selected data items.
     * @throws GenerationException if the items cannot be read.
     */
    protected List<DataItem> getSelectedDataItems() throws GenerationException
    {
        List<DataItem> items = new ArrayList<DataItem>();
        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        for (Iterator<SelectedItem> iter = _dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            // Duplicates are dropped by equals, keeping the first position, and items the post
            // processing does not need are left out.
            if (item != null && !items.contains(item)
                && dsp.isNeededForPostProcess(_dataSelection, item, selectedItem.getRole()))
            {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        // Cleared so that preparing twice does not list every column twice.
        _columns.clear();
        for (DataItem item : getSelectedDataItems())
        {
            SQLColumnAbstract column = getSQLFactory().createSQLColumn(item);
            shareContextWith(column);
            // Each column is prepared before its text is read below.
            column.prepareSQL();
            _columns.add(column);
        }
        StringBuffer sql = new StringBuffer("select ");
        if (getDataSelectionProcessor().isDistinct(_dataSelection))
        {
            sql.append("distinct ");
        }
        if (_columns.isEmpty())
        {
            // a query selecting nothing still needs a column to be valid SQL
            sql.append("1 as _none_");
        }
        for (int i = 0; i < _columns.size(); i++)
        {
            // The first column follows the keyword on a new tab-indented line, later ones after a
            // comma: two columns give "select distinct \n\tA,\n\tB".
            sql.append(i == 0 ? "\n\t" : ",\n\t");
            sql.append(_columns.get(i).writeSQL());
        }
        _selectSQL = sql.toString();
    }

    @Override
    public String writeSQL()
    {
        return _selectSQL;
    }
}
