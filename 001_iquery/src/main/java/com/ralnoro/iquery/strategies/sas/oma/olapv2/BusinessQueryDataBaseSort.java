package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The <code>BusinessQueryDataBaseSort</code> class generates the MDX code
 * necessary to implement sorting on multidimensional data defined as a set of
 * {@link DataSelection}
 * 
 */
public class BusinessQueryDataBaseSort {

	private static final Logger _logger = Logger
			.getLogger(BusinessQueryDataBaseSort.class);


	/**
	 * Resolves the MDX text used as an ORDER key for one sort measure. The expression must be a
	 * measure, otherwise a GenerationException is thrown, and callers then return the core
	 * expression unsorted.
	 */
	private static String buildCoreExpression(ExpressionInterface expression,
			DataSelection businessQuery, OLAPValues olapValues) throws GenerationException {

		StringBuilder coreExpression = new StringBuilder();

		if (!MDXGenerationUtil.isMeasure(expression)) {
			throw new GenerationException(
					IQDataServicesResourceBundle
							.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
		}

		ExpressionInterface expressionOfDataItem = null;
		if (expression instanceof DataItem) {
			expressionOfDataItem = ((DataItem) expression).getExpression();
		} else {
			expressionOfDataItem = expression;
		}

		// A fraction-of-total measure is sorted on the core expression of its numerator data item
		// rather than on the fraction itself. Any other expression is passed on whole, not the
		// unwrapped inner expression.
		if (expressionOfDataItem instanceof FractionOfTotalExpression) {
			FractionOfTotalExpression fractionMeasure = (FractionOfTotalExpression) expressionOfDataItem;
			DataItem demonatorDataItem = fractionMeasure.getNumerator();
			String daCore = MDXGenerationUtil.buildCoreExpression(
					demonatorDataItem, olapValues);
			coreExpression.append(daCore);

		} else {
			String coreMDX = MDXGenerationUtil.buildCoreExpression(expression,
					olapValues);
			coreExpression.append(coreMDX);

		}

		return coreExpression.toString();

	}

	/**
	 * Generate the Multi-dimensional expression corresponding to the data-based
	 * sorting specified by <code>businessQuery</code> in the passed role. That is, only the sorting
	 * properties (measures) defined by <code>businessQuery</code> will be sorted.
	 * If <code>businessQuery</code> is null, the function will throw an exception.
	 * 
	 * @param coreMDXExpression
	 *            the core expression of the query to which the sort expression
	 *            will be applied
	 * @param businessQuery
	 *            an object that specifies the sorting properties
	 * @param businessQueryRole
	 *            the {@link Role role} of
	 *            <code>businessQuery</code>
	 * @param resultMap
	 *            (<code>Map</code>) a list of multi-dimensional values detailed
	 *            in <code>businessQuery</code>
	 * @param rowsOrColumns
	 *            (<code>List</code>) of data items in the row or column role
	 *            used in sorting
	 * @param multipleMeasures
	 *            the multiple measures translation passed for data-based sorting
	 * @param MDXClauseMap
	 *            ties to the translation for consequent data-based sorting
	 * @param isMultiSortWithQueryFilter
	 *            whether there is a query filter and hierarchical sort. If there
	 *            is a query filter and hierarchical sort, you need to skip
	 *            hierarchical sorting and do data-based sorting
	 * @param testForRemainingDataSort
	 *            whether the query level filter precludes hierarchical sort and
	 *            you need to continue processing
	 * @param olapValues
	 * @param specialSortedMeasureDefintion
	 *            the expression of the measure returned when sorting on total
	 * @return the multi-dimensional query expression with the data-based
	 *         sorting applied
	 */
	public static String generateMDX(String coreMDXExpression,	DataSelection businessQuery, Role businessQueryRole,
			Map resultMap, List rowsOrColumns, String multipleMeasures,
			Map MDXClauseMap, boolean isMultiSortWithQueryFilter,
			boolean testForRemainingDataSort, OLAPValues olapValues,
			String specialSortedMeasureDefintion) {

		int sortIndex;
		int end;

		// Get the order in which the sort is applied
		BusinessQueryActionType sortDirection = businessQuery.getSortDirection(businessQueryRole);
		// With no sort requested for this role, the core expression is returned untouched and no
		// other input is read.
		if (sortDirection.toString().equals(
				BusinessQueryActionType.SORT_NONE.toString())) {
			return coreMDXExpression;
		}

		// Translate the sort direction into its MDX keyword.
		String sortValueString = null;
		// An unrecognized sort direction is not an error to the caller: generation falls back to
		// the unsorted core expression.
		try {
			sortValueString = MDXGenerationUtil.getTypeOfSortString(
					"BusinessQuerySort", sortDirection.toString());
		} catch (GenerationException e) {
			return coreMDXExpression;
		}
		List sortCriteria = businessQuery.getSortCriteria(businessQueryRole);
		List sortNames = new ArrayList();
		List sortedDataItems = new ArrayList();
		List nonSortedDataItems = new ArrayList();
		boolean isTimeIndicator = false;
		int crossJoinParenthesesCount = 0;
		int crossJoinParenthesesCountEnd = 0;
		String sortName = null;
		StringBuilder MDXExpression = new StringBuilder();
		boolean buildSortWithGenerate = false;
		end = rowsOrColumns.size();
		// sortIndex starts at end, so if no dimension is recorded as sorted, the later ORDER set
		// loop from sortIndex + 1 runs zero times.
		sortIndex = end;
		boolean sortOnLastDimension = false;

		// Build dimensional sort first(i.e, sorting on rows or columns)

		// now check to see if hierarchical ordering should take precedence
		// over OLAP dimensional sort.
		boolean businessQueryPrecedence = businessQuery
				.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);

		// sortIndexPred stays -1 until the first dimension with a qualifying sort direction. Only
		// dimensions before that one are collected as non-sorted items for the outer CROSSJOIN.
		int sortIndexPred = -1;
		String lastDimensionSortName = null;
		// When the business query property gives hierarchical ordering precedence, this whole
		// per-dimension pass is skipped. sortNames then stays empty and only the ORDER-based sort
		// can be built.
		if (!businessQueryPrecedence) {
		for (int i = 0; i < end; i++) {
			DataItem itemFromRowColumnList = (DataItem) rowsOrColumns.get(i);
			buildSortWithGenerate = false;
			boolean notSorted = false;
				DataItemActionType _itemDirection = itemFromRowColumnList.getSortDirection();
				if (_itemDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING
						|| _itemDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING
						|| _itemDirection == DataItemActionType.SORT_ASCENDING
						|| _itemDirection == DataItemActionType.SORT_DESCENDING) {
					buildSortWithGenerate = true;
					sortIndexPred = i;
				} else if (i < end && sortIndexPred == -1) {
					notSorted = true;
					buildSortWithGenerate = true;
				}

				// Build one Generate() for each dimension
				// First, look to check if we have a time dimension
				if (buildSortWithGenerate) {
					try {
						isTimeIndicator = MDXGenerationUtil
								.isTimeDimension(itemFromRowColumnList);
					} catch (GenerationException e) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("DataItemSortBadHierarchyName.txt"),	e);
						}
						// A hierarchy name that cannot be resolved aborts the whole sort and
						// yields the unsorted core expression, after logging.
						return coreMDXExpression;
					}
				}

