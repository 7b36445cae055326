/*
 * Generates SAS PROC SQL code that applies post-aggregation filters to a ROLAP result: subtotal
 * filters on categories, and row/column tuple filters. addCode asks a ROLAPFilterAndRankExaminer
 * which kinds of filter are present and summarizes the detail table into a shared summary table.
 * For each filtered category or tuple filter, it then writes a table of the distinct category
 * combinations that pass, inner-joins the detail data to that table, and redefines the detail view
 * over the joined result. The three private query builders produce the SELECT text for those
 * statements, and gatherMeasures collects the measures whose visual totals must be recomputed.
 * Filtering statements are buffered per branch and appended to the caller's list inside one PROC
 * SQL block, after that branch's visual-total code.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the step in the code assembly process for generating
 * code for aggregated filters.
 */
public class AggregatedFilterStep
{
    // Static Definitions
    static final boolean allowTsSqlInAggregatedFilterStep = true;

    /**
     * Everything about this step is optional. See if any of it is necessary
     * and add code as appropriate.
     *
     * @param code
     *            The SAS code assembled so far.
     * @param dsProcessor
     *            The object that generates detail code (the FROM, WHERE and
     *            ORDER BY) as well as column definitions.
     * @param detailTable
     *            The name of the detail table.
     * @param tempTableStem
     *            The stem of the temporary tables that will be created. The
     *            individual identifiers will get a sequence number added to
     *            them.
     * @throws GenerationException
     * @throws MetadataException
     */
    public static void addCode(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor,
            String detailTable, String tempTableStem) throws GenerationException, MetadataException
    {
        // Pieces of identifier for temp tables
        final String aggrFilteredSummaryTable = tempTableStem + "AGGR_FILTERED_SUMMARY";
        // Some stems get the loop's table index appended, so with a stem X the first subtotal
        // filter writes XCAT_COMB1 and XFILTERED1. The first tuple filter writes XCAT_COMB_TUPLE1,
        // XFILTERED1 and XAGGR_vt1. The subtotal branch passes the AGGR_vt stem without an index.
        final String tempSummaryTable = tempTableStem + "AGGR_TMP";
        final String filterTempTables = tempTableStem + "FILTERED";
        final String catCombineTables = tempTableStem + "CAT_COMB";
        final String catTupleTables = tempTableStem + "CAT_COMB_TUPLE";
        final String vtTempTable = tempTableStem + "AGGR_vt";

        // The examiner is built once from the data selection, and both flags come from it. When
        // both flags are false, addCode appends nothing to code.
        final DataSelection dataSelection = dsProcessor.getDataSelection();
        final ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(dataSelection);
        final boolean hasPostAggregatedSubtotalFilters = filterExaminer.hasPostAggregatedSubtotalFilters();
        final boolean hasPostAggregatedRowColumnFilters = filterExaminer.hasPostAggregatedRowColumnFilters();

        if (hasPostAggregatedSubtotalFilters || hasPostAggregatedRowColumnFilters)
        {
            // The builder information is created only when at least one branch runs, and it is
            // shared by both branches for hierarchies, axes, measures and total types.
            final ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);

            if (hasPostAggregatedSubtotalFilters)
            {
                // Summarize the detail data into the aggregated filtered summary table
                AggregationSubStep.addCode(code, dsProcessor, detailTable, tempSummaryTable, aggrFilteredSummaryTable);
                // Numbers the temp tables of each filtered category starting at 1. The for-loop
                // update advances it, so every category gets distinct table names. The first pass
                // skips both the leading newline and the drop of a previous table.
                int tableIndex = 1;

                // Now overwrite the detail table with the intersection of the filtered
                // categories
                final List filteredCategories = filterExaminer.getCategoriesFromSubtotalFilters();
                // The whole filter list is handed to every category; gatherMeasures and
                // generateDistinctCategoryQuery each keep only the filters whose target equals the
                // current category.
                final List postAggregationCategoryFilters = filterExaminer.getPostAggregationSubtotalFilters();

                // Now save the measure item list, which will be used
                // to recompute the _vt_ column. Accumulate the codes into a separate
                // List<SQLComponentAbstract>
                final Set measureItems = new LinkedHashSet();
                // Filtering statements are buffered here, not written straight to code. Because
                // VisualTotalSubStep writes into code first, the generated program recomputes
                // visual totals before any of these statements run.
                final List<SQLComponentAbstract> codeSegments = new ArrayList<SQLComponentAbstract>();
                for (Iterator iter = filteredCategories.iterator(); iter.hasNext(); tableIndex++)
                {
                    // Separates one category's statements from the previous category's; the first
                    // category starts without a blank line.
                    if (tableIndex > 1) SQLStatementFactory.addNewLine(codeSegments);
                    final DataItem category = (DataItem) iter.next();
                    // These hierarchy categories become both the distinct columns of the
                    // combination table and the join columns against the detail data.
                    final List categoryHierarchy = rolapInfo.getPartialCategoryHierarchyAbove(category);
                    // An empty hierarchy would leave the select distinct list and the join
                    // condition with no columns, so generation stops with the resource message
                    // instead.
                    if (categoryHierarchy.size() == 0)
                    {
                        final String stringResource = IQDataServicesResourceBundle
                                .getStringResource("AggregatedFilterStep.generateFilteredData.NoFilteredCategoriesList.txt");
                        throw new GenerationException(stringResource);
                    }

                    // This _type_ value picks the summary rows aggregated at this hierarchy's
                    // level, and it becomes the where _type_= condition of the distinct query.
                    final int type = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(categoryHierarchy,
                            rolapInfo);

                    // If the wanted type of the filter is NOT that of the detail table,
                    // then the measures of the filters on this category must be recomputed.
                    if (type != rolapInfo.getMaxTotalTypes())
                    {
                        // measureItems is a LinkedHashSet, so a measure filtered on several
                        // categories is recorded once, in first-seen order, for the visual-total
                        // recomputation.
                        gatherMeasures(measureItems, postAggregationCategoryFilters, category);
                    }

                    // Create distinct category combinations for the filtered categories
                    final String catCombineTableN = catCombineTables + tableIndex;
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments, dsProcessor, catCombineTableN);
                    // Selects distinct hierarchy values from the summary rows at this type that
                    // satisfy every filter on this category; the result fills CAT_COMBn.
                    final StringBuffer generateDistinctCategoryQuery = generateDistinctCategoryQuery(dsProcessor,
                            aggrFilteredSummaryTable, category, categoryHierarchy, type, postAggregationCategoryFilters);
                    SQLStatementFactory.addText(codeSegments, generateDistinctCategoryQuery);
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

                    // Filter on these category combinations
                    final String filteredTableN = filterTempTables + tableIndex;
                    SQLStatementFactory.addNewLine(codeSegments);
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments, dsProcessor, filteredTableN);
                    // Inner-joins the current detail view to CAT_COMBn on the hierarchy columns,
                    // so only detail rows whose combination passed the filter reach FILTEREDn.
                    final StringBuffer generateFilteredDataQuery = generateFilteredDataQuery(dsProcessor, detailTable,
                            categoryHierarchy, catCombineTableN);
                    SQLStatementFactory.addText(codeSegments, generateFilteredDataQuery);
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

                    final String filteredViewN = filterTempTables + tableIndex;
                    // Redefining the detail view as select * from FILTEREDn makes the next
                    // category's join read already filtered rows, so every further category can
                    // only narrow the result.
                    SQLStatementFactory.addDropViewByName(codeSegments, dsProcessor, detailTable);
                    SQLStatementFactory.addNewLine(codeSegments);
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateViewAs(codeSegments, dsProcessor, detailTable);

                    SQLStatementFactory.addText(codeSegments, "  select * from " + filteredViewN);
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

                    // Once the detail view reads FILTEREDn, the previous FILTERED table is no
                    // longer referenced and is dropped. The last FILTERED table is kept because
                    // the view still reads it.
                    if (tableIndex > 1)
                    {
                        final String prevFilteredViewN = filterTempTables + (tableIndex - 1);
                        SQLStatementFactory.addDropTableByName(codeSegments, dsProcessor, prevFilteredViewN);
                    }

                }

