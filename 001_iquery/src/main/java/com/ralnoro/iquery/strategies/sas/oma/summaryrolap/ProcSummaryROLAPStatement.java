package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates the PROC SUMMARY code which builds the summary table of the ROLAP structure.
 */
public class ProcSummaryROLAPStatement extends AbstractROLAPSASStatement
{
	/**
	 * The name of the summary table
	 */
    private String _summaryTableName;
	
	/**
	 * The summary filter examiner
	 */
   private ROLAPFilterAndRankExaminer _filterExaminer;

	/**
	 * Default value of the SASQueryServices.useNWAY system property
	 */
    protected static final String USE_NWAY_DEFAULT = "true";

    
    /**
	 * @param dataSelection
	 *            The data selection
	 * @param rolapInfo
	 *            The ROLAP builder information
	 * @param baseTableName
	 *            The base table name
	 * @param summaryTableName
	 *            The name of the table containing the summarized data
	 * @param filterExaminer
	 *            The ROLAP filter examiner
	 * @throws GenerationException
	 */
	public ProcSummaryROLAPStatement(DataSelection dataSelection, ROLAPBuilderInformation rolapInfo,
		String baseTableName, String summaryTableName, ROLAPFilterAndRankExaminer filterExaminer) throws GenerationException
	{
		super(dataSelection, baseTableName, rolapInfo);
		_summaryTableName = summaryTableName;
		_filterExaminer = filterExaminer;
	}

	/**
	 * Appends the PROC SUMMARY code to the statement buffer.
	 */
	@Override
	public void prepareSQL() throws GenerationException
	{
		// Add in the actual data selection we're making the structure for
		if (IQSystemProperties.isVerboseProcCommentsEnabled(this))
		{
			_stringBuff.append("/* using " + getClass().getName() + ": data selection = " + _dataSelection.getIdentityString() + " */");
		}

		_stringBuff.append(generateProcSummary());

	}

	/**
	 * Builds the PROC SUMMARY code for the summary table.
	 * 
	 * @return the generated code
	 * @throws GenerationException
	 */
	private String generateProcSummary() throws GenerationException
	{

		// Fails before any code is built when there is no category or no kept measure, since the
		// expanded statement needs at least one of each.
		checkIsValid();

        boolean isAsync = IQSystemProperties.isSasSubmitAsync();

		// NWAY is decided before the statement is built because it is passed to the constructor
		// and fixes which total types the summary keeps.
		boolean makeProcUseNway = useNWay(_dataSelection, _rolapInfo, _filterExaminer);

		// The maximum total type doubles as the type mask, so the summary keeps every combination
		// up to the full crossing of the categories.
		int totalingTypeMask = _rolapInfo.getMaxTotalTypes();

		// The expanded statement expects lists
		List allCategories = new ArrayList(getCategoryItems());
		// The category set is copied into a new list because the expanded statement takes lists;
		// the measures come already filtered through skipItem.
		AbstractSASStatement procSummary = new ExpandedProcSummaryStatement(_dataSelection, _baseTableName, true,
		        makeProcUseNway, allCategories, getFilteredMeasureItems(), totalingTypeMask, _summaryTableName, false, true, true,
		        !isAsync, false);
		// The factory and processor must be set before prepareSQL, which uses them while
		// generating.
		procSummary.setSQLFactory(getSQLFactory());
		procSummary.setDataSelectionProcessor(getDataSelectionProcessor());
		procSummary.prepareSQL();
		return procSummary.writeSQL();
	}

	/**
	 * Decides whether the summary may use NWAY, honouring the SASQueryServices.useNWAY system property.
	 */
    static boolean useNWay(DataSelection dataSelection, ROLAPBuilderInformation rolapInfo,
            ROLAPFilterAndRankExaminer filterExaminer)
            throws GenerationException {

        // Determine if totalling categories exist.
        List totalCategories = getTotalingCategories(dataSelection, rolapInfo);

        // An unset property falls back to "true"; any value other than "true" (case ignored) turns
        // NWAY off whatever the query holds.
        boolean isUseNway = Boolean.valueOf(System.getProperty("SASQueryServices.useNWAY", USE_NWAY_DEFAULT)).booleanValue();

		boolean makeProcUseNway = false;

		if (isUseNway)
        {
            // The property only permits NWAY; the query checks below can still refuse it.
            makeProcUseNway = useNWay(dataSelection, rolapInfo, filterExaminer, totalCategories);
		}

		return makeProcUseNway;
	}