				// Collect the sort name of this dimension for the GENERATE
				// function
				if (buildSortWithGenerate) {

					try {
						sortName = MDXGenerationUtil.getSortName(
								itemFromRowColumnList, olapValues, businessQuery);
					} catch (GenerationException e) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("DataItemSortBadHierarchyName.txt"),	e);
						}
						return coreMDXExpression;
					}

					// The last dimension is treated apart from the rest. When it is sorted and is
					// not the measures dimension, it is remembered so it can either short-circuit
					// the sort or be dropped from the GENERATE list below.
					if (sortName != null
							&& i == end - 1
							&& sortName != olapValues.getMeasureCaption()
							&& _itemDirection != DataItemActionType.SORT_NONE) {

						// compare ignoring case to exclude the measures
						// dimension
						if (!sortName.equalsIgnoreCase(olapValues
								.getMeasureCaption())) {
							sortOnLastDimension = true;
							lastDimensionSortName = sortName;
							sortNames.add(sortName);
							sortedDataItems.add(itemFromRowColumnList);
						}

					} else if (notSorted && itemFromRowColumnList != null) {

						nonSortedDataItems.add(itemFromRowColumnList);
						buildSortWithGenerate = false;

					} else { // Fill the sortNames list

						if (sortName != null) {

							sortNames.add(sortName);
							sortedDataItems.add(itemFromRowColumnList);
							// sortIndex tracks the last sorted dimension added here. Dimensions
							// after it form the inner ORDER set.
							sortIndex = i;
						}
					}
				}
			}
		}

		// if only the last dimension is sorted, the core expression is returned
		// unchanged.

		if (sortOnLastDimension && sortNames.size() == 1 && buildSortWithGenerate) {

			return coreMDXExpression;

		} else {

			// Otherwise the last dimension's name and item are removed together at the same index.
			// This keeps sortNames and sortedDataItems aligned for the GENERATE loop, which reads
			// them by the same index.
			if (sortOnLastDimension && sortNames.size() > 1
					&& lastDimensionSortName != null) {
				int lastSortLocation = sortNames
						.indexOf(lastDimensionSortName);
				sortNames.remove(lastSortLocation);
				sortedDataItems.remove(lastSortLocation);
			}
		}

		if (sortNames.size() == 0) {

			buildSortWithGenerate = false;

		} else {

			buildSortWithGenerate = true;
		}

		/*
		 * when there is QueryFilter and hierarchical sort order, then ignore
		 * hierarchical sort and do data-based sort
		 */
		if (isMultiSortWithQueryFilter && buildSortWithGenerate) {

			buildSortWithGenerate = false;
			testForRemainingDataSort = true;
		}

		// Now build the GENERATE expression, passing the loop the parameters
		// built in the previous step
		boolean ignoreComma = false;
		StringBuilder generateMember = new StringBuilder();
		StringBuilder generateMemberCurrentName = new StringBuilder();
		StringBuilder generateMemberCurrentNameOrder = new StringBuilder();
		int endOfNonSortedDataItem = nonSortedDataItems.size();

		// a time dimension disables the GENERATE-based sort.

		if (isTimeIndicator) {

			buildSortWithGenerate = false;
		}

		// Shape built here: CROSSJOIN(nonSorted, ... GENERATE(setOfSorted,
		// CROSSJOIN({dim.CURRENTMEMBER} ..., ORDER({rest}, (dim.CURRENTMEMBER, ... measures) dir )
		// ))). The closing parentheses are added only after the sort keys and direction.
		if (buildSortWithGenerate) {

			// build mdx here
			for (int count = 0; count < endOfNonSortedDataItem; count++) {

				MDXExpression.append("CROSSJOIN").append("(");

				DataItem nonSortedDataItem = (DataItem) nonSortedDataItems.get(count);
				String stringOfSortedDataItem = (String) resultMap.get(nonSortedDataItem);
				// Use the translation from the MDX clause map if there is one.
				Object fromMDXMap = MDXClauseMap.get(stringOfSortedDataItem);
				if (fromMDXMap != null) {

					stringOfSortedDataItem = (String) fromMDXMap;
				}

				MDXExpression.append(stringOfSortedDataItem).append(",");
				// Each outer CROSSJOIN and each CURRENTMEMBER CROSSJOIN opens one parenthesis. All
				// of them are closed by crossJoinParenthesesCountEnd at the very end.
				crossJoinParenthesesCountEnd++;

			}

				MDXExpression.append(" GENERATE(");
				int endOfSortDataItems = sortedDataItems.size();
				// For n sorted items, n-1 nested CROSSJOINs combine their sets. With two items
				// this gives CROSSJOIN(a,b) and one closing parenthesis.
				for (int a = 0; a < endOfSortDataItems; a++) {
					if (a < endOfSortDataItems - 1) {
						generateMember.append("CROSSJOIN").append("(");
						crossJoinParenthesesCount++;
					}
					DataItem dataItem = (DataItem) sortedDataItems.get(a);
					String resultItemString = (String) resultMap.get(dataItem);
					// Use the translation from the MDX clause map if there is one.
					Object fromMDXMap = MDXClauseMap.get(resultItemString);

					if (fromMDXMap != null) {

						resultItemString = (String) fromMDXMap;

					}

					String sortedDimensionName = (String) sortNames.get(a);
					generateMember.append(resultItemString);
					generateMemberCurrentName.append("CROSSJOIN( {")
							.append(sortedDimensionName).append(".CURRENTMEMBER}");
					crossJoinParenthesesCountEnd++;
					generateMemberCurrentNameOrder.append("").append(sortedDimensionName)
							.append(".CURRENTMEMBER, ");

					if (a < endOfSortDataItems - 1) {
						generateMember.append(",");
						generateMemberCurrentName.append(",");
					}

				}

				if (generateMember.length() > 2) { // non null...
					for (int i = 0; i < crossJoinParenthesesCount; i++) {
						generateMember.append(")");
					}
				}

				MDXExpression.append(generateMember.toString()).append(", ")
						.append(generateMemberCurrentName.toString()).append(", ORDER(")
						.append("{");
				int start = sortIndex + 1;
				int crossJoinMDXCount = 0;
				for (int x = start; x < end; x++) {
					if (x < end - 1) {
						MDXExpression.append("CROSSJOIN").append("(");
						crossJoinMDXCount++;
					}

					DataItem resultItem = (DataItem) rowsOrColumns.get(x);

					// include a check for the role.

					Role businessRole = null;
					try {
						businessRole = businessQuery
								.getResultItemRole(resultItem);
					} catch (MetadataException e) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("BusinessQueryDataBasedSortGettingRoleException.txt"),e);
						}
						return coreMDXExpression;
					}
					if (businessRole == null) {
						businessRole = Role.BACKGROUND;
					}
					// Measures in an output role are replaced by the shared multipleMeasures set.
					// Items with no role count as BACKGROUND.
					if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
							&& Role.isOutputResultRole(businessQuery, businessRole)) {

						MDXExpression.append(multipleMeasures);
						if (x < end - 1) {
							MDXExpression.append(",");
						}
						// After the ORDER set has been written, the separating comma must not be
						// added again before the sort keys.
						ignoreComma = true;
					} else {
						MDXExpression.append("{");
						String resultItemString = (String) resultMap.get(resultItem);
						// Use the translation from the MDX clause map if there is one.
						Object fromMDXMap = MDXClauseMap.get(resultItemString);
						if (fromMDXMap != null) {

							resultItemString = (String) fromMDXMap;
						}

						MDXExpression.append(resultItemString).append("}");
						if (x < end - 1) {
							MDXExpression.append(",");
						}
						ignoreComma = true;
					}

				}

				if (MDXExpression.length() > 2) { // Non Null
					// close the crossjoin parentheses opened above

					for (int i = 0; i < crossJoinMDXCount; i++) {
						MDXExpression.append(")");
					}
				}

				MDXExpression.append("}");
				if (generateMemberCurrentNameOrder.length() > 0) {
					// This opens the tuple of current members that precedes the measure keys. It
					// is closed only if generateMemberCurrentNameOrder is non-empty, matching the
					// check near the end.
					MDXExpression.append(", (").append(generateMemberCurrentNameOrder);
				}

			}

		// A null or empty criteria list ends generation here, even after GENERATE text has been
		// built. That text is then discarded and the core expression returned.
		if (sortCriteria == null) {
			return coreMDXExpression;
		}

		if (sortCriteria.isEmpty()) {
			return coreMDXExpression;
		}
		// split the sort criteria into measures and members

		List measuresNames = null;
		List memberNames = null;

		// Sort criteria come in several shapes: nested lists, String arrays, or single objects. In
		// the array shape, the array at index 0 holds measure names and the one at index 1 holds
		// member names, and null entries are skipped. Expressions and data items count as
		// measures, and strings count as members.
		for (int count = 0; count < sortCriteria.size(); count++) {

			Object obj = sortCriteria.get(count);

			boolean isList = obj instanceof List;
			if (isList) {
				List listObj = (List) obj;
				for (int xx = 0; xx < listObj.size(); xx++) {

					Object objectInList = listObj.get(xx);

					if (objectInList instanceof ExpressionInterface
							|| objectInList instanceof DataItem) {
						if (measuresNames == null) {
							measuresNames = new ArrayList();
						}
						measuresNames.add(objectInList);

					} else if (objectInList instanceof String) {
						if (memberNames == null) {
							memberNames = new ArrayList();
						}
						memberNames.add(objectInList);
					}
				}
			} else if (obj instanceof String[]) {

				if (count == 0) {

					String[] measures = (String[]) sortCriteria.get(0);

					// This now returns an array of string representing the
					// measures names

					if (measures.length > 0) {
						if (measuresNames == null) {
							measuresNames = new ArrayList();
						}
						for (int ctt = 0; ctt < measures.length; ctt++) {
							String measureFromMeasures = measures[ctt];
							if (measureFromMeasures != null) {
								measuresNames.add(measureFromMeasures);
							}
						}
						// A list that ends up with no non-null names is reset to null, so the
						// later checks treat it as having no criteria.
						if (measuresNames.size() == 0) {
							measuresNames = null;
						}
					}
				} else if (count == 1) {

					if (obj instanceof String[]) {
						String[] members = (String[]) sortCriteria.get(1);
						if (members.length > 0) {
							if (memberNames == null) {
								memberNames = new ArrayList();
							}
							for (int ctt = 0; ctt < members.length; ctt++) {
								String memberFromMembers = members[ctt];
								if (memberFromMembers != null) {
									memberNames.add(memberFromMembers);
								}
							}
							if (memberNames.size() == 0) {
								memberNames = null;
							}
						}
					}
				}
			}
			if (obj instanceof ExpressionInterface
					|| obj instanceof DataItem) {

				if (measuresNames == null) {
					measuresNames = new ArrayList();
				}
				measuresNames.add(obj);

			} else if (obj instanceof String) {

				if (memberNames == null) {
					memberNames = new ArrayList();
				}
				memberNames.add(obj);
			}
		}

		int endOfMembers = 0;
		if (memberNames != null) {
			endOfMembers = memberNames.size();
		}

		if ((measuresNames != null || memberNames != null)
				&& !buildSortWithGenerate) {

			// Without GENERATE, the result takes the plain form ORDER(core, (keys) direction).
			MDXExpression.append("ORDER(").append(coreMDXExpression);

		} else if (measuresNames == null && memberNames == null
				&& !buildSortWithGenerate) {

			// No sort oredring defined. return.

			return coreMDXExpression;

		}

		if (!buildSortWithGenerate) {

			MDXExpression.append(",");

		} else {
			if (!ignoreComma) {
				MDXExpression.append(",");
			}

		}

		int endOfMeasures = 0;
		if (measuresNames != null) {
			endOfMeasures = measuresNames.size();
		}

		if ((endOfMeasures > 0 || endOfMembers > 0) && !buildSortWithGenerate) {
			MDXExpression.append("(");
		}

		// Add the measures expressions first -- note: we are supposing they
		// have been
		// inserted in order.

		if (measuresNames != null && endOfMeasures > 0) {

			// Several measure keys are wrapped in their own parentheses, except when a total-based
			// measure definition replaces them all.
			if (endOfMeasures > 1 && specialSortedMeasureDefintion == null) {
				MDXExpression.append("(");
			}

			for (int i = 0; i < endOfMeasures; i++) {

				Object obj = measuresNames.get(i);
				String sortNameForMeasure = null;
				if (obj instanceof String) {

					sortNameForMeasure = (String) obj;

				}

				else if (obj instanceof ExpressionInterface) {

					ExpressionInterface da = (ExpressionInterface) obj;

					try {
						sortNameForMeasure = buildCoreExpression(da,
								businessQuery, olapValues);

					} catch (GenerationException e) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("DataItemSortBadTypeForDataItem.txt"),e);
						}
						return coreMDXExpression;

					}

				}
				if (sortNameForMeasure != null) {

					// A key containing &SS or &TT after its first character cannot be used for
					// sorting. The whole sort is abandoned and the core expression returned.
					if ((sortNameForMeasure.indexOf("&SS") > 0)
							|| (sortNameForMeasure.indexOf("&TT") > 0)) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("DataItemSortBadTypeForDataItem.txt"));
						}
						return coreMDXExpression;
					}

					// When sorting on a total, only this definition is written, once, in place of
					// all measure keys. The member keys are skipped below as well.
					if (specialSortedMeasureDefintion != null) {
						MDXExpression.append(specialSortedMeasureDefintion);
						break;
					}

					MDXExpression.append(sortNameForMeasure);
					if (i < endOfMeasures - 1) {
						MDXExpression.append(",");
					}
				}

			}
			if (endOfMeasures > 1 && specialSortedMeasureDefintion == null) {
				MDXExpression.append(")");
			}

		}

		// Now insert the other dimensional members names in the order list.
		// if we are using the TOTAL expression, we will not use the members
		// if any.

		if (memberNames != null && specialSortedMeasureDefintion == null) {

			if (endOfMeasures > 0) {
				MDXExpression.append(",");
			}
			for (int i = 0; i < endOfMembers; i++) {
				Object memberObject = memberNames.get(i);
				String member = null;

				if (memberObject instanceof String) {
					member = (String) memberObject;
				} else if (memberObject instanceof ExpressionInterface) {

					ExpressionInterface dataItemExpression = (ExpressionInterface) memberObject;

					try {
						member = buildCoreExpression(dataItemExpression,
								businessQuery, olapValues);
					} catch (GenerationException e) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("DataItemSortBadTypeForDataItem.txt"),e);
						}
						return coreMDXExpression;
					}

				}
				if (member != null) {

					if ((member.indexOf("&SS") > 0) || (member.indexOf("&TT") > 0)) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle
									.getStringResource("DataItemSortBadTypeForDataItem.txt"));
						}
						return coreMDXExpression;

					}

					MDXExpression.append(member);
					if (i < endOfMembers - 1) {
						// Member keys are separated by a comma and two spaces. Measure keys use a
						// single comma.
						MDXExpression.append(",  ");
					}

				}
			}
		}

		// This closes either the key tuple of the plain ORDER or the CURRENTMEMBER tuple of the
		// GENERATE form, never both.
		if ((endOfMeasures > 0 || endOfMembers > 0) && !buildSortWithGenerate) {
			MDXExpression.append(")");
		} else if (generateMemberCurrentNameOrder.length() > 0 && buildSortWithGenerate) {

			MDXExpression.append(")");
		}

		// Append the sort direction.
		if (sortValueString != null) {

			// The direction text, such as ", BASC)", comes after the closing key parenthesis and
			// itself closes the ORDER call.
			MDXExpression.append(sortValueString);
		}

		if (buildSortWithGenerate) {
			// ORDER is already closed by the direction text. This parenthesis and the CROSSJOIN ones
			// counted in crossJoinParenthesesCountEnd close the calls still open around it: the
			// count covers the CROSSJOINs, and this one makes up for GENERATE.
			MDXExpression.append(" ) ");
			for (int i = 0; i < crossJoinParenthesesCountEnd; i++) {
				MDXExpression.append(")");
			}

		}
		if (_logger.isInfoEnabled()) {
			_logger.info(MDXExpression.toString());
		}

		return MDXExpression.toString();

		}

}