                // Now that the summary table has been "filtered" on the categories, recompute
                // the _VT_
                // column values. Summarize then update with subquery.
                // Finally transfer the values to the base table.

                final int updateType = rolapInfo.getMaxTotalTypes();

                // The recomputation covers only the measures gathered for categories whose type
                // differs from the maximum total type, and it updates rows at that maximum type.
                VisualTotalSubStep.addCode(code, dsProcessor, rolapInfo, measureItems, aggrFilteredSummaryTable,
                        updateType, vtTempTable, " for filtering by subtotals");

                // With no filtered categories, the buffer stays empty and no PROC SQL block is
                // emitted for this branch.
                if (codeSegments.size() > 0)
                {
                    SQLStatementFactory.addNewLine(code);
                    SQLStatementFactory.addStartProcSql(code, dsProcessor, true, null);
                    code.addAll(codeSegments);
                    SQLStatementFactory.addEndProcSql(code, dsProcessor);
                }
            }

            // When both kinds of filter exist, this branch's code is appended after the subtotal
            // branch's. Its summary is therefore computed from the detail view the subtotal
            // filtering has already redefined.
            if (hasPostAggregatedRowColumnFilters)
            {
                // Summarize the detail data into the aggregated filtered summary table

                AggregationSubStep.addCode(code, dsProcessor, detailTable, tempSummaryTable, aggrFilteredSummaryTable);

                // Visual-total calculation and update statements are collected here across all
                // tuple filters and emitted together by VisualTotalSubStep.addVtCode after the
                // loop.
                final List<SQLComponentAbstract> vtCalcCode = new ArrayList<SQLComponentAbstract>();
                final List<SQLComponentAbstract> vtUpdateCode = new ArrayList<SQLComponentAbstract>();
                StringBuffer reasons = null;
                // reasons stays null unless verbose PROC comments are enabled for this class.
                // Every append to it is guarded by a null check.
                if (IQSystemProperties.isVerboseProcCommentsEnabled(AggregatedFilterStep.class))
                {
                    reasons = new StringBuffer();
                }

                // Now overwrite the detail table with the intersection of the filtered
                // categories
                final List<SQLComponentAbstract> codeSegments = new ArrayList<SQLComponentAbstract>();

                // Unlike the subtotal loop, this index is advanced at the end of the loop body. It
                // numbers the CAT_COMB_TUPLE, FILTERED and AGGR_vt tables of each tuple filter.
                int tableIndex = 1;
                final List postAggregationTupleFilters = filterExaminer.getPostAggregationRowColumnFilters();
                for (Iterator filterIter = postAggregationTupleFilters.iterator(); filterIter.hasNext();)
                {
                    final BusinessQueryDataBasedFilter filter = (BusinessQueryDataBasedFilter) filterIter.next();

                    // Hang on to this object. It gets used in several places.
                    final AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo,
                            filter.getLeftExpression());
                    // The tuple's measure decides which axis holds the categories that identify
                    // the rows to keep.
                    final DataItem filterMeasure = axisTupleCriteria.getMeasure();
                    List categoriesOnTheOtherAxis = new ArrayList();
                    final DataSelection ds = rolapInfo.getDataSelection();
                    final Role filterMeasureRole = ds.getResultItemRole(filterMeasure);
                    // A measure placed on an axis means the tuple is read along the opposite axis.
                    // For example, a measure on COLUMN makes the ROW categories the join and
                    // distinct columns.
                    if (filterMeasureRole == Role.COLUMN || filterMeasureRole == Role.ROW)
                    {
                        final Role opposingRole = ROLAPBuilderInformation.getOpposingRole(filterMeasureRole);
                        categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
                    }

                    // Otherwise search all other measures and determine if any of them
                    // are on an axis. If so, use the categories on the opposing axis.
                    // If there are still no categories, fall back to the axis whose
                    // steps contain this filter.

                    if (categoriesOnTheOtherAxis.isEmpty())
                    {
                        // The loop condition stops at the first other measure that yields a
                        // non-empty category list. A measure on an axis with no opposing
                        // categories lets the search continue.
                        for (final Iterator measures = rolapInfo.getMeasureItems().iterator(); measures.hasNext() //Next Iteration to check all measures
                                && categoriesOnTheOtherAxis.isEmpty(); )
                        {
                            final DataItem measure = (DataItem) measures.next();
                            // Compared by identity, so only the very DataItem returned by the
                            // criteria is skipped.
                            if (measure == filterMeasure) continue; // Skip over the filter measure itself
                            final Role meaureRole = ds.getResultItemRole(measure);
                            if (meaureRole == Role.COLUMN || meaureRole == Role.ROW)
                            {
                                final Role opposingRole = ROLAPBuilderInformation.getOpposingRole(meaureRole);
                                categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
                            }
                        }

                        // Now fall further down the foodchain to special cases...
                        if (categoriesOnTheOtherAxis.isEmpty())
                        {
                            // ROW is checked before COLUMN, and the first role whose steps contain
                            // this filter supplies the opposing categories.
                            final Role[] roles =
                            { Role.ROW, Role.COLUMN };
                            for (int i = 0; i < roles.length && categoriesOnTheOtherAxis.isEmpty(); i++)
                            {
                                final Role checkRole = roles[i];
                                final List<StepInterface> steps = ds.getSteps(checkRole);
                                if (steps.contains(filter))
                                {
                                    final Role opposingRole = ROLAPBuilderInformation.getOpposingRole(checkRole);
                                    categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
                                }
                            }
                        }
                    }

                    // All three fallbacks can fail, for example when no measure is on an axis and
                    // the filter belongs to neither axis's steps; generation then stops with the
                    // same message as the subtotal branch.
                    if (categoriesOnTheOtherAxis.isEmpty()) // Final check
                    {
                        throw new GenerationException(
                                IQDataServicesResourceBundle
                                        .getStringResource("AggregatedFilterStep.generateFilteredData.NoFilteredCategoriesList.txt"));
                    }

                    // Determine the measures that must be rebalanced. Then
                    // rebalance them by adding up to the finer grained formats for this filter
                    final List filterList = filter.getLeftExpression();
                    // findMeasure gives the measure's position in the tuple expression, or a
                    // negative value when there is none; in that case no visual-total code is
                    // added for this filter.
                    final int measureIndex = AxisTupleCriteria.findMeasure(filterList);
                    DataItem measure = null;
                    if (measureIndex >= 0)
                    {
                        measure = (DataItem) filterList.get(measureIndex);
                        final int updateType = rolapInfo.getMaxTotalTypes();

                        if (reasons != null)
                        {
                            // Records each tuple filter in the verbose PROC comments that
                            // addVtCode emits with the visual-total code.
                            reasons.append("\n *   Tuple Filter: ").append(filter);
                        }
                        // The summary table is both read and updated, only this filter's measure
                        // is rebalanced, and each filter gets its own temp table, e.g. AGGR_vt1
                        // and AGGR_vt2.
                        VisualTotalSubStep.addCode(vtCalcCode, vtUpdateCode, reasons, dsProcessor, rolapInfo,
                                aggrFilteredSummaryTable, aggrFilteredSummaryTable, updateType,
                                Collections.singletonList(measure), vtTempTable + tableIndex);
                    }

                    // Create distinct category combinations for the filtered categories
                    final String catTupleTempTableN = catTupleTables + tableIndex;
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments, dsProcessor, catTupleTempTableN);
                    int type;
                    try
                    {
                        // The row/column _type_ for the tuple selects the summary rows at the
                        // matching aggregation level.
                        type = axisTupleCriteria.makeRowColumnType();
                    }
                    catch (final MetadataException e)
                    {
                        // A metadata failure here is rethrown as a GenerationException wrapping
                        // the original exception.
                        throw new GenerationException(e, null);
                    }
                    // Builds distinct opposite-axis category values from the summary rows that
                    // match the tuple's criteria and measure comparison; the result fills
                    // CAT_COMB_TUPLEn.
                    final StringBuffer distinctCategoryRowQuery = generateDistinctCategoryRowQuery(dsProcessor,
                            aggrFilteredSummaryTable, filter, axisTupleCriteria, type, categoriesOnTheOtherAxis);
                    SQLStatementFactory.addText(codeSegments, distinctCategoryRowQuery);
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

                    // Filter on these category combinations
                    final String filteredViewN = filterTempTables + tableIndex;
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments, dsProcessor, filteredViewN);
                    // Reuses the subtotal join builder, here keyed on the opposite-axis
                    // categories, so each detail row survives only if its combination appears in
                    // CAT_COMB_TUPLEn.
                    final StringBuffer filteredDataQuery = generateFilteredDataQuery(dsProcessor, detailTable,
                            categoriesOnTheOtherAxis, catTupleTempTableN);
                    SQLStatementFactory.addText(codeSegments, filteredDataQuery);
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

                    // As in the subtotal loop, the detail view is repointed at the newest filtered
                    // table, so successive tuple filters narrow the rows cumulatively.
                    SQLStatementFactory.addDropViewByName(codeSegments, dsProcessor, detailTable);
                    SQLStatementFactory.addNewLine(codeSegments);
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateViewAs(codeSegments, dsProcessor, detailTable);

                    SQLStatementFactory.addText(codeSegments, "  select * from " + filteredViewN);
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

                    // Drops the filtered table that the view no longer reads; the first filter has
                    // no predecessor to drop.
                    if (tableIndex > 1)
                    {
                        final String prevFilteredViewN = filterTempTables + (tableIndex - 1);
                        SQLStatementFactory.addDropTableByName(codeSegments, dsProcessor, prevFilteredViewN);
                    }
                    // Advanced after the drop so that (tableIndex - 1) above names the previous
                    // filter's table.
                    tableIndex++;
                }

                // Now that the summary table has been "filtered" on the categories, recompute
                // the _VT_
                // column values. Summarize then update with subquery.
                // Finally transfer the values to the base table.
                VisualTotalSubStep.addVtCode(code, aggrFilteredSummaryTable, reasons, vtCalcCode, vtUpdateCode,
                        " for filtering by row/column totals");

                // With no tuple filters, the buffer stays empty and no PROC SQL block is emitted
                // for this branch.
                if (codeSegments.size() > 0)
                {
                    SQLStatementFactory.addNewLine(code);
                    SQLStatementFactory.addStartProcSql(code, dsProcessor, true, null);
                    code.addAll(codeSegments);
                    SQLStatementFactory.addEndProcSql(code, dsProcessor);
                }
            }
        }
        return;
    }

    /**
     * Collects into measureItems the measure of every data-based filter expression whose target
     * equals the given category. Null filter items are skipped, and expressions with a null left
     * side or without a measure add nothing.
     */
    private static void gatherMeasures(final Set measureItems, final List postAggregationCategoryFilters,
            final DataItem category)
    {
        for (final Iterator iterator = postAggregationCategoryFilters.iterator(); iterator.hasNext();)
        {
            final FilterItem filterItem = (FilterItem) iterator.next();
            if (filterItem == null) continue;
            final List<DataBasedFilterExpression> dbfes = filterItem.getResources(
                    DataBasedFilterExpression.class, 1);
            for (final DataBasedFilterExpression dbfe : dbfes)
            {
                final ExpressionInterface categoryInFilter = dbfe.getWhatToFilter();
                // Expressions aimed at other categories are ignored, so a measure is gathered only
                // for the category it actually filters.
                if (category.equals(categoryInFilter) == false) continue;
                final List filterCriteria = dbfe.getLeftExpression();
                final int measureIndex = filterCriteria == null ? -1 : AxisTupleCriteria.findMeasure(filterCriteria);
                DataItem measureForFilter = null;
                if (measureIndex >= 0)
                {
                    measureForFilter = (DataItem) filterCriteria.get(measureIndex);
                }

                if (measureForFilter != null)
                {
                    measureItems.add(measureForFilter);
                }
            }
        }
    }

    // The dsProcessor generates the column identifiers for the category and measure items.
    private static StringBuffer generateDistinctCategoryQuery(RolapDataSelectionProcessor dsProcessor,
            String finalSummaryTable, DataItem category, List categoryHierarchy, int type,
            List postAggregationCategoryFilters) throws GenerationException
    {
        // Builds the SELECT for CAT_COMBn. With hierarchy columns c1 and c2, summary S and type 3,
        // it yields select distinct c1, c2 from S where _type_=3, then one and clause per matching
        // filter of the form <measure column><operator text><value SQL>.
        final StringBuffer sql = new StringBuffer();
        sql.append("  select distinct ");
        for (final Iterator iter = categoryHierarchy.iterator(); iter.hasNext();)
        {
            final DataItem item = (DataItem) iter.next();
            final String strAlias = dsProcessor.generateColumnIdentifier(item.getResultSetID());

            sql.append(strAlias);
            // Columns are separated by a comma and indentation, and the last one ends the line
            // before the from clause.
            if (iter.hasNext())
            {
                sql.append(",\n      ");
            }
            else
            {
                sql.append("\n");
            }
        }
        sql.append("    from ").append(finalSummaryTable).append("\n");
        // Without this condition, rows summarized at other levels of the hierarchy would also feed
        // the distinct combinations.
        sql.append("   where _type_=").append(type);

        // A string and a constant will be a variable expression and a constant
        for (final Iterator iter = postAggregationCategoryFilters.iterator(); iter.hasNext();)
        {
            final FilterItem filter = (FilterItem) iter.next();
            final List<DataBasedFilterExpression> dbfes = filter.getResources(
                    DataBasedFilterExpression.class, 1);
            for (final DataBasedFilterExpression dbfe : dbfes)
            {
                final ExpressionInterface categoryInFilter = dbfe.getWhatToFilter();
                final ComparisonOperator operator = dbfe.getComparisonOperator();
                if (category.equals(categoryInFilter) == false) continue;
                sql.append("\n     and ");

                final List filterCriteria = dbfe.getLeftExpression();
                final int measureIndex = filterCriteria == null ? -1 : AxisTupleCriteria.findMeasure(filterCriteria);
                DataItem measureForFilter = null;
                if (measureIndex >= 0)
                {
                    measureForFilter = (DataItem) filterCriteria.get(measureIndex);
                }

                // A filter on a category must compare a measure; without one there is no column
                // for the left side, so generation fails with a message naming the criteria.
                if (measureForFilter == null)
                {
                    throw new GenerationException(
                            IQDataServicesResourceBundle.getMessageFormatter(
                                    "AggregatedFilterStep.generateFilterCodeForCategory.ExpectedDataItem.fmt.txt",
                                    new Object[]
                                    { filterCriteria }));
                }

                final List filterValues = dbfe.getRightExpression();
                // The right side must be exactly one ExpressionInterface. A null list, zero or
                // several values, or a non-expression value all fail with a message naming the
                // values.
                if (filterValues == null || filterValues.size() != 1 || filterValues.get(0) instanceof ExpressionInterface == false)
                {
                    throw new GenerationException(
                            IQDataServicesResourceBundle
                                    .getMessageFormatter(
                                            "AggregatedFilterStep.generateFilterCodeForCategory.ExpectedStringOrConstant.fmt.txt",
                                            new Object[]
                                            { filterValues }));
                }

                final ExpressionInterface value = (ExpressionInterface) filterValues.get(0);
                final Map aliasMap = new HashMap();
                // A fresh expression generator, configured from the processor's data selection and
                // join generator, turns the filter value into SQL text.
                final SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
                expression.setDataSelectionProcessor(dsProcessor);
                expression.setDataSelection(dsProcessor.getDataSelection());
                expression.setJoinGenerator(dsProcessor.getJoinGenerator());
                expression.setSQLFactory(new SQLSASROLAPViewFactory(dsProcessor.getDataSelection()));
                final String sqlExpr = expression.generateExpressionSQL(value, 3, aliasMap);

                sql.append(dsProcessor.generateColumnIdentifier(measureForFilter.getResultSetID()));
                sql.append(operator.toString());
                sql.append(sqlExpr);
                // Ends each clause with a space, so the next clause or the end of the statement
                // does not touch the value text.
                sql.append(' ');
            }
        }
        return sql;
    }

    private static StringBuffer generateFilteredDataQuery(final RolapDataSelectionProcessor dsProcessor,
            final String detailTable, final List categoriesOnTheOtherAxis, final String catTupleTempTableN)
            throws GenerationException
    {
        // Builds select data.* from the detail table, inner-joined to the given combination table
        // on every listed category, with the conditions joined by and. The subtotal branch passes
        // the category hierarchy under this parameter name.
        final StringBuffer sql = new StringBuffer();
        sql.append("  select data.*\n");
        sql.append("    from ").append(detailTable).append(" data\n");
        sql.append("   inner join ").append(catTupleTempTableN).append(" filter\n");
        sql.append("      on ");
        int i1 = 0;
        for (final Iterator iter = categoriesOnTheOtherAxis.iterator(); iter.hasNext(); i1++)
        {
            if (i1 > 0)
            {
                sql.append("\n     and ");
            }
            final DataItem categoryWithFilter = (DataItem) iter.next();
            final String categoryAlias = dsProcessor.generateColumnIdentifier(categoryWithFilter.getResultSetID());
            final String format = GenerationUtil.generateFormat(categoryWithFilter);
            // A format is applied unless it is null, blank or exactly $.; both sides then go
            // through GenerationUtil.generatePut with the same format.
            final boolean useFormat = format != null && format.trim().length() > 0 && format.equals("$.") == false;
            if (useFormat)
            {
                final String putSqlLeft = GenerationUtil.generatePut(dsProcessor, "data." + categoryAlias, format);
                final String putSqlRight = GenerationUtil.generatePut(dsProcessor, "filter." + categoryAlias, format);
                sql.append(putSqlLeft).append("=");
                sql.append(putSqlRight);
            }
            else
            {
                // Without a usable format, the raw column values of the detail row and the
                // combination row are compared directly.
                sql.append("data.").append(categoryAlias).append("=");
                sql.append("filter.").append(categoryAlias);
            }
        }
        return sql;
    }

    private static StringBuffer generateDistinctCategoryRowQuery(RolapDataSelectionProcessor dsProcessor,
            String finalSummaryTable, BusinessQueryDataBasedFilter filter, AxisTupleCriteria axisTupleCriteria,
            int type, List categoriesOnTheOtherAxis) throws GenerationException
    {
        // Builds the SELECT for CAT_COMB_TUPLEn: distinct opposite-axis categories from summary
        // rows at the given type, restricted by the tuple's non-total criteria and by the measure
        // comparison from the filter's right side.
        final StringBuffer sql = new StringBuffer();
        sql.append("  select distinct ");
        for (final Iterator iter = categoriesOnTheOtherAxis.iterator(); iter.hasNext();)
        {
            final DataItem category = (DataItem) iter.next();
            final String strAlias = dsProcessor.generateColumnIdentifier(category.getResultSetID());

            sql.append(strAlias);
            if (iter.hasNext())
            {
                // Columns after the first are placed on new lines, indented with a tab.
                sql.append(",\n\t");
            }
            else
            {
                sql.append("\n");
            }
        }

        sql.append("    from ").append(finalSummaryTable).append("\n");
        sql.append("   where _type_=").append(type);

        // Translate an ExpressionInterface into SQL
        // A string and a constant will be a variable expression and a constant

        final List filterList = filter.getLeftExpression();
        // Looks up the tuple's measure again from the filter's left expression; its column is the
        // left side of the final comparison.
        final int measureIndex1 = AxisTupleCriteria.findMeasure(filterList);
        DataItem measure = null;
        if (measureIndex1 >= 0)
        {
            measure = (DataItem) filterList.get(measureIndex1);
        }

        final List tupleValueCriteria = axisTupleCriteria.getNonTotalCriteriaValues();
        List categoriesOnCriteriaAxis;
        try
        {
            // Only categories whose tuple criteria name a non-total value restrict the rows; total
            // positions in the tuple add no condition here.
            categoriesOnCriteriaAxis = axisTupleCriteria.getCategoriesWithNonTotalValueCriteria();
        }
        catch (final MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        final List<DataItem> outputCats = new ArrayList<DataItem>();
        final List<String> outputValues = new ArrayList<String>();
        // Pairs the criteria categories with their values into outputCats and outputValues, which
        // are then appended to the where clause as tuple conditions.
        ROLAPStepGenerationUtil.getTupleCriteria(categoriesOnCriteriaAxis, tupleValueCriteria, outputCats, outputValues);
        ROLAPStepGenerationUtil.appendSqlTupleFilters(sql, dsProcessor, outputCats, outputValues);

        sql.append("\n     and ");
        // Only the first element of the right expression is used as the comparison value.
        final Object value = filter.getRightExpression().get(0);
        final Map aliasMap = new HashMap();
        final SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
        expression.setDataSelectionProcessor(dsProcessor);
        expression.setDataSelection(dsProcessor.getDataSelection());
        expression.setJoinGenerator(dsProcessor.getJoinGenerator());
        expression.setSQLFactory(new SQLSASROLAPViewFactory(dsProcessor.getDataSelection()));
        final String sqlText = expression.generateExpressionSQL((ExpressionInterface) value, 3,
                aliasMap);

        // Completes the clause as <measure column><filter operator text><value SQL>; unlike the
        // subtotal query, no trailing space is appended.
        sql.append(dsProcessor.generateColumnIdentifier(measure.getResultSetID()));
        sql.append(filter.getOperator().toString());
        sql.append(sqlText);
        return sql;
    }
}
