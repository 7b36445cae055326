package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFilterExaminer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to go through a data selection data item and separate the various filters and ranks
 */
public class ROLAPFilterAndRankExaminer
{

	/**
	 * These lists are created in the constructor and are never null, though they may be empty.
	 */
	private ArrayList _preAggregationCategoryFilters;
	private ArrayList _postAggregationSubtotalFilters;
	private ArrayList _postAggregationRowColumnFilters;

	private DataItem _measureInRank; // Measure used by the rank
	private boolean _isSortDescending;

	private DataItem _subTotalRankCategory;
	private DataItemRankFilter _subTotalRank; // non tuple based rank
	private BusinessQueryRankFilter _rowColumnRank; // Tuple based rank

	// info to be used to retrieve category items
	private DataSelection _dataSelection = null;
	private Map _dataItemLeavesMap = null;

	/**
	 * ROLAPFilterExaminer constructor
	 * 
	 * @param ds
	 *            data selection model
	 * @throws GenerationException
	 */
	public ROLAPFilterAndRankExaminer(DataSelection ds) throws GenerationException
	{
		this(ds, null);
	}

	/**
	 * ROLAPFilterExaminer constructor, note the map should have unique keys (data item id), and values list of data items
	 * (leaves with unaggregated values associated to the key)
	 * 
	 * @param ds
	 *            the data selection data model
	 * @param dataItemLeavesMap
	 *            map with keys = measure or category id and values = list of measure or category items (without aggregation)
	 * @throws GenerationException
	 */
	public ROLAPFilterAndRankExaminer(DataSelection ds, Map dataItemLeavesMap) throws GenerationException
	{
		// A null data selection is refused at once because examining it would fail anyway.
		if (ds == null)
		{
			throw new NullPointerException(IQDataServicesResourceBundle
				.getStringResource("ROLAPFilterAndRankExaminer.examineFilters.DataSelectionNull.txt"));
		}

		_dataItemLeavesMap = dataItemLeavesMap;
		_dataSelection = ds;
		_preAggregationCategoryFilters = new ArrayList();
		_postAggregationSubtotalFilters = new ArrayList();
		_postAggregationRowColumnFilters = new ArrayList();
		_rowColumnRank = null;
		_subTotalRankCategory = null;
		_subTotalRank = null;
		_measureInRank = null;
		_isSortDescending = false;

		// All filters and ranks are classified here once, so the getters only read the stored
		// results.
		examineFiltersAndRanks();

	}

	/**
	 * Are there any filters which can run at an unaggregated level
	 * 
	 * @return a non null list of business query filters
	 */
	public List getPreAggregationFilters()
	{
		return _preAggregationCategoryFilters;
	}

	/**
	 * Are there any filters that need to be post processed to evaluate?
	 * 
	 * @return a list of business query filter items
	 */
	public List getPostAggregationSubtotalFilters()
	{
		return _postAggregationSubtotalFilters;
	}

	/**
	 * Tuple based filters of the row and column axes
	 *
	 * @return list of instances of BusinessQueryDataBasedFilter which will be tuples
	 */
	public List getPostAggregationRowColumnFilters()
	{
		return _postAggregationRowColumnFilters;
	}

	/**
	 * Category of the subtotal rank
	 * 
	 * @param role
	 *            A null role ignores axis assumption
	 * @return a category defined by the axis
	 * @throws GenerationException
	 */
	public DataItem getSubtotalRankCategory(Role role) throws GenerationException
	{
		DataItem category = null;

		if (role == null || _subTotalRankCategory == null)
		{
			category = _subTotalRankCategory;
		}
		else
		{
			try {
                // The category is returned only when its role matches the requested axis;
                // otherwise null is returned, as if no rank existed.
                if (_dataSelection.getResultItemRole(_subTotalRankCategory).equals(role)) {
                    category = _subTotalRankCategory;
                }
            } catch (MetadataException e) {
                throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.UnableToRetrieveRole.txt"));
            }

		}

		return category;
	}

	/**
	 * Used for subtotal rank
	 * 
	 * @return a non-RC rank filter
	 */
	public DataItemRankFilter getSubtotalRankFilter()
	{
		return _subTotalRank;
	}

	/**
	 * Used for RC row column ranks
	 * 
	 * @return the RC rank filter
	 */
	public BusinessQueryRankFilter getRowColumnRankFilter()
	{
		return _rowColumnRank;
	}

