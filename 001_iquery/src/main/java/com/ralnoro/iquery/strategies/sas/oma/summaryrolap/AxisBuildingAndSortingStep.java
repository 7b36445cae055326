package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AxisBuildingAndSortingStep
{

    private static final String SUBTOTAL_COLUMN_PREFIX = "_subTotal_";
    private static final String ISDETAIL_COLUMN_PREFIX = "_isDetail_";
    private static final String FORMATTED_COLUMN_PREFIX = "_formatted_";

    /**
     * 
     * This class contains information about the user's intent for how this axis is to be sorted.
     *
     */
    private static class AxisSortingInfo
    {
        private AxisTupleCriteria _sortCriteria;
        private DataSelection _dataSelection;
        private Role _axisRole;
        private boolean _hasExplicitMeasureSort;
        private ROLAPFilterAndRankExaminer _filterExaminer;
        private ROLAPBuilderInformation _rolapBuilderInformation;

        /**
         * Constructor
         */
        private AxisSortingInfo(RolapDataSelectionProcessor dsProcessor, Role axisRole) throws MetadataException,
            GenerationException
        {
            _dataSelection = dsProcessor.getDataSelection();
            _axisRole = axisRole;

            _rolapBuilderInformation = new ROLAPBuilderInformation(_dataSelection);
            _filterExaminer = new ROLAPFilterAndRankExaminer(_dataSelection);

            initializeMeasureSortInfo(axisRole);
        }

        /**
         * initialize the measure sort, and determine if an explicit measure sort has been defined.
         * <P>
         * There are 4 cases to consider<BR>
         * Case 1. No explicit sort and no rank: hasExplicitMeasureSort is false and no sort criteria are set.<BR>
         * Case 2. Explicit sort criteria on the axis: hasExplicitMeasureSort is true.<BR>
         * Case 3. Subtotal rank filter but no explicit sort: the rank measure implies the sort.<BR>
         * Case 4. Row/column rank filter but no explicit sort: the rank qualifiers imply the sort.<BR>
         * 
         */
        private void initializeMeasureSortInfo(Role axisRole) throws GenerationException, MetadataException
        {
            // Obtain the Sort associated with this Role
            List explicitSortCriteria = _dataSelection.getSortCriteria(axisRole);

            if (explicitSortCriteria.isEmpty())
            {
                // CASE 1, 3 & 4 - No explicit sort info provided
                _hasExplicitMeasureSort = false;
            }
            else
            {
                // CASE 2 - There is an explicit Measure Sort on this axis.
                _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, explicitSortCriteria);
                _hasExplicitMeasureSort = true;
            }

            // Without any explicit sort, a rank on this axis implies a sort.
            if (_filterExaminer.hasRank(axisRole) && !hasExplicitSort())
            {
                if (_filterExaminer.getRowColumnRankFilter() != null)
                {
                    // CASE 4 - Rank was specified on a COLUMN or ROW filter - treat
                    // this rank as an implied sort for that axis role
                    List rankQualifiers = _filterExaminer.getRowColumnRankFilter().getRankQualifiers();
                    // Case 4: the rank's qualifiers take the place of explicit sort criteria.
                    _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, rankQualifiers);

                }
                else if (_filterExaminer.getSubtotalRankFilter() != null)
                {
                    // CASE 3 - Axis sort measure is the measure in the rank on a subtotal.
                    // treat this rank as an implied sort for that axis role
                    _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, Collections
                        .singletonList(_filterExaminer.getMeasureInRank()));
                }

            }

        }

        /**
         * @return the List of categories with a criteria value that not null.
         */
        private List getNonTotalSortCategories() throws MetadataException,
            GenerationException
        {
            if (_sortCriteria == null)
                return Collections.EMPTY_LIST;
            return _sortCriteria.getCategoriesWithNonTotalValueCriteria();
        }

        /**
         * A pure category sort is one where all of the following conditions are true:
         * <LI>the innermost category is not sorted by a measure
         * <LI>the categories on the axis control the sort.
         */
        private boolean isPureCategorySort()
        {
            return !isInnerMostCategoryMeasureSorted() && isOuterCategorySort();
        }

        /**
         * Return true if the inner most category is measure sorted on this axis. When the innermost category has an
         * explicit sort order, the BUSINESS_QUERY_OLAP_SORT_PRECEDENCE value decides.
         * 
         */
        private boolean isInnerMostCategoryMeasureSorted()
        {
            boolean measureSort = false;
            // With no sorting measure the innermost category is never measure-sorted. An explicit
            // direction on that category yields to the measure only when sort precedence is set.
            if (hasMeasureSort())
            {
                // This assumes the axis has at least one category; callers reach it only after
                // isSortApplicable.
                DataItem innermostCategory = (DataItem)CollectionUtil.lastElement(getCurrentAxisInformation()
                    .getCategoryDataItems());
                if (hasExplicitSortOrder(innermostCategory))
                    measureSort = _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
                else
                    measureSort = true;
            }
            return measureSort;

        }

        /**
         * Returns true if the category has an explicit sort direction
         */
        private static boolean hasExplicitSortOrder(DataItem category)
        {
            return !category.getSortDirection().equals(DataItemActionType.SORT_NONE);
        }

        /**
         * @return the underlying ROLAP structure information object, containing details about the rows/columns/measures.
         */
        private ROLAPBuilderInformation getRolapBuilderInformation()
        {
            return _rolapBuilderInformation;
        }

        /**
         * @return the AxisInformation for the axis represented by this AxisSortingInfo instance.
         */
        private ROLAPBuilderInformation.AxisInformation getCurrentAxisInformation()
        {
            return _rolapBuilderInformation.getAxisInformation(getAxisIndex());
        }

        /**
         * Returns the AxisInformation for the axis opposite the axis represented by this instance.
         */
        private ROLAPBuilderInformation.AxisInformation getOpposingAxisInformation()
        {
            // This is the opposite of getAxisIndex: COLUMN is 0, so its opposing axis is 1.
            int opposingAxisIndex = _axisRole.equals(Role.COLUMN) ? 1 : 0;
            return _rolapBuilderInformation.getAxisInformation(opposingAxisIndex);
        }

        /**
         * @return the Role associated with the axis described by this sorting info instance.
         */
        private Role getAxisRole()
        {
            return _axisRole;
        }

        /**
         * Returns the DataSelection this instance was constructed from
         */
        private DataSelection getDataSelection()
        {
            return _dataSelection;
        }

        /**
         * return true if the axis described by this instance has at least one category. Without categories there are
         * no tuples to build.
         */
        private boolean isSortApplicable()
        {
            ROLAPBuilderInformation.AxisInformation axisInfo = _rolapBuilderInformation
                .getAxisInformation(getAxisIndex());
            return axisInfo.getCategoryCount() > 0;
        }

        /**
         * @return 0 for COLUMN axis, otherwise 1 is ROW axis.
         */
        private int getAxisIndex()
        {
            return _axisRole.equals(Role.COLUMN) ? 0 : 1;
        }

        /**
         * 
         * @return true if any of the categories associated with the axis described by this AxisSortingInfo instance have
         *         an explicit sort
         */
        private boolean hasExplicitCategorySort()
        {
            List categories = getCurrentAxisInformation().getCategoryDataItems();

            Iterator iter = categories.iterator();
            while (iter.hasNext())
            {
                DataItem category = (DataItem)iter.next();
                boolean hasExplicitSort = !category.getSortDirection().equals(DataItemActionType.SORT_NONE);
                if (hasExplicitSort)
                    return true;
            }
            return false;
        }

        /**
         * @return - true if an axis measure sort explicitly configured on this axis.
         */
        private boolean hasExplicitMeasureSort()
        {
            return _hasExplicitMeasureSort;
        }

        /**
         * @return - true if an the axis this AxisSortingInfo instance represents has either an explicit Measure Sort or
         *         one of the categories on the axis has explicit sort.
         */
        private boolean hasExplicitSort()
        {
            return hasExplicitMeasureSort() || hasExplicitCategorySort();
        }

        /**
         * @return the measure to sort by, only if an explicit sort is configured or if there is a rank implying
         *         a sort. Otherwise return null.
         */
        private DataItem getSortingMeasure()
        {
            if(_sortCriteria == null)
                return null;
            else
                return _sortCriteria.getMeasure();
        }

        private boolean hasMeasureSort()
        {
            return getSortingMeasure() != null;
        }

        /**
         * Determine if there is an explicit descending measure sort for this axis. If there is not an explicit measure
         * sort, the direction of the rank filter decides.
         */
        private boolean isMeasureSortDescending()
        {
            boolean returnValue = false;
            if (hasExplicitMeasureSort())
            {
                // Only a hierarchical descending direction counts as descending; every other
                // direction sorts ascending.
                if (_dataSelection.getSortDirection(_axisRole).equals(
                    BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING))
                {
                    returnValue = true;
                }
            }
            else
            {
                // With no explicit measure sort, the rank's direction decides. That covers cases 3
                // and 4, and case 1 as well, where no measure is sorted at all.
                returnValue = _filterExaminer.isSortDescending();
            }

            return returnValue;

        }

        /**
         * Returns the a list of non-total values for each of the categories on the non-axisSort axis.
         */
        private List getNonTotalSortCriteriaValues()
        {
            if (_sortCriteria == null)
                return Collections.EMPTY_LIST;
            return _sortCriteria.getNonTotalCriteriaValues();
        }

        /**
         * @return true if the category items should be used to control sorting. If the categories are explicitly
         *         configured to be sorted then this will return true unless the measure is also explicitly
         *         configured to be sorted and BUSINESS_QUERY_OLAP_SORT_PRECEDENCE is true. Without an explicit
         *         category sort, any measure sort wins.
         * 
         */
        private boolean isOuterCategorySort()
        {
            boolean measureSortPrecedence = _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
            boolean performCategorySort = true;
            // An explicit category sort wins unless there is also an explicit measure sort and
            // precedence favours measures. Without category sorts, any measure sort, including one
            // implied by a rank, takes over.
            if (hasExplicitCategorySort())
            {
                if (hasExplicitMeasureSort() && measureSortPrecedence)
                    performCategorySort = false;
            }
            else
            {
                if (hasMeasureSort())
                    performCategorySort = false;
            }

            return performCategorySort;
        }
    }

    /**
     * A stateless method to append the necessary code to build the 2 tuple tables (one for columns and one for rows)
     * and to sort them as necessary.
     * <P>
     * There are really 2 broad cases to cover:
     * <LI>use sort to order the categories
     * <LI>use sort to order measures and then use sort to order by categories
     * 
     * @param axisTablesStem the name of the tuple table, stripped of extension and 0 or 1 appended at the end.
     * @param tupleTableNames the String array containing all of the actual names of the tuple tables, indexed by
     *            axis.
     */
    public static void addCode(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor,
        String summaryFinalTable, String axisTablesStem, String[] tupleTableNames) throws GenerationException
    {
        try
        {
            // build tuples - column tuples are added first.
            addAxisTuples(code, dsProcessor, Role.COLUMN, summaryFinalTable,axisTablesStem, tupleTableNames);
            addAxisTuples(code, dsProcessor, Role.ROW, summaryFinalTable, axisTablesStem, tupleTableNames);
        }
        catch (MetadataException e)
        {
            // Metadata failures are rethrown as generation failures, so callers handle a single
            // exception type.
            throw new GenerationException(e, null);
        }

    }

    /**
     * Build and sort a tuple table for one axis out of the summary data set, then filter it down to the rows which
     * are shown as tuples.
     * 
     * @param axisTableNames the String array containing all of the actual names of the tuple tables, indexed by axis.
     */
    private static void addAxisTuples(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor, Role currentAxisRole,
        String inputTable, String axisTablesStem, String[] axisTableNames) throws GenerationException,
        MetadataException
    {
        Set<String> dropPrefixes = new LinkedHashSet<String>();
        AxisSortingInfo sortingInfo = new AxisSortingInfo(dsProcessor, currentAxisRole);
        // An axis with no categories has no tuples, so it gets no table and its slot in the names
        // array is left unset.
        if (!sortingInfo.isSortApplicable())
            return;

        int axisIndex = sortingInfo.getAxisIndex();
        SQLStatementFactory.addText(code, "\n\n/**** Build axis " + axisIndex + " tuples ****/\n");

        // getAxisIndex only returns 0 or 1, so the negative-index branch is never taken here. A
        // negative index would count back from the end of the array.
        int fileNameIndex = axisIndex < 0 ? axisTableNames.length + axisIndex : axisIndex;
        String axisTupleTableName = axisTablesStem + fileNameIndex + "Tuples";
        // This writes into the caller's array, so later steps can find the tuple table for each
        // axis by its index.
        axisTableNames[fileNameIndex] = axisTupleTableName; // store it away for future use
        StringBuffer dataStep = new StringBuffer();
        dataStep.append("\ndata ").append(axisTupleTableName).append(";\n");
        dataStep.append("\tset ").append(inputTable).append(";\n");

        // The type filter has to run before opposing categories are dropped, and the criteria step
        // still reads those categories. The later drop statement only affects what is output, so
        // statement order inside the data step does not matter to SAS.
        appendOpposingAxisTypeCriteria(dataStep, sortingInfo);
        appendOpposingAxisCriteria(dataStep, dsProcessor, sortingInfo);
        dataStep.append("\n");

        appendDropOpposingCategories(dataStep, dsProcessor, sortingInfo);
        dataStep.append("\n");

        appendFormatCategories(dataStep, dsProcessor, sortingInfo, dropPrefixes);

        appendIsDetailInfo(dataStep, dsProcessor, sortingInfo);

        appendDropHidden(dataStep, dsProcessor);

        dataStep.append("\n");

        dataStep.append("run;\n\n");

        SQLStatementFactory.addText(code, dataStep);

        // With a pure category sort, a single sort by category values followed by a first.-filter
        // gives the final order. The helper columns are dropped in that filter step, since nothing
        // needs them afterwards.
        if (sortingInfo.isPureCategorySort())
        {
            // sort if the configured sort on categories overrides any measure sort that may have been specified.
            String sortByCode = generateSortingByCode(dsProcessor, sortingInfo, dropPrefixes);
            addProcSortStatement(code, axisTupleTableName, sortByCode, dropPrefixes, false);
            addCategoryAndTotalFilter(code, dsProcessor, sortingInfo, axisTupleTableName, sortByCode, dropPrefixes, true);
        }
        else
        {
            // sort - this step creates the category hierarchy
            String sortByCode = generateHierarchySortByCode(dsProcessor, sortingInfo, dropPrefixes);
            addProcSortStatement(code, axisTupleTableName, sortByCode, dropPrefixes, false);
            // dropNow is false because the second sort still needs the _subTotal_, _isDetail_ and
            // _formatted_ columns.
            addCategoryAndTotalFilter(code, dsProcessor, sortingInfo, axisTupleTableName, sortByCode, dropPrefixes, false);
            String sortingByCode = generateSortingByCode(dsProcessor, sortingInfo, dropPrefixes);
            addProcSortStatement(code, axisTupleTableName, sortingByCode, dropPrefixes, true);
        }

    }

    /**
     * Internal method to append a data step which keeps only the rows to be shown as tuples. When dropNow is true
     * the prefixed helper columns are dropped from the output.
     * 
     */
    private static void addCategoryAndTotalFilter(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor, 
        AxisSortingInfo sortingInfo, String axisTupleTableName, String sortByCode, Collection<String> dropPrefixes,
        boolean dropNow) throws GenerationException
    {
        // These generators add prefixes to dropPrefixes, so they must run before
        // generateDropPrefixOption reads the set.
        String firstTupleValueFilter = generateFirstTupleValueFilter(dsProcessor, sortingInfo, dropPrefixes);
        String subtotalColumns = generateSubtotalColumns(dsProcessor, sortingInfo, dropPrefixes);
        String outputDataSetOptions = dropNow ? generateDropPrefixOption(dropPrefixes) : ""; 

        SQLStatementFactory.addText(code, new StringBuilder()
            .append("/* keep only rows which are to be shown as tuples */\ndata ")
            .append(axisTupleTableName)
            .append(outputDataSetOptions).append(";\n")
            .append("\tset ").append(axisTupleTableName).append(";\n")
            .append("\tby ").append(sortByCode).append(";\n")
            .append(firstTupleValueFilter).append("\n")
            .append(subtotalColumns)
            .append("\n\t/* filter out totals which should not be shown */\n")
            .append(generateTotalFilter(sortingInfo))
            .append("run;\n")
            .append("\n")
            .toString());
    }

    private static void addProcSortStatement(List<SQLComponentAbstract> code, String axisTupleTableName, String sortByCode, Collection<String> dropPrefixes,
        boolean dropNow)
    {
        String outputDataSetOptions = dropNow ? generateDropPrefixOption(dropPrefixes) : "";
        SQLStatementFactory.addText(
            code,
            new StringBuilder()
                .append("/* use sort to create hierarchies */\nproc sort data=")
                .append(axisTupleTableName)
                .append(" out=")
                .append(axisTupleTableName)
                .append(outputDataSetOptions).append(";\n")
                .append("\tby ")
                .append(sortByCode)
                .append(";\n")
                .append("quit;\n")
                .append("\n")
                .toString());
    }

    private static String generateDropPrefixOption(Collection<String> dropPrefixes)
    {
        StringBuffer outputOptions = new StringBuffer();
        // An empty or null set yields "", so no drop option is written at all.
        if (dropPrefixes != null && dropPrefixes.size() > 0)
        {
            // The fixed prefixes go first, in a set order, and addAll then appends any others
            // without duplicating them, because it is a set. Example: with all three present, the
            // result is "(drop=_isDetail_: _subTotal_: _formatted_:)".
            Set<String> dropOrder = new LinkedHashSet<String>();
            // drop prefixes appear in a particular order
            if (dropPrefixes.contains(ISDETAIL_COLUMN_PREFIX))
                dropOrder.add(ISDETAIL_COLUMN_PREFIX);
            if (dropPrefixes.contains(SUBTOTAL_COLUMN_PREFIX))
                dropOrder.add(SUBTOTAL_COLUMN_PREFIX);
            if (dropPrefixes.contains(FORMATTED_COLUMN_PREFIX))
                dropOrder.add(FORMATTED_COLUMN_PREFIX);
            
            // add in the other prefixes
            dropOrder.addAll(dropPrefixes);
            
            outputOptions.append("(drop=");
            String seperator = "";
            for (String prefix : dropOrder)
            {
                // A trailing ':' is the SAS name-prefix list, which drops every variable that
                // starts with the prefix.
                outputOptions.append(seperator).append(prefix).append(':');
                seperator = " ";
            }
            outputOptions.append(')');
        }

        return outputOptions.toString();
    }

    /**
     * 
     * @param sortingInfo AxisSortingInfo object representing the configuration provided by the user for sorting.
     * @throws GenerationException 
     */
    private static String generateFirstTupleValueFilter(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo, Collection<String> dropPrefixes)
        throws GenerationException
    {
        List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();
        if (categories.isEmpty())
            return "";

        DataItem lastCategory = (DataItem)CollectionUtil.lastElement(categories);
        StringBuffer code = new StringBuffer();
        // Keeps only the first row of each innermost by-group. On the measure path the earlier
        // descending measure sort makes that row the one with the largest measure.
        code.append("\n\tif first.");
        appendCategorySortingReference(code, dsProcessor, lastCategory, dropPrefixes);
        code.append(";");
        return code.toString();
    }
    
    /**
     * Appends the variable a category is sorted on: the formatted helper variable when the category requires a
     * formatted sort, otherwise the category variable itself.
     * @param category
     * @throws GenerationException 
     */
    private static void appendCategorySortingReference(StringBuffer dataStep, RolapDataSelectionProcessor dsProcessor, DataItem category, 
        Collection<String> dropPrefixes) throws GenerationException
    {
        String resultSetID = category.getResultSetID();
        if(requiresFormattedSort(category))
        {
            dataStep.append(dsProcessor.generateDataStepVar(FORMATTED_COLUMN_PREFIX + resultSetID));
            dropPrefixes.add(FORMATTED_COLUMN_PREFIX);
        }
        else
        {
            dataStep.append(dsProcessor.generateDataStepVar(resultSetID));
        }
    }

    /**
     * 
     * Append sort criteria elements for each of the categories defined on the axis. Each category is first sorted
     * on detail vs. total, then outer categories are sorted either by category value or by measure subtotal, and the
     * innermost category either by measure or by category value.
     */
    private static String generateSortingByCode(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo, Collection<String> dropPrefixes)
        throws GenerationException
    {
        boolean totalsAtEnd = areTotalsAtBottomAndRightSide(dsProcessor);
        StringBuffer code = new StringBuffer();
        List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();

        Iterator iter = categories.iterator();
        while (iter.hasNext())
        {
            DataItem category = (DataItem)iter.next();

            code.append("\n ");
            appendSortDetailsVsTotals(code, dsProcessor, category, totalsAtEnd, dropPrefixes);
            code.append(" ");
            // outer categories vs. the innermost category
            if (iter.hasNext())
            {
                // On the measure path, outer categories sort on the retained _subTotal_ columns
                // written by generateSubtotalColumns. Those columns must therefore exist in the
                // table before this by-list is used.
                if (sortingInfo.isOuterCategorySort())
                    appendCategoryItemSortCriteria(code, dsProcessor, category, dropPrefixes);
                else
                    appendSortByMeasureSubtotal(code, dsProcessor, category, sortingInfo, dropPrefixes);
            }
            else
            {
                if (sortingInfo.isInnerMostCategoryMeasureSorted())
                    appendSortByMeasure(code, dsProcessor, sortingInfo);
                else
                    appendCategoryItemSortCriteria(code, dsProcessor, category, dropPrefixes);
            }
        }
        return code.toString();
    }

    /**
     * When the data is to be sorted by measure, a retained subtotal column is created for each category except the
     * innermost one, holding the measure value of the first row of each group of that category.
     * 
     */
    private static String generateSubtotalColumns(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo, Collection<String> dropPrefixes)
        throws GenerationException
    {
        // Subtotal columns exist only on a measure sort. The innermost category is excluded
        // because it is ordered by the measure itself.
        if (!sortingInfo.hasMeasureSort())
            return "";
        StringBuffer code = new StringBuffer();
        List categoriesExceptLast = CollectionUtil.exceptLast(sortingInfo.getCurrentAxisInformation()
            .getCategoryDataItems());
        Iterator iter = categoriesExceptLast.iterator();
        while (iter.hasNext())
        {
            DataItem category = (DataItem)iter.next();
            String subTotalColumnName = dsProcessor.generateDataStepVar(SUBTOTAL_COLUMN_PREFIX + category.getResultSetID());
            dropPrefixes.add(SUBTOTAL_COLUMN_PREFIX);

            // retain carries the value captured on the first row of a group onto the rest of that
            // group, so all its rows share the outer group's sort key.
            code.append("\tretain ");
            code.append(subTotalColumnName);
            code.append(";\n\n");

            code.append("\tif first.");
            appendCategorySortingReference(code, dsProcessor, category, dropPrefixes);
            code.append(" then ");
            code.append(subTotalColumnName);
            code.append(" = ");
            // getSortingMeasure is non-null here, because hasMeasureSort was checked above.
            code.append(dsProcessor.generateDataStepVar(sortingInfo.getSortingMeasure().getResultSetID()));
            code.append(";\n\n");
        }
        return code.toString();
    }

    /**
     * Builds the by-list which groups rows hierarchically by category, detail flag first, followed by the
     * sorting measure in descending order if there is one.
     * @throws GenerationException 
     */
    private static String generateHierarchySortByCode(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo, Collection<String> dropPrefixes)
        throws GenerationException
    {
        StringBuffer code = new StringBuffer();
        List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();

        Iterator iter = categories.iterator();
        while (iter.hasNext())
        {
            DataItem category = (DataItem)iter.next();
            // The detail flag is listed before each category value. Detail and total rows of a
            // category then form separate groups, and the first.-filter handles each one on its
            // own.
            code.append(" " + ISDETAIL_COLUMN_PREFIX);
            code.append(dsProcessor.generateDataStepVar(category.getResultSetID()));
            code.append(" ");
            appendCategorySortingReference(code, dsProcessor, category, dropPrefixes);
        }

        // Append sort by measure
        if (sortingInfo.hasMeasureSort())
        {
            // Descending puts the largest measure first in each group; the measure's own direction
            // is applied later by generateSortingByCode.
            code.append(" \n descending ");
            code.append(dsProcessor.generateDataStepVar(sortingInfo.getSortingMeasure().getResultSetID()));
        }
        return code.toString();
    }

    /**
     * Append code to restrict rows by the _TYPE_ mask of the opposing axis categories.
     * 
     */
    private static void appendOpposingAxisTypeCriteria(StringBuffer dataStep, AxisSortingInfo sortingInfo)
        throws MetadataException, GenerationException
    {
        // The mask is written as a SAS bit literal ('...'b), where '.' matches either bit value.
        // The step therefore keeps only one level of the opposing axis, so each tuple of this axis
        // appears once per total level.
        dataStep.append("\n\tif _TYPE_ = '").append(makeOpposingTypeMask(sortingInfo)).append("'b;\n");
    }

    /**
     * Appends, for each category on the current axis, a flag variable telling whether the current row is a detail
     * value for that category or a subtotal, derived from the _TYPE_ bit mask.
     * 
     */
    private static void appendIsDetailInfo(StringBuffer dataStep, RolapDataSelectionProcessor dsProcessor,
        AxisSortingInfo sortingInfo) throws GenerationException
    {
        ROLAPBuilderInformation.AxisInformation axisInfo = sortingInfo.getCurrentAxisInformation();
        List categoriesOnAxis = axisInfo.getCategoryDataItems();
        if (categoriesOnAxis.isEmpty())
        {
            return;
        }
        dataStep.append("\t/*Generate information about the current row - is it a detail value or a subtotal*/\n");
        // A 3-byte default length is enough for numeric 0/1 flags. It applies to the new flag
        // variables created after this statement in the step.
        dataStep.append("\tlength DEFAULT=3;\n");

        Iterator categoryIter = categoriesOnAxis.iterator();
        while (categoryIter.hasNext())
        {
            DataItem category = (DataItem)categoryIter.next();

            dataStep.append("\t");
            dataStep.append(dsProcessor.generateDataStepVar(ISDETAIL_COLUMN_PREFIX + category.getResultSetID()));
            dataStep.append("= (_TYPE_ ='");
            String mask = generateSingleCategoryTypeBitMask(axisInfo.getCategoryIndex(category), axisInfo
                .getROLAPBuilderInformation().getCategoryCount());
            dataStep.append(mask);
            dataStep.append("'b);\n");

        }
    }

    /**
     * Builds a _TYPE_ mask with '1' at the (1-based) position of the category and '.' everywhere else.
     * 
     */
    private static String generateSingleCategoryTypeBitMask(int categoryIndex, int categoryCount)
    {
        char[] chars = new char[categoryCount];
        for (int i = 0; i < categoryCount; i++)
        {
            // categoryIndex is 1-based. Example: index 2 of 4 gives ".1..", which is true only for
            // rows where that category is detail. An index outside 1..categoryCount gives an
            // all-'.' mask that matches every row.
            if (i == categoryIndex - 1)
                chars[i] = '1';
            else
                chars[i] = '.';
        }
        return new String(chars);
    }

    /**
     * Append code to drop opposing axis categories. Opposing axis categories are no longer needed once they have
     * been used to filter the rows.
     */
    private static void appendDropOpposingCategories(StringBuffer dataStep, RolapDataSelectionProcessor dsProcessor,
        AxisSortingInfo sortingInfo) throws GenerationException
    {
        List opposingCategories = sortingInfo.getOpposingAxisInformation().getCategoryDataItems();
        if (opposingCategories.isEmpty())
            return;

        dataStep.append("\t/*only keep the categories on the axis we are sorting on*/\n");
        dataStep.append("\tdrop");
        Iterator iter = opposingCategories.iterator();
        while (iter.hasNext())
        {
            DataItem category = (DataItem)iter.next();
            String id = dsProcessor.generateDataStepVar(category.getResultSetID());
            dataStep.append(" ");
            dataStep.append(id);
        }
        dataStep.append(";\n");
    }

    /**
     * Appends a drop statement for selected items which are neither in an output role nor used by a rank.
     */
    private static void appendDropHidden(StringBuffer dataStep, RolapDataSelectionProcessor dsProcessor)
        throws GenerationException
    {
        DataSelection dataSelDrop = dsProcessor.getDataSelection();
        List selectedItemsToCheck = dataSelDrop.getSelectedItems();
        int oneDropStat = 0;

        for (int index = 0; index < selectedItemsToCheck.size(); index++)
        {
            SelectedItem selectedItem = (SelectedItem)selectedItemsToCheck.get(index);
            Role role = selectedItem.getRole();
            DataItem resultItemToCheck = selectedItem.getItem();

            boolean isOutputResultItem = Role.isOutputResultRole(dataSelDrop, role);
            boolean isUsedByRankResultItem = dsProcessor.isUsedByRankResultItem(resultItemToCheck);
            // Items used by a rank are kept even when hidden, because later rank steps still read
            // them.
            if (!isOutputResultItem && !isUsedByRankResultItem)// keeps items used by a rank
            {
                // Writes the comment and the "drop" keyword once, before the first hidden item;
                // the closing ";" is added only if that happened.
                if (oneDropStat == 0)
                {
                    dataStep
                        .append("   /*drop dataItems that are hidden but used above to perform a join or filter.  They can be used but not seen*/\n");
                    dataStep.append("   drop");
                    oneDropStat++;
                }
                String id = dsProcessor.generateDataStepVar(resultItemToCheck.getResultSetID());
                dataStep.append(" ");
                dataStep.append(id);
            }
        }
        if (oneDropStat > 0)
        {
            dataStep.append(";\n");
        }
    }

    /**
     * 
     * Add code to create formatted helper variables for categories which are to be sorted on their formatted value.
     * @throws GenerationException 
     */
    private static void appendFormatCategories(StringBuffer dataStep, RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
        Collection<String> dropPrefixes) throws GenerationException
    {
        boolean written = false;
        List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();
        Iterator iter = categories.iterator();
        while (iter.hasNext())
        {
            DataItem category = (DataItem)iter.next();
            // Add formatted helper variable, so unique values are picked based on the formatted display.
            if (requiresFormattedSort(category))
            {
                if(!written)
                {
                    dataStep.append("\t/* format categories which are to be sorted on formatted value */\n");
                    written = true;
                }
                dataStep.append("\t");
                appendCategorySortingReference(dataStep, dsProcessor, category, dropPrefixes);
                String format = GenerationUtil.generateFormat(category);
                String id = dsProcessor.generateDataStepVar(category.getResultSetID());
                dataStep.append(" = ");
                // With no usable format, the raw variable is copied, so the helper column still
                // exists for by-lists that reference _formatted_.
                boolean useFormat = format != null && format.trim().length() > 0 && !"$.".equals(format);
                if(!useFormat)
                {
                    dataStep.append(id);
                }
                else
                {
                    dataStep.append(GenerationUtil.generateDataStepPut(id, format));
                }
                dataStep.append(";\n");
            }
        }
        if(written)
        {
            dataStep.append("\n");
        }
    }

    /**
     * A category is sorted on its formatted value when formatted sorting is requested and its format is compatible
     * with its type.
     * 
     * @param category
     * @throws GenerationException 
     */
    private static boolean requiresFormattedSort(DataItem category) throws GenerationException
    {
        return GenerationUtil.useFormattedValueForSorting(category) && GenerationUtil.isFormatCompatibleWithType(category); 
    }

    /**
     * When a measure sort with non-total criteria values is present, sets the sorting measure to missing for rows
     * which do not match the criteria values of the opposing axis categories.
     * 
     */
    private static void appendOpposingAxisCriteria(StringBuffer dataStep, RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo)
        throws GenerationException
    {
        List sortingCriteriaValues = sortingInfo.getNonTotalSortCriteriaValues(); 
        // Case 1 has no criteria values, so this returns nothing to write. An empty value list
        // writes nothing either, which avoids an empty "if not()".
        if (!sortingInfo.hasMeasureSort() || sortingInfo.getNonTotalSortCriteriaValues().isEmpty())
        {
          return; 
        }
        
        dataStep.append("\n\t/* identify a specific column and put missings for values which are really results of empty crossings */\n");
        dataStep.append("\tif not("); // start filter
        List categoryList = sortingInfo.getOpposingAxisInformation().getCategoryDataItems();
        
        ROLAPBuilderInformation rolapInfo = sortingInfo.getRolapBuilderInformation();
        // Without opposing categories, a row/column rank with several qualifiers uses the hidden categories instead.
        {
            DataSelection ds = rolapInfo.getDataSelection();
            ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(ds);
            BusinessQueryRankFilter tupleRank = filterExaminer.getRowColumnRankFilter();
            List<DataItem> whereTupleCats = new ArrayList<DataItem>();   
            List<String> whereTupleValues = new ArrayList<String>();
            if (categoryList.size() == 0 && tupleRank != null)
            {
                List checkOtherQual = tupleRank.getRankQualifiers();
                List hiddenOnTheSameAxis = rolapInfo.getHiddenCategoryItems();
                if (checkOtherQual.size() > 1 && hiddenOnTheSameAxis.size() > 0)
                {
                    List hiddenCategoryList = new ArrayList();
                    Iterator iter = hiddenOnTheSameAxis.iterator();
                    while (iter.hasNext())
                    {
                        DataItem category = (DataItem)iter.next();
                        hiddenCategoryList.add(category); 
                    }
                    ROLAPStepGenerationUtil.getTupleCriteria(hiddenCategoryList, sortingCriteriaValues, whereTupleCats, whereTupleValues);
                }
                else
                {
                    ROLAPStepGenerationUtil.getTupleCriteria(categoryList, sortingCriteriaValues, whereTupleCats, whereTupleValues);
                }
            }
            else
            {
                ROLAPStepGenerationUtil.getTupleCriteria(categoryList, sortingCriteriaValues, whereTupleCats,
                    whereTupleValues);
            }
            
            // Each criterion compares the formatted value when a usable format exists, because
            // criteria values are held as display text. The "$." format is treated as having no
            // format.
            for (int i=0; i < whereTupleCats.size(); i++)
            {
                if (i > 0)
                {
                    dataStep.append("AND\n\t       ");
                }
                DataItem itemFound = whereTupleCats.get(i);
                String categoryAlias = dsProcessor.generateDataStepVar(itemFound.getResultSetID());
                String format = GenerationUtil.generateFormat(itemFound);
                boolean useFormat = format != null && format.trim().length() > 0 && !format.equals("$.");
                if(useFormat)
                {
                    dataStep.append(GenerationUtil.generateDataStepPut(categoryAlias, format));
                }
                else
                {
                    dataStep.append(categoryAlias);
                }
                dataStep.append("=");
                dataStep.append(GenerationUtil.generateQuotedLiteral(whereTupleValues.get(i)));
                dataStep.append(" ");
            }
            String measureId = dsProcessor.generateDataStepVar(sortingInfo.getSortingMeasure().getResultSetID()); // measure name
            // break the line when more than one criterion was written
            dataStep.append(")").append(whereTupleCats.size() > 1 ? "\n\t " : "").append(" then ").append(measureId).append("=.;\n");
        }
    }

    /**
     * Builds the _TYPE_ mask used to select rows for this axis. Categories on this axis get '.', categories on other
     * roles get '1' when they take part in the selection and are shown, otherwise '0'.
     * @throws MetadataException 
     * @throws GenerationException 
     */
    private static String makeOpposingTypeMask(AxisSortingInfo sortingInfo) throws MetadataException, GenerationException
    {
        DataSelection dataSelection = sortingInfo.getDataSelection();
        List nonTotalSortCategories = sortingInfo.getNonTotalSortCategories();
        List hiddenCategories = sortingInfo.getRolapBuilderInformation().getHiddenCategoryItems();
        StringBuffer typeMask = new StringBuffer();
        List categories = sortingInfo.getRolapBuilderInformation().getCategoryItems();
        Iterator iter = categories.iterator();
        while(iter.hasNext())
        {
            DataItem category = (DataItem)iter.next();
            Role categoryRole = dataSelection.getResultItemRole(category);
            boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, categoryRole);
            // Each category in the full category list takes one mask position, in order.
            // Categories on this axis get '.' so that both their detail rows and their total rows
            // are kept.
            if(!sortingInfo.getAxisRole().equals(categoryRole))
            {
                // Opposing categories are pinned to detail ('1') only on a pure category sort or
                // when a sort criterion names one of their values. Otherwise '0' picks the rows
                // totalled over the opposing axis, so a measure sort orders by the total across
                // it.
                if(sortingInfo.isPureCategorySort() || nonTotalSortCategories.contains(category))
                {
                    // Hidden or non-output opposing categories must stay totalled ('0'), because
                    // they never split the shown tuples.
                    if (isOutputResultItem && !hiddenCategories.contains(category))
                        typeMask.append('1');
                    else
                        typeMask.append('0');
                }
                else
                {
                    typeMask.append('0');
                }
            }
            else
            {
                typeMask.append('.');
            }
        }
        return typeMask.toString();
    }
    
    /**
     * Filters out any rows which represent subtotal portions which should not be included in this crosstab.
     * Detail rows are always kept; subtotal and grand total rows only when the axis shows them.
     */
    private static String generateTotalFilter(AxisSortingInfo sortingInfo)
    {
        ROLAPBuilderInformation.AxisInformation currentAxisInfo = sortingInfo.getCurrentAxisInformation();
        int categoryCount = sortingInfo.getRolapBuilderInformation().getCategoryCount();
        int [] categoryIndices = currentAxisInfo.getCategoryIndices();
        
        List masks = new ArrayList();
        
        
        masks.add(makeDetailMask(categoryIndices, categoryCount)); // keep detail
        
        if(currentAxisInfo.hasSubTotals())
        {
            masks.addAll(makeSubtotalMasks(categoryIndices, categoryCount)); // keep all subtotals mask
        }
        
        if(currentAxisInfo.hasGrandTotals())
        {
            masks.add(makeGrandTotalMask(categoryIndices, categoryCount));// keep grand total
        }
        
        StringBuffer code = new StringBuffer();
        code.append("\tif ");
        Iterator iter = masks.iterator();
        while(iter.hasNext())
        {
            String mask = (String)iter.next();
            code.append("_type_ = '");
            code.append(mask);
            code.append("'b");
            if(iter.hasNext())
            {
                code.append(" or ");
            }
        }
        code.append(";\n");
        
        return code.toString();
    }

    /**
     * Builds the grand total mask: '0' at every given index, '.' elsewhere.
     * @param categoryCount the total category count. 
     * @param indices the list of indices, where index 1 specifies the left most index in the mask.
     */
    private static String makeGrandTotalMask(int [] indices, int categoryCount)
    {
        char [] grandTotalMask = ArrayUtils.repeat('.', categoryCount);
        for (int i = 0; i < indices.length; i++)
        {
            int j = indices[i];
            // Indices are 1-based, so an index of 0 or one greater than categoryCount would throw
            // ArrayIndexOutOfBoundsException. Example: indices {2,3} with count 4 give ".00.".
            grandTotalMask[j-1] = '0';
        }
        return String.valueOf(grandTotalMask);
    }

    private static String makeDetailMask(int [] categoryIndices, int categoryCount) 
    {
        char [] detailMask = ArrayUtils.repeat('.', categoryCount);
        for (int i = 0; i < categoryIndices.length; i++)
        {
            int j = categoryIndices[i];
            // Example: indices {1,3} with count 3 give "1.1", which matches rows that are detail
            // on both axis categories whatever the other category holds.
            detailMask[j-1] = '1';
            
        }
        return String.valueOf(detailMask);
    }

    /**
     * Builds the masks for the subtotal rows of the axis. For categories with indices 1,2,3 the masks are
     * 110 and 100: outer categories are detail, inner ones are totalled.
     */
    private static List makeSubtotalMasks(int [] categoryIndices, int categoryCount)
    {
        List masks = new ArrayList();
        char [] maskBits = ArrayUtils.repeat('.', categoryCount);
        // Builds one mask per subtotal level, from the deepest level outwards; i stops at 2 so the
        // all-'0' grand total mask is never produced here. The single char array is reused across
        // passes, which works only because every pass rewrites every axis position. Example:
        // indices {1,2,3} with count 3 give "110" (i=3) and then "100" (i=2).
        for (int i = categoryIndices.length; i > 1; i--)
        {
            for (int j = categoryIndices.length; j > 0; j--)
            {
                if (j >= i)
                {
                    // Positions at or inside level i are totalled ('0'); outer positions stay
                    // detail ('1'). Positions of other axes keep '.', so they match either bit.
                    maskBits[categoryIndices[j-1]-1] = '0';
                }
                else
                {
                    maskBits[categoryIndices[j-1]-1] = '1';
                }
            }
            masks.add(String.valueOf(maskBits));    
        }
        
        return masks;
    }
    
    private static boolean areTotalsAtBottomAndRightSide(RolapDataSelectionProcessor dsProcessor)
    {
        BusinessQueryTotalLocationType totalLocation = dsProcessor.getActualDataSelection().getTotalLocation();
        boolean totalsAtEnd = true;
        // Only top/left placement moves totals first; any other location, including null, keeps
        // them at the end.
        if(totalLocation == BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT)
        {
            totalsAtEnd = false;
        }
        return totalsAtEnd;
    }

    /**
     * Internal method to improve encapsulation around the details which drive how to sort detail vs totals.
     * 
     * @param code to be appended
     * @param dsProcessor processor which maintains a list of variables before it is run through the name factory
     * @param category data item representing the category on the axis being drawn by this call.
     * @param totalsAtEnd if true then detail rows are sorted to the top, otherwise totals rows are sorted to the top
     * @throws GenerationException 
     */
    private static void appendSortDetailsVsTotals(StringBuffer code, RolapDataSelectionProcessor dsProcessor, DataItem category, boolean totalsAtEnd,
        Collection<String> dropPrefixes) throws GenerationException
    {
        String categoryId = category.getResultSetID();
        String isDetailColumnName = dsProcessor.generateDataStepVar(ISDETAIL_COLUMN_PREFIX + categoryId);
        dropPrefixes.add(ISDETAIL_COLUMN_PREFIX);

        // The isDetail flag is 1 for detail and 0 for totals, so descending puts detail first and
        // totals last.
        if (totalsAtEnd)
        {
            code.append("descending ");
        }
        code.append(isDetailColumnName);
    }

    /**
     * Internal method to improve encapsulation around sorting on the data item value
     * @param code to be appended
     * @param dsProcessor processor which maintains a list of variables before it is run through the name factory
     * @param category data item to sort by.
     * @throws GenerationException 
     */
    private static void appendCategoryItemSortCriteria(StringBuffer code, RolapDataSelectionProcessor dsProcessor, DataItem category, 
        Collection<String> dropPrefixes) throws GenerationException
    {
        if (category.getSortDirection().equals(DataItemActionType.SORT_DESCENDING))
        {
            code.append("descending ");
        }
        appendCategorySortingReference(code, dsProcessor, category, dropPrefixes);
    }

    /**
     * 
     * @param code to be appended
     * @param dsProcessor processor which maintains a list of variables before it is run through the name factory
     * @param category the category whose subtotal column is sorted on.
     * @param sortingInfo an instance which provides insight into what kind of sort should be applied to the data.
     * @throws GenerationException 
     */
    private static void appendSortByMeasureSubtotal(StringBuffer code, RolapDataSelectionProcessor dsProcessor, DataItem category, AxisSortingInfo sortingInfo,
        Collection<String> dropPrefixes) throws GenerationException
    {
        String categoryId = category.getResultSetID();
        if (sortingInfo.isMeasureSortDescending())
        {
            code.append("descending ");
        }
        String subTotalColumnName = dsProcessor.generateDataStepVar(SUBTOTAL_COLUMN_PREFIX + categoryId);
        dropPrefixes.add(SUBTOTAL_COLUMN_PREFIX);
        
        code.append(subTotalColumnName);

    }

    /**
     * 
     * @param code to be appended
     * @param dsProcessor processor which maintains a list of variables before it is run through the name factory
     * @param sortingInfo an instance which provides insight into what kind of sort should be applied to the data.
     * @throws GenerationException 
     */
    private static void appendSortByMeasure(StringBuffer code, RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo)
        throws GenerationException
    {
        DataItem measure = sortingInfo.getSortingMeasure();
        if (sortingInfo.isMeasureSortDescending())
        {
            code.append("descending ");
        }
        String measureId = measure.getResultSetID(); // measure name
        String measureColumnName = dsProcessor.generateDataStepVar(measureId); 
        code.append(measureColumnName);
    }

}
