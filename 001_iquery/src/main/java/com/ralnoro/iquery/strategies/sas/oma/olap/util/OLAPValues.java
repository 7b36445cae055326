package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Gathers, for one query, the OLAP details of each result item: names, all member, visibility,
 * access and format. It also sorts the query's filters into MDX filters, DDL filters and slicers.
 * Values are keyed by label together with the expression or structure, so any lookup must use an
 * equivalent item.
 */
public class OLAPValues {

	private static final Object _lock = new Object();
	private String _measureName = null;
	private DataSelection _dataSelection;
	private List _resultItemLabels = new ArrayList();

	private OLAPServerUtilities _olapServerUtil = null;

	/** the businessModel data structure **/
	private BusinessModel _businessModel;
	/** metadata interface object **/
	private MetadataInterface _metadataInterface = null;
	/**
	 * flag to identify whether the result items contain a time dimension or not
	 **/
	private boolean _isTimePresent = false;
	/** Holds the OLAP values of each data item **/
	private Map _olapValuesAppliedForEachDataItem;
	/** Holds Lists for different usage **/
	private OLAPGeneratedCollection _olapGeneratedLists = null;
	/** List of filter expressions associated with each DataItem **/
	private IdentityList _filterListOfDataItem;
	/** List of the resultItems **/
	private List _resultItems;
	/** Name of the time hierarchy that is present **/
	private String _timeHierName, _timeHierUName = null;
	/** Name of top level of the time hierarchy **/
	private String _timeTopLevelName;
	/** logging variable **/
	private static final Logger _logger = Logger.getLogger(OLAPValues.class);
	/** Constant used for logging the MetadataException errors **/
	private static final Level ERROR_LEVEL = Level.ERROR;

	/**
	 * Constructor to initialize and store all the OLAP related values into the
	 * Map _olapValuesAppliedForEachDataItem
	 * 
	 * @param metaI
	 *            Reference to the MetadataInterface object
	 * @param resultItems
	 *            List representing the select list
	 * @param model
	 *            Reference to the DataSelection object representing a single
	 *            query
	 * @throws GenerationException
	 */
	public OLAPValues(MetadataInterface metaI, List resultItems,
			DataSelection model) throws GenerationException {
		 this._dataSelection = model;

		String cubeName = OLAPConnectionInfoUtil.getCubeName(model);

		 try {
		_resultItems = resultItems;

		_olapValuesAppliedForEachDataItem = new HashMap();
		 this._businessModel = this._dataSelection.getBusinessModel();
		 this._olapGeneratedLists = new OLAPGeneratedCollection();

			if (this._businessModel == null) {
				 this._businessModel = this._dataSelection.getBaseModel();
			}
			 this._measureName = MDXGenerationUtil.getLocalMeasure(
					this._businessModel,
					metaI);
			 this._olapServerUtil = OLAPServerUtilities.getInstance();

			// This check runs after the measure name and the server utility have been set up. A
			// null interface still ends construction with an error.
			if (metaI == null) {

				String[] msgArgs = {
						cubeName,
						model.getIdentityString(),
						IQDataServicesResourceBundle
								.getStringResource("OLAPConnectionInfoUtilBadMetaI.txt") };
				ArrayMessageFormatter formatter = new ArrayMessageFormatter(
						2, msgArgs);
				throw new GenerationException(formatter);
			}

			 this._metadataInterface = metaI;

			 // The server utility is a shared instance, so this replaces its metadata interface
			 // for every later user of it.
			 this._olapServerUtil.setMetadataInterace(metaI);
		} catch (IQueryServicesException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new GenerationException(e.getLocalizedMessage());
		}

		/*
		 * Fill the ArrayList of result labels to be used while validating and
		 * marking as orphan for the applied filters in WHERE clause of the MDX
		 */
		Iterator resultItemIterator = resultItems.iterator();
		while (resultItemIterator.hasNext()) {
			final DataItem resultItem = (DataItem) resultItemIterator.next();
			if (resultItem != null) {
				// retrieve the information from that dataItem
				final String checkLabel = resultItem.getLabel();
				// Update result labels array--used in validation of applied
				// filters
				_resultItemLabels.add(checkLabel);
			}
		}
		// Filters must be built before the result items. isAllMemberAccessible relies on the DDL
		// filter list filled here to treat a filtered item as accessible.
		buildFilterLists(cubeName);
		// build all the components used in OLAP, like allItem, isAccessible,
		// isVisible, mdxVariable, format and filter values etc.
		buildOLAPDataItemComponents(_resultItems,
				_olapValuesAppliedForEachDataItem, true, cubeName);

	}

	/**
	 * Resets the Filter stored for each result item, then empties the maps and lists. Afterwards
	 * lookups return "" and the has-value checks return false.
	 */
	public void release() {
		/*
		 * Iterate through each result item so that the Filter object stored
		 * for it is reset.
		 */
		Iterator resultItemIterator = _resultItems.iterator();
		while (resultItemIterator.hasNext()) {
			DataItem resultItem = (DataItem) resultItemIterator.next();
			Object object = getOLAPValue(resultItem, OLAPItemType.FILTER);
			// getOLAPValue returns "" when there is no entry, so the instanceof check skips items
			// that have no stored filter.
			if (object != null && object instanceof Filter) {
				Filter filterObj = (Filter) object;
				filterObj.reset();
			}
		}
		_olapValuesAppliedForEachDataItem.clear();
		_resultItemLabels.clear();
		_olapGeneratedLists.release();
	}
	

	/**
	 * Method used for retrieving the measure label present in the select list of
	 * the stored process
	 * 
	 * @return the measure label present in the select list
	 */
	public String getMeasureCaption() {
		return _measureName;
	}

	/**
	 * This function will return only DDL filters the MDX WHERE clause will have
	 * only MDX filters...MDX will use MDX based query expression based on level
	 * types such as Members, Predicate etc.,
	 */
	public static List getDDLFilterList(DataSelection model)
			throws GenerationException {
		List filterListForDDL = new ArrayList();
		for (Iterator it = model.getEffectiveFilters().iterator(); it.hasNext();) {
			final FilterItem filterItemDefinition = (FilterItem) it.next();
			String filterId = "";
			try {
				filterId = filterItemDefinition.getID();
			} catch (InvalidIDException e) {

				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(e.getLocalizedMessage(), e);
				}
				throw new GenerationException(e.getLocalizedMessage());
			}
			boolean isOldByGroup = false;
			// Fetch expression from filter
			final ExpressionInterface filterExpression = filterItemDefinition
					.getExpression();
			// Follows references down to a base data item. If the compared expression is not a
			// data item, generation stops.
			DataItem filterDataItem = null;
			if (filterExpression instanceof BaseFilterExpression) {

				final BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
				ExpressionInterface whatToCompare = baseFilter
						.getWhatToCompare();

				// Try to get dataItem from whatToCompare
				while (whatToCompare instanceof DataItemReference) {
					filterDataItem = ((DataItemReference) whatToCompare)
							.getBaseDataItem();
					whatToCompare = filterDataItem;
				}
				if (whatToCompare instanceof DataItem) {
					filterDataItem = (DataItem) whatToCompare;
				}
				if (filterDataItem == null) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(it.toString());
					}
					final GenerationException e = new GenerationException(
							IQDataServicesResourceBundle
									.getStringResource("OLAPValuesBadType.txt"));
					throw e;
				}
				if (filterExpression instanceof MemberFilterExpression) {
					isOldByGroup = MDXGenerationUtil
							.isOldByGroupExpression(filterExpression, model,
									filterId, filterItemDefinition);
				}

