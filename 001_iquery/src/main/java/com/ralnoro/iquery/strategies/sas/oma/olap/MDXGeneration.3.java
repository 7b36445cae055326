package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MDXGeneration implements CodeGenerationInterface,
		OverrideLocaleInterface, OverrideStpNamesInterface {

	private DataSelection model;
	private BusinessModel bmModel;
	protected Map /* DataItem, String */resultItemMap;
	Map specialHierachyForSlicer = new LinkedHashMap();
	DataItem firstMeasureHidden = null;
	boolean moreThanOneBackground = false;
	List hiddenResults = new ArrayList();
	List totalPercentTemp = new ArrayList();
	private MetadataInterface metaI = null;
	boolean isFractionalTotalExpressionTurnOnTotalingRow = false;
	boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;
	int numberOfRows = 0;
	int numberOfColumns = 0;
	int numberOfMeasuresCount = 0;

	String newline = System.getProperty("line.separator");

	String newtab = "     ";

	private static final Logger _logger = Logger
			.getLogger(MDXGeneration.class);
	private static final Level ERROR_LEVEL = Level.ERROR;

	private String getHierarchyNameForExpression(DataItem resultItem)
			throws MetadataException {
		String returnString = null;
		returnString = BusinessQueryOLAPUtil.getHierarchyName(resultItem
				.getBusinessModel(), resultItem);
		return returnString;

	}

	private static void addToList(List addedToList, List addingList) {
		if (addingList == null)
			return;
		if (addingList.size() > 0)
			addedToList.addAll(addingList);
		return;
	}

	// build list of DataItem in all Steps
	private static List buildDataItemListInSteps(DataSelection model) {
		// Row and column steps are scanned first, then each result item's own steps. A result item
		// with steps is added itself. Duplicates are not filtered.
		List allSteps = new ArrayList();
		List dataItemInSteps = new ArrayList();
		// add Steps from the model
		allSteps.addAll(model.getSteps(Role.ROW));
		allSteps.addAll(model.getSteps(Role.COLUMN));
		Iterator stepsIt = allSteps.iterator();

		Iterator listIt = model.getResultItems().iterator();
		while (stepsIt.hasNext()) {
			StepInterface step = (StepInterface) stepsIt.next();
			// 65535 is passed as the depth or flags argument for resource lookup as it stands.
			dataItemInSteps.addAll(step.getResources(DataItem.class,
					65535));

			if (step instanceof BusinessQueryDataBasedFilter) {
				BusinessQueryDataBasedFilter bqDF = (BusinessQueryDataBasedFilter) step;
				List leftExpression = bqDF.getLeftExpression();
				if (leftExpression == null)
					continue;
				Iterator leftIt = leftExpression.iterator();
				while (leftIt.hasNext()) {
					ExpressionInterface expr = (ExpressionInterface) leftIt
							.next();
					if (expr instanceof DataItem) {
						dataItemInSteps.add(expr);
					}
				}
			} else if (step instanceof BusinessQueryRankFilter) {
				BusinessQueryRankFilter bqDF = (BusinessQueryRankFilter) step;
				List leftExpression = bqDF.getRankQualifiers();
				if (leftExpression == null)
					continue;
				Iterator leftIt = leftExpression.iterator();
				while (leftIt.hasNext()) {
					ExpressionInterface expr = (ExpressionInterface) leftIt
							.next();
					if (expr instanceof DataItem) {
						dataItemInSteps.add(expr);
					}
				}
			}
		}// end stepsIt

		while (listIt.hasNext()) {

			DataItem resultItem = (DataItem) listIt.next();
			List steps = resultItem.getSteps();
			if (steps.size() > 0) {
				dataItemInSteps.add(resultItem);
				for (Iterator iterator = steps.iterator(); iterator.hasNext();) {
					StepInterface resultStep = (StepInterface) iterator.next();
					// This adds the returned list as one element, not its contents, so contains()
					// on a single DataItem does not match these entries.
					dataItemInSteps.add(resultStep.getResources(
							DataItem.class, 65535));
					if (resultStep instanceof DataItemDataBasedFilter) {
						DataItemDataBasedFilter bqDF = (DataItemDataBasedFilter) resultStep;
						List leftExpression = bqDF.getLeftExpression();
						if (leftExpression == null)
							continue;
						Iterator leftIt = leftExpression.iterator();
						while (leftIt.hasNext()) {
							ExpressionInterface expr = (ExpressionInterface) leftIt
									.next();
							if (expr instanceof DataItem) {
								dataItemInSteps.add(expr);
							}
						}
					} else if (resultStep instanceof DataItemRankFilter) {
						DataItemRankFilter bqDF = (DataItemRankFilter) resultStep;
						List leftExpression = bqDF.getRankQualifiers();
						if (leftExpression == null)
							continue;
						Iterator leftIt = leftExpression.iterator();
						while (leftIt.hasNext()) {
							ExpressionInterface expr = (ExpressionInterface) leftIt
									.next();
							if (expr instanceof DataItem) {
								dataItemInSteps.add(expr);
							}
						}
					}
				}// end for

			}// end if

		}// end while
		return dataItemInSteps;

	}// end method

	// build list of DataItem in all Sorts
	private static List buildDataItemListInSort(DataSelection model) {
		// Sort criteria may hold DataItems or nested lists; nested lists and per-item criteria are
		// flattened one level, and only DataItems are kept.
		List allDataItemInAnySort = new ArrayList();
		List morelist = new ArrayList();
		List rowSort = model.getSortCriteria(Role.ROW);
		Iterator rowSortIt = rowSort.iterator();
		while (rowSortIt.hasNext()) {
			Object item = rowSortIt.next();
			if (item instanceof DataItem) {
				DataItem colDaItem = (DataItem) item;
				allDataItemInAnySort.add(colDaItem);
			} else if (item instanceof List)
				morelist.addAll((List) item);

		}
		List colSort = model.getSortCriteria(Role.COLUMN);
		Iterator colSortIt = colSort.iterator();
		while (colSortIt.hasNext()) {
			Object item = colSortIt.next();
			if (item instanceof DataItem) {
				DataItem rowDaItem = (DataItem) item;
				allDataItemInAnySort.add(rowDaItem);
			} else if (item instanceof List)
				morelist.addAll((List) item);
		}
		Iterator listIt = model.getResultItems().iterator();
		while (listIt.hasNext()) {
			Object item = listIt.next();
			if (item instanceof DataItem) {
				DataItem daItem = (DataItem) item;
				morelist.addAll(daItem.getSortCriteria());
			}
		}

		Iterator moreIt = morelist.iterator();
		while (moreIt.hasNext()) {
			Object item = moreIt.next();
			if (item instanceof DataItem) {
				DataItem daItem = (DataItem) item;
				allDataItemInAnySort.add(daItem);
			}
		}

		return allDataItemInAnySort;
	}// end method
	// apply Hidden Results in WITH
	protected String applyHiddenInWith() {

		StringBuffer WITHClause = new StringBuffer();
		List steps = buildDataItemListInSteps(model);
		List sort = buildDataItemListInSort(model);
		Iterator hiddenIt = hiddenResults.iterator();
		while (hiddenIt.hasNext()) {
			DataItem resultItem = (DataItem) hiddenIt.next();
			boolean isInSteps = steps.contains(resultItem);
			boolean isInSort = sort.contains(resultItem);

			// A reference is followed to its base item only when the direct lookup fails;
			// resultItem then stays on the base item, which is the key later stored in
			// resultItemMap.
			if (steps.size() > 0 && (!isInSteps)) {

				while (resultItem instanceof DataItemReference)
					resultItem = ((DataItemReference) resultItem)
							.getBaseDataItem();
				isInSteps = steps.contains(resultItem);
			}

			if (sort.size() > 0 && (!isInSort)) {

				while (resultItem instanceof DataItemReference)
					resultItem = ((DataItemReference) resultItem)
							.getBaseDataItem();
				isInSort = sort.contains(resultItem);
			}
			// first measure hidden
			boolean isFirstHidden = false;
			// numberOfMeasuresCount of 0 means no visible measure remains, so the first hidden
			// measure must still be defined in WITH even when unused.
			if (resultItem.equals(firstMeasureHidden)
					&& numberOfMeasuresCount == 0) {
				isFirstHidden = true;
			}

			ExpressionInterface resultItemExpression = resultItem
					.getExpression();
			// Time-expression measures are never written to the WITH clause.
			if ((resultItemExpression instanceof TimeExpressionMeasure))
				continue;
			String checkLabel = resultItem.getLabel();
			StringBuffer label = new StringBuffer();
			StructureOfDataItem resultItemStructure = resultItem.getStructure();
			// Measures become calculated MEMBERs under [Measures]; anything else becomes a named
			// SET. Both names start with "&1" followed by the item label.
			if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
				// no output in WITH part if not (in Steps or in Sort)
				// and it is not the first measure when so and have any
				// measure
				if (!isInSteps && !isInSort && !isFirstHidden)
					continue;
				WITHClause.append(newline);
				WITHClause.append("MEMBER ");
				label.append("[Measures].[&1");
			} else {
				WITHClause.append(newline);
				WITHClause.append("SET ");
				label.append("[&1");
			}

			// Quotes in the label are rewritten before it is placed inside the bracketed MDX name.
			checkLabel = replaceQuoteWithDoubleQuote(checkLabel);
			label.append(checkLabel);
			label.append("]");
			// The generated name is recorded per item so later query text can refer to it.
			resultItemMap.put(resultItem, label.toString());

			String mdxExpression = buildCoreExpressionWithMetaI(
					resultItem, metaI, totalPercentTemp);
			WITHClause.append(label.toString());
			WITHClause.append(" AS");
			WITHClause.append(newline + newtab);
			WITHClause.append("'");
			WITHClause.append(mdxExpression);
			WITHClause.append("'");

		}

		return WITHClause.toString();
	}

	// remove hidden resultItems
	protected List eliminateHiddenRoles(List resultItems) {

		// Hidden hierarchies are collected in a first pass so the second pass can treat all
		// hierarchies of those dimensions alike.
		int numberOfResults = 0;
		int end = resultItems.size() - 1;
		List listofDefaultHier = new ArrayList();

		Iterator ite = resultItems.iterator();

		try {

			while (ite.hasNext()) {
				DataItem res = (DataItem) ite.next();
				ExpressionInterface expression = res.getExpression();
				Role role = model.getResultItemRole(res);

				if (role == null) {
					role = Role.COLUMN;

				}

				if (expression instanceof Hierarchy
						&& res.getSteps().size() == 0 && role.equals(Role.HIDDEN))
				{

					Hierarchy expressH = (Hierarchy) expression;
					String unName = expressH.getUniqueName();
					String uDefaultName = "";
					List hierList = expressH.getOwningDimension()
							.getHierarchies();

					// Only the first hierarchy listed for the owning dimension counts as its
					// default; an empty or null list leaves the name empty, so the check that
					// follows matches nothing.
					if (hierList != null && hierList.size() > 0) {// has hierachy
						Hierarchy defaultHierarchy = (Hierarchy) hierList.get(0);
						uDefaultName = defaultHierarchy.getUniqueName();
						// get default hierarchy of a dimension
					}

					// Records dimensions whose default hierarchy is hidden, so that a non-default
					// hierarchy of the same dimension is kept out of the slicer map in the second
					// pass.
					if (unName.equalsIgnoreCase(uDefaultName))
						listofDefaultHier.add(expressH.getOwningDimension()
								.getUniqueName());

				}// end if

			}// end while
			boolean pickUpMeasure = true;
			// Removing an item shrinks the list, so both end and the index are stepped back and
			// the element that slid into the freed slot is not skipped.
			for (numberOfResults = 0; numberOfResults <= end
					&& numberOfResults <= resultItems.size(); numberOfResults++) {

				DataItem resultItem = (DataItem) resultItems
						.get(numberOfResults);
				StructureOfDataItem structure = resultItem.getStructure();
				ExpressionInterface expression = resultItem.getExpression();
				Role role = model.getResultItemRole(resultItem);

				if (role != null
						&& structure == StructureOfDataItem.STRUCTURE_MEASURE) {

					if (role.equals(Role.HIDDEN)) {
						resultItems.remove(numberOfResults);
						// Only the first hidden measure met in list order is kept in
						// firstMeasureHidden; applyHiddenInWith may still emit it with no step or
						// sort using it.
						if (pickUpMeasure) {
							firstMeasureHidden = resultItem;
							pickUpMeasure = false;
						}
						hiddenResults.add(resultItem);
						end--;
						numberOfResults--;

					}

				} else if ((expression instanceof Hierarchy)
						&& resultItem.getSteps().size() == 0) {

					Hierarchy expressH = (Hierarchy) expression;
					String unName = expressH.getUniqueName();
					String uDefaultName = "";
					List hierList = expressH.getOwningDimension()
							.getHierarchies();

					if (hierList != null && hierList.size() > 0) {// has hierachy
						Hierarchy defaultHierarchy = (Hierarchy) hierList.get(0);
						uDefaultName = defaultHierarchy.getUniqueName();
						// get default hierarchy of a dimension
					}

					if (unName.equalsIgnoreCase(uDefaultName)
							|| listofDefaultHier.contains(expressH
									.getOwningDimension().getUniqueName()))
						continue;

					// Keyed by label, so two result items with the same label keep only the last
					// dimension name; eliminateBackgroundRoles looks up this key to leave these
					// hierarchies in the list.
					specialHierachyForSlicer.put(resultItem.getLabel(), expressH
							.getOwningDimension().getUniqueName());

				}// end else//check non-default hiers

			}// end for
		} catch (MetadataException ex) {
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(ex.getLocalizedMessage(), ex);
			// A metadata error ends both passes; the item at the current index is dropped and the
			// list is returned as it stands, with later items unchecked.
			resultItems.remove(numberOfResults);

			end--;

			numberOfResults--;
		}
		return resultItems;
	}

	// remove background result items
	protected List eliminateBackgroundRoles(List resultItems) {

		int moreThanOneBackgroundNumber = 0;
		int end = resultItems.size() - 1;

		for (int numberOfResults = 0; numberOfResults <= end
				&& numberOfResults <= resultItems.size(); numberOfResults++) {

			DataItem resultItem = (DataItem) resultItems.get(numberOfResults);

			Role role = null;

			try {
				role = model.getResultItemRole(resultItem);
			} catch (MetadataException e) {
			}

			// Only items whose role is not an output role are candidates. If the role lookup
			// fails, role stays null and the item is kept.
			if (role != null && !Role.isOutputResultRole(model, role)) {
				ExpressionInterface expression = resultItem.getExpression();
				List steps = resultItem.getSteps();
				if ((expression instanceof Hierarchy) && steps.size() == 0
						&& !specialHierachyForSlicer.containsKey(resultItem.getLabel())) {
					// A background hierarchy is dropped only when its top member can be read; if
					// it cannot, the item stays in the list.
					boolean continueIt = checkHierSecurity(resultItem);
					if (continueIt) {
						resultItems.remove(numberOfResults);
						end--;

						numberOfResults--;
						moreThanOneBackgroundNumber++;
					}
				}

			}
		}// end for

		// moreThanOneBackground is set once any background item is removed, even just one.
		if (moreThanOneBackgroundNumber > 0)
			moreThanOneBackground = true;

		return resultItems;
	}

	// check that the hierarchy's top member is accessible
	protected boolean checkHierSecurity(DataItem expression) {

		boolean continueIt = true;
		try {

			Filter filter = new Filter();

			BusinessModel bm = bmModel;
			if (bmModel == null)
				bm = model.getBaseModel();
			String hierName = BusinessQueryOLAPUtil.getHierarchyName(bm,
					expression);

			String cubeName = BusinessQueryOLAPUtil.getCubeName(bm, expression);
			filter.setCubeName(cubeName);
			filter.setUniqueHierarchyName(hierName);

			HierarchyInterface hierarchy = metaI.getHierarchy(filter);
			MemberInterface topMember = hierarchy.getTopMember();

			if (topMember == null) {
				continueIt = false;

			}

		} catch (MetadataException e) {

			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(IQMetadataResourceBundle
						.getStringResource("BusinessQueryOLAPNoDimensionName.txt"),
						e);

			continueIt = false;

		} catch (OLAPException e) {

			continueIt = false;

		}
		return continueIt;
	}

	// remove invalid Fraction Totals
	protected List eliminateInvalidFractionTotals(List resultItems) {
		int end = resultItems.size() - 1;
		boolean removeAnyFractionalExpressionRow = false;
		boolean removeAnyFractionalExpressionColumn = false;
		int index = 0;

		for (index = 0; index <= end && index <= resultItems.size(); index++) {
			DataItem resultItem = (DataItem) resultItems.get(index);
			ExpressionInterface expression = resultItem.getExpression();
			if (expression instanceof FractionOfTotalExpression) {
				FractionOfTotalExpression fraction = (FractionOfTotalExpression) expression;
				// Denominator type 2 needs columns and type 3 needs rows; with none on that axis
				// the fraction cannot be computed, so it is dropped.
				if (fraction.getDenominatorType() == 2
						&& numberOfColumns == 0) {
					resultItems.remove(index);
					removeAnyFractionalExpressionRow = true;
					end--;
					index--;

				} else if (fraction.getDenominatorType() == 3
						&& numberOfRows == 0) {
					resultItems.remove(index);
					removeAnyFractionalExpressionColumn = true;
					end--;
					index--;
				}

			}

		}
		// turn totals off if no fraction totals need them any more
		end = resultItems.size() - 1;
		int fracRow = 0;
		int fracCol = 0;

		try {

			for (index = 0; index <= end; index++) {
				DataItem resultItem = (DataItem) resultItems.get(index);
				ExpressionInterface expression = resultItem.getExpression();
				if (expression instanceof FractionOfTotalExpression) {
					FractionOfTotalExpression fraction = (FractionOfTotalExpression) expression;
					DataItem denominator = fraction.getDenominator();
					if (denominator == null) {
						fracRow++;
						fracCol++;

					} else {
						Role denominatorRole = model.getResultItemRole(denominator);
						// denominatorRole is assumed non-null here; a null role would throw rather
						// than be skipped.
						if (denominatorRole.equals(Role.ROW)) {
							fracRow++;

						} else if (denominatorRole.equals(Role.COLUMN)) {
							fracCol++;
						}
					}
				}
			}// end for

			if (isFractionalTotalExpressionTurnOnTotalingRow && fracCol == 0
					&& removeAnyFractionalExpressionRow) {
				model.setTotalType("TOTAL_NONE", Role.ROW);
				isFractionalTotalExpressionTurnOnTotalingRow = false;
			}

			if (isFractionalTotalExpressionTurnOnTotalingColumn
					&& fracRow == 0 && removeAnyFractionalExpressionColumn) {
				model.setTotalType("TOTAL_NONE", Role.COLUMN);
				isFractionalTotalExpressionTurnOnTotalingColumn = false;
			}
		} catch (MetadataException e) {
			// A metadata error returns null instead of the list, and callers must handle it; items
			// may already have been removed from the list by then.
			return null;

		}
		return resultItems;
	}


}
