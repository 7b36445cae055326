package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The select list of the detail view of a summary ROLAP query: every active selected item, hidden
 * ones included, since PROC SUMMARY and the later steps filter, rank and sort on them.
 */
public class SQLSASROLAPSelect extends SQLSASSelect
{
    /**
     * Lists each distinct data item that has a role, in selection order. Any non-null role is
     * accepted, so hidden items stay in.
     */
    @Override
    protected List<DataItem> getSelectedDataItems() throws GenerationException
    {
        List<DataItem> items = new ArrayList<DataItem>();
        for (Iterator<SelectedItem> iter = _dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole();
            // contains uses equals, so an item selected twice or under two roles is listed once. A
            // selection without an item or a role is skipped.
            if (item != null && !items.contains(item) && role != null)
            {
                items.add(item);
            }
        }
        return items;
    }
}
