package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the MDX SELECT clause for an OLAP business query. Column, row and page items are nested
 * with CROSSJOIN, and named SETs are defined for the row and column sets, their totals and their
 * sorts. Total and sort SETs are built by BusinessQueryTotal and BusinessQueryDataBaseSort. The
 * many list fields are filled by them and by the generator's own state.
 */
public class MDXGeneration implements CodeGenerationInterface, OverrideLocaleInterface, OverrideStpNamesInterface{

	/*
	 * A pointer to the model from which the program is generating code to
	 * retrieve data items; the contents of the model (DataSelect)
	 */
	private DataSelection model;
	/**
	 * When true, each sorted axis set is wrapped once more in a final sort SET built by
	 * buildFinalSort.
	 */
	private boolean isMultiSortWithQueryFilter = false; 
	/**
	 * Map to track Result Items
	 */
	protected	Map	resultItemMap;
	// Handle Multi-measures in tables and crosstabs
	private	boolean	isMultipleMeasures = false;
	// Define Total calculations
	private BusinessQueryTotal totalQuery = null;      // MDX Calculations for merged measures
	/**
	 * Holds a totals generator across the reset of totalQuery in the column pass, so the column or
	 * row totals can still use it later.
	 */
	private BusinessQueryTotal totalQueryHold = null;  // MDX Calculation hold
	// Arrays for Total Calulations
	List	grandTotalDimensionRowList = new ArrayList();	// Grand Totals for row members	
	List	grandTotalDimensionColumnList = new ArrayList();	// Grand Totals for column members	
	List	grandNameDimensionRowList = new ArrayList();	// All Totals for row members	
	List	grandNameDimensionColumnList = new ArrayList();	// All Totals for column members	
	List	columnTotalList = new ArrayList();
	List	columnTotalLabelList = new ArrayList();
	List	rowTotalLabelList = new ArrayList();
	List	columnTotalNameList = new ArrayList();
	List	rowTotalNameList = new ArrayList();
	List columnTotalSelectList = new ArrayList();
	List rowTotalSelectList = new ArrayList();
	List columnTotalCurrentMemberList = new ArrayList();
	List rowTotalCurrentMemberList = new ArrayList();
	List columnCurrentMemberList = new ArrayList();
	List rowCurrentMemberList = new ArrayList();
	StringBuffer sortedCol = new StringBuffer();
	StringBuffer sortedRow = new StringBuffer();
	/**
	 * Read with equalsIgnoreCase in buildSELECTClause, so it must be set before that call. A null
	 * value throws there, and the exception is rethrown as GenerationException.
	 */
	String anyTotalInRow;           // Any type of total in ROW 
	List	columnGrandALLMemberNameList = new ArrayList();
	List	columnMDXGrandALLMembersList = new ArrayList();
	List	rowGrandALLMemberNameList = new ArrayList();
	List	rowMDXGrandALLMembersList = new ArrayList();
	List	measuresTotalingList = new ArrayList();
	List columnProperty = new ArrayList();
	List rowProperty = new ArrayList();
	List	rowRelativeProperty = new ArrayList();
	List	columnRelativeProperty = new ArrayList();
	List rowTotalList = new ArrayList();
	private boolean onlyMeasuresOnRow = false;
	boolean onlyMeasuresOnColumn = true;
	private Role roleInMeasure = null;
	// Query contains a calculated data item for Column
	// or Row.
	boolean	calculatedRowIs = false;
	boolean calculatedColumnIs = false;
	boolean	isFractionalTotalExpressionTurnOnTotalingRow = false;
	boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;
	boolean	isFractionalTotalExpressionTurnOnTotalingRowSub = false;
	boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;
	int numberOfRows = 0;
	int numberOfColumns = 0;
	int numberOfMeasuresCount = 0;
	String newline = System.getProperty("line.separator");
	String newtab = "     ";
	