	/**
	 * Sorts the effective filters into pre- and post-aggregation lists and looks for the single supported rank, either
	 * on the row and column axes or on a category.
	 * 
	 * @throws GenerationException
	 */
	private void examineFiltersAndRanks() throws GenerationException
	{
		// look for filters
		List filters = _dataSelection.getEffectiveFilters();
		Iterator iter = filters.iterator();
		while (iter.hasNext())
		{
			FilterItem filterItem = (FilterItem) iter.next();
			if (filterItem == null)
			{
				continue;
			}

			ExpressionInterface expression = filterItem.getExpression();

			// check if a tuple based filter
			if (expression instanceof DataBasedFilterExpression)
			{
				_postAggregationSubtotalFilters.add(filterItem);
				continue;
			}

			String havingOrWhere = SQLSASFilterExaminer.examineFilterExpression(_dataSelection, expression);
			// Only a WHERE classification runs before aggregation; HAVING and nth filters are
			// evaluated on aggregated values.
			if (havingOrWhere.equals("WHERE"))
			{
				_preAggregationCategoryFilters.add(filterItem);
			}
			else
			{
				// either a aggregated subtotal filter ("HAVING" scheme) or a rank (nth filter).. both case == post aggregated
				_postAggregationSubtotalFilters.add(filterItem);
			}
		}

		// look for ranks (TOP/BOTTOM n) and filters (TUPLE based filters)
        List<StepInterface> steps = _dataSelection.getSteps(Role.ROW);
        // Adds column steps to the list returned for the row axis, so row steps come first.
        steps.addAll(_dataSelection.getSteps(Role.COLUMN));
		for (StepInterface step : steps)
		{
			if (step instanceof BusinessQueryDataBasedFilter)
			{
				BusinessQueryDataBasedFilter tupleFilter = (BusinessQueryDataBasedFilter) step;
				_postAggregationRowColumnFilters.add(tupleFilter);
			}

			if (step instanceof BusinessQueryRankFilter)
			{
				// At most one rank is allowed across both axes and all categories; a second rank
				// of any kind fails.
				if (_rowColumnRank != null || _subTotalRank != null)
				{
					throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("ROLAPFilterAndRankExaminer.examineFilters.OnlyOneRankSupported.txt"));
				}
				_rowColumnRank = (BusinessQueryRankFilter) step;

				// get measure
				List diRepresentationList = _rowColumnRank.getRankQualifiers();
				Iterator iterator = diRepresentationList.iterator();
				while (iterator.hasNext())
				{
					ExpressionInterface member = (ExpressionInterface) iterator.next();
					// Only data item qualifiers count as the measure; tuple members are skipped,
					// and more than one measure fails.
					if (member instanceof DataItem)
					{
						if (_measureInRank != null)
						{
							throw new GenerationException(IQDataServicesResourceBundle
								.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.RankShouldHave1Measure.txt"));
                        }
						_measureInRank = (DataItem) member;
						// A rank order of "Top" sorts descending; any other value keeps ascending.
						if (_rowColumnRank.getRankOrder().equals("Top"))
						{
							_isSortDescending = true;
						}
					}
				}
				// at this point we should have exactly one measure in the qualifier list
				if (_measureInRank == null)
				{
					throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.RankShouldHave1Measure.txt"));
				}
			}
		}

		// A fresh builder information built from the same inputs gives the category list, whose
		// steps may hold a subtotal rank.
		ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(_dataSelection, _dataItemLeavesMap);
        List categories = rolapInfo.getCategoryItems();
		Iterator iter1 = categories.iterator();
		while (iter1.hasNext())
		{
			DataItem category = (DataItem) iter1.next();
			List rankSteps = category.getSteps();

			// get the rank from the category
			Iterator iterator = rankSteps.iterator();
			while (iterator.hasNext())
			{
				Object step = iterator.next();
				if (step instanceof DataItemRankFilter)
				{
					if (_subTotalRank != null || _rowColumnRank != null)
					{
						throw new GenerationException(IQDataServicesResourceBundle
							.getStringResource("ROLAPFilterAndRankExaminer.examineFilters.OnlyOneRankSupported.txt"));
					}
					_subTotalRank = (DataItemRankFilter) step;

					// save off the category
					_subTotalRankCategory = category;

					// get measure
					List measureList = _subTotalRank.getRankQualifiers();
					// exactly one measure is supported
					if (measureList.size() == 1 && measureList.get(0) instanceof DataItem)
					{
						_measureInRank = (DataItem) measureList.get(0);
						// isSortDesc
						if (_subTotalRank.getRankOrder() == 0)
						{// top
							_isSortDescending = true;
						}
					}
					else
					{
						throw new GenerationException(IQDataServicesResourceBundle
							.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.FilterShouldHave1Measure.txt"));
					}
				}
			}
		}
	}

	/**
	 * 
	 * @return true if we have subtotal filters that must be post-aggregated
	 */
	public boolean hasPostAggregatedSubtotalFilters()
	{
		return !getPostAggregationSubtotalFilters().isEmpty();
	}

	/**
	 * 
	 * @return true if we have RC filters that must be post-aggregated
	 */
	public boolean hasPostAggregatedRowColumnFilters()
	{
		return !getPostAggregationRowColumnFilters().isEmpty();
	}

	/**
	 * 
	 * @return list of categories used in the subtotal aggregated filter (example: Region = 'A' drives to one item in the
	 *         list, Product = 'B', Region = 'A' and Product='B' drives to two items in the list).
	 */
	public List getCategoriesFromSubtotalFilters()
	{
		Set categories = new LinkedHashSet();
		Iterator iter = _postAggregationSubtotalFilters.iterator();
		while (iter.hasNext())
		{
			FilterItem filter = (FilterItem) iter.next();
			if (filter == null)
			{
				continue;
			}
			// Each data based expression contributes the item it filters, and the set keeps each
			// category once in first seen order.
			List<DataBasedFilterExpression> dbfes = filter.getResources(DataBasedFilterExpression.class, 1);
			for (DataBasedFilterExpression dbfe : dbfes)
			{
				DataItem category = (DataItem) dbfe.getWhatToFilter();
				categories.add(category);
			}
		}

		List result = new ArrayList(categories);

		return result;
	}

	/**
	 * 
	 * @return the measure used in the aggregated rank measure
	 * @throws GenerationException
	 */
	public DataItem getMeasureInRank() throws GenerationException
	{
        return getMeasureInRank(null);
	}

	/**
	 * @param role
	 *            A null role ignores the role of the measure
	 * @return the measure used in the rank, if it has the given role
	 * @throws GenerationException
	 */
	private DataItem getMeasureInRank(Role role) throws GenerationException
	{
		DataItem measure = null;

		if (role == null || _measureInRank == null)
		{
			measure = _measureInRank;
		}
		else
		{
			try {
                // The measure is returned only when its role matches the requested one.
                if (_dataSelection.getResultItemRole(_measureInRank).equals(role)) {
                    measure = _measureInRank;
                }
            } catch (MetadataException e) {
                throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.UnableToRetrieveRole.txt"));
            }

		}

		return measure;
	}

	/**
	 * True => Descending sort
	 * 
	 * @return true if the rank sorts descending
	 */
	public boolean isSortDescending()
	{
		return _isSortDescending;
	}

	/**
	 * A rank on a subtotal
	 * 
	 * @param role
	 * @return true if role supported and a rank defined on subtotal
	 * @throws GenerationException
	 */
	public boolean hasSubTotalRank(Role role) throws GenerationException
	{
		return getSubtotalRankCategory(role) != null;
	}

	/**
	 * true if a RC rank over the qualifier column or row.
	 * 
	 * @param axisRole
	 * @return true => rank exists
	 * @throws GenerationException
	 */
	public boolean hasRowColumnRank(Role axisRole) throws GenerationException
	{
		// A row/column rank measure sits on the opposite axis, so a column query checks for a row
		// measure and the other way round.
		Role rankMeasureRole = axisRole.equals(Role.COLUMN) ? Role.ROW : Role.COLUMN;
		boolean hasRCRank = _rowColumnRank != null && getMeasureInRank(rankMeasureRole) != null;
		return hasRCRank;
	}

	/**
	 * true of RC or Subtotal rank
	 * 
	 * @param axisRole
	 * @return true if role supported and a RC or rank on subtotal is defined
	 * @throws GenerationException
	 */
	public boolean hasRank(Role axisRole) throws GenerationException
	{
		return hasSubTotalRank(axisRole) || hasRowColumnRank(axisRole);
	}

}
