/*
 * Builds the GROUP BY text of a query in prepareSQL and keeps it for writeSQL, which returns an
 * empty string until then. Selected items that are null or not needed by the data selection
 * processor are skipped. Aggregate items only mark that grouping is needed; every other item is
 * kept once, in select order, and written with the factory's expression writer, separated by
 * commas.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The GROUP BY clause of a SAS SQL query. A query that selects at least one aggregate is grouped
 * by every other item it selects; a query without aggregates is not grouped.
 */
public class SQLSASGroupBy extends SQLComponentAbstract
{
    private String _groupBySQL = "";

    @Override
    public void prepareSQL() throws GenerationException
    {
        // Reset first, so a repeated prepareSQL that finds nothing to group writes no clause left
        // over from an earlier run.
        _groupBySQL = "";
        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        List<DataItem> groupItems = new ArrayList<DataItem>();
        boolean hasAggregate = false;
        for (Iterator<SelectedItem> iter = _dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            if (item == null || !dsp.isNeededForPostProcess(_dataSelection, item, selectedItem.getRole()))
            {
                continue;
            }
            if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE)
            {
                hasAggregate = true;
            }
            else if (!groupItems.contains(item))
            {
                groupItems.add(item);
            }
        }
        // For example, selecting region and an aggregated sales gives "group by" region; selecting
        // only the aggregate leaves groupItems empty, so there is no clause.
        if (!hasAggregate || groupItems.isEmpty())
        {
            return;
        }
        SQLExpressionAbstract writer = getSQLFactory().createSQLExpression();
        // The writer gets this component's context before it writes any item.
        shareContextWith(writer);
        StringBuffer sql = new StringBuffer("\ngroup by ");
        for (int i = 0; i < groupItems.size(); i++)
        {
            if (i > 0)
            {
                sql.append(", ");
            }
            sql.append(writer.generateDataItemGroupBySQL(groupItems.get(i)));
        }
        _groupBySQL = sql.toString();
    }

    @Override
    public String writeSQL()
    {
        return _groupBySQL;
    }
}
