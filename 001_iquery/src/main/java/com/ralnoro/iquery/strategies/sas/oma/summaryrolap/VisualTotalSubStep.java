package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ROLAPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Recomputes the visual totals of a summary table after its detail rows were filtered: the total
 * rows of the measures (every _TYPE_ but the detail type) are computed again from the detail rows
 * that are left, so the totals show what is seen. The detail rows are first copied to a
 * temporary table; each total row then takes the sum (or minimum, maximum) of the copied rows
 * that agree with it on the categories the total row has.
 */
final class VisualTotalSubStep
{
    private VisualTotalSubStep()
    {
    }

    /**
     * Adds the recomputation of the totals of some measures of a summary table, in its own PROC
     * SQL step.
     *
     * @param code the list of components.
     * @param dsProcessor the processor.
     * @param rolapInfo the ROLAP builder information.
     * @param measureItems the measures recomputed.
     * @param summaryTable the summary table.
     * @param updateType the _TYPE_ of the detail rows.
     * @param vtTempTable the temporary table of the detail rows.
     * @param reasonText why the totals are recomputed, for the comment.
     * @throws GenerationException if a column name cannot be made.
     */
    static void addCode(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor, ROLAPBuilderInformation rolapInfo,
        Collection measureItems, String summaryTable, int updateType, String vtTempTable, String reasonText)
        throws GenerationException
    {
        List<SQLComponentAbstract> calcCode = new ArrayList<SQLComponentAbstract>();
        List<SQLComponentAbstract> updateCode = new ArrayList<SQLComponentAbstract>();
        StringBuffer reasons = new StringBuffer();
        // The list is copied, and the same table is both source and target of the recomputation.
        addCode(calcCode, updateCode, reasons, dsProcessor, rolapInfo, summaryTable, summaryTable, updateType,
            new ArrayList(measureItems), vtTempTable);
        addVtCode(code, summaryTable, reasons, calcCode, updateCode, reasonText);
    }

    /**
     * Adds the copy of the detail rows and the update of the total rows of some measures to two
     * lists, so that the code of several filters can be written together.
     *
     * @param vtCalcCode receives the copy of the detail rows.
     * @param vtUpdateCode receives the update of the totals and the drop of the copy.
     * @param reasons receives a description of the measures recomputed; null for none.
     * @param dsProcessor the processor.
     * @param rolapInfo the ROLAP builder information.
     * @param sourceSummaryTable the table the detail rows are read from.
     * @param targetSummaryTable the table whose totals are updated.
     * @param updateType the _TYPE_ of the detail rows.
     * @param measureItems the measures recomputed.
     * @param vtTempTable the temporary table of the detail rows.
     * @throws GenerationException if a column name cannot be made.
     */
    static void addCode(List<SQLComponentAbstract> vtCalcCode, List<SQLComponentAbstract> vtUpdateCode, StringBuffer reasons,
        RolapDataSelectionProcessor dsProcessor, ROLAPBuilderInformation rolapInfo, String sourceSummaryTable,
        String targetSummaryTable, int updateType, List measureItems, String vtTempTable) throws GenerationException
    {
        // Nothing is added for no measures, so addVtCode then writes no step at all.
        if (measureItems == null || measureItems.isEmpty())
        {
            return;
        }
        SQLStatementFactory.addStartSqlStatement(vtCalcCode, dsProcessor);
        // The subqueries read this copy of the detail rows rather than the table the update is
        // changing.
        SQLStatementFactory.addText(vtCalcCode, "create table " + vtTempTable + " as select * from " + sourceSummaryTable
            + " where _TYPE_ = " + updateType);
        SQLStatementFactory.addEndSqlStatement(vtCalcCode, dsProcessor);

        List<DataItem> categories = rolapInfo.getCategoryItems();
        int categoryCount = rolapInfo.getCategoryCount();
        StringBuffer match = new StringBuffer();
        for (int i = 0; i < categories.size(); i++)
        {
            String column = dsProcessor.generateColumnIdentifier(categories.get(i).getResultSetID());
            // Take 3 categories. Category 1 gets bit 4 and category 3 gets bit 1. A total row with
            // _TYPE_ 4 then sums only the detail rows that share its first category value.
            int bit = ROLAPUtil.getTypeBit(i + 1, categoryCount);
            // a total row matches every detail row on the categories it totals over
            match.append("\n\t\t\tand (band(s._TYPE_, ").append(bit).append(") = 0 or d.").append(column)
                .append(" = s.").append(column).append(')');
        }

        StringBuffer update = new StringBuffer("update ").append(targetSummaryTable).append(" as s set");
        boolean first = true;
        for (Iterator iter = measureItems.iterator(); iter.hasNext();)
        {
            DataItem measure = (DataItem) iter.next();
            String column = dsProcessor.generateColumnIdentifier(measure.getResultSetID());
            // "where 1" starts the condition so that every match clause can begin with "and". A
            // comma separates the assignments after the first.
            update.append(first ? "\n\t" : ",\n\t").append(column).append(" = (select ").append(getStatistic(measure))
                .append("(d.").append(column).append(") from ").append(vtTempTable).append(" as d where 1")
                .append(match).append(')');
            first = false;
            if (reasons != null)
            {
                reasons.append("\n *   recomputing visual totals of ").append(measure.getResultSetID())
                    .append(" from ").append(sourceSummaryTable);
            }
        }
        // The detail rows themselves are left as they are. Only total rows are recomputed.
        update.append("\n\twhere s._TYPE_ ne ").append(updateType);

        SQLStatementFactory.addStartSqlStatement(vtUpdateCode, dsProcessor);
        SQLStatementFactory.addText(vtUpdateCode, update);
        SQLStatementFactory.addEndSqlStatement(vtUpdateCode, dsProcessor);
        // The copy is dropped with the update list, so it is dropped only after the update that
        // reads it.
        SQLStatementFactory.addDropTableByName(vtUpdateCode, dsProcessor, vtTempTable);
    }

