package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.util.DataSelectionOrganizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The processor of a summary ROLAP query. Besides the state every processor holds, it knows the
 * leaves of the measures: a measure calculated from other aggregated items (a post-aggregation
 * calculation) cannot be summarized by PROC SUMMARY itself, so its aggregated items (its leaves)
 * are summarized and the measure is computed from their summary columns. The leaves map gives,
 * by result set ID of such a measure, the column of each of its leaves.
 */
public class RolapDataSelectionProcessor extends DataSelectionProcessorAbstract
{
    /** Flags passed to getResources to reach every resource an expression refers to. */
    private static final int ALL_RESOURCES = 65535;

    private JoinGenerationInterface _joinGenerator;
    private Map<String, Map<Object, String>> _dataItemLeavesMap;
    private ROLAPFilterAndRankExaminer _rankExaminer;

    /**
     * Creates the processor of a summary ROLAP query.
     *
     * @param dataSelection the data selection.
     */
    public RolapDataSelectionProcessor(DataSelection dataSelection)
    {
        super(dataSelection);
    }

    /**
     * Tells whether a measure is calculated after aggregation: it is an aggregate whose
     * expression uses other aggregated items. A fraction of total is not: its column is summarized
     * as its numerator and divided by the fraction of total step.
     *
     * @param measure the measure.
     * @return true when the measure is computed from its leaves.
     */
    public static boolean isPostAggregationCalculated(DataItem measure)
    {
        // Only an aggregate can be computed from leaves.
        if (measure == null || measure.getUsage() != DataItemActionType.USAGE_AGGREGATE)
        {
            return false;
        }
        ExpressionInterface expression = measure.getExpression();
        if (expression == null || expression instanceof FractionOfTotalExpression)
        {
            return false;
        }
        List items = expression.getResources(DataItem.class, ALL_RESOURCES);
        for (Iterator iter = items.iterator(); iter.hasNext();)
        {
            Object item = iter.next();
            // A reference to the measure itself does not make it calculated; only another
            // aggregated item does.
            if (item != measure && item instanceof DataItem
                && ((DataItem) item).getUsage() == DataItemActionType.USAGE_AGGREGATE)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the data selection whose items are summarized by PROC SUMMARY. Every leaf of a
     * post-aggregation calculation must be selected in the query, so this is the query itself.
     *
     * @return the data selection of the leaf items.
     * @throws GenerationException if a leaf of a calculated measure is not selected.
     */
    public DataSelection getLeafDataItemsDataSelection() throws GenerationException
    {
        // Called only for its check: building the leaves map throws when a leaf is not selected.
        getDataItemLeavesMap();
        return getDataSelection();
    }

    /**
     * Gets the leaves map: by result set ID of each post-aggregation calculated measure, the column
     * (result set ID) of each of its leaves.
     *
     * @return the leaves map, empty when no measure is calculated after aggregation.
     * @throws GenerationException if a leaf of a calculated measure is not selected.
     */
    public Map<String, Map<Object, String>> getDataItemLeavesMap() throws GenerationException
    {
        // The map is built once, on first use; changes made later to the data selection are not
        // seen.
        if (_dataItemLeavesMap == null)
        {
            // Linked maps keep the measures in selection order and the leaves in expression order.
            Map<String, Map<Object, String>> leavesMap = new LinkedHashMap<String, Map<Object, String>>();
            DataSelection dataSelection = getDataSelection();
            for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
            {
                // A selected item without an item is skipped, as isPostAggregationCalculated is
                // false for null.
                DataItem measure = iter.next().getItem();
                if (!isPostAggregationCalculated(measure))
                {
                    continue;
                }
                Map<Object, String> leaves = new LinkedHashMap<Object, String>();
                List items = measure.getExpression().getResources(DataItem.class, ALL_RESOURCES);
                for (Iterator leafIter = items.iterator(); leafIter.hasNext();)
                {
                    Object leaf = leafIter.next();
                    // These are the same conditions as in isPostAggregationCalculated, so every
                    // measure in the map has at least one leaf.
                    if (leaf == measure || !(leaf instanceof DataItem)
                        || ((DataItem) leaf).getUsage() != DataItemActionType.USAGE_AGGREGATE)
                    {
                        continue;
                    }
                    DataItem leafItem = (DataItem) leaf;
                    // The measure is computed from the leaf's own summary column, so the leaf must
                    // be selected itself.
                    if (!isSelected(dataSelection, leafItem))
                    {
                        throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter(
                            "RolapDataSelectionProcessor.getDataItemLeavesMap.LeafNotSelected.fmt.txt",
                            new Object[] { leafItem.getLabel(), measure.getLabel() }));
                    }
                    // A leaf referenced twice keeps a single entry.
                    leaves.put(leafItem, leafItem.getResultSetID());
                }
                leavesMap.put(measure.getResultSetID(), leaves);
            }
            _dataItemLeavesMap = leavesMap;
        }
        return _dataItemLeavesMap;
    }

    private static boolean isSelected(DataSelection dataSelection, DataItem item)
    {
        for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            // Linear scan by equals over the selected items.
            if (item.equals(iter.next().getItem()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the join generator of the detail extraction.
     *
     * @return the join generator, null before the extraction is generated.
     */
    public JoinGenerationInterface getJoinGenerator()
    {
        return _joinGenerator;
    }

    /**
     * Sets the join generator of the detail extraction, shared by the later steps.
     *
     * @param joinGenerator the join generator.
     */
    public void setJoinGenerator(JoinGenerationInterface joinGenerator)
    {
        _joinGenerator = joinGenerator;
    }

    /**
     * Tells whether an item is the measure a rank of the query ranks by.
     *
     * @param item the item.
     * @return true when the item is the ranked measure.
     * @throws GenerationException if the ranks cannot be examined.
     */
    public boolean isUsedByRankResultItem(DataItem item) throws GenerationException
    {
        if (_rankExaminer == null)
        {
            // The examiner is made once, on first use, and reused for every later item.
            _rankExaminer = new ROLAPFilterAndRankExaminer(getDataSelection());
        }
        DataItem rankMeasure = _rankExaminer.getMeasureInRank();
        // False for every item when the query ranks by no measure.
        return rankMeasure != null && rankMeasure.equals(item);
    }

    /**
     * An item is needed when it is output, ranked by, or used by a fraction of total.
     */
    @Override
    public boolean isNeededForPostProcess(DataSelection dataSelection, DataItem dataItem, Role role)
        throws GenerationException
    {
        if (Role.isOutputResultRole(dataSelection, role))
        {
            return true;
        }
        if (FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(dataSelection, dataItem))
        {
            return true;
        }
        return isUsedByRankResultItem(dataItem);
    }

    /**
     * Finds the sub-queries of the data selection; a summary ROLAP query runs them before itself.
     */
    @Override
    public Collection populateMultipleDataSelections(DataSelection dataSelection) throws GenerationException
    {
        // The sub-queries are looked up in the extracted create-table selection, not in the one
        // passed in.
        dataSelection = extractCreateTableDataSelection(dataSelection);
        try
        {
            _dsrqSubqueries = DataSelectionOrganizer.getDSRQSubqueries(dataSelection);
            _allSubqueries = DataSelectionOrganizer.getAllSubqueries(dataSelection);
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, IQDataServicesResourceBundle
                .getStringResource("DataSelectionOrganizer.getDataSourceRelationalQueries.owningTableError.txt"));
        }
        // Only the DSRQ sub-queries are returned; the full set stays in _allSubqueries.
        return _dsrqSubqueries;
    }
}
