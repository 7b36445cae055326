/*
 * Builds the MDX text for a time-based measure calculation over the time hierarchy found among a
 * data selection's result items: a difference or percent change against the previous period or
 * previous year, or a cumulative total. generateMDX first finds the time hierarchy, then works out
 * subtotal flags from the row and column layout. It then resolves the top non-All level and the
 * reference to the measure, and picks an MDX template by the function name. Calculated-member
 * definitions that the expression relies on go into the caller's cummulate buffer, which is
 * cleared on entry, and the expression itself is returned. isTimeToBeQualified decides whether the
 * grand-total and subtotal members of the time hierarchy must yield null in a cumulative result.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class TimeMeasureExpression handles the creation of a correct MDX expressions with the time total member based on the AGGREGATE MDX function.
 */
public class TimeMeasureExpression {

	/**
	 * Every failure path checks this level before logging and then throws a GenerationException,
	 * so logging never replaces the exception.
	 */
	private static final Logger _logger = Logger.getLogger(TimeMeasureExpression.class);
	private static final Level ERROR_LEVEL = Level.ERROR;

	/**
	 * Returns the MDX expression for tcmExpress and refills cummulate with any MEMBER definitions
	 * the expression names. realPrefix is inserted into generated measure names of the form
	 * [Measures].[&<prefix><label>]. metaI is only queried when the time hierarchy is a
	 * ResourceAwareStringExpression. When checkMeasureInResultItem is false, the measure is
	 * assumed to be among the result items. Throws GenerationException if no time hierarchy is
	 * among the result items or if the function name is not recognised.
	 */
	public static String generateMDX(DataSelection model, TimeExpressionMeasure tcmExpress, DataItem tcmDataItem, StringBuffer cummulate, boolean checkMeasureInResultItem, String realPrefix, MetadataInterface metaI) throws GenerationException {
		String packageName = "com.ralnoro.iquery.strategies.sas.oma.olap.expr";
		String hierUName = null;
		Role role = null;

		// cummulate is an output buffer, so any content from an earlier call is dropped before new
		// member definitions are appended.
		cummulate.delete(0, cummulate.length());

		String newline = System.getProperty("line.separator");
		String newtab = "     ";

		String orphanMeasure = null;
		String hierName = null;
		StringBuffer MDXExpression = new StringBuffer();
		OMAHierarchy omaH = null;

		boolean isTimeDimension = false;
		String topLevelName = null;
		String isTotalingOn = "TOTAL_NONE";

		List rowsRI = null;
		List colsRI = null;
		List hideRI = null;
		List backRI = null;
		List allRI = new ArrayList();

		try {
			rowsRI = (model.getResultItems(Role.ROW));
			colsRI = (model.getResultItems(Role.COLUMN));
			hideRI = (model.getResultItems(Role.HIDDEN));
			backRI = (model.getResultItems(Role.BACKGROUND));
		} catch (MetadataException e) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionBadRows.txt"));
			}
			throw new GenerationException(e, e.getMessage());
		}

		// The search for the time item visits columns, then hidden, then background, then rows, so
		// a time item on the columns wins over one on the rows.
		allRI.addAll(colsRI);
		allRI.addAll(hideRI);
		allRI.addAll(backRI);
		allRI.addAll(rowsRI);
		boolean subTotalOnRow = false;
		boolean subTotalOnColumn = false;
		Iterator allRII = allRI.iterator();
		Iterator rowI = rowsRI.iterator();
		Iterator colI = colsRI.iterator();
		boolean measureInRow = false;
		boolean measureInCol = false;
		boolean isTimeRASE = false;

		DataItem timeDataItem = null; // for RASE time hierarchy
		String fullyQualifiedName = null;

		// Stops at the first item that qualifies as time: an OMAHierarchy whose owning dimension
		// has type 0, or a ResourceAwareStringExpression for which BusinessQueryOLAPUtil reports
		// type 1. The role of that item drives all later total labels and checks.
		while (allRII.hasNext()) {
			DataItem dataItem = (DataItem) allRII.next();
			ExpressionInterface expression = dataItem.getExpression();

			try {
				if (expression instanceof OMAHierarchy) {
					omaH = (OMAHierarchy) expression;
					Dimension omaD = omaH.getOwningDimension();
					int dimType = omaD.getDimensionType();
					if (dimType == 0) {
						isTimeDimension = true;
						role = model.getResultItemRole(dataItem);
						// Only the OMAHierarchy path sets fullyQualifiedName, so for a RASE time
						// hierarchy it stays null and the total guards in the cumulative branch
						// are never emitted.
						fullyQualifiedName = omaH.getAllMember();
						break;
					} else {
						continue;
					}
				} else if (expression instanceof ResourceAwareStringExpression) { // check to see if this is a RASE (UDH or CH) time dimension
					// Saved before the type test because the RASE branch later reads the cube and
					// hierarchy names from this item.
					timeDataItem = dataItem; // save this data item
					int dimType = 4;
					dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem, expression); // see if this is a time dimension
					if (dimType == 1) {
						isTimeDimension = true;
						isTimeRASE = true;
						role = model.getResultItemRole(dataItem);
						break;
					} else {
						continue;
					}
				}
			} catch (MetadataException e) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionBadTimeHierarchy.txt"));
				}
				throw new GenerationException(e, e.getMessage());
			}

		}

		// rowR and colR are copies of the axis lists with measure items removed. count tracks the
		// index in the copy, so it is decremented after each removal to stay aligned with the
		// shrinking list.
		int count = 0;
		List colR = ListUtils.newList(colsRI);
		List rowR = ListUtils.newList(rowsRI);
		while (rowI.hasNext()) {
			DataItem dataIt = (DataItem) rowI.next();
			StructureOfDataItem structure = dataIt.getStructure();

			if (structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				measureInRow = true;
				rowR.remove(count);
				--count;
			}

			// Any axis holding more than one item is first marked as subtotalled. Example: rows
			// [Year, Sales] give size 2, so the flag is true, but removing the measure Sales
			// leaves rowR size 1 and the check below clears it. Rows [Year, Product, Sales] keep
			// the flag.
			if (rowsRI.size() > 1) {
				subTotalOnRow = true;
			}
			++count;

		}

		count = 0;

		while (colI.hasNext()) {

			DataItem dataIt = (DataItem) colI.next();
			StructureOfDataItem structure = dataIt.getStructure();
			if (structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				measureInCol = true;
				colR.remove(count);
				--count;
			}
			if (colsRI.size() > 1) {
				subTotalOnColumn = true;
			}
			++count;
		}
		// A second non-measure item is needed for subtotals, so a lone dimension next to a measure
		// does not count.
		if (subTotalOnColumn && measureInCol) {
			if (colR.size() == 1) {
				subTotalOnColumn = false;
			}
		}

		if (subTotalOnRow && measureInRow) {
			if (rowR.size() == 1) {
				subTotalOnRow = false;
			}
		}

		// Falls back to the row role when no time item was found, so the label lookups below still
		// have a role. The method throws at its end in that case anyway.
		if (role == null) {
			role = Role.ROW;
		}
		String grandTotal = model.getTotalLabel(role, "ALLTOTAL");
		if (isTotalingOn.equalsIgnoreCase("GRANDTOTAL")) {
			grandTotal = model.getTotalLabel(role, "GRANDTOTAL");
		}

		String subTotal = model.getTotalLabel(role, "SUBTOTAL");

		// The totaling type is read only after the labels. From here on it holds the model's value
		// for the time item's role.
		isTotalingOn = model.getTotalType(role);

		if (isTimeDimension) {

			try {
				if (!isTimeRASE) { // time dimension is not a RASE
					hierUName = omaH.getHierarchyUniqueName();
					hierName = omaH.getHierarchyUniqueName();

					List levels = null;
					try {
						levels = omaH.getLevels();
					} catch (MetadataException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelException.txt"));
						}
						throw new GenerationException(e, e.getMessage());
					}
					// The first level may be the All level. In that case the next level down is
					// used, so PARALLELPERIOD and PeriodsToDate work on a real level. Example:
					// levels [All, Year, Quarter] give Year.
					com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
					if (topLevel instanceof AllLevel) {
						topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(1);
					}
					// Example: a hierarchy unique name "[Time]" and level name "Year" give
					// "[Time].[Year]". From here on hierUName holds this level reference, while
					// hierName keeps the bare hierarchy name.
					topLevelName = hierUName + ".[" + topLevel.getLevelName() + "]";
					hierUName = topLevelName;
				} else { // time dimension is a RASE

					hierName = BusinessQueryOLAPUtil.getHierarchyName(timeDataItem.getBusinessModel(), timeDataItem);
					String cubeName = BusinessQueryOLAPUtil.getCubeName(timeDataItem.getBusinessModel(), timeDataItem);

					//get top level name for Landing and CH time dimensions for MDX expression
					Filter filter = new Filter();
					try {
						filter.setCubeName(cubeName);
						filter.setUniqueHierarchyName(hierName);
						LevelInterface[] levelI = metaI.getLevels(filter);
						LevelInterface topLevel = null;
						// Index 1 is taken as the top level here, so fewer than two levels cannot
						// give a level below the top one.
						if (levelI.length < 2) { // the level below the top one is required
							throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelException.txt"));
						}
						topLevel = levelI[1];
						topLevelName = topLevel.getUniqueName();
						hierUName = topLevelName;

					} catch (OLAPException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelException.txt"));
						}
						throw new GenerationException(e, e.getMessage());
					}

				}

			} catch (MetadataException e) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionBadTimeHierarchy.txt"));
				}
				throw new GenerationException(e, e.getMessage());
			}

			String function = tcmExpress.getFunction();
			DataItem nDataItem = tcmExpress.getMeasure();

			Iterator rowsRIInt = allRI.iterator();

			boolean measureInResultItem = false;
			// Labels are compared ignoring case. Both DataItem and DataItemReference entries are
			// checked, and any other kind of entry is skipped.
			if (checkMeasureInResultItem) {
				while (rowsRIInt.hasNext()) {

					Object di = rowsRIInt.next();
					DataItem dataItem = null;
					if (di instanceof DataItem) {
						dataItem = (DataItem) di;
						if (dataItem.getLabel().equalsIgnoreCase(nDataItem.getLabel())) {
							measureInResultItem = true;
							break;
						}

					} else {
						if (di instanceof DataItemReference) {

							DataItemReference dataItem1 = (DataItemReference) di;
							if (dataItem1.getLabel().equalsIgnoreCase(nDataItem.getLabel())) {
								measureInResultItem = true;
								break;
							}
						}
					}
				}
			} else {
				measureInResultItem = true;
			}

			ExpressionInterface expression = nDataItem.getExpression();
			String nameOfExp = tcmDataItem.getLabel();

			String labelOfDataItem = null;
			boolean isCalculatedMeasure = nDataItem.isCalculatedItem();

			// An orphan measure is one that is not among the result items. For a physical Measure
			// its unique name is used directly. For a string expression its readable text is kept
			// and later wrapped in a calculated member.
			if (!measureInResultItem) {
				if (expression instanceof Measure) {
					Measure measure = (Measure) expression;
					try {
						orphanMeasure = measure.getUniqueName();
					} catch (MetadataException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt"));
						}
						throw new GenerationException();
					}
				} else {
					if (expression instanceof ResourceAwareStringExpression || expression instanceof StringExpression) {

						StringExpressionUtil stringExprUtil = StringExpressionUtil.getInstance();
						try {
							orphanMeasure = stringExprUtil.getReadableText(expression);
							// Readable text of a string expression must be defined as a calculated
							// member before it can be referenced, so it is flagged as calculated
							// regardless of the item's own flag.
							isCalculatedMeasure = true;
						} catch (MetadataException e) {
							if (_logger.isEnabledFor(ERROR_LEVEL)) {
								_logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt"));
							}
							throw new GenerationException();
						}

					} else {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoMeasure.txt"));
						}
						throw new GenerationException();
					}
				}
			} else {
				// For a measure among the result items, a physical Measure is referenced by its
				// unique name. A StringExpression must have measure structure and is referenced as
				// the prefixed calculated member [Measures].[&<prefix><label>].
				if (expression instanceof Measure || expression instanceof StringExpression || expression instanceof ResourceAwareStringExpression) {
					try {
						if (expression instanceof Measure) {
							Measure measure = (Measure) expression;
							labelOfDataItem = measure.getUniqueName();
						} else {
							if (expression instanceof StringExpression) {
								StructureOfDataItem struct = nDataItem.getStructure();
								if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
									if (_logger.isEnabledFor(ERROR_LEVEL)) {
										_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoMeasure.txt"));
									}
									throw new GenerationException();
								}

								labelOfDataItem = nDataItem.getLabel();
								StringBuffer temp1 = new StringBuffer();
								temp1.append("[Measures].[&");
								temp1.append(realPrefix);
								temp1.append(labelOfDataItem);
								temp1.append("]");
								labelOfDataItem = temp1.toString();

							}
						}
					} catch (MetadataException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoMeasureName.txt"));
						}
						throw new GenerationException(e, e.getMessage());
					}

				} else {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoMeasure.txt"));
					}
					throw new GenerationException();
				}
			}
			// Both texts end up inside single-quoted MDX strings, so each apostrophe is doubled;
			// for example Bob's becomes Bob''s. Angle brackets are removed from the orphan text.
			if (orphanMeasure != null) {
				orphanMeasure = orphanMeasure.replaceAll(">", "");
				orphanMeasure = orphanMeasure.replaceAll("<", "");
				orphanMeasure = orphanMeasure.replaceAll("'", "''");
			}

			if (labelOfDataItem != null) {
				labelOfDataItem = labelOfDataItem.replaceAll("'", "''");
			}
			// A calculated orphan gets its own MEMBER definition in cummulate, and the expression
			// refers to it by the prefixed name. A non-calculated orphan is referenced directly by
			// its unique name instead.
			if (orphanMeasure != null && !measureInResultItem && isCalculatedMeasure) {
				StringBuffer tempLabMeas = new StringBuffer();
				tempLabMeas.append("[Measures].[&").append(realPrefix).append(nDataItem.getLabel()).append("]");
				labelOfDataItem = tempLabMeas.toString();

				cummulate.append(newline);
				cummulate.append("MEMBER ");
				cummulate.append(labelOfDataItem);
				cummulate.append(" AS");
				cummulate.append(newline + newtab);
				cummulate.append("'");
				cummulate.append(orphanMeasure);
				cummulate.append("'");

			} else {
				if (orphanMeasure != null && !measureInResultItem) {
					labelOfDataItem = orphanMeasure;
				}
			}

			// Both difference forms subtract the previous value from the current one, and yield
			// NULL when there is no previous member. Example for the period form, with hierarchy H
			// and measure M: iif(H.PREVMEMBER is NULL, NULL, (M, H.CURRENTMEMBER) - (M,
			// H.PREVMEMBER)).
			if (function.equals("DIFFERENCE_PREVIOUS_YEAR") || function.equals("DIFFERENCE_PREVIOUS_PERIOD")) {
				StringBuffer differenceMDX = new StringBuffer();

				// The year form uses PARALLELPERIOD one step back at the top non-All level, so it
				// compares with the same position in the preceding top-level member. Here
				// hierUName equals topLevelName.
				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {
					differenceMDX.append("iif(PARALLELPERIOD(");
					differenceMDX.append(topLevelName);
					differenceMDX.append(", 1, ");
					differenceMDX.append(hierName);
					differenceMDX.append(".CURRENTMEMBER) is ");
				} else {
					differenceMDX.append("iif(");
					differenceMDX.append(hierName);
					differenceMDX.append(".PREVMEMBER is ");
				}

				differenceMDX.append("NULL, NULL, ");

				differenceMDX.append("(");
				differenceMDX.append(labelOfDataItem);
				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {
					differenceMDX.append(")");
				} else {
					differenceMDX.append(", ");
					differenceMDX.append(hierName);
					differenceMDX.append(".CURRENTMEMBER)");
				}
				differenceMDX.append(" - (");
				differenceMDX.append(labelOfDataItem);
				differenceMDX.append(", ");
				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {
					differenceMDX.append("ParallelPeriod(");
					differenceMDX.append(hierUName);
					differenceMDX.append(",1,");
					differenceMDX.append(hierName);
					differenceMDX.append(".CURRENTMEMBER");
				} else {
					differenceMDX.append(hierName);
					differenceMDX.append(".PREVMEMBER)");
				}
				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")) {
					differenceMDX.append("))");
				}
				differenceMDX.append(")");

				MDXExpression.append(differenceMDX);

			} else {
				// Builds the same difference into dMDX and divides it by the previous value, with
				// the same NULL guard on a missing previous member.
				if (function.equals("PERCENTCHANGE_PREVIOUS_PERIOD") || function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
					StringBuffer percentMDX = new StringBuffer();
					StringBuffer dMDX = new StringBuffer();
					if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
						percentMDX.append("iif(PARALLELPERIOD(");
						percentMDX.append(topLevelName);
						percentMDX.append(", 1, ");
						percentMDX.append(hierName);
						percentMDX.append(".CURRENTMEMBER) is ");
					} else {
						percentMDX.append("iif(");
						percentMDX.append(hierName);
						percentMDX.append(".PREVMEMBER is ");
					}

					percentMDX.append("NULL, NULL, ");

					dMDX.append("(");
					dMDX.append(labelOfDataItem);
					if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
						dMDX.append(")");
					} else {
						dMDX.append(", ");
						dMDX.append(hierName);
						dMDX.append(".CURRENTMEMBER)");
					}
					dMDX.append(" - (");
					dMDX.append(labelOfDataItem);
					dMDX.append(", ");
					if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
						dMDX.append("ParallelPeriod(");
						dMDX.append(hierUName);
						dMDX.append(",1,");
						dMDX.append(hierName);
						dMDX.append(".CURRENTMEMBER");
					} else {
						dMDX.append(hierName);
						dMDX.append(".PREVMEMBER)");
					}
					if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
						dMDX.append("))");
					}
					dMDX.append(")");

					percentMDX.append("( ( ");
					percentMDX.append(dMDX.toString());
					percentMDX.append(") / (");
					percentMDX.append(labelOfDataItem);
					percentMDX.append(", ");
					if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
						percentMDX.append("ParallelPeriod(");
						percentMDX.append(hierUName);
						percentMDX.append(",1,");
						percentMDX.append(hierName);
						percentMDX.append(".CURRENTMEMBER");
					} else {
						percentMDX.append(hierName);
						percentMDX.append(".PREVMEMBER)");
					}
					if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
						percentMDX.append("))");
					}
					percentMDX.append(")");

					MDXExpression.append(percentMDX);

				} else {
					// CUMULATIVE with no period gives an inline expression. With a period, it
					// defines a helper member in cummulate and returns a reference to it.
					if (function.equals("CUMULATIVE")) {
						if (tcmExpress.getPeriod() == null) {

							StringBuffer cumulativeMDX = new StringBuffer();

							// wrap the aggregation so that total members of the time hierarchy yield null
							boolean addParen1 = false;
							boolean addParen2 = false;

							// With no guards the result is iif(H.CURRENTMEMBER.level.ordinal > 1 ,
							// AGGREGATE(PeriodsToDate(<top level>, H.CURRENTMEMBER), M ),
							// iif(isempty(M), NULL,
							// AGGREGATE(PeriodsToDate(H.[All],H.CURRENTMEMBER), M ) )). Each guard
							// added below opens one more iif, and that iif is closed at the end.
							cumulativeMDX.append("iif(");

							// Outermost guard: the grand-total member, named with the All member
							// plus "[&T" and the label, returns null instead of a cumulative
							// value. It applies only for the GRANDTOTAL or ALLTOTAL types when
							// isTimeToBeQualified allows it.
							if ((isTotalingOn.equalsIgnoreCase("GRANDTOTAL") || isTotalingOn.equalsIgnoreCase("ALLTOTAL")) && isTimeToBeQualified(model, role, false) && fullyQualifiedName != null) {
								cumulativeMDX.append(hierName);
								cumulativeMDX.append(".CURRENTMEMBER is STRTOMEMBER(");
								cumulativeMDX.append('"');
								cumulativeMDX.append(fullyQualifiedName);
								cumulativeMDX.append(".");
								cumulativeMDX.append("[&T");
								cumulativeMDX.append(grandTotal);
								cumulativeMDX.append("]");
								cumulativeMDX.append('"');
								cumulativeMDX.append(")");
								cumulativeMDX.append(", null, iif(");
								addParen1 = true;
							}

							// Inner guard for the subtotal member, prefixed "[&S". It applies only
							// when the time item's axis really has subtotals and the totaling type
							// is SUBTOTAL or ALLTOTAL.
							if (((role.equals(Role.ROW) && subTotalOnRow) || (role.equals(Role.COLUMN) && subTotalOnColumn)) && (isTotalingOn.equalsIgnoreCase("SUBTOTAL") || isTotalingOn.equalsIgnoreCase("ALLTOTAL")) && isTimeToBeQualified(model, role, true) && fullyQualifiedName != null) {
								cumulativeMDX.append(hierName);
								cumulativeMDX.append(".CURRENTMEMBER is STRTOMEMBER(");
								cumulativeMDX.append('"');
								cumulativeMDX.append(fullyQualifiedName);
								cumulativeMDX.append(".");
								cumulativeMDX.append("[&S");
								cumulativeMDX.append(subTotal);
								cumulativeMDX.append("]");
								cumulativeMDX.append('"');
								cumulativeMDX.append(")");
								cumulativeMDX.append(", null, iif(");
								addParen2 = true;
							}

							// Below the first level, values accumulate from the start of the
							// enclosing top-level member. At the first level, values accumulate
							// from the All member, unless the measure is empty.
							cumulativeMDX.append(hierName);
							cumulativeMDX.append(".CURRENTMEMBER.level.ordinal > 1 ");
							cumulativeMDX.append(", AGGREGATE(PeriodsToDate(");
							cumulativeMDX.append(hierUName);
							cumulativeMDX.append(", ");
							cumulativeMDX.append(hierName);
							cumulativeMDX.append(".CURRENTMEMBER), ");
							cumulativeMDX.append(labelOfDataItem);
							cumulativeMDX.append(" )");

							cumulativeMDX.append(", ");
							cumulativeMDX.append("iif(isempty(");
							cumulativeMDX.append(labelOfDataItem);
							cumulativeMDX.append("), NULL, ");
							cumulativeMDX.append("AGGREGATE(PeriodsToDate(");
							cumulativeMDX.append(hierName);
							cumulativeMDX.append(".[All],");
							cumulativeMDX.append(hierName);
							cumulativeMDX.append(".CURRENTMEMBER), ");
							cumulativeMDX.append(labelOfDataItem);
							cumulativeMDX.append(" )");

							cumulativeMDX.append(" ))");

							// One closing parenthesis for each guard iif opened above, so the
							// nesting stays balanced whichever guards were added.
							if (addParen1) {
								cumulativeMDX.append(" )");
							}
							if (addParen2) {
								cumulativeMDX.append(" )");
							}

							MDXExpression.append(cumulativeMDX);
						} else {
							// Defines [Measures].[&#&<name>]. If the period's level is above the
							// current member's level, it aggregates from the period's first
							// descendant at the current level through the current member.
							// Otherwise it aggregates from the period through the current member's
							// ancestor at the period's level.
							cummulate.append(newline);
							cummulate.append("MEMBER [Measures].[&#&");
							cummulate.append(nameOfExp);
							cummulate.append("] AS");
							cummulate.append(newline + newtab);
							cummulate.append("'iif(");
							cummulate.append(tcmExpress.getPeriod());
							cummulate.append(".Level.Ordinal < ");
							cummulate.append(hierName);
							cummulate.append(".CURRENTMEMBER.level.Ordinal, ");
							cummulate.append("AGGREGATE(Head(Descendants(");
							cummulate.append(tcmExpress.getPeriod());
							cummulate.append(", ");
							cummulate.append(hierName);
							cummulate.append(".CURRENTMEMBER.Level,SELF),1).Item(0):");
							cummulate.append(hierName);
							cummulate.append(".CURRENTMEMBER,");
							cummulate.append(labelOfDataItem);
							cummulate.append("), ");
							cummulate.append("AGGREGATE(");
							cummulate.append(tcmExpress.getPeriod());
							cummulate.append(": Tail(Ancestors(");
							cummulate.append(hierName);
							cummulate.append(".CURRENTMEMBER, ");
							cummulate.append(tcmExpress.getPeriod());
							cummulate.append(".Level,SELF),1).Item(0),");
							cummulate.append(labelOfDataItem);
							cummulate.append("))'");

							// The returned expression yields NULL where the base measure is empty
							// and otherwise reads the helper member, so that member must be
							// emitted together with this expression.
							StringBuffer cumulativeMDX = new StringBuffer();
							cumulativeMDX.append("iif(");
							cumulativeMDX.append("ISEMPTY(");
							cumulativeMDX.append(labelOfDataItem);
							cumulativeMDX.append("), NULL,");
							cumulativeMDX.append("[Measures].[&#&");
							cumulativeMDX.append(nameOfExp);
							cumulativeMDX.append("])");

							MDXExpression.append(cumulativeMDX);
						}
					} else {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoGoodFunction.txt"));
						}
						throw new GenerationException();
					}
				}
			}
			return MDXExpression.toString();
		}
		// Reached only when no result item qualified as a time hierarchy.
		throw new GenerationException(IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoTimeHierarchy.txt"));
	}

	/**
	 * Returns true only when an OMAHierarchy of dimension type 0 is found among the non-aggregate
	 * selected items of the role. ct counts non-aggregate items up to and including that
	 * hierarchy. Any MetadataException gives false.
	 */
	private static boolean isTimeToBeQualified(DataSelection model, Role role, boolean subTotalCheck) {
		boolean isTimeToBeQualified = false;
		int ct = 0;
		try {
			List selectedItems = model.getSelectedItems(role);
			for (Iterator it = selectedItems.iterator(); it.hasNext();) {
				SelectedItem selectedItem = (SelectedItem) it.next();
				DataItem item = selectedItem.getItem();
				ExpressionInterface expression = item.getExpression();
				++ct;
				// Aggregate-usage items are undone from the count and skipped, so they never
				// affect the position test.
				if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
					--ct;
					continue;
				}
				if (expression instanceof OMAHierarchy) {
					OMAHierarchy omaH = (OMAHierarchy) expression;
					Dimension omaD = omaH.getOwningDimension();
					int dimType = omaD.getDimensionType();
					if (dimType == 0) {
						isTimeToBeQualified = true;
						break;
					}
				}
			}
		} catch (MetadataException e) {
			isTimeToBeQualified = false;
		}

		// Examples: items [Time, Product] give ct 1, so the subtotal check fails here but the
		// grand-total check passes. Items [Product, Time] give ct 2, so the subtotal check passes
		// and the grand-total check below fails.
		if (subTotalCheck && isTimeToBeQualified && ct == 1) {
			isTimeToBeQualified = false;
		}

		if (!subTotalCheck && isTimeToBeQualified && ct > 1) {
			isTimeToBeQualified = false;
		}
		return isTimeToBeQualified;
	}
}