	/**
	 * Returns the text in this order: column SETs, row SETs, sorted SETs, then SELECT with the
	 * column axis, the row axis and the page axis. SETs come first because the SELECT refers to
	 * them by label. Any exception is wrapped in GenerationException. As a side effect, the
	 * fractional total flags reset the model's total types, and sortedCol and sortedRow are
	 * appended to.
	 */
	protected String buildSELECTClause() throws GenerationException {
		try {
			String totalType = model.getTotalType(Role.COLUMN);	
			StringBuffer measureInColumnTotaling = new StringBuffer();
			StringBuffer measureInRowTotaling = new StringBuffer();
			// exclude_empty_data is the NON EMPTY option.
			boolean isNonEmpty = model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
			StringBuffer SELECTClause = new StringBuffer();
			List resultItems = model.getResultItems();
			// Remove items with a hidden role.
			resultItems = eliminateHiddenRoles(resultItems);
			// Remove background items. They are not output.
			resultItems = eliminateBackgroundRoles(resultItems);
			// Arrays to track role, for column, row, page and background;
			List rows = new ArrayList();
			List columns = new ArrayList();
			List pages = new ArrayList();
			List background = new ArrayList();
			String columnLabel = null;    // Used for query with labels (SET [&&COL&])
			StringBuffer	columnSelect = new StringBuffer();     // Final generated column query
			String rowLabel = null;      // Used for query with labels (SET [&&ROW&])
			StringBuffer	rowSelect = new StringBuffer();       // Final generated row query
			Iterator iterator = resultItems.iterator();
			// A non-null result from eliminateInvalidFractionTotals replaces the item list being
			// walked. On null, the hidden- and background-filtered list is used as it is.
			List res = eliminateInvalidFractionTotals(resultItems);
			if (res != null){
				iterator = res.iterator();
			}
			// With merged measures only the first measure is placed in a role list
			boolean	applyMeasureInRoleColumnList = true;

			int	ct = 0;
			int	numCt = 0;
			int	numRt = 0;
			boolean isMeasureAtTop = false;
			while (iterator.hasNext()) {
				DataItem resultItem = (DataItem) iterator.next();
				// Measure structure
				StructureOfDataItem _structure = resultItem.getStructure();
	            // With merged measures, only the first measure goes into a row or column list. ct
	            // counts the measures seen, so every measure after the first is skipped from the
	            // role lists.
	            if ((_structure == StructureOfDataItem.STRUCTURE_MEASURE) && (isMultipleMeasures == true)){
                   if (ct > 0){
                	   applyMeasureInRoleColumnList = false;
                   }
                   ct++;
	            }
	            
				Role role = model.getResultItemRole(resultItem);
				// ++numCt runs only for column items because && short-circuits. isMeasureAtTop
				// becomes true when the first column item is a measure. The row test below works
				// the same way.
				if ((role == Role.COLUMN) && (++numCt == 1) && (_structure == StructureOfDataItem.STRUCTURE_MEASURE)){
					isMeasureAtTop = true;
				}
				if ((role == Role.ROW)){
					if ((++numRt == 1) && (_structure == StructureOfDataItem.STRUCTURE_MEASURE)){
						isMeasureAtTop = true;
					}
					if (applyMeasureInRoleColumnList == true){
					   rows.add(resultItem);
					}
				} else if ((role == Role.COLUMN)) {
					if (applyMeasureInRoleColumnList == true){
					   columns.add(resultItem);
					}
				} else if ((role == Role.PAGE)) {
					pages.add(resultItem);
				} else if (!Role.isOutputResultRole(model, role)) {
					background.add(resultItem);
				} else if ((role == null) && (_structure != StructureOfDataItem.STRUCTURE_MEASURE)) {
					// Output items without a role that are not measures go on columns
					columns.add(resultItem);
				}
				
				// Reset for each item, so the skip applies only to the measure just seen.
				applyMeasureInRoleColumnList = true;
			}
			// This local shadows the field of the same name; the field is not changed here.
			int numberOfRows = rows.size();
			// do columns
			StringBuffer	columnBuffer = new StringBuffer();
			iterator = columns.iterator();
			int	openParenthesesCount = 0;
			// A lone column item without NON EMPTY is wrapped in one extra parenthesis. It is
			// counted so the closing loop balances it.
			if ((columns.size() == 1) && (isNonEmpty == false)){
				columnBuffer.append("(");
				openParenthesesCount++;
			}
			BusinessQueryActionType _sortDirectionColumn = model.getSortDirection(Role.COLUMN);
			int	colCt = 0;;
			int	dimCt = 0;
			// This local shadows the field of the same name.
			int	numberOfColumns = columns.size();
			while (iterator.hasNext()) {
				DataItem resultItem = (DataItem) iterator.next();
				if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE){
					dimCt++;
				}
				colCt++;
				// Measure structure
				boolean applyCrossjoin = true;
				if (iterator.hasNext()){
					if (totalType.equalsIgnoreCase("TOTAL_NONE") == false){
						// colCt has already been incremented, so as a 0-based index it points at
						// the next item. For example, for the first of three items colCt is 1 and
						// rS is columns.get(1).
						DataItem rS = (DataItem)columns.get(colCt);
						// When a Measure is in the last position when a SUBTOTAL
						// is applied, do not include the Crosjoin statement.
						// example:
						// CROSSJOIN([Gender],{[Measures].here})
						if ((rS.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (colCt == (numberOfColumns - 1))){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (colCt == 1)){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) &&
								(rS.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)){
							applyCrossjoin = false;
						}
					}
					if (applyCrossjoin == true){
						// Nest the following items in a CROSSJOIN.
						columnBuffer.append("CROSSJOIN");
						columnBuffer.append("(");
						openParenthesesCount++;
					}
				}
				// Measures routed into measureInColumnTotaling set this, so no separating comma is
				// written into columnBuffer for them.
				boolean	putInMeasureMerge = false;
				Role role = model.getResultItemRole(resultItem);
				boolean	isOutputResultRole = Role.isOutputResultRole(model, role);
				if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) && (isOutputResultRole)){
					// Handle non measures
					columnBuffer.append("{");
					columnBuffer.append(resultItemMap.get(resultItem));
					columnBuffer.append("}");
				}
				else if ((totalType.equalsIgnoreCase("TOTAL_NONE")) && (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
						&& (isOutputResultRole)){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						columnBuffer.append("{[MultipleMeasures]} ");
					}
					else {
						columnBuffer.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							// The set text is later wrapped in single quotes in "SET ... as
							// '...'", so embedded quotes are doubled. For example,
							// [Measures].[O'Hare] becomes [Measures].[O''Hare].
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						columnBuffer.append(itemL);
						columnBuffer.append("} ");
					}
				}
				else if (isFractionalTotalExpressionTurnOnTotalingColumn){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						measureInColumnTotaling.append("{[MultipleMeasures]}");
						putInMeasureMerge = true;
					}
					else {
						measureInColumnTotaling.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						measureInColumnTotaling.append(itemL);
						measureInColumnTotaling.append("} ");
						putInMeasureMerge = true;
					}
				}
				else if (isMultipleMeasures){
					// This keyword indicates the "merged" Measures
					measureInColumnTotaling.append("{[MultipleMeasures]}");
					putInMeasureMerge = true;
				}
				else {
					measureInColumnTotaling.append("{");
					String itemL = resultItemMap.get(resultItem).toString();
					if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
						int quotePosition = itemL.indexOf("'");
						if (quotePosition > -1){	// Embedded quote
							itemL = itemL.replaceAll("'", "''");
						}
					}
					measureInColumnTotaling.append(itemL);
					measureInColumnTotaling.append("}");
					putInMeasureMerge = true;
				}
				if (iterator.hasNext() && (putInMeasureMerge == false)){
					columnBuffer.append(",");
				}
			}
			// Removes a comma left at the very end when the items after it were all moved into the
			// measure buffer.
			if (columnBuffer.length() > 2){
				int	endOfBuf = columnBuffer.length() - 1;
				int	lastCom = columnBuffer.lastIndexOf(",");
				if (endOfBuf == lastCom){
					columnBuffer.deleteCharAt(lastCom);
				}
			}
			// Exactly one column dimension plus collected measures, with TOTAL_NONE or SUBTOTAL:
			// the dimension set is crossjoined with the measures. totalQuery is saved to
			// totalQueryHold first when a total must still be produced, and is then cleared.
			if ((dimCt == 1) && (measureInColumnTotaling.length() > 2) && ((totalType.equalsIgnoreCase("TOTAL_NONE")
					|| (totalType.equalsIgnoreCase("SUBTOTAL"))))){
				if ((isFractionalTotalExpressionTurnOnTotalingRow == true) || (isFractionalTotalExpressionTurnOnTotalingColumn == true) || 
						 (anyTotalInRow.equalsIgnoreCase("ALLTOTAL") == true) || (anyTotalInRow.equalsIgnoreCase("GRANDTOTAL") == true) || 
						 (anyTotalInRow.equalsIgnoreCase("SUBTOTAL") == true)){
					totalQueryHold = totalQuery;
				}
				totalQuery = null;     // Reset instance
				StringBuffer	tempA = new StringBuffer();
				tempA.append("CROSSJOIN(");
				tempA.append(columnBuffer);
				tempA.append(",");
				tempA.append(measureInColumnTotaling);
				tempA.append(")");
				columnBuffer.delete(0, columnBuffer.length());
				columnBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			//
			// If a query has no dimension elements, then the ALLTOTAL, SUBTOTAL
			// does not apply. Placing the measure items in Columns.
			// 
			if ((dimCt == 0) && (measureInColumnTotaling.length() > 2) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("SUBTOTAL")) || (isFractionalTotalExpressionTurnOnTotalingColumn == true)
					|| (totalType.equalsIgnoreCase("GRANDTOTAL"))))){
				// Combine the measures
				StringBuffer	tempA = new StringBuffer();
				tempA.append(measureInColumnTotaling);
				measureInColumnTotaling.delete(0, measureInColumnTotaling.length());  // empty to stop further use
				columnBuffer.delete(0, columnBuffer.length());
				columnBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			//
			if (columnBuffer.length() > 2){
				StringBuffer closeParentheses = new StringBuffer();
				for(int i = 0; i < openParenthesesCount; i++){
					closeParentheses.append(")");
				}
				if (openParenthesesCount > 0){
					columnBuffer.append(closeParentheses.toString());
				}
				String queryWithSteps = applyQuerySteps(Role.COLUMN, columnBuffer, resultItemMap);
				StringBuffer queryCol = new StringBuffer();
				queryCol.append(newline);
				queryCol.append("SET [&&COL&] as" + newline + newtab);
				queryCol.append("'");
				columnLabel = "{[&&COL&]}";
				queryCol.append(queryWithSteps);
				queryCol.append("'");
				columnSelect.append(queryCol.toString());
				// Restores the held totals generator only for fractional column totals.
				if ((totalQuery == null) && (isFractionalTotalExpressionTurnOnTotalingColumn == true) && (totalQueryHold != null)){
					totalQuery =  totalQueryHold ;
				}
				// Column totals are produced only when dimensions are on columns. The totals SET
				// label then replaces columnLabel, so the SELECT and the sort use the totals set.
				if ((totalQuery != null) && (onlyMeasuresOnColumn == false)){
					String	totalLabel = "[&&GRANDTOTCOLUMN&]";
					String columnLabelTemp = columnLabel;
					String totalSetStatements = null;       // MDX Sub Total
					totalSetStatements = totalQuery.generateTotalingMDX(totalType, calculatedColumnIs,  // MDX Sub Total
							onlyMeasuresOnColumn, columnLabelTemp, totalLabel, columnTotalSelectList,
							grandTotalDimensionColumnList, columns, grandNameDimensionColumnList, false, columnTotalList,
							columnTotalLabelList, columnTotalCurrentMemberList, columnTotalNameList,
							columnMDXGrandALLMembersList, columnGrandALLMemberNameList, Role.COLUMN, measuresTotalingList,
							measureInColumnTotaling, isMeasureAtTop, isFractionalTotalExpressionTurnOnTotalingColumn,
							resultItemMap, columnCurrentMemberList, roleInMeasure, numberOfMeasuresCount, 
							isFractionalTotalExpressionTurnOnTotalingColumnSub, model);
					columnLabel = totalQuery.getTotalSETLabel();
					if (totalSetStatements.length() > 0){
						columnSelect.append(totalSetStatements);
					}
				}
			}
			//
			// Sort column side if needed. With isMultiSortWithQueryFilter the sorted
			// set is wrapped once more in a final sort set.
			//
			if ((_sortDirectionColumn != BusinessQueryActionType.SORT_NONE) && (columnSelect.length() > 0)){
				boolean	testForRemainingDataSort = false;
				String _tempMDX = BusinessQueryDataBaseSort.generateMDX(columnLabel, model, Role.COLUMN, 
						resultItemMap, columns, isMultipleMeasures, isMultiSortWithQueryFilter, testForRemainingDataSort);
				sortedCol.append(newline);
				sortedCol.append("SET [&&SORTEDCOL&] as" + newline + newtab);
				sortedCol.append("'");
				sortedCol.append(_tempMDX);
				sortedCol.append("'");	
				columnLabel = "{[&&SORTEDCOL&]}";
				// A non-empty merged total sort is appended after the sorted SET and becomes the
				// column label instead.
				if (totalQuery != null){
					String mergedSort = totalQuery.getAppliedTotalSort();
					if (mergedSort.length() > 0){
						sortedCol.append(mergedSort);
						columnLabel = "{[&&SORTEDMERGETOTALMEASURECOLUMN&&]}";
					}
				}
				if (isMultiSortWithQueryFilter == true){
					String finalColSort =  buildFinalSort(columnLabel);
					if (finalColSort.length() > 0){
						sortedCol.append(newline);
						sortedCol.append("SET ");
						columnLabel = "[&&FINSORTEDCOL&]";
						sortedCol.append(columnLabel);
						sortedCol.append(" as" + newline + newtab);
						columnLabel = "{" + columnLabel + "}";
						sortedCol.append(finalColSort);
					}
				}
			}

			SELECTClause.append(columnSelect);
			// End of columns
			StringBuffer	rowBuffer = new StringBuffer();
			iterator = rows.iterator();
			// The row pass reuses the parenthesis counter and switches totalType to the row total
			// type.
			openParenthesesCount = 0;
			totalType = model.getTotalType(Role.ROW);		
			boolean	nonEmptyTotal = false;
			BusinessQueryActionType _sortDirectionRow = model.getSortDirection(Role.ROW);
			int	dimRC = 0;
			int	rowCt = 0;
			while (iterator.hasNext()){
				DataItem resultItem = (DataItem) iterator.next();
				if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE){
					dimRC++;
				}
				rowCt++;
				// Measure structure
				boolean applyCrossjoin = true;
				if (iterator.hasNext()){
					if (totalType.equalsIgnoreCase("TOTAL_NONE") == false){
						// The same next-item indexing and CROSSJOIN rules as on columns apply
						// here, using the row counter.
						DataItem rS = (DataItem)rows.get(rowCt);
						// When a Measure is in the last position when a SUBTOTAL
						// is applied, do not include the Crosjoin statement.
						// example:
						// CROSSJOIN([Gender],{[Measures].here})
						if ((rS.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (rowCt == (numberOfRows - 1))){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (rowCt == 1)){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) &&
								(rS.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)){
							applyCrossjoin = false;
						}
					}
					if (applyCrossjoin == true){
						// Nest the following items in a CROSSJOIN.
						rowBuffer.append("CROSSJOIN");
						rowBuffer.append("(");
						openParenthesesCount++;
					}
				}
				boolean	putInMeasureMerge = false;
				Role role = model.getResultItemRole(resultItem);
				boolean	isOutputResultRole = Role.isOutputResultRole(model, role);
				if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) && (isOutputResultRole)){
					// Handle non measures
					rowBuffer.append("{");
					rowBuffer.append(resultItemMap.get(resultItem));
					rowBuffer.append("} ");
				}
				else if ((totalType.equalsIgnoreCase("TOTAL_NONE")) && (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
						&& (isOutputResultRole)){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						rowBuffer.append("{[MultipleMeasures]} ");
					}
					else {
						rowBuffer.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						rowBuffer.append(itemL);
						rowBuffer.append("} ");
					} 
				}
				else if (isFractionalTotalExpressionTurnOnTotalingRow){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						measureInRowTotaling.append("{[MultipleMeasures]} ");
						putInMeasureMerge = true;
					}
					else {
						measureInRowTotaling.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						measureInRowTotaling.append(itemL);
						measureInRowTotaling.append("}");
						putInMeasureMerge = true;
					}
				}
				else if (isMultipleMeasures){
					// This keyword indicates the "merged" Measures
					measureInRowTotaling.append("{[MultipleMeasures]}");
					putInMeasureMerge = true;
					putInMeasureMerge = true;
				}
				else	{
					measureInRowTotaling.append("{");
					String itemL = resultItemMap.get(resultItem).toString();
					if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
						int quotePosition = itemL.indexOf("'");
						if (quotePosition > -1){	// Embedded quote
							itemL = itemL.replaceAll("'", "''");
						}
					}
					measureInRowTotaling.append(itemL);
					measureInRowTotaling.append("}");
					putInMeasureMerge = true;
				}
				if (iterator.hasNext() && (putInMeasureMerge == false)){
					rowBuffer.append(",");
				}
			}
			/*
			 * Remove last comma
			 */
			if (rowBuffer.length() > 2){
				int	endOfBufR = rowBuffer.length() - 1;
				int	lastComR = rowBuffer.lastIndexOf(",");
				if (endOfBufR == lastComR){
					rowBuffer.deleteCharAt(lastComR);
				}
			}
			//
			// Without dimension items on columns, the row measures alone
			// form the row set.
			if ((dimCt == 0) && (measureInRowTotaling.length() > 2) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("SUBTOTAL")) || (totalType.equalsIgnoreCase("GRANDTOTAL"))
					|| (isMultipleMeasures == true)))){
				// Combine the measures
				StringBuffer	tempA = new StringBuffer();
				tempA.append(measureInRowTotaling);
				measureInRowTotaling.delete(0, measureInRowTotaling.length());  // empty to stop further use
				rowBuffer.delete(0, rowBuffer.length());
				rowBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}

			// One dimension item with measures in rows and the total type
			// TOTAL_NONE or SUBTOTAL
			if ((dimRC == 1) && (measureInRowTotaling.length() > 2) && ((totalType.equalsIgnoreCase("TOTAL_NONE")
					|| (totalType.equalsIgnoreCase("SUBTOTAL"))))){
				totalQuery = null;
				StringBuffer	tempA = new StringBuffer();
				tempA.append("CROSSJOIN(");
				tempA.append(rowBuffer);
				tempA.append(",");
				tempA.append(measureInRowTotaling);
				tempA.append(")");
				rowBuffer.delete(0, rowBuffer.length());
				rowBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			else if ((measureInRowTotaling.length() > 2) && 
					(onlyMeasuresOnRow == true) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("GRANDTOTAL")) || 
					(totalType.equalsIgnoreCase("SUBTOTAL"))))){
			// Only measures in rows with a total
				totalQuery = null;
				StringBuffer	tempA = new StringBuffer();
				tempA.append(measureInRowTotaling);
				rowBuffer.delete(0, rowBuffer.length());
				rowBuffer.append(tempA.toString());
				rowLabel = rowBuffer.toString();
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			if (rowBuffer.length() > 2){
				StringBuffer closeParentheses = new StringBuffer();
				for(int i = 0; i < openParenthesesCount; i++){
					closeParentheses.append(")");
				}
				rowBuffer.append(closeParentheses.toString());
				String queryWithStepsR = applyQuerySteps(Role.ROW, rowBuffer, resultItemMap);
				StringBuffer queryRow = new StringBuffer();
				queryRow.append(newline);
				queryRow.append("SET [&&ROW&] as" + newline + newtab);
				queryRow.append("'");
				rowLabel = "{[&&ROW&]}";
				queryRow.append(queryWithStepsR);
				queryRow.append("'");
				rowSelect.append(queryRow.toString());
				// Restores the held totals generator for row totals whenever one was saved.
				if ((totalQuery == null) && (totalQueryHold != null)){
					totalQuery =  totalQueryHold ;
				}
				String	totalLabel = null;
				if (totalQuery != null){
					totalLabel = "[&&GRANDTOTROW&]";
					String rowLabelTemp = rowLabel;
					String totalSetStatements = null;       // MDX Sub Total
					totalSetStatements = totalQuery.generateTotalingMDX(totalType, calculatedRowIs,  // MDX Sub Total
							onlyMeasuresOnRow, rowLabelTemp, totalLabel, rowTotalSelectList,
							grandTotalDimensionRowList, rows, grandNameDimensionRowList, nonEmptyTotal, rowTotalList,
							rowTotalLabelList, rowTotalCurrentMemberList, rowTotalNameList, rowMDXGrandALLMembersList,
							rowGrandALLMemberNameList, Role.ROW, measuresTotalingList, measureInRowTotaling,
							isMeasureAtTop, isFractionalTotalExpressionTurnOnTotalingRow, resultItemMap,
						    rowCurrentMemberList, roleInMeasure, numberOfMeasuresCount, isFractionalTotalExpressionTurnOnTotalingRowSub, model);
					rowLabel = totalQuery.getTotalSETLabel();
					if (totalSetStatements.length() > 0){
						rowSelect.append(totalSetStatements);
					}
				}
			}
			//
			// Sort direction - Rows
			//
			if ((_sortDirectionRow != BusinessQueryActionType.SORT_NONE) && rowLabel != null){
				sortedRow.append(newline);
				sortedRow.append("SET [&&SORTEDROW&] as" + newline + newtab);
				sortedRow.append("'");
		        boolean	testForRemainingDataSort = false;
				String _tempMDX = BusinessQueryDataBaseSort.generateMDX(rowLabel, model, Role.ROW, resultItemMap, rows,
						isMultipleMeasures, isMultiSortWithQueryFilter, testForRemainingDataSort);
				boolean	closeParen = false;
				sortedRow.append(_tempMDX);
				if (closeParen){
					sortedRow.append(")");
				}
				sortedRow.append("'");
				rowLabel = "{[&&SORTEDROW&]}";
				// As on columns, a non-empty merged total sort replaces the sorted row label.
				if (totalQuery != null){
					String mergedSort = totalQuery.getAppliedTotalSort();
					if (mergedSort.length() > 0){
						sortedRow.append(mergedSort);
						rowLabel = "{[&&SORTEDMERGETOTALMEASUREROW&&]}";
					}
				}
				if (isMultiSortWithQueryFilter == true){
					String finalRowSort =  buildFinalSort(rowLabel);
					if (finalRowSort.length() > 0){
						sortedRow.append(newline);
						sortedRow.append("SET ");
						rowLabel = "[&&FINSORTEDROW&]";
						sortedRow.append(rowLabel);
						sortedRow.append(" as" + newline + newtab);
						rowLabel = "{" + rowLabel + "}";
						sortedRow.append(finalRowSort);
					}
				}
			}

			SELECTClause.append(rowSelect);
			//
			// Build SELECT statement
			//
			if (sortedCol.length() > 0){
				SELECTClause.append(sortedCol);
			}
			// Check for sorted row
			if (sortedRow.length() > 0){
				SELECTClause.append(sortedRow);
			}
			SELECTClause.append(newline);
			SELECTClause.append("SELECT ");
			if (isNonEmpty){
				// The MDX NON EMPTY keyword, removes empty buckets.
				SELECTClause.append(" NON EMPTY ");
			}
			SELECTClause.append(columnLabel);
			if (columnProperty.size() > 0){
				String columnPropertyString = buildPropeties(Role.COLUMN, columnProperty, columnRelativeProperty);
				SELECTClause.append(columnPropertyString);
			}
			SELECTClause.append(" ON COLUMNS ");
			//
			if ((measureInRowTotaling.length() > 2) && 
					(onlyMeasuresOnRow == true) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("GRANDTOTAL")) || 
					(totalType.equalsIgnoreCase("SUBTOTAL"))))){
				rowSelect.append(rowBuffer);
			}
			//
			if (rowSelect.length() > 0){
				SELECTClause.append(", ");
				if (isNonEmpty){
					// The MDX NON EMPTY keyword, removes empty buckets.
					SELECTClause.append(" NON EMPTY ");
				}	
				SELECTClause.append(rowLabel);
				if (rowProperty.size() > 0){
					String rowPropertyString = buildPropeties(Role.ROW, rowProperty, rowRelativeProperty);
					if (rowPropertyString.length() > 0){
						SELECTClause.append(rowPropertyString);
					}
				}	
				SELECTClause.append(" ON ROWS ");
			}
			//
			// Reset the total types on the model.
			if (isFractionalTotalExpressionTurnOnTotalingRow){
				model.setTotalType("TOTAL_NONE", Role.ROW);
			}
			if (isFractionalTotalExpressionTurnOnTotalingColumn){
				model.setTotalType("TOTAL_NONE", Role.COLUMN);		
			}
			if (isFractionalTotalExpressionTurnOnTotalingRowSub){
			model.setTotalType("SUBTOTAL", Role.ROW);		
			}	
			if (isFractionalTotalExpressionTurnOnTotalingColumnSub){
			model.setTotalType("SUBTOTAL", Role.COLUMN);		
			}
			// End Reset
			StringBuffer pageBuffer = new StringBuffer();
			iterator = pages.iterator();
			openParenthesesCount = 0;
			// A single page item opens with ", (". Each item is appended as "{item}, ", and before
			// every item but the last a CROSSJOIN is opened.
			if (pages.size() == 1){
				pageBuffer.append(", (");
				openParenthesesCount++;
			}
			while (iterator.hasNext()) {
				DataItem resultItem = (DataItem) iterator.next();
				if (iterator.hasNext()){
					pageBuffer.append("CROSSJOIN");
					pageBuffer.append("(");
					openParenthesesCount++;
				}
				pageBuffer.append("{");
				String itemL = resultItemMap.get(resultItem).toString();
				if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
					int quotePosition = itemL.indexOf("'");
					if (quotePosition > -1){	// Embedded quote
						itemL = itemL.replaceAll("'", "''");
					}
				}
				pageBuffer.append(itemL);
				pageBuffer.append("}, ");
			}
			if (pageBuffer.length() > 2){
				StringBuffer closeParentheses = new StringBuffer();
				for(int i = 0; i < openParenthesesCount; i++){
					closeParentheses.append(")");
				}
				// The final two characters ", " are replaced with the closing parentheses. For
				// example, one page item gives ", ({x}, " and then ", ({x})". Two items give
				// "CROSSJOIN({a}, {b}, " and then "CROSSJOIN({a}, {b})".
				pageBuffer.replace(pageBuffer.length() - 2, pageBuffer.length(), closeParentheses.toString());
				pageBuffer.append(" ON PAGES ");
			}
			SELECTClause.append(pageBuffer);

			return SELECTClause.toString();
		}
		catch(Exception ex){
			// Every failure, including a missing map entry or a null total type, is reported as a
			// GenerationException.
			throw new GenerationException(ex, null);
		}
	}
}