				// Slicer filters and old by-group filters are skipped, so this list matches the
				// DDL filters that buildFilterLists records for the same model. The one exception
				// is business-group member filters, which fall through all branches unchanged.
				if (filterExpression instanceof SlicerFilterExpression
						|| isOldByGroup) {
					continue;
				}
				if (filterExpression instanceof MemberFilterExpression
						&& !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {
					filterListForDDL
							.add(((MemberFilterExpression) filterExpression)
									.toString());
				} else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
					filterListForDDL
							.add(((TimeFilterFirstLastPeriodsExpression) filterExpression)
									.toString());
				} else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
					filterListForDDL
							.add(((TimeFilterNParallelPeriodsExpression) filterExpression)
									.toString());
				} else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
					filterListForDDL.add(((TimeFilterNPeriodsExpression) filterExpression)
									.toString());
				} else if (filterExpression instanceof TimeRangeFilterExpression) {
					filterListForDDL.add(((TimeRangeFilterExpression) filterExpression).toString());
				}
			}
		}
		return filterListForDDL;
	}

	/**
	 * Build lists for different purposes
	 * 
	 * @param cubeName
	 *            The name of the cube. Ex., if the datasource referenced within
	 *            this stored process is "Vendor Product (Cube)" then the
	 *            parameter will be equal to "Vendor Product"
	 * @throws GenerationException
	 */
	private void buildFilterLists(String cubeName) throws GenerationException {
		_filterListOfDataItem = new IdentityList();
		for (final Iterator it = _dataSelection.getEffectiveFilters()
				.iterator(); it.hasNext();) {
			final FilterItem filterItemDefinition = (FilterItem) it.next();
			String filterId = "";
			try {
				filterId = filterItemDefinition.getID();
			} catch (InvalidIDException e) {

				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(e.getLocalizedMessage(), e);
				}
				throw new GenerationException(e.getLocalizedMessage());
			}
			boolean isOldByGroup = false;
			// Fetch expression from filter
			final ExpressionInterface filterExpression = filterItemDefinition
					.getExpression();
			DataItem filterDataItem = null;
			DataItem actualDataItem = null;
			Role role = null;
			try {
				if (filterExpression instanceof BaseFilterExpression) {
					final BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;

					ExpressionInterface whatToCompare = baseFilter
							.getWhatToCompare();
					// Follows references down to their base data item. Only the first role found
					// along the chain is kept, checking each reference before the item it points
					// to.
					while (whatToCompare instanceof DataItemReference) {
						if (role == null) {
							role = _dataSelection
									.getResultItemRole((DataItemReference) whatToCompare);
						}
						filterDataItem = ((DataItemReference) whatToCompare)
								.getBaseDataItem();
						whatToCompare = filterDataItem;
						if (role == null) {
							role = _dataSelection
									.getResultItemRole(filterDataItem);
						}
					}
					if (!(whatToCompare instanceof DataItem)) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(filterExpression.toString());
						}

						final GenerationException e = new GenerationException(
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesBadType.txt"));
						throw e;
					}

					filterDataItem = (DataItem) whatToCompare;
					if (role == null) {
						role = _dataSelection.getResultItemRole(filterDataItem);
					}
					// This cast needs the filter's compared expression to be a DataItem itself. A
					// DataItemReference is a DataItem, so references also pass.
					actualDataItem = (DataItem) baseFilter.getWhatToCompare();
					if (filterDataItem == null || actualDataItem == null) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(filterExpression.toString());
						}
						final GenerationException e = new GenerationException(
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesBadType.txt"));
						throw e;
					}

					// If we don't find the dataItem roles, try this way
					if (role == null) {
						for (Iterator itRole = _dataSelection.getResultItems()
								.iterator(); itRole.hasNext();) {
							DataItem candidate = (DataItem) itRole.next();
							String filterLabel = filterDataItem.getLabel();
							final String itemLabel = candidate.getLabel();
							if (filterLabel.equalsIgnoreCase(itemLabel)) {
								role = _dataSelection
										.getResultItemRole(candidate);
								break;
							}
						}
					}
					if (filterExpression instanceof MemberFilterExpression) {
						isOldByGroup = MDXGenerationUtil
								.isOldByGroupExpression(filterExpression,
										_dataSelection, filterId,
										filterItemDefinition);
					}
				}
				// Slicer and business-group filters, along with old by-group member filters, go
				// only to the slicer set, keyed by label, and to the MDX filter list. They never
				// enter the DDL lists.
				if (filterExpression instanceof SlicerFilterExpression
						|| filterExpression instanceof BusinessGroupMemberFilterExpression) {
					final BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
					final ExpressionInterface whatToCompare = baseFilter
							.getWhatToCompare();
					_olapGeneratedLists.setValue(
							OLAPItemType.SLICER,
							((DataItem) whatToCompare).getLabel(), null);
					_olapGeneratedLists.setValue(
							OLAPItemType.MDXFILTERS, filterItemDefinition, null);
				} else if (isOldByGroup) {
					final BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
					final ExpressionInterface whatToCompare = baseFilter
							.getWhatToCompare();
					_olapGeneratedLists.setValue(
							OLAPItemType.SLICER,
							((DataItem) whatToCompare).getLabel(), null);
					_olapGeneratedLists.setValue(
							OLAPItemType.MDXFILTERS, filterItemDefinition, null);
				} else if (filterExpression instanceof MemberFilterExpression
						&& !(filterExpression instanceof BusinessGroupMemberFilterExpression)
						|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression
						|| filterExpression instanceof TimeFilterNParallelPeriodsExpression
						|| filterExpression instanceof TimeFilterNPeriodsExpression
						|| filterExpression instanceof TimeRangeFilterExpression) {
					_olapGeneratedLists.setValue(
							OLAPItemType.DDLFILTERS, filterItemDefinition, null);

					if (filterExpression instanceof BaseFilterExpression) {

						if (filterDataItem != null) {
							_olapGeneratedLists.setValue(
									OLAPItemType.DDLDATAITEMS, filterId,
									filterDataItem);
							// Add to the list used to determine if DDL has applied
							_filterListOfDataItem.add(filterDataItem
									.getExpression());
							_olapGeneratedLists
									.setValue(
											OLAPItemType.DDLEXPRESSION,
											filterDataItem
													.getLabel(),
											filterExpression);
						}

						if (filterDataItem != null && actualDataItem != null) {
							// get OLAP information on Filters that are NOT
							// present in the select list
							boolean doesFilterHaveSelectedDataItem = getOLAPInfoOnOrphanedFilter(
									_resultItems, filterDataItem, cubeName);
							boolean totalOn = false;
							// A filter item is totaled when its role uses AXISTOTAL, ALLTOTAL or
							// GRANDTOTAL, when the role is background or hidden, or when the item
							// is not in the select list. Negated filters are never recorded as
							// totaled, and their expression is not linked to a data item.
							if (role != null) {
								if (_dataSelection.getTotalType(role)
										.equalsIgnoreCase(
												"AXISTOTAL")
										|| _dataSelection
												.getTotalType(role)
												.equalsIgnoreCase(
														"ALLTOTAL")
										|| _dataSelection
												.getTotalType(role)
												.equalsIgnoreCase(
														"GRANDTOTAL")) {
									totalOn = true;
								}
								if (!totalOn
										&& (role.equals(Role.BACKGROUND) || role
												.equals(Role.HIDDEN))) {
									totalOn = true;
								}
							}
							if (!totalOn && !doesFilterHaveSelectedDataItem) {
								totalOn = true;
							}
							final BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
							if (totalOn && !baseFilter.isNegated()) {
								_olapGeneratedLists
										.setValue(
												OLAPItemType.DDLDATAITEMTOTALED,
												baseFilter.getWhatToCompare(),
												null);
							}
							if (!baseFilter.isNegated()){
								//only set value if not negated
							_olapGeneratedLists.setValue(
									OLAPItemType.DDLFILTEREXPRESSIONTOTALED,
									filterExpression, filterDataItem);
							}
						}
					} else {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(filterExpression.toString());
						}
						final GenerationException e = new GenerationException(
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesBadType.txt"));
						throw e;
					}
				} else {
					_olapGeneratedLists
							.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition, null);
				}
			} catch (MetadataException e) {
				MDXGenerationUtil.applyDebugStatement(filterItemDefinition
						.toString() + filterExpression.toString(), getClass());


				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(e.getLocalizedMessage(), e);
				}
				throw new GenerationException(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Method used for getting OLAP information on a filtered Data factory that
	 * is present in the List but it is not selected
	 * 
	 * @param resultItems
	 *            List representing the select list
	 * @param filterDataItem
	 *            dataItem with which the actual dataItem is associated in the
	 *            filter
	 * @param cubeName
	 *            The name of the cube. Ex., if the datasource referenced within
	 *            this stored process is "Vendor Product (Cube)" then the
	 *            parameter will be equal to "Vendor Product"
	 * @throws GenerationException
	 */
	private boolean getOLAPInfoOnOrphanedFilter(List resultItems,
			DataItem filterDataItem, String cubeName) throws GenerationException {

		/*
		 * First check whether the Filter used in Where clause of MDX is present
		 * in the select list or not
		 */
		boolean foundMatchingDataItem = isDataItemOrphaned(filterDataItem
				.getLabel());

		/*
		 * If Filter expression used in the WHERE clause is not one of the
		 * select columns then
		 */
		if (!foundMatchingDataItem) {
			/*
			 * Create a single-element List of that Filter expression
			 */
			List orphanedInOlapValuesAppliedForEachDataItem = new ArrayList();
			orphanedInOlapValuesAppliedForEachDataItem.add(filterDataItem);
			/*
			 * Pass that single-element List to buildOLAPDataItemComponents()
			 * method to retrieve and store OLAP information for this dataItem to
			 * this class's Map _olapValuesAppliedForEachDataItem
			 */
			buildOLAPDataItemComponents(
					orphanedInOlapValuesAppliedForEachDataItem,
					_olapValuesAppliedForEachDataItem, false, cubeName);

		}
		return foundMatchingDataItem;
	}

	/**
	 * Build different items and store all OLAP related values into the Map
	 * olapValuesAppliedForEachDataItem
	 * 
	 * 
	 * @param resultItems
	 *            List representing the select list
	 * @param olapValuesAppliedForEachDataItem
	 *            the Map used by this class to store each dataItem with the
	 *            corresponding OLAP specific information (for example, isVisible
	 *            and isAccessible etc.,) that has been gathered from all the
	 *            cube sources by querying the metadata interface
	 * @param checkAccessible
	 *            flag used to indicate whether the isAccessible flag must be set
	 *            for the OLAP-specific data item
	 * @param cubeName
	 *            The name of the cube. Ex., if the datasource referenced within
	 *            this stored process is "Vendor Product (Cube)" then the
	 *            parameter will be equal to "Vendor Product"
	 * @throws GenerationException
	 */
	public void buildOLAPDataItemComponents(List resultItems,
			Map olapValuesAppliedForEachDataItem, boolean checkAccessible,
			String cubeName) throws GenerationException {

		Iterator resultItemIterator = resultItems.iterator();
		// Starts empty on every call, so counters only separate duplicate labels within one list.
		// An orphaned filter item built on its own always gets counter 1.
		Map prefixMap = new HashMap();
		DataItem resultItem = null;
		while (resultItemIterator.hasNext()) {
			try {
				resultItem = (DataItem) resultItemIterator.next();
				final StringBuilder preFilterDataItemLabel = new StringBuilder(
						500);
				if (resultItem != null) {
					// retrieve the information from that dataItem
					final String checkLabel = resultItem.getLabel();

					// Counts how many items in this call share a label. The first item with a
					// label gets counter 1, and each later one gets the next number, so three
					// items labelled "Sales" get 1, 2 and 3. The counter is passed to setMDXLabel
					// as the column number. It is stored as a String and parsed back here, so
					// prefixMap must only ever hold decimal text.
					boolean foundLabel = prefixMap.containsKey(checkLabel);
					final Filter filter = new Filter();
					filter.setCubeName(cubeName);
					int counter = 1;
					if (foundLabel) {
						final String counterText = (String) prefixMap
								.get(checkLabel);
						counter = Integer.parseInt(counterText);
						counter++;
					}
					prefixMap.put(checkLabel, Integer.toString(counter));
					int dimType = 1;
					final ExpressionInterface expression = resultItem
							.getExpression();

					MDXGenerationUtil.applyDebugStatement("OLAP values are being retrieved: ", getClass());
					MDXGenerationUtil.applyDebugStatement(expression.toString(), getClass());

					// get the name of the hierarchy of the respective dataItem
					String hierName = _measureName;
					OLAPGeneratedItem olapItemResultItem = new OLAPGeneratedItem(_dataSelection, resultItem, _measureName);

					// Check if measure is present
					boolean isResultItemMeasure = olapItemResultItem.isMeasure();
                    String dName = _measureName;
					if (!isResultItemMeasure) { // select list might not contain
						// measure

						hierName = BusinessQueryOLAPUtil.getHierarchyName(
								this._businessModel, resultItem);

						// if the expression of the selected data item is
						// hierarchy then get the dimension name of the hierarchy
						if (expression instanceof Hierarchy) {
							filter.setHierarchyName(((Hierarchy) expression)
									.getHierarchyName());

						}
						// if the expression of the selected data item is
						// NamedSet then get the owning hierarchy of the NamedSet
						else if (expression instanceof OMANamedSet) {
							final OMANamedSet namedSet = (OMANamedSet) expression;
							// Get the owning Hierarchy
								final Hierarchy hierarchy = namedSet
										.getOwningHierarchy();
							hierName = hierarchy.getHierarchyName();
							filter.setHierarchyName(hierName);

						} else if (expression instanceof OMACalculatedMember) {
								final OMACalculatedMember calcMem = (OMACalculatedMember) expression;
								final String uniqueName = calcMem
										.getUniqueName();
							hierName = calcMem.getOwningHierarchy()
										.getHierarchyName();
							filter.setUniqueMemberName(uniqueName);
						}
						dName = BusinessQueryOLAPUtil.getDimensionName(
								this._dataSelection.getBusinessModel(),
								resultItem);
					}

					// get the physical structure of the collected dataItem from businessModel
					OlapItem resultOLAPItem = BusinessQueryOLAPUtil
							.getOlapItem(resultItem);

					// hierName will be null for those DataItems with
					// resourceAwareStringExpression and will have some values
					// for Hierarchy
					if (hierName == null && resultOLAPItem != null
							&& resultOLAPItem instanceof Hierarchy) {
						hierName = ((Hierarchy) resultOLAPItem)
								.getHierarchyName();
					}
					// If this is a Named Set, then use the Hierarchy for the MDX storage
					else if (hierName == null && resultOLAPItem != null
							&& resultOLAPItem instanceof NamedSet) {
						final OMANamedSet namedSet = (OMANamedSet) resultOLAPItem;
						// Get the owning Hierarchy
							final Hierarchy hierarchy = namedSet
									.getOwningHierarchy();
						hierName = hierarchy.getHierarchyName();
					}

					else if (hierName == null && resultOLAPItem != null
							&& resultOLAPItem instanceof CalculatedMember) {
						final CalculatedMember calcMem = (CalculatedMember) resultOLAPItem;
						try {
							hierName = calcMem.getOwningHierarchy()
									.getHierarchyName();
						} catch (MetadataException ex) {
							if (_logger.isEnabledFor(ERROR_LEVEL)) {
								_logger.error(ex.getLocalizedMessage(), ex);
							}
						}
					}

					// Get the unique name in MDX format based on the DataItem type
					String uniqueName = getUniqueName(resultItem,
							olapItemResultItem);
					// Builds the prefilter label from a hierarchy part followed by a bracketed
					// dimension part. A hierarchy name of "Time" and a dimension of "Date" give
					// "Time.[Date]". An empty hierarchy name adds nothing, so the label then
					// starts with ".[". When hierName is null, a non-measure falls back to its
					// unique name; the last branch covers a measure whose hierName ended up null.
					if (hierName != null) {
						if (hierName.length() > 0) {
							preFilterDataItemLabel.append(hierName);
						}
					} else if (hierName == null && !isResultItemMeasure) {
						preFilterDataItemLabel.append(uniqueName);
					} else {
						preFilterDataItemLabel.append(_measureName);
					}

					String resultItemLabel = resultItem.getLabel();
                    olapItemResultItem.setValue(OLAPItemType.LABEL, resultItemLabel);
                    olapItemResultItem.setValue(OLAPItemType.NAME, resultItemLabel);
					// get the dimension present in DataItem
					String dimensionLabel = getMemberLabel(resultItem);

					filter.setDimensionName(dimensionLabel);
					// if expression of DataItem is ResourceAwareStringExpression
					// then second part is note needed to add because it will be
					// there in the ResourceAwareStringExpression, otherwise
					// prefilter label gets wrong format
					if (expression instanceof ResourceAwareStringExpression) {
						if (null == dName) {
							if (dimensionLabel.length() > 0
									&& !isResultItemMeasure) {
								preFilterDataItemLabel.append(".[").append(
										dimensionLabel).append("]");
							}
						} else {
							if (dName.length() > 0 && !isResultItemMeasure) {
								preFilterDataItemLabel.append(".[")
										.append(dName).append("]");
								olapItemResultItem.setValue(OLAPItemType.DIMNAME,
										dName);
							}
						}
					} else {
						olapItemResultItem.setValue(OLAPItemType.DIMNAME,
								dimensionLabel);
						if (dimensionLabel.length() > 0 && !isResultItemMeasure) {
							preFilterDataItemLabel.append(".[")
									.append(dimensionLabel).append("]");
						}
					}
					olapItemResultItem.setValue(OLAPItemType.PREFILTERLABEL,
							preFilterDataItemLabel.toString());

					// A resource-aware expression's member label is stored as it is, while every
					// other kind is wrapped in square brackets. Code that reads MEMBERNAME sees
					// both forms.
					if (expression instanceof ResourceAwareStringExpression) {
						olapItemResultItem.setValue(OLAPItemType.MEMBERNAME,
								dimensionLabel);
					} else {
						olapItemResultItem.setValue(OLAPItemType.MEMBERNAME, "["
								+ dimensionLabel + "]");
					}

					// check for uniqueName field being null, if null then throw
					// an error
					if (uniqueName == null) {
						final Object[] msgArgs = {
								expression.toString(),
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesNullUniqueName.txt") };
						final ArrayMessageFormatter formatter = new ArrayMessageFormatter(
								2, msgArgs);
						final GenerationException e = new GenerationException(
								formatter);
						throw e;
					}
					// sets the unique name of the dataItem
					olapItemResultItem.setValue(OLAPItemType.UNIQUENAME, uniqueName);

					// get ALL item
					String allMember = null;
					Hierarchy physHierarchy = null;
					if (expression instanceof Hierarchy) {
						physHierarchy = (Hierarchy) expression;
					} else if (expression instanceof OMANamedSet) {
						final OMANamedSet namedSet = (OMANamedSet) expression;
						physHierarchy = namedSet.getOwningHierarchy();
					} else if (expression instanceof OMACalculatedMember) {
						final OMACalculatedMember calcMem = (OMACalculatedMember) expression;
						physHierarchy = calcMem.getOwningHierarchy();
					} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
						// we are in case where the member is a level but shall
						// still be have All-member;
						// here we are using the first hierarchy
						// in owning dimension of owning level...
						physHierarchy = null;
						final com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) expression;
						final List hier = physLevel.getOwningDimension()
								.getHierarchies();
						if (hier.size() > 0) {
							physHierarchy = (Hierarchy) hier.get(0);
						}
					} else if (expression instanceof Dimension) {
						// we are in case that the member is a dimension but
						// shall still be have All-member;
						// here we are using the first hierarchy in owning
						// dimension...
						physHierarchy = null;
						final Dimension physDim = (Dimension) expression;
						final List hier = physDim.getHierarchies();
						if (hier.size() > 0) {
							physHierarchy = (Hierarchy) hier.get(0);
						}
					}
					if (physHierarchy != null) {
						allMember = physHierarchy.getAllMember();
					}
					// Items without a physical hierarchy, and hierarchies without an all member,
					// get the literal "All". OLAPResourceAwareStringExpression items are the
					// exception: they keep a null ALL value, and getOLAPValue later returns that
					// as "".
					if (allMember == null
							&& !(expression instanceof OLAPResourceAwareStringExpression)) {
						allMember = "All";
					}

					olapItemResultItem.setValue(OLAPItemType.ALL, allMember);

					// check whether all member is present in the DataItem
					boolean isAccessible = true;
					// Only plain dimensional items are checked against the OLAP server, and only
					// when checkAccessible is true. That flag is true for the select list and
					// false for orphaned filter items. Every skipped item is recorded as
					// accessible.
					if (!(expression instanceof ResourceAwareStringExpression)
							&& !(expression instanceof TimeExpressionMeasure)
							&& !(expression instanceof FractionOfTotalExpression)
							&& !isResultItemMeasure && checkAccessible) {

						isAccessible = isAllMemberAccessible(filter, resultItem);
					}

					olapItemResultItem.setValue(OLAPItemType.ISACCESSIBLE,
                            MDXGenerationUtil
							.BooleanValue(isAccessible));

					boolean isVisible = true;
					// get type of the DataItem
					final Role role = _dataSelection
							.getResultItemRole(resultItem);
					// An item with no role, or a role that is not an output result role, is
					// recorded as not visible.
					if (role != null) {
						if (!Role.isOutputResultRole(_dataSelection, role)) {
							isVisible = false;
						}
					} else {
						isVisible = false;
					}
					// get visibility of resultItem
					olapItemResultItem.setValue(OLAPItemType.ISVISIBLE,
                            MDXGenerationUtil
							.BooleanValue(isVisible));
					olapItemResultItem.setValue(OLAPItemType.FILTER, filter);

					// A measure's LABEL and NAME overwrite the values set from the item label
					// above, so the caption and the measure name win. A calculated measure also
					// replaces the unique name computed earlier.
					if (expression instanceof Measure) {

						if (resultOLAPItem != null
								&& resultOLAPItem instanceof OMACalculatedMeasure) {
							uniqueName = resultOLAPItem.getUniqueName();
							olapItemResultItem.setValue(OLAPItemType.UNIQUENAME,
                                    uniqueName);
						}
						// format information for measure is retrieved from the measure expression
						final Measure meas = (Measure) expression;
						final String measureDimensionLabel = meas
								.getMeasureCaption();
						final String name = meas.getMeasureName();
						olapItemResultItem.setValue(OLAPItemType.LABEL,
                                measureDimensionLabel);
                        olapItemResultItem.setValue(OLAPItemType.NAME, name);
						olapItemResultItem.setValue(OLAPItemType.FORMAT,
								meas.getSasFormat());

					} else {
						/*
						 * Sets the hierarchy name of the DataItem
						 * 
						 * Note: If hierName is null, then it means DataItem is
						 * based on ResourceAwareStringExpression, those items
						 * should use uniqueName
						 */
						if (hierName == null) {
							olapItemResultItem.setValue(OLAPItemType.HIERNAME,
									uniqueName);
						} else {
							olapItemResultItem.setValue(OLAPItemType.HIERNAME,
									hierName);
						}
						// check whether selected DataItem is Time, either as
						// a hierarchy or as a ResourceAwareStringExpression
						if (expression instanceof OMAHierarchy
								&& !this._isTimePresent) {
							final OMAHierarchy timeHierarchy = (OMAHierarchy) expression;

							final Dimension omaD = timeHierarchy
									.getOwningDimension();
							// checks for the type of the dimension
								dimType = omaD.getDimensionType();

								// the dimension dataItem is time--update the
								// OLAPInformation for this dataItem
							if (dimType == 0) {
								_isTimePresent = true;
								// Both fields start as the hierarchy unique name.
								// buildTimeHierarchyName then extends _timeHierUName with the top
								// level name, while _timeHierName keeps the plain hierarchy name.
								_timeHierUName = timeHierarchy.getHierarchyUniqueName();
                                _timeHierName = timeHierarchy.getHierarchyUniqueName();
								// Assumes that in the naming, it follows OLAP
								// server semantics and not our function API
								buildTimeHierarchyName(false, timeHierarchy, _timeHierName,
										cubeName);
							}

						} else if (expression instanceof ResourceAwareStringExpression
								&& !this._isTimePresent) {
							dimType = BusinessQueryOLAPUtil.getDimensionType(
									resultItem, expression);

							// the dimension dataItem is time--update the
							// OLAPInformation for this dataItem
							if (dimType == 1) {
								_isTimePresent = true;
								_timeHierName = BusinessQueryOLAPUtil
										.getHierarchyName(
												resultItem.getBusinessModel(),
												resultItem);
								buildTimeHierarchyName(true, null,
										_timeHierName, cubeName);
							}
						}
					}

					// store the OLAP values of this dataItem
					olapValuesAppliedForEachDataItem.put(getKey(resultItem),
							olapItemResultItem);

					// This must run after the put above. setMDXLabel reads UNIQUENAME from the
					// same item object and adds MDXVARIABLE and ISFORMATDIFFERENCE to it.
					setMDXLabel(expression, resultItem,
							resultItem.getStructure(),
							_dataSelection.getResultItemRole(resultItem),
							counter, olapItemResultItem);
				}
			} catch (MetadataException e) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(e.getLocalizedMessage(), e);
				}
				throw new GenerationException(e.getLocalizedMessage());
			}

		}
	}

	/**
	 * Method is used for retrieving the time information like time hierarchy
	 * name and name of the top most level and storing it in this object
	 * 
	 * @param isTimeRASE
	 *            indicate if the time dimension comes from an RASE
	 * @param timeHierarchy
	 *            the time hierarchy, used when the time dimension does not
	 *            come from an RASE
	 * @param timeHierName
	 *            Hierarchy name
	 * @param cubeName
	 *            The name of the cube. Ex., if the datasource referenced within
	 *            this stored process is "Vendor Product (Cube)" then the
	 *            parameter will be equal to "Vendor Product"
	 * @throws GenerationException
	 */
	private void buildTimeHierarchyName(boolean isTimeRASE,
			Hierarchy timeHierarchy, String timeHierName, String cubeName)
			throws GenerationException {
		try {
			if (!isTimeRASE) {
				// A missing hierarchy is only logged, and the time names stay as they were. A
				// hierarchy with no levels, in contrast, stops generation.
				if (timeHierarchy == null) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						final Object[] msgArgs = {
								timeHierName,
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesNullLevel.txt") };
						final ArrayMessageFormatter formatter = new ArrayMessageFormatter(
								2, msgArgs);
						_logger.error(formatter.toString());
					}
					return;
				}
				final List levels = timeHierarchy.getLevels();

				if (levels.size() == 0) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(timeHierarchy.toString());
					}
					final GenerationException e = new GenerationException(
							IQDataServicesResourceBundle
									.getStringResource("OLAPValuesNullLevel.txt"));
					throw e;
				}

				// The first level is the top one unless it is an All level. In that case the
				// second level is used when one exists. A hierarchy whose only level is an All
				// level keeps that level.
				com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels
						.get(0);
				// Setting appropriate timeTopLevelName when [All] is present
				// on the top level--need to check if [All] is present--will
				// actually take the second index to get the top level name
				if (topLevel instanceof AllLevel && levels.size() >= 2) {
					topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels
							.get(1);
				}
				final StringBuilder topBuff = new StringBuilder(400);
				// Appends the level name to the hierarchy unique name. A unique name of "[Time]"
				// with level "Year" gives "[Time].[Year]". This result becomes both the hierarchy
				// unique name and the top level name.
				topBuff.append(_timeHierUName).append(".[")
						.append(topLevel.getLevelName()).append("]");
				_timeHierUName = topBuff.toString();
				_timeTopLevelName = _timeHierUName;
			} else // RASE scenario
			{
				// Need to translate the name into a label
				Filter filter = new Filter();
				filter.setCubeName(cubeName);
                filter.setUniqueHierarchyName(timeHierName);
				LevelInterface[] levelInterfaces = null;
				// Calls on the shared metadata interface are serialized on one lock that is shared
				// across all instances.
				synchronized (_lock) {
					levelInterfaces = _metadataInterface.getLevels(filter);
				}
				if (null == levelInterfaces) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(filter.toString());
					}
					final GenerationException e = new GenerationException(
							IQDataServicesResourceBundle
									.getStringResource("OLAPValuesNullLevel.txt"));
					throw e;

				}
				// remember to take account the all member...
				if (levelInterfaces.length > 1) {
					_timeTopLevelName = levelInterfaces[1].getUniqueName();
					_timeHierUName = _timeTopLevelName;
				}
			}
		} catch (MetadataException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new GenerationException(e.getLocalizedMessage());
		} catch (OLAPException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new GenerationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Method used for checking the format difference between the SAS format
	 * present in metadata and the format retrieved from the OLAP source
	 * 
	 * @param resultItem
	 *            dataItem used for retrieving the SAS format from the metadata
	 * @param mdxVariable
	 *            object in which the custom label flag and format is set
	 * @param counter
	 *            column number
	 * @return true, if the sas format is not matching with the format provided
	 *         by OLAPSource else return false
	 * @throws GenerationException
	 */
	private boolean checkFormat(DataItem resultItem, MDXVariable mdxVariable,
			int counter, OLAPGeneratedItem olapGeneratedItem)
			throws GenerationException {
		boolean formatDifference = false;
		String formatInCube = getMeasureFormat(resultItem);
		String formatInMap = resultItem.getFormat();

		// When the item has no format of its own there is nothing to enforce, so the method
		// reports no difference whatever the cube holds.
		if (null == formatInMap || formatInMap.trim().length() == 0) {
			return formatDifference; // if no format in map, do not do anything
		} else if (null == formatInCube || formatInCube.trim().length() == 0
				&& null != formatInMap) {
			// if no format in cube, set format in metadata
			mdxVariable.setSpecialLabel(true);
			mdxVariable.setCounter(counter);
			formatDifference = true;
			mdxVariable.setFormat(formatInMap);
			return formatDifference;
		}
		// if valid format in cube and metadata is different set format in
		// metadata
		if (null != formatInCube) {

			// Normalizes a cube format before comparing it to the item's own format. A leading "F"
			// is dropped, and a trailing ".0" loses its zero. For example, "F12.0" becomes "12."
			// and then matches a format of "12.". Any other decimal part, such as "F8.2", only
			// loses the "F" and becomes "8.2". The substring(0, 1) call needs at least one
			// character, which the earlier empty check on formatInCube provides.
			if (formatInCube.substring(0, 1).equalsIgnoreCase("F")) {
				formatInCube = formatInCube.substring(1);
				int indexFormat = formatInCube.indexOf(".");
				if (indexFormat > 0) {
					String decimal = formatInCube.substring(indexFormat);
					if (decimal.equalsIgnoreCase(".0")) {
						formatInCube = formatInCube.substring(0,
								indexFormat + 1);
					}
				}
			}

			// The comparison ignores case, so "comma12." and "COMMA12." count as the same format.
			// Any other difference makes the item's format the one used and turns on the special
			// label at this column counter.
			if (!formatInCube.equalsIgnoreCase(formatInMap)) {
				mdxVariable.setSpecialLabel(true);
				mdxVariable.setCounter(counter);
				formatDifference = true;
				mdxVariable.setFormat(formatInMap);
			}
		}
		return formatDifference;
	}

	/**
	 * @param dataItem
	 * @return String representing the unique ID to be used to associated the
	 *         dataItem to its OLAPGeneratedItem Map
	 */
	private String getKey(DataItem dataItem) {
		ExpressionInterface expressionDataItem = dataItem.getExpression();
		StringBuilder key = new StringBuilder(100);
		// Two items with the same label are told apart by the expression text when they are
		// resource-aware, and by the structure otherwise.
		key.append(dataItem.getLabel());
		if (expressionDataItem instanceof ResourceAwareStringExpression) {
			key.append(expressionDataItem.toString());
		} else {
			key.append(dataItem.getStructure().toString());
		}
		return key.toString();
	}

	/**
	 * Method used for retrieving a list of MDXFilters (expression with
	 * filterItems) in the WHERE clause of the MDX
	 * 
	 * @return the list of MDXFilters (expression with filterItems) in the WHERE
	 *         clause of the generated MDX stored process
	 */
	public List getFilterListForMDX() {
		return (List) _olapGeneratedLists
				.getObjectValue(OLAPItemType.MDXFILTERS, null);
	}

	/**
	 * Method is used for retrieving the SAS format associated with a measure
	 * expression of data item
	 * 
	 * @param dataItem
	 *            data item whose format is retrieved
	 * @return format of the measure
	 * @throws GenerationException
	 */
	private String getMeasureFormat(DataItem dataItem)
			throws GenerationException {

		String format = "";
		final ExpressionInterface expression = dataItem.getExpression();
		// if dataItem expression present in the select list is measure
		if (expression instanceof Measure) {
			// Relies on FORMAT having been stored already. Before that, getOLAPValue returns ""
			// instead of null.
			return this.getOLAPValue(dataItem, OLAPItemType.FORMAT).toString();
		}
		return format;
	}

	/**
	 * Method is used to retrieve the dimension name by using DataItem
	 * 
	 * @param resultItem
	 *            object used for retrieving the dimension name
	 * @return dimension name corresponding to the DataItem
	 * @throws GenerationException
	 */
	private String getMemberLabel(DataItem resultItem)
			throws GenerationException {
		String memberLabel = null;
		try {
			final ExpressionInterface dataItemExpression = resultItem
					.getExpression();
			if (dataItemExpression instanceof Hierarchy) {
				final Hierarchy dH = (Hierarchy) dataItemExpression;
				memberLabel = dH.getDimensionName();
				return memberLabel;
			} else if (dataItemExpression instanceof OMANamedSet) {
				final OMANamedSet namedSet = (OMANamedSet) dataItemExpression;
					memberLabel = namedSet
							.getOwningDimension().getDimensionName();
					return memberLabel;
			} else if (dataItemExpression instanceof OMACalculatedMember) {
					final OMACalculatedMember calcMember = (OMACalculatedMember) dataItemExpression;
					memberLabel = calcMember
							.getOwningDimension().getDimensionName();
					return memberLabel;
			} else if (dataItemExpression instanceof Dimension) {
				final Dimension dD = (Dimension) dataItemExpression;
				memberLabel = dD.getDimensionName();
				return memberLabel;
			} else if (dataItemExpression instanceof com.ralnoro.iquery.metadata.physical.Level) {
				final com.ralnoro.iquery.metadata.physical.Level dL = (com.ralnoro.iquery.metadata.physical.Level) dataItemExpression;
				memberLabel = dL.getDimensionName();
				return memberLabel;
			} else if (dataItemExpression instanceof Measure) {
				final Measure meas = (Measure) dataItemExpression;
				memberLabel = meas.getDimensionName();
				return memberLabel;
			} else if (dataItemExpression instanceof ResourceAwareStringExpression) {
				final ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) dataItemExpression;
				// Collects resources of every kind under the 65535 argument. When there are
				// several, the loop keeps the label from the last resource. A resource that
				// matches none of the handled types falls back to the item label.
				final List resources = resourceExp.getResources(
						BusinessModelResource.class, 65535);
				if (resources.size() != 0) {
					for (final Iterator it = resources.iterator(); it
							.hasNext();) {
						final BusinessModelResource bmaResource = (BusinessModelResource) it
								.next();

						if (bmaResource instanceof Dimension) {
							final Dimension physDimension = (Dimension) bmaResource;

							memberLabel = BusinessQueryOLAPUtil
									.getPhysDimensionName(physDimension);

						} else if (bmaResource instanceof Hierarchy) {
							final Hierarchy physHierarchy = (Hierarchy) bmaResource;

							memberLabel = BusinessQueryOLAPUtil
									.getPhysHierarchyName(physHierarchy);

						} else if (dataItemExpression instanceof OMANamedSet) {
							final OMANamedSet namedSet = (OMANamedSet) dataItemExpression;
								memberLabel = namedSet
										.getOwningDimension().getUniqueName();
						} else if (dataItemExpression instanceof OMACalculatedMember) {
								final OMACalculatedMember calcMember = (OMACalculatedMember) dataItemExpression;
								memberLabel = calcMember
										.getOwningDimension().getUniqueName();
						} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {

							final com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;

							memberLabel = BusinessQueryOLAPUtil
									.getPhysLevelName(physLevel);

						} else {
							memberLabel = resultItem.getLabel();
						}
					}
				} else {
					memberLabel = resultItem.getLabel();
				}
				return memberLabel;
			} else {
				memberLabel = resultItem.getLabel();
				return memberLabel;
			}

		} catch (MetadataException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new GenerationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Method used for retrieving the MetadataInterface object
	 * 
	 * @return MetadataInterface object
	 */
	public MetadataInterface getMetadataInterface() {
		return _metadataInterface;
	}

	/**
	 * Method used for retrieving this class's Map used by this class to store
	 * each dataItem with the corresponding OLAP specific information (for
	 * example, isVisible and isAccessible etc.,) that has been gathered from
	 * all the cube sources by querying the metadata interface
	 * 
	 * @return the Map used by this class to store each dataItem with the
	 *         corresponding OLAP specific information (for example, isVisible
	 *         and isAccessible etc.,) that has been gathered from all the cube
	 *         sources by querying the metadata interface
	 */
	public Map getOLAPConstantValues() {
		return _olapValuesAppliedForEachDataItem;
	}

	/**
	 * Method used for retrieving a OLAP specific information corresponding to
	 * the param key for the param dataItem
	 * 
	 * @param dataItem
	 *            DataItem object for which the OLAP information has to be
	 *            retrieved
	 * @param key
	 *            the OLAPItemType for which the information has to be
	 *            retrieved
	 * @return Object representing the value of the OLAP specific information
	 */
	public Object getOLAPValue(final DataItem dataItem, final OLAPItemType key) {
		// Never returns null. A missing item or a missing value both come back as "", so callers
		// that cast the result to String or call toString on it do not need a null check.
		Object valueObject = null;
		final OLAPGeneratedItem olapResultItem = (OLAPGeneratedItem) _olapValuesAppliedForEachDataItem
				.get(getKey(dataItem));
		if (olapResultItem == null) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.debug(IQDataServicesResourceBundle
						.getStringResource("OLAPValuesValueIsNull.txt"));
			}
			valueObject = "";
		} else {
			valueObject = olapResultItem.getValue(key);
		}
		if (valueObject == null) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.debug(IQDataServicesResourceBundle
						.getStringResource("OLAPValuesValueIsNull.txt"));
			}
			valueObject = "";
		}
		return valueObject;
	}

	/**
	 * Method used for retrieving a list of DDLFilters (expression with
	 * filterItems) in the WHERE clause of the MDX
	 * 
	 * @return the list of DDLFilters (expression with filterItems) in the WHERE
	 *         clause of the generated MDX stored process
	 */
	public List getFilterListForDDL() {
		return (List) _olapGeneratedLists
				.getObjectValue(OLAPItemType.DDLFILTERS, null);
	}

	/**
	 * Method used for retrieving the visible property for the DataItem
	 * 
	 * @param dataItem
	 *            DataItem for which the visible property has to be extracted
	 * @return true if the data item is visible else false if it is not visible
	 */
	public boolean isVisible(final DataItem dataItem) {
		final Object returnValue = getOLAPValue(dataItem, OLAPItemType.ISVISIBLE);
		final Boolean returnValueOfObject = MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
		return returnValueOfObject;
	}

	/**
	 * Method used for retrieving the isMeasure property for the DataItem
	 * 
	 * @param dataItem
	 *            DataItem for which the isMeasure property has to be extracted
	 * @return true if the data item is measure else false if it is not measure
	 */
	public boolean isMeasure(final DataItem dataItem) {
		final Object returnValue = getOLAPValue(dataItem, OLAPItemType.ISMEASURE);
		final Boolean returnValueOfObject = MDXGenerationUtil
				.BooleanStringValueOf(returnValue.toString());
		return returnValueOfObject;
	}

	/**
	 * Method used for retrieving the format difference property for the
	 * DataItem
	 * 
	 * @param dataItem
	 *            data item for which the format difference property has to be
	 *            extracted
	 * @return true if the format of the data item differs from the cube format
	 *         else false
	 */
	public boolean isFormatDifferent(final DataItem dataItem) {
		final Object returnValue = getOLAPValue(dataItem,
				OLAPItemType.ISFORMATDIFFERENCE);
		final Boolean returnValueOfObject = MDXGenerationUtil
				.BooleanStringValueOf(returnValue.toString());
		return returnValueOfObject;
	}

	/**
	 * Method used for retrieving the isAccessible property for the DataItem
	 * 
	 * @param dataItem
	 *            data item for which the isAccessible property has to be
	 *            extracted
	 * @return true if all member of data items is accessible else false it is
	 *         not accessible
	 */
	public boolean isAllMemberPresent(final DataItem dataItem) {
		final Object returnValue = getOLAPValue(dataItem,
				OLAPItemType.ISACCESSIBLE);
		final Boolean returnValueOfObject = MDXGenerationUtil
				.BooleanStringValueOf(returnValue.toString());
		return returnValueOfObject;
	}

	/**
	 * Get the DataItem object associated with a ddl filter
	 * 
	 * @param filterId
	 *            filter ID
	 * @return DataItem object
	 */
	public DataItem getDataItemForDDLFilter(final String filterId) {
		return (DataItem) _olapGeneratedLists.getObjectValue(
				OLAPItemType.DDLDATAITEMS, filterId);
	}

	/**
	 * Method is used for retrieving the list associated with each DDLFilter
	 * 
	 * @param filterId
	 *            String representing the filter ID for which the filter
	 *            expression has to be retrieved
	 * @return ExpressionInterface object representing the DDLFilter
	 *         ExpressionInterface
	 * 
	 */
	public ExpressionInterface getFilterExpressionListForDDL(
			final String filterId) {
		return (ExpressionInterface) _olapGeneratedLists.getObjectValue(
				OLAPItemType.DDLEXPRESSION, filterId);
	}

	/**
	 * Checks whether DDL filter was applied to an Data factory in the select
	 * list and returns a boolean value
	 * 
	 * @param filterDataItem
	 *            DataItem with which the applied filter is associated in the
	 *            filter
	 * @param checkPreviousDDLSetting
	 *            This parameter allows for a DDL setting of any two matching
	 *            Data factory (from the same filter) to be true so that the filter
	 *            will be applied to both Data factory If this parameter is set to
	 *            false only if that particular Data factory is found in the filter
	 *            and it is placed on the select list
	 * @return true if the DDL filter was applied to or false if it is not
	 *         present
	 */
	public boolean isFilterDDLApplied(DataItem filterDataItem,
			boolean checkPreviousDDLSetting) {
		// The result depends only on whether the item's expression is among the DDL filter items.
		// Membership uses the IdentityList.
		return _filterListOfDataItem.contains(filterDataItem.getExpression());
	}

	/**
	 * Method is used for retrieving the flag to check whether the DataItem has
	 * to be aggregated
	 * 
	 * @param dataItem
	 *            DataItem for which the aggregation has to be checked
	 * @return true if the DataItem has to be aggregated or false otherwise
	 */
	public boolean doesFilterDDLHaveTotal(DataItem dataItem) {
		return _olapGeneratedLists.isAValue(OLAPItemType.DDLDATAITEMTOTALED, dataItem);
	}

	/**
	 * Method is used for retrieving the all member label corresponding to the
	 * DataItem
	 * 
	 * @param filterExpression
	 *            ExpressionInterface object for which all member label has to
	 *            be retrieved
	 * @return a string representing the all member label
	 */
	public String getAllTotalLabelForDDL(final ExpressionInterface filterExpression) {
		final DataItem dataItem = (DataItem) _olapGeneratedLists
				.getObjectValue(OLAPItemType.DDLFILTEREXPRESSIONTOTALED, filterExpression);
		// Returns "" when no data item is linked to the expression, which includes negated
		// filters.
		return getAllTotalLabelForDDL(dataItem);
	}

	/**
	 * Method is used for retrieving the all member label corresponding to the
	 * DataItem
	 * 
	 * @param dataItem
	 *            DataFactory object for which all member label has to be
	 *            retrieved
	 * @return a string representing the all member label
	 */
	public String getAllTotalLabelForDDL(final DataItem dataItem) {
		String returnValue = "";

		if (dataItem != null) {
			returnValue = (String) getOLAPValue(dataItem, OLAPItemType.ALL);
		}

		return returnValue;
	}

	/**
	 * Checks whether Slicer Filter was applied to an Data factory in the select list
	 * and returns a boolean value
	 * 
	 * @param key
	 *            Label of the dataItem with which the Slicer filter is
	 *            associated in the filter
	 * @return true if the Slicer filter was applied to or false if it is not
	 *         present
	 */
	public boolean isSlicerFilterApplied(final String key) {
		return (_olapGeneratedLists.isAValue(OLAPItemType.SLICER, key));
	}

	/**
	 * Method is used for retrieving the name of the time hierarchy
	 * 
	 * @return name of the time hierarchy present in the result items
	 */
	public String getTimeHierName() {
		return this._timeHierName;
	}
    
	/**
	 * Method is used for retrieving the unique name of the time hierarchy
	 * 
	 * @return unique name of the time hierarchy present in the result items
	 */
	public String getTimeHierUniqueName() {
		return this._timeHierUName;
	}
	/**
	 * Method used for retrieving the top level name of the time hierarchy
	 * 
	 * @return name of the top most level of the time hierarchy
	 */
	public String getTimeTopLevelName() {
		return this._timeTopLevelName;
	}

	/**
	 * Method is used for retrieving the unique name of the hierarchy based on
	 * the type of the DataItem
	 * 
	 * @param dataItem
	 *            DataItem object from which the hierarchy name has to be
	 *            retrieved
	 * @return String representing the name of the hierarchy
	 * @param olapItemResultItem
	 *            OlapItem to contain values for the result item, just in case we need
	 *            to store the RaSE name
	 * @throws GenerationException
	 */
	private String getUniqueName(DataItem dataItem,
			OLAPGeneratedItem olapItemResultItem) throws GenerationException {
		final ExpressionInterface expression = dataItem.getExpression();
		String returnValue = "";

		try {
			if (expression instanceof Dimension) {
				returnValue = MDXGenerationUtil.getDimensionExpression(
						(Dimension) expression, _olapServerUtil);
			}
			// If the information is of NamedSet then get the Position extension
			// as appended unique name
			else if (expression instanceof OMANamedSet) {
				OMANamedSet namedSet = (OMANamedSet) expression;
				returnValue = namedSet.getUniqueName();
			}
			// If the information is of CalculatedMember then get the Position
			// extension as appended unique name
			else if (expression instanceof OMACalculatedMember) {
				OMACalculatedMember calcMember = (OMACalculatedMember) expression;
				returnValue = calcMember.getUniqueName();
			} else if (expression instanceof Hierarchy) {
				final Hierarchy hierExpression = (Hierarchy) expression;
				String hierarchy = hierExpression.getUniqueName();
				final String hierarchyStart = _olapServerUtil
						.getHierarchyExpression((Hierarchy) expression,
								MDXGenerationUtil.getStartingLevel(dataItem));
				// If the starting-level expression is "All" in any case, it is appended to the
				// hierarchy unique name as ".[All]". Otherwise the starting expression replaces
				// the unique name completely.
				if (hierarchyStart.equalsIgnoreCase("All")) {
					hierarchy = hierarchy + ".[" + hierarchyStart + "]";
				} else {
					hierarchy = hierarchyStart;
				}
				if (hierarchy == null) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.debug(expression.toString());
						_logger.error(IQDataServicesResourceBundle
								.getStringResource("OLAPValuesNullHier.txt"));
					}
				}
				returnValue = hierarchy;
			} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
				returnValue = MDXGenerationUtil
						.getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
			} else if (expression instanceof Measure) {
				returnValue = MDXGenerationUtil
						.getMeasureExpression((Measure) expression);
			} else if (expression instanceof ResourceAwareStringExpression) {
				final ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				// Maps each resource in the expression to its MDX text so that getText can
				// substitute them. A nested data item is resolved recursively through this same
				// method. A named set or calculated member is mapped by its owning hierarchy
				// rather than by itself.
				final WeakHashMap resourceToMDXMap = new WeakHashMap();
				final List allResources = resourceExp
						.getResources(BusinessModelResource.class,
								65535);

				for (final Iterator resourceIterator = allResources.iterator(); resourceIterator
						.hasNext();) {
					final BusinessModelResource bmaResource = (BusinessModelResource) resourceIterator
							.next();
					if (bmaResource instanceof DataItem) {
						final DataItem di = (DataItem) bmaResource;
						resourceToMDXMap
								.put(di, getUniqueName(di, olapItemResultItem));
					} else if (bmaResource instanceof Dimension) {
						final Dimension physDimension = (Dimension) bmaResource;
						final String dimName = BusinessQueryOLAPUtil
								.getPhysDimensionName(physDimension);

						resourceToMDXMap.put(physDimension, dimName);
					} else if (bmaResource instanceof Hierarchy) {
						final Hierarchy physHierarchy = (Hierarchy) bmaResource;
						final String hierName = BusinessQueryOLAPUtil
								.getPhysHierarchyName(physHierarchy);
						resourceToMDXMap.put(physHierarchy, hierName);
					} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
						final com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
						final String levelName = BusinessQueryOLAPUtil
								.getPhysLevelName(physLevel);
						resourceToMDXMap.put(physLevel, levelName);
					} else if (bmaResource instanceof Measure) {
						final Measure physMeasure = (Measure) bmaResource;
						final String measureName = BusinessQueryOLAPUtil
								.getPhysMeasureName(physMeasure);
						resourceToMDXMap.put(physMeasure, measureName);
					} else if (bmaResource instanceof OMANamedSet) {
						final OMANamedSet namedSet = (OMANamedSet) bmaResource;
						final Hierarchy hierarchy = namedSet.getOwningHierarchy();
						resourceToMDXMap.put(hierarchy,
								hierarchy
								.getHierarchyName());
					} else if (bmaResource instanceof OMACalculatedMember) {
						final OMACalculatedMember calcMember = (OMACalculatedMember) bmaResource;
						final Hierarchy hierarchy = calcMember.getOwningHierarchy();
						resourceToMDXMap.put(hierarchy,
								hierarchy.getHierarchyName());
					}
				} // for allResources
				final String resourceMDX = resourceExp
						.getText(resourceToMDXMap);
				olapItemResultItem.setValue(OLAPItemType.RASENAME,
						resourceMDX);
				// The substituted text is stored raw as RASENAME, while the returned unique name
				// is wrapped in parentheses, for example "( [A] + [B] )".
				returnValue = "( " + resourceMDX + " )";
			}
			return returnValue;
		} catch (MetadataException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new GenerationException(e.getLocalizedMessage());
		}

	}

	/**
	 * Method checks for the presence of the OLAP values corresponding to the
	 * dataItem
	 * 
	 * @param dataItem
	 *            for which the values has to be retrievd
	 * @return true if the OLAP specific values are present else false if it is
	 *         not present
	 */
	public boolean hasOLAPValue(DataItem dataItem) {
		Object valueInResult = _olapValuesAppliedForEachDataItem
				.get(getKey(dataItem));
		if (valueInResult == null)
			return false;

		return true;
	}

	/**
	 * Method is used for retrieving the all member for the corresponding
	 * DataItem. This is applied for the filtered data items like year whose
	 * all level is accessible
	 * 
	 * @param filter
	 *            used for extracting the hierarchy
	 * @param dataItem
	 *            object used for checking the filter DDL is applied or not
	 * @return boolean flag representing whether the DataItem's all member is
	 *         accessible such as Year filter
	 * @throws GenerationException
	 */
	private boolean isAllMemberAccessible(Filter filter,
			final DataItem dataItem) throws GenerationException {
		try {
			HierarchyInterface hierarchy = null;
			synchronized (_lock) {
				hierarchy = _metadataInterface.getHierarchy(filter);
			}
			if (hierarchy == null) {
				final Object[] msgArgs = {
						IQDataServicesResourceBundle
								.getStringResource("OLAPValuesNullHier.txt") };
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(filter.toString());
				}
				final ArrayMessageFormatter formatter = new ArrayMessageFormatter(
						2, msgArgs);
				final GenerationException e = new GenerationException(formatter);
				throw e;
			}

			/*
			 * Once the top member is retrieved, if the topMember is not null
			 * then it means all members are accessible for the particular
			 * filter, so return true
			 */
			MemberInterface topMember = null;

			// An item with a DDL filter applied counts as accessible without asking for a top
			// member. The hierarchy lookup above still happens first, and a missing hierarchy
			// still raises an error.
			final boolean isFilterApplied = isFilterDDLApplied(dataItem, true);
			if (isFilterApplied) {
				return true;
			}

			// If fetching the top member fails, the error is logged and the item is marked not
			// accessible. Generation does not stop.
			try {
				topMember = hierarchy.getTopMember();
			} catch (OLAPException me) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(me.getLocalizedMessage(), me);
				}
				return false;
			}

			if (topMember != null)
				return true;

			// If it does not have all member, it is not accessible
			return false;
		} catch (OLAPException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			throw new GenerationException(e.getLocalizedMessage());
		}

	}

	/**
	 * Determine if a label matches one of the select list labels
	 * @param dataItemLabel label to work with
	 * @return true if the label is one of the select list labels
	 */
	public boolean isDataItemOrphaned(String dataItemLabel) {
		// Returns true when the label is in the select list, comparing labels exactly and with
		// case.
		return _resultItemLabels.contains(dataItemLabel);
	}
    
    /**
     * Find out if time is present (e.g. would a result list with two date columns return 
     * two individual columns, or would this be a time series with unique columns?)
     * @return a boolean indicating if a time dimension is present
     */
    public boolean isTimeDimensionPresent() {
    	return _isTimePresent;
    }

	/**
	 * @return Returns the model.
	 */
	public DataSelection getDataSelection() {
		return _dataSelection;
	}

	/**
	 * Sets MDX Label, format, special label flag and gets the item value based
	 * on counter and hierarchy name
	 * 
	 * @param expressionForResultItem
	 *            ExpressionInterface of the dataItem present in the select list
	 *            of the query
	 * @param resultItem
	 *            DataItem for which the custom label to be set
	 * @param resultItemStructure
	 *            StructureOfDataItem of the DataItem which can be measure or
	 *            dimension
	 * @param role
	 *            Role of the DataItem
	 * @param counter
	 *            column number
	 * @param olapGeneratedItem
	 *            item holding the OLAP values of the DataItem
	 * @throws GenerationException
	 *             the exception
	 */

	private void setMDXLabel(ExpressionInterface expressionForResultItem,
			DataItem resultItem, StructureOfDataItem resultItemStructure,
			Role role, int counter, OLAPGeneratedItem olapGeneratedItem)
			throws GenerationException {
		MDXVariable mdxVariable = new MDXVariable(this._metadataInterface,
				resultItem, Role.isOutputResultRole(_dataSelection, role),
				_dataSelection);
		boolean isFormatDifferent = false;

		// check if the expression type of DataItem is either
		// ResourceAwareStringExpression or TimeExpressionMeasure or
		// FractionOfTotalExpression. If it matches any of the cases then set
		// counter and special label of variable
		if (expressionForResultItem instanceof ResourceAwareStringExpression) {
			mdxVariable.setCounter(counter);
			mdxVariable.setSpecialLabel(true);
		} else if (expressionForResultItem instanceof TimeExpressionMeasure
				|| expressionForResultItem instanceof FractionOfTotalExpression) {
            mdxVariable.setCounter(counter);
		}

		/*
		 * Set the label of the variable and store it with the item
		 */
		if (resultItemStructure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
			// check whether force format measure is there
			isFormatDifferent = checkFormat(resultItem, mdxVariable, counter,
					olapGeneratedItem);
			// sets label of the measure
			mdxVariable.setLabel(_measureName);
			olapGeneratedItem.setValue(OLAPItemType.MDXVARIABLE, mdxVariable);
		} else // not a measure--this is if we assume Unique names
		{
			mdxVariable.setCounter(counter);
			mdxVariable.setLabel((String) olapGeneratedItem.getValue(
					OLAPItemType.UNIQUENAME));

			olapGeneratedItem.setValue(OLAPItemType.MDXVARIABLE, mdxVariable);
		}
		olapGeneratedItem.setValue(OLAPItemType.ISFORMATDIFFERENCE,
				MDXGenerationUtil.BooleanValue(isFormatDifferent));
	}

	
	public void setPromptMemberLevelRoot(String dataItemLabel, String levelRoot) {
        _olapGeneratedLists.setValue(OLAPItemType.PROMPTROOTS, dataItemLabel, levelRoot);
	}
    
    public String getPromptMemberLevelRoot(String dataItemLabel) {
        return _olapGeneratedLists.getStringValue(OLAPItemType.PROMPTROOTS, dataItemLabel);
    }


	/**
	 * Method used for setting a value for a specified dataItem using the value
	 * parameter into the _olapValuesAppliedForEachDataItem Map
	 * 
	 * @param dataItem
	 *            DataItem object for which the value has to be set
	 * @param olapItemType
	 *            the OLAPItemType for which the value has to be set
	 * @param value
	 *            object representing the value of the OLAP specific information
	 * @throws GenerationException
	 */
	public void setOLAPValue(DataItem dataItem, OLAPItemType olapItemType,
			Object value) throws GenerationException {
		OLAPGeneratedItem olapItemResultItem = (OLAPGeneratedItem) _olapValuesAppliedForEachDataItem
				.get(getKey(dataItem));
		// Creates an entry when the item has none yet. The key is computed twice, so the item must
		// keep the same label and expression between the two calls.
		if (olapItemResultItem == null) {
			olapItemResultItem = new OLAPGeneratedItem(_dataSelection, dataItem, _measureName);

		}
		olapItemResultItem.setValue(olapItemType, value);
		_olapValuesAppliedForEachDataItem.put(getKey(dataItem), olapItemResultItem);
	}
}