	/**
	 * Skip items which do not have to be included in the summary: fraction of totals items, which can be divided out,
	 * unless they are needed for post processing.
	 */
	protected boolean skipItem(DataItem item) throws GenerationException
	{
		boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);

		if (isFotTotalItem)
		{
			try
			{
				Role role = _dataSelection.getResultItemRole(item);
				// A fraction of total measure is dropped from the summary when it can be divided
				// out later, but kept when post processing still reads it.
				boolean isNeededForPostProcess = getDataSelectionProcessor().isNeededForPostProcess(_dataSelection, item,
					role);

				// These values must be left in the results to be
				// processed
				// or deleted during post processing
				return !isNeededForPostProcess;
			}
			catch (MetadataException e)
			{
				// A metadata failure while reading the role is rethrown as a generation failure so
				// callers handle a single exception type.
				throw new GenerationException(e, null);
			}
		}

		return false;
	}

	/**
	 * NwayStatement requires at least one category and one measure
	 * 
	 * @throws GenerationException
	 */
	private void checkIsValid() throws GenerationException
	{
		boolean isValid = !getCategoryItems().isEmpty() && !getFilteredMeasureItems().isEmpty();

		if (!isValid)
		{
			throw new GenerationException(IQDataServicesResourceBundle
				.getStringResource("ROLAPBuilderInformation.checkIsValid.atLeastOneMeasure.txt"));
		}
	}

	/**
	 * Checks the categories, filters, ranks, fraction of totals items and totaling categories to decide whether NWAY
	 * can be used.
	 * 
	 * @param dataSelection
	 * @param rolapInfo
	 * @param filterExaminer
	 * @param totalCategories
	 * @return true if NWAY can be used
	 * @throws GenerationException
	 */
	protected static boolean useNWay(DataSelection dataSelection, ROLAPBuilderInformation rolapInfo,
	        ROLAPFilterAndRankExaminer filterExaminer, List totalCategories) throws GenerationException
	{

        List categories = rolapInfo.getCategoryItems();
        // Every category must have an output or result role; one category without it is enough to
        // refuse NWAY.
        for (int c = 0;c < categories.size(); c++)
        {

            DataItem category = (DataItem) categories.get(c);

            Role role;
            try
            {
            	role = dataSelection.getResultItemRole(category);
            }
            catch (MetadataException e)
            {
            	throw new GenerationException(null, e);
            }

            // Must have an output or result role
            boolean okCat = role != null && Role.isOutputResultRole(dataSelection, role);

			if (!okCat)
			{
				return false;
			}

		}

		// If we have a filter on subtotals - we need to post-process
		if (filterExaminer.hasPostAggregatedSubtotalFilters())
		{
			return false;
		}

		boolean okFilter = true;
		int maxType = rolapInfo.getMaxTotalTypes();

		// We must be able to post aggregate out any unaggregated row or column
		// filters
		List postAggRCFilters = filterExaminer.getPostAggregationRowColumnFilters();

		for (int i = 0; i < postAggRCFilters.size(); i++)
		{

			BusinessQueryDataBasedFilter bqdbf = (BusinessQueryDataBasedFilter) postAggRCFilters.get(i);
			try
			{
				AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo, bqdbf.getLeftExpression());
				// A tuple filter can only be post processed when its row/column type reaches the
				// full type; a lower type needs subtotal rows that NWAY leaves out.
				int type = axisTupleCriteria.makeRowColumnType();

				// we must be able to post proc out this tuple
				if (type < maxType)
				{
					okFilter = false;
					break;
				}

			}
			catch (MetadataException e)
			{
				throw new GenerationException(null, e);
			}

		}

		if (!okFilter)
		{
			return false;
		}
		DataItem subTotalRankCategory = filterExaminer.getSubtotalRankCategory(null);

		// A rank on a subtotal category needs subtotal rows, so NWAY is refused.
		if (subTotalRankCategory != null)
		{
			return false;
		}

		BusinessQueryRankFilter tupleRank = null;
		List rcRankQualifiers = null;

		if (filterExaminer.getRowColumnRankFilter() != null)
		{
			tupleRank = filterExaminer.getRowColumnRankFilter();
			rcRankQualifiers = filterExaminer.getRowColumnRankFilter().getRankQualifiers();

			try
			{
				AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo, rcRankQualifiers);
				// A rank type other than "Percent" or "Count" leaves the type at 0, which is below
				// any positive maximum type and so refuses NWAY.
				int type = 0;

				if ("Percent".equals(tupleRank.getRankType())) {
                    // A percent rank needs totals for the categories that carry non-total
                    // criteria, so its type is the sum of their total types rather than the tuple
                    // type.
                    type = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(axisTupleCriteria
                            .getCategoriesWithNonTotalValueCriteria(), rolapInfo);
                }
				else if ("Count".equals(tupleRank.getRankType())) {
                    type = axisTupleCriteria.makeRowColumnType();
                }
				if (type < maxType)
				{
					return false;
				}

			}
			catch (MetadataException e)
			{
				throw new GenerationException(null, e);
			}

		}

		List selectedItems = dataSelection.getSelectedItems();

		for (int i = 0; i < selectedItems.size(); i++)
		{

			SelectedItem selectedItem = (SelectedItem) selectedItems.get(i);
			DataItem resultItem = selectedItem.getItem();

			// Any fraction of total item in the selection needs totals to divide by, so NWAY is
			// refused even if skipItem would drop it from the summary.
			boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem);

			if (isFotTotalItem)
			{
				return false;
			}
		}

		// Axes that show totals or sort hierarchically need total rows, so any totaling category
		// refuses NWAY; a null list counts as none.
		if ((totalCategories != null) && (totalCategories.size() > 0))
		{
			return false;
		}

		// Still alive... then we can use nway !
		return true;
	}

	/**
	 * @param dataSelection
	 * @param rolapInfo
	 * @return the categories of the axes which have totals or a hierarchical sort
	 */
	private static List getTotalingCategories(DataSelection dataSelection, ROLAPBuilderInformation rolapInfo)
	{

		// A linked set keeps axis order and drops a category that would otherwise be added twice.
		Set totalCategories = new LinkedHashSet();

		// Get column axis info
		ROLAPBuilderInformation.AxisInformation columnAxisInfo = rolapInfo.getAxisInformation(0);

		// Get row axis info
		ROLAPBuilderInformation.AxisInformation rowAxisInfo = rolapInfo.getAxisInformation(1);

		List colCategories = columnAxisInfo.getCategoryDataItems();
		List rowCategories = rowAxisInfo.getCategoryDataItems();

		// Column

		boolean hasAllTotalsCol = columnAxisInfo.hasAllTotals();
		boolean hasSubTotalsCol = columnAxisInfo.hasSubTotals();
		boolean hasGrandTotalsCol = columnAxisInfo.hasGrandTotals();
		boolean hasTotalsCol = columnAxisInfo.hasTotals();

		BusinessQueryActionType colSortDir = dataSelection.getSortDirection(Role.COLUMN);
		boolean hasColTotalsSort = (colSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING || colSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) ? true
				: false;

		// Any kind of total, or a hierarchical sort, on an axis marks all its categories as
		// totaling.
		if (hasAllTotalsCol || hasSubTotalsCol || hasGrandTotalsCol || hasTotalsCol || hasColTotalsSort)
		{
			totalCategories.addAll(colCategories);
		}

		// Row

		boolean hasAllTotalsRow = rowAxisInfo.hasAllTotals();
		boolean hasSubTotalsRow = rowAxisInfo.hasSubTotals();
		boolean hasGrandTotalsRow = rowAxisInfo.hasGrandTotals();
		boolean hasTotalsRow = rowAxisInfo.hasTotals();

		BusinessQueryActionType rowSortDir = dataSelection.getSortDirection(Role.ROW);

		boolean hasRowTotalsSort = (rowSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING || rowSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) ? true
				: false;

		if (hasAllTotalsRow || hasSubTotalsRow || hasGrandTotalsRow || hasTotalsRow || hasRowTotalsSort)
		{
			totalCategories.addAll(rowCategories);
		}

		return new ArrayList(totalCategories);
	}

	/**
	 * @return the measures which are not skipped
	 * @throws GenerationException
	 */
	protected List getFilteredMeasureItems() throws GenerationException
	{
		List measures = new ArrayList();

		Iterator iterMeasures = getMeasureItems().iterator();
		// Measures keep their original order; only skipped items are removed.
		for (; iterMeasures.hasNext();)
		{
			DataItem dataItem = (DataItem) iterMeasures.next();

			// Leave out the items which are not needed in the summary
			if (skipItem(dataItem))
			{
				continue;
			}

			measures.add(dataItem);
		}

		return measures;
	}

	/**
	 * {@inheritDoc}
	 */
   @Override
   public String toString()
   {
	    // toString returns the generated code, so it is only meaningful after prepareSQL has run.
	    return writeSQL();
   }

}
