package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.MetadataInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MDXGeneration: responsible for generating the MDX code for a business
 * query.
 */
public class MDXGeneration implements CodeGenerationInterface,
		OverrideLocaleInterface, OverrideStpNamesInterface {
	private com.ralnoro.iquery.metadata.business.DataSelection model;

	private boolean isMultiSortWithQueryFilter = false;

	protected java.util.Map resultItemMap;

	private java.util.Map filterDataItemMap;

	List appliedOnSlicerWhereList = new ArrayList();

	Map specialHierachyForSlicer = new LinkedHashMap();

	com.ralnoro.iquery.metadata.business.DataItem firstMeasureHidden = null;

	boolean moreThanOneBackground = false;

	List totalPercentTemp = new ArrayList();

	List sliceWhereList = new ArrayList();

	boolean slicerWhereOn = false;

	boolean slicerWhereOnProperty = false;

	boolean slicerWhereOnWithOtherFilter = false;

	List sliceStepWhereList = new ArrayList();

	Map sliceStepWhereMap = new LinkedHashMap();

	boolean slicerStepWhereOn = false;

	private MetadataInterface metaI = null;

	boolean applyBQSteps = true;

	int numberOfMeasuresCount = 0;

	String newline = System.getProperty("line.separator");

	String newtab = "     ";

	private static final Logger _logger = Logger
			.getLogger(MDXGeneration.class);

	private static final Level ERROR_LEVEL = Level.ERROR;

	private static final Level WARN_LEVEL = Level.WARN;

	/***************************************************************************
	 * Build the final sort
	 **************************************************************************/
	private String buildFinalSort(String labelTemp) {
		com.ralnoro.iquery.metadata.expr.ExpressionInterface expression;
		com.ralnoro.iquery.metadata.business.DataItem resultItem;

		Iterator iter = model.getResultItems().iterator();
		StringBuffer finalSortBuffer = new StringBuffer();
		try {
			while (iter.hasNext()) {
				resultItem = (com.ralnoro.iquery.metadata.business.DataItem) iter
						.next();
				// Only the first result item that is sorted and yields a sort name is used; the
				// break below ends the loop, so later sorted items never reach the final ORDER.
				String sortDirection = resultItem.getSortDirection().toString();
				if (!sortDirection.equals("SORT_NONE")) {
					expression = resultItem.getExpression();
					if (expression instanceof OMAHierarchy) {
						OMAHierarchy omaH = (OMAHierarchy) expression;
						String sortName = null;
						Dimension omaD = omaH.getOwningDimension();
						int dimType = omaD.getDimensionType();
						// Dimensions of type 0 get no sort name
						if (dimType != 0) {
							if (expression instanceof Dimension) {
								Dimension dim = (Dimension) expression;
								sortName = "[" + dim.getDimensionName() + "]";
							} else if (expression instanceof Hierarchy) {
								Hierarchy hie = (Hierarchy) expression;
								sortName = "[" + hie.getHierarchyName() + "]";
							} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
								com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) expression;
								sortName = "[" + level.getDimensionName() + "]";
							} else if (expression instanceof Member) {
								Member mem = (Member) expression;
								sortName = "[" + mem.getMemberName() + "]";
							} else if (expression instanceof ResourceAwareStringExpression) {
								// This is the embedded expression
								sortName = BusinessQueryOLAPUtil
										.getHierarchyName(model, resultItem);
							}
						}
						if (sortName != null) {
							finalSortBuffer.append("'");
							finalSortBuffer.append("ORDER(");
							finalSortBuffer.append(labelTemp);
							finalSortBuffer.append(",");
							finalSortBuffer.append(sortName);
							finalSortBuffer.append(".CURRENTMEMBER.CAPTION");
							// Hierarchical directions map to ASC/DESC, which keep members under
							// their parents; plain directions map to BASC/BDESC, which sort across
							// the hierarchy.
							if (sortDirection
									.equals("SORT_HIERARCHICAL_ASCENDING")) {
								finalSortBuffer.append(", ASC)");
							} else if (sortDirection
									.equals("SORT_HIERARCHICAL_DESCENDING")) {
								finalSortBuffer.append(", DESC)");
							} else if (sortDirection.equals("SORT_ASCENDING")) {
								finalSortBuffer.append(", BASC)");
							} else if (sortDirection.equals("SORT_DESCENDING")) {
								finalSortBuffer.append(", BDESC)");
							}
							// The whole ORDER call is wrapped in single quotes, so the caller
							// embeds it as a quoted set expression.
							finalSortBuffer.append("'");
							break;
						}
					}
				}
			}
		} catch (com.ralnoro.iquery.metadata.MetadataException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger
						.error(IQDataServicesResourceBundle
								.getStringResource("DataItemSortBadHierarchyName.txt"),
								e);
			}
		}
		return finalSortBuffer.toString();

	}

	/***************************************************************************
	 * Build the propeties clause for each role
	 **************************************************************************/
	protected String buildPropeties(
			com.ralnoro.iquery.metadata.business.Role role, List propertyList,
			List propertyAddress) {
		// propertyAddress and propertyList are parallel: the property list at index i belongs to
		// the address at position i, so both must have matching order and length.
		Iterator dimAddressIterator = propertyAddress.iterator();
		int index = 0;
		int propertyCount = 0;
    	
		StringBuffer buildPropMDX = new StringBuffer();

    	buildPropMDX.append(" DIMENSION PROPERTIES ");
		while (dimAddressIterator.hasNext()) {
			String dimAddress = dimAddressIterator.next().toString();
			List propList = (List) propertyList.get(index);
			Iterator propIterator = propList.iterator();
			while (propIterator.hasNext()) {
				String valueInList = propIterator.next().toString();
				// Empty property names are skipped and not counted, so a role whose lists hold
				// only empty names gets no clause at all.
				if (valueInList.length() > 0) {
					buildPropMDX.append(" [");
					buildPropMDX.append(dimAddress);
					buildPropMDX.append("].[");
					buildPropMDX.append(valueInList);
					buildPropMDX.append("]");
					if (propIterator.hasNext())
						buildPropMDX.append(",");
					propertyCount += 1;
				}
			}
			index += 1;
			if (dimAddressIterator.hasNext())
				buildPropMDX.append(",");
		}
		// With no property written, the bare " DIMENSION PROPERTIES " keyword is dropped and an
		// empty string is returned.
		if (propertyCount == 0)
			return "";
		else
			return buildPropMDX.toString();
	}

	protected String buildFROMClause()
			throws com.ralnoro.iquery.generation2.GenerationException {

		String cubeName;

		try {
			List resultItems = model.getResultItems();

			// Eliminate the unused result items
			resultItems = eliminateHiddenRoles(resultItems);

			// Since we are dealing with a cube here so there will be only which
			// cube to select
			com.ralnoro.iquery.metadata.business.DataItem firstResultItem = (com.ralnoro.iquery.metadata.business.DataItem) resultItems
					.get(0);
			cubeName = BusinessQueryOLAPUtil.getCubeName(model,
					firstResultItem);

			StringBuffer FROMClause = new StringBuffer();
			FROMClause.append(newline);
			FROMClause.append("FROM "
					+ "[" + cubeName + "]");
			return FROMClause.toString();

		} catch (Exception ex) {
			throw new com.ralnoro.iquery.generation2.GenerationException(ex, null);
		}
	}

	/***************************************************************************
	 * If there are steps apply those steps to the buffer containing the MDX
	 **************************************************************************/
	private String applyQuerySteps(com.ralnoro.iquery.metadata.business.Role role,
			StringBuffer buffer, java.util.Map resultMap)
			throws com.ralnoro.iquery.generation2.GenerationException {
		// When steps apply, the caller's buffer is emptied and refilled with the step output, so
		// the buffer passed in is changed as well as the returned string.
		if (applyBQSteps) {
			List<com.ralnoro.iquery.metadata.business.step.StepInterface> steps = model
					.getSteps(role);
			if (!steps.isEmpty()) {
				StepManager stepManager = new StepManager(model, role);
				String MDXColumn = buffer.toString();
				String StepQueryExpression = null;
				try {
					StepQueryExpression = stepManager.generateMDX(model,
							MDXColumn);
				} catch (com.ralnoro.iquery.generation2.GenerationException e) {
					throw new com.ralnoro.iquery.generation2.GenerationException(e,
							null);
				}
				buffer.delete(0, buffer.length());
				buffer.append(StepQueryExpression);
				// This flag is only refreshed when the role has steps; otherwise it keeps its
				// value from an earlier role.
				isMultiSortWithQueryFilter = stepManager
						.isMultiSortWithQueryFilter();
			}
		}
		return buffer.toString();
	}

	/**
	 * MDX string literals are single-quoted, so each quote is doubled, for example O'Brien becomes
	 * O''Brien.
	 */
	private String replaceQuoteWithDoubleQuote(String checkLabel) {
		int quotePosition;
		String checkLab = checkLabel;

		quotePosition = checkLabel.indexOf("'");
		if (quotePosition > -1) {
			return checkLab.replaceAll("'", "''");
		} else {
			return checkLabel;
		}
	}

	protected String buildWHEREClause()
			throws com.ralnoro.iquery.generation2.GenerationException {
		try {
			StringBuffer WHEREClause = new StringBuffer();
			boolean needWHEREKeyword = true;
			List resultItems = model.getResultItems();

			// Eliminate the unused result items
			resultItems = eliminateHiddenRoles(resultItems);

			resultItems = eliminateBackgroundRoles(resultItems);
			com.ralnoro.iquery.metadata.business.DataItem singleUnassignedMeasure = null;
			Iterator iterator = resultItems.iterator();

			int measureCount = 0;

			while (iterator.hasNext()) {
				com.ralnoro.iquery.metadata.business.DataItem resultItem = (com.ralnoro.iquery.metadata.business.DataItem) iterator
						.next();
				com.ralnoro.iquery.metadata.business.Role role = model
						.getResultItemRole(resultItem);
				com.ralnoro.iquery.metadata.business.StructureOfDataItem structure = resultItem
						.getStructure();
				// A HIDDEN item counts as background, and so goes into the slicer, when it is a
				// non-measure embedded expression, has its own steps, or is listed for the slicer
				// by label.
				boolean isBackground = false;

				if (role == null) {
					isBackground = false;
				} else if (role
						.equals(com.ralnoro.iquery.metadata.business.Role.BACKGROUND)) {
					isBackground = true;
				} else if ((role
						.equals(com.ralnoro.iquery.metadata.business.Role.HIDDEN))
						&& (!structure
								.equals(com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE))
						&& (resultItem.getExpression() instanceof ResourceAwareStringExpression)) {
					isBackground = true;
				} else if ((role
						.equals(com.ralnoro.iquery.metadata.business.Role.HIDDEN))
						&& (resultItem.getSteps().size() > 0)) {
					isBackground = true;
				} else if ((role
						.equals(com.ralnoro.iquery.metadata.business.Role.HIDDEN))
						&& (specialHierachyForSlicer.containsKey(resultItem
								.getLabel()))) {
					isBackground = true;
				}

				if (isBackground) {
					if (needWHEREKeyword) {
						WHEREClause.append(" WHERE (");
						needWHEREKeyword = false;
					}
					// A slicer step replaces the item's plain member name with the expression
					// recorded for it in sliceStepWhereMap.
					if (slicerStepWhereOn && sliceStepWhereList.contains(resultItem)) {
						WHEREClause.append(sliceStepWhereMap.get(resultItem));
						WHEREClause.append(", ");
					} else {
						String itemL = (resultItemMap.get(resultItem)).toString();
						// Measure names are placed in the slicer with quotes doubled, as is done
						// for labels elsewhere.
						if (resultItem.getStructure() == com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1) {
								itemL = itemL.replaceAll("'","''");
							}					
						}
						WHEREClause.append(itemL);
						WHEREClause.append(", ");
					}
				} else if (structure == com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE) {
					measureCount++;
					// The measure is kept only while the unassigned measure is the sole measure
					// seen; any later measure resets it to null.
					if (role == null && measureCount == 1) {
						singleUnassignedMeasure = resultItem;
					} else {
						singleUnassignedMeasure = null;
					}
				}
			}
			// With no unassigned measure and no counted measures, the first hidden measure goes
			// into the slicer.
			if (firstMeasureHidden != null && numberOfMeasuresCount == 0
					&& singleUnassignedMeasure == null) {
				singleUnassignedMeasure = firstMeasureHidden;
			}
			if (singleUnassignedMeasure != null) {
				if (needWHEREKeyword) {
					WHEREClause.append(" WHERE (");
					needWHEREKeyword = false;
				}
				WHEREClause.append(resultItemMap.get(singleUnassignedMeasure));
				WHEREClause.append(", ");
			}
			// Process the report filter
			List filters = model.getEffectiveFilters();

			Iterator filIt = filters.iterator();
			com.ralnoro.iquery.metadata.business.FilterItem filter = null;

			// Each entry is followed by ", "; at the end the last two characters are replaced with
			// ")", for example " WHERE (a, b, " becomes " WHERE (a, b)".
			int sliceWhereCount = sliceWhereList.size();
			// Filters and slicer entries present: the slicer entries form the WHERE clause
			if ((filters.size() > 0)
					&& (slicerWhereOnWithOtherFilter || slicerWhereOn)
					&& sliceWhereCount > 0) {
				WHEREClause.append(" WHERE (");
				for (int i = 0; i < sliceWhereCount; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
			} else if ((filters.size() > 0) && slicerWhereOnProperty
					&& sliceWhereCount > 0 && WHEREClause.length() > 0) {
				for (int i = 0; i < sliceWhereCount; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					boolean startsWithBrace = slicerWhereStr.startsWith("{");
					if (startsWithBrace) {
						slicerWhereStr = slicerWhereStr.substring(1);
					}
					boolean endsWithBrace = slicerWhereStr.endsWith("}");
					if (endsWithBrace) {
						slicerWhereStr = slicerWhereStr.substring(0,
								slicerWhereStr.length() - 1);
					}
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
				moreThanOneBackground = false;
			} else {
				boolean isAlreadyAppliedToSlicer = false;
				while (filIt.hasNext()) {
					filter = (com.ralnoro.iquery.metadata.business.FilterItem) filIt
							.next();
					com.ralnoro.iquery.metadata.business.DataItem filterDataItem = getOrphanedFilterDataItem(
							resultItems, filter);
					if (filterDataItem != null) {
						if (needWHEREKeyword) {
							WHEREClause.append(" WHERE (");
							needWHEREKeyword = false;
						}
						Object element = filterDataItemMap.get(filterDataItem);
						// A filter item taken over into the slicer list has no aggregate member
						// here; all slicer entries are then added once, guarded by
						// isAlreadyAppliedToSlicer.
						if (element != null
								&& !appliedOnSlicerWhereList
										.contains(filterDataItem)) {
							WHEREClause.append(element.toString());
							WHEREClause.append(", ");
						} else if (sliceWhereCount > 0
								&& !isAlreadyAppliedToSlicer) {
							for (int i = 0; i < sliceWhereCount; i++) {
								String slicerWhereStr = (String) sliceWhereList
										.get(i);
								WHEREClause.append(slicerWhereStr);
								WHEREClause.append(", ");
								isAlreadyAppliedToSlicer = true;
							}
						}
					}
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
			}
			return WHEREClause.toString();
		} catch (Exception ex) {
			throw new com.ralnoro.iquery.generation2.GenerationException(ex, null);
		}
	}

	/***************************************************************************
	 * YOU MAY HAVE FILTERS THAT ARE NOT ATTATCHED TO A REPORT ROLE
	 **************************************************************************/
	protected String addFiltersWithoutResultItems(List resultItems)
			throws Exception {

		StringBuffer mdxFilter = new StringBuffer();

		// Process the report filter
		List filters = model.getEffectiveFilters();

		Iterator iterator = filters.iterator();
		com.ralnoro.iquery.metadata.business.FilterItem filter = null;
		StringBuffer measureAsClause;

		while (iterator.hasNext()) {
			filter = (com.ralnoro.iquery.metadata.business.FilterItem) iterator
					.next();
			com.ralnoro.iquery.metadata.expr.ExpressionInterface filterExpression = filter
					.getExpression();

			com.ralnoro.iquery.metadata.business.DataItem filterDataItem = getOrphanedFilterDataItem(
					resultItems, filter);

			if ((filterDataItem != null)
					&& (filterExpression instanceof MemberFilterExpression)) {
				MemberFilterExpression filterM = (MemberFilterExpression) filterExpression;
				List listD = filterM.getMemberNames();
				// A filter is aggregated into a calculated member unless it is negated, fails
				// checkHierSecurity, or names exactly one member. Those cases go straight into the
				// slicer instead.
				boolean aggregate = true;
				if (filterM.isNegated())
					aggregate = false;
				boolean continueIt = checkHierSecurity(filterDataItem);
				if (!continueIt)
					aggregate = false;
				if (listD.size() == 1)
					aggregate = false;
				if (!aggregate) {
					String asCl = buildAsClauseForOrphanedFilter(filter,
							filterDataItem);
					// With more than one filter, the set braces are stripped so that several
					// filters can share one slicer tuple.
					if (filters.size() > 1) {
						boolean startsWithBrace = asCl.startsWith("{");
						if (startsWithBrace) {
							String trimmedStart = asCl.substring(1);
							asCl = trimmedStart;
						}
						boolean endsWithBrace = asCl.endsWith("}");
						if (endsWithBrace) {
							String trimmedEnd = asCl.substring(0,
									asCl.length() - 1);
							asCl = trimmedEnd;
						}
					}
					sliceWhereList.add(asCl);
					appliedOnSlicerWhereList.add(filterDataItem);
					slicerWhereOn = true;
					// Setting this to null keeps the slicer-bound filter out of the SET and MEMBER
					// block below.
					filterDataItem = null;
				}
			}
			if (filterDataItem != null) {
				StringBuffer label1 = new StringBuffer();
				mdxFilter.append(newline);
				mdxFilter.append("SET ");
				// The "[&1" prefix marks generated names: the SET [&1label] holds the filter
				// members and hier.[&1label] aggregates them.
				label1.append("[&1");
				label1.append(filterDataItem.getLabel());
				label1.append("]");
				mdxFilter.append(label1);
				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);
				mdxFilter.append("'");

				String asClause = buildAsClauseForOrphanedFilter(filter,
						filterDataItem);
				mdxFilter.append(asClause);
				mdxFilter.append("' ");
				mdxFilter.append(newline);

				// Declare member for the measure
				mdxFilter.append("MEMBER ");
				StringBuffer label2 = new StringBuffer();
				String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(
						model, filterDataItem);
				label2.append(hierarchyName);
				label2.append(".[&1");
				label2.append(filterDataItem.getLabel());
				label2.append("]");
				mdxFilter.append(label2);
				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);
				mdxFilter.append("'");
				measureAsClause = new StringBuffer();
				measureAsClause.append("AGGREGATE(");
				measureAsClause.append(label1);
				measureAsClause.append(")'");
				mdxFilter.append(measureAsClause);
				// The member name is recorded so that buildWHEREClause can put it in the slicer
				// for this filter.
				filterDataItemMap.put(filterDataItem, label2.toString());
			}
		}

		return mdxFilter.toString();
	}

	/***************************************************************************
	 * YOU MAY HAVE FILTERS THAT ARE NOT ATTATCHED TO A REPORT ROLE. THESE
	 * FILTERS MAY BE PART TERMS... THAT IS FINE. WE NEED TO CREATE THE CALCULATED
	 * MEMBERS FOR THESE MEASURE PARTS.
	 **************************************************************************/
	protected String addPartsFiltersWithoutResultItems(List resultItems)
			throws Exception {

		StringBuffer mdxFilter = new StringBuffer();

		// Process the report filter
		List filters = model.getEffectiveFilters();

		Iterator iterator = filters.iterator();
		com.ralnoro.iquery.metadata.business.FilterItem filter = null;

		while (iterator.hasNext()) {
			filter = (com.ralnoro.iquery.metadata.business.FilterItem) iterator
					.next();
			List filterDataItems = getOrphanedFilterDataItems(resultItems,
					filter);
			// A null result is treated as no orphaned items for this filter.
			if (filterDataItems == null) {
				filterDataItems = new ArrayList();
			} 
			Iterator iterator2 = filterDataItems.iterator();
			
			while (iterator2.hasNext()) {				
				
				com.ralnoro.iquery.metadata.business.DataItem filterDataItem = (com.ralnoro.iquery.metadata.business.DataItem)iterator2.next();
		
			
				// Create a member only for measures that are not hidden items
				if ((filterDataItem != null)
						&& (filterDataItem.getStructure() == com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE)) {
					if (!isHiddenItem(filterDataItem)) {
						buildMDXForOrphans(filterDataItem, mdxFilter);
					}
				}
			}
		}
		return mdxFilter.toString();
	}

	private void buildMDXForOrphans(DataItem item, StringBuffer mdxFilter) {
		StringBuffer label;
		String hierarchyName;

		label = new StringBuffer();
		hierarchyName = null;

		try {
			hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, item);
		} catch (MetadataException me) {
			if (_logger.isEnabledFor(WARN_LEVEL)) {
				_logger.warn(me.getLocalizedMessage(), me);
			}
			return;
		}
		mdxFilter.append(newline);
		mdxFilter.append("MEMBER ");
		label.append(hierarchyName);
		label.append(".[&1");
		// The label is quoted inside a bracketed name within a quoted MDX block, so its single
		// quotes must be doubled.
		String _checkLabel = replaceQuoteWithDoubleQuote(item.getLabel());
		label.append(_checkLabel);

		label.append("]");
		mdxFilter.append(label);
		mdxFilter.append(" AS");
		mdxFilter.append(newline + newtab);
		mdxFilter.append("'");
		String asClause = "";
		ExpressionInterface ex = item.getExpression();

		if (ex instanceof TimeExpressionMeasure) {
			// A time expression measure clears the whole shared buffer, including members written
			// for earlier items, before its core expression is appended.
			mdxFilter.delete(0, mdxFilter.length());
		}
		asClause = buildCoreExpressionWithMetaI(item, metaI, totalPercentTemp);
		if (asClause == null) {
			mdxFilter.delete(0, mdxFilter.length());
		}
		mdxFilter.append(asClause);
		mdxFilter.append(" '");
	}
	
	/**
	 * DataItemReferences are resolved to their base item and expressions add every DataItem they
	 * use; duplicates are not removed, and other object types are ignored.
	 */
	private void processOrphanedExpression(Iterator iterator, List dataItemsFound) {
		int index = 0; 
    	while (iterator.hasNext()) {
        	Object obj = iterator.next();
       		if (obj instanceof DataItemReference) {        			        			
        		DataItem dataItem = ((DataItemReference) obj).getBaseDataItem();
        		dataItemsFound.add(dataItem);
        	} else if (obj instanceof DataItem) {
        		DataItem dataItem = (DataItem) obj; 
        		dataItemsFound.add(dataItem);
        	} else if (obj instanceof ExpressionInterface) {
        		ExpressionInterface e = (ExpressionInterface) obj;
        		List daInExpression = e.getResources(DataItem.class, 0);
        		for (index = 0; index < daInExpression.size(); index++) {
        			DataItem dataItem = (DataItem)daInExpression.get(index);
        			dataItemsFound.add(dataItem);
        		}
        	}
        }
    }
	
}