    /**
     * Writes the code gathered by addCode in one PROC SQL step: every copy first, then every update.
     *
     * @param code the list of components.
     * @param summaryTable the summary table, for the comment.
     * @param reasons the description of the measures recomputed; null for none.
     * @param vtCalcCode the copies of the detail rows.
     * @param vtUpdateCode the updates of the totals.
     * @param reasonText why the totals are recomputed, for the comment.
     */
    static void addVtCode(List<SQLComponentAbstract> code, String summaryTable, StringBuffer reasons,
        List<SQLComponentAbstract> vtCalcCode, List<SQLComponentAbstract> vtUpdateCode, String reasonText)
        throws GenerationException
    {
        // When neither list has code, no comment and no empty PROC SQL step are written.
        if (vtCalcCode.isEmpty() && vtUpdateCode.isEmpty())
        {
            return;
        }
        StringBuffer comment = new StringBuffer("\n/* recompute the visual totals of ").append(summaryTable);
        if (reasonText != null)
        {
            comment.append(reasonText);
        }
        if (reasons != null && reasons.length() > 0)
        {
            comment.append(reasons.toString().replace("*/", "* /"));
        }
        comment.append(" */\n");
        SQLStatementFactory.addText(code, comment);
        SQLStatementFactory.addText(code, "proc sql noprint;\n");
        // All copies run before any update, so several filters can share one step.
        code.addAll(vtCalcCode);
        code.addAll(vtUpdateCode);
        SQLStatementFactory.addText(code, "quit;\n");
    }

    /**
     * Gets the SQL function that totals a measure: MIN or MAX for those aggregations, SUM for
     * every other one.
     */
    private static String getStatistic(DataItem measure)
    {
        Function aggregation = measure.getAggregationType();
        String token = (aggregation == null) ? null : aggregation.getSyntaxToken();
        if (token != null)
        {
            String upper = token.trim().toUpperCase();
            // Any token starting with MIN or MAX counts, so "minimum " gives "min". Every other
            // token, or no aggregation at all, gives "sum".
            if (upper.startsWith("MIN") || upper.startsWith("MAX"))
            {
                return upper.substring(0, 3).toLowerCase();
            }
        }
        return "sum";
    }
}
