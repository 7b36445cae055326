package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sorts a post processing table by the sort items of a data selection, with PROC SORT, and writes
 * the same sort items as an ORDER BY list for PROC SQL.
 */
public final class RelationalSortingStep
{
    private RelationalSortingStep()
    {
    }

    /**
     * Gets the role of an item in a data selection.
     */
    private static Role getRole(DataSelection dataSelection, DataItem item) throws GenerationException
    {
        try
        {
            // MetadataException is wrapped so that callers only deal with GenerationException.
            return dataSelection.getResultItemRole(item);
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
    }

    /**
     * Tells whether an item can be sorted on in post processing: an active item is in the post
     * processing table whether it is output or kept for the sort.
     *
     * @param dataSelection the data selection.
     * @param item the item.
     * @param isOutputItem whether the item has an output role.
     * @param isInactiveItem whether the item has an inactive role.
     * @return true when the item can be sorted on.
     */
    public static boolean isValidInSort(DataSelection dataSelection, DataItem item, boolean isOutputItem, boolean isInactiveItem)
    {
        // Only the item and the inactive flag decide; an item needs a direction other than
        // SORT_NONE.
        if (item == null || isInactiveItem)
        {
            return false;
        }
        DataItemActionType direction = item.getSortDirection();
        return direction != null && direction != DataItemActionType.SORT_NONE;
    }

    /**
     * Gets the sort items of a data selection, in sort precedence order.
     *
     * @param dataSelection the data selection.
     * @param includeInactive whether items with an inactive role are kept.
     * @return the sort items.
     * @throws GenerationException if the roles cannot be read.
     */
    public static List<RelationalItem> getRelationalSortingItems(DataSelection dataSelection, boolean includeInactive)
        throws GenerationException
    {
        List<RelationalItem> items = new ArrayList<RelationalItem>();
        List precedence = dataSelection.getEffectiveSortOrderPrecedence();
        for (Iterator iter = precedence.iterator(); iter.hasNext();)
        {
            DataItem item = (DataItem) iter.next();
            Role role = getRole(dataSelection, item);
            // A missing role or BACKGROUND counts as inactive. includeInactive lets such items
            // through.
            boolean isInactive = role == null || role == Role.BACKGROUND || Role.isInactiveRole(dataSelection, role);
            boolean isOutput = role != null && Role.isOutputResultRole(dataSelection, role);
            if (isValidInSort(dataSelection, item, isOutput, isInactive && !includeInactive))
            {
                RelationalItem relationalItem = new RelationalItem(item);
                // The first occurrence in precedence order wins, so a later duplicate cannot
                // change the direction.
                if (!items.contains(relationalItem))
                {
                    items.add(relationalItem);
                }
            }
        }
        return items;
    }

    /**
     * Tells whether a data selection is sorted by an aggregate that is not output.
     *
     * @param dataSelection the data selection.
     * @return true when a hidden aggregate is a sort item.
     * @throws GenerationException if the roles cannot be read.
     */
    public static boolean isModelSortedByHiddenAggregates(DataSelection dataSelection) throws GenerationException
    {
        List precedence = dataSelection.getEffectiveSortOrderPrecedence();
        for (Iterator iter = precedence.iterator(); iter.hasNext();)
        {
            DataItem item = (DataItem) iter.next();
            DataItemActionType direction = item.getSortDirection();
            // Only aggregates that carry a sort direction are considered.
            if (direction == null || direction == DataItemActionType.SORT_NONE
                || item.getUsage() != DataItemActionType.USAGE_AGGREGATE)
            {
                continue;
            }
            Role role = getRole(dataSelection, item);
            // An item with no role, or an inactive one, does not count as hidden.
            if (role != null && !Role.isOutputResultRole(dataSelection, role) && !Role.isInactiveRole(dataSelection, role))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes sort items as an ORDER BY list, each item preceded by a space.
     *
     * @param clause receives the list.
     * @param dsp the data selection processor.
     * @param sortItems the sort items.
     * @param qualifyWithTable whether the columns are qualified by the "dat" table alias.
     * @param ascendingKeyword whether ascending items say ASC.
     * @return the number of items written.
     * @throws GenerationException if a column name cannot be made.
     */
    public static int writeSQLSortItems(StringBuffer clause, DataSelectionProcessorAbstract dsp,
        List<RelationalItem> sortItems, boolean qualifyWithTable, boolean ascendingKeyword) throws GenerationException
    {
        int count = 0;
        if (sortItems == null)
        {
            return count;
        }
        for (RelationalItem item : sortItems)
        {
            // Every item gets a leading separator, so the caller appends the list straight after
            // ORDER BY. A return of zero means nothing was appended.
            clause.append(count == 0 ? " " : ", ");
            if (qualifyWithTable)
            {
                clause.append("dat.");
            }
            clause.append(dsp.generateColumnIdentifier(item.getResultSetID()));
            if (item.isDescending())
            {
                // DESC is always written. ASC is optional because ascending is the default.
                clause.append(" DESC");
            }
            else if (ascendingKeyword)
            {
                clause.append(" ASC");
            }
            count++;
        }
        return count;
    }

    /**
     * Writes the BY list of PROC SORT or a DATA step.
     *
     * @param dsp the data selection processor.
     * @param sortItems the sort items.
     * @return the list, each item preceded by a space.
     * @throws GenerationException if a variable name cannot be made.
     */
    public static String writeByItems(DataSelectionProcessorAbstract dsp, List<RelationalItem> sortItems)
        throws GenerationException
    {
        StringBuffer by = new StringBuffer();
        for (RelationalItem item : sortItems)
        {
            by.append(item.isDescending() ? " descending " : " ");
            by.append(dsp.generateDataStepVar(item.getResultSetID()));
        }
        return by.toString();
    }

    /**
     * Generates the PROC SORT that sorts a table in place by sort items.
     *
     * @param dsp the data selection processor.
     * @param dataSelection the data selection.
     * @param tableName the table sorted.
     * @param sortItems the sort items.
     * @return the code, or a comment when there is nothing to sort by.
     * @throws GenerationException if a variable name cannot be made.
     */
    public static String generate(DataSelectionProcessorAbstract dsp, DataSelection dataSelection,
        String tableName, List<RelationalItem> sortItems) throws GenerationException
    {
        if (sortItems == null || sortItems.isEmpty())
        {
            // A BY statement needs at least one variable, so an empty list gives only a comment
            // and leaves the table as it is.
            return "/* no sort items for " + tableName + " */\n";
        }
        // Without OUT=, PROC SORT replaces the table with its sorted copy.
        return "proc sort data=" + tableName + ";\n   by" + writeByItems(dsp, sortItems) + ";\nrun;\n";
    }
}
