package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This utility class writes the data step to transform dataItems that have a forced format, such as the 
 * S.DATETIME12.2 format on a char date column created by proc sql, to PUT-based character calculations 
 * that apply the requested format.
 */
public final class ApplyForcedFormattingStep 
{
	/**
	 * The maximum line width to be enforced for calcuated expressions and column lists.
	 */
	private static final int MAX_SIZE = 79;
	
	/**
	 * Returns true iff at least one ouput data item required the transformation step.
	 * 
	 * @param dataSelection
	 * @param isChildQuery
	 * @return true iff at least one ouput data item required the transformation step
	 */
	public static boolean isNeeded(DataSelection dataSelection, boolean isChildQuery) 
	{
		boolean isNeeded = false;
		
		// check all the selected items
		Iterator it = dataSelection.getSelectedItems().iterator();
		// Stops at the first output item that needs forced formatting; an empty selection returns
		// false.
		while (!isNeeded && it.hasNext()) {
			SelectedItem selectedItem = (SelectedItem) it.next();
			Role role = selectedItem.getRole();
			// consider just output data items	
			boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
			if (isOutputResultItem) {
				// check for forced formatting
				isNeeded = GenerationUtil.isOutputDataFormatted(dataSelection, selectedItem, isChildQuery);
			}
		}
		return isNeeded;
	}

	/**
	 * Creates a new query layer that creates a new generation of the required table with transformed views 
	 * of the columns for use by child queries.  Each of the columns that have a forced format, such as the 
	 * S.DATETIME12.2 format on a char date column created by proc sql, is transformed to an equivalent PUT-based 
	 * character calculation.  If no column needs the transformation, the input table is just renamed to the 
	 * output table when the names differ.
	 * 
	 * @param compositeList
	 * @param dsProcessor
	 * @param dataSelection
	 * @param isChildQuery
	 * @param inputTableName
	 * @param outputTableName
	 * @param inProcSQL
	 * @param distinctValues
	 * @return a flag indicating whether the generated code is still inside proc sql.
	 * @throws GenerationException
	 */
	public static boolean addCode(List<SQLComponentAbstract> compositeList
			, DataSelectionProcessorAbstract dsProcessor
			, DataSelection dataSelection
			, boolean isChildQuery
			, String inputTableName
			, String outputTableName
			, boolean distinctValues	
			, boolean inProcSQL) 
		throws GenerationException 
	{
		// Maps each generated alias to the name it was requested as, so createAlias can keep every
		// "_unf" alias unique within this layer.
		Map tooLongAlias = new HashMap();
		boolean transform = false;
		// capture the column list and formats for the output columns
		List outputColumnIdentifiers = new ArrayList();
		// Linked maps keep the selection order, so attrib, rename and calculation lines all come
		// out in the same column order.
		Map outputColumnLabels = new LinkedHashMap();
		Map ffColumnSources = new LinkedHashMap();
		Map ffColumnFormats = new LinkedHashMap();
		
		// loop over the selected items to identify the columns based on their type
		// A standard output column does not have a forced format.
		// A "renamed" output column is moved to a new name.
		// A new "calculated" column is generated to replace the renamed column.
		Iterator it = dataSelection.getSelectedItems().iterator();
		while (it.hasNext()) {
			SelectedItem selectedItem = (SelectedItem) it.next();
			DataItem dataItem = selectedItem.getItem();
			Role role = selectedItem.getRole();
			// consider just output data items	
			boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
			if (isOutputResultItem) {
				String alias = dataItem.getResultSetID();
				boolean formatOutput = GenerationUtil.isOutputDataFormatted(dataSelection, selectedItem, isChildQuery);
				String label = dataItem.getLabel();
				if (formatOutput) {
					// this column needs to be renamed and calculated
					transform = true;
					String format = GenerationUtil.generateFormat(dataItem);
					// A forced-format column with a null or blank format still sets transform, but
					// gets no rename or calculation and passes through unchanged.
					boolean useFormat = ((format != null) && (format.trim().length() > 0));
					if (useFormat) {
						// handle problems that can ocur with a format of $.
						if ("$.".equals(format)) {
							// The bare "$." format is swapped for "$char." before it is handed to
							// the PUT expression.
							format = "$char.";
						}
						// rename the column to this alias
						String oldColumnAlias = createAlias(tooLongAlias, "", alias, "_unf");
						ffColumnSources.put(alias, oldColumnAlias);
						ffColumnFormats.put(oldColumnAlias, format);
					}					
				}
				outputColumnIdentifiers.add(alias);
				outputColumnLabels.put(alias, label);
			}
		}
		
		// perform the calculation as needed
		if (transform) {
			// end proc sql if this step is inside it
			if (inProcSQL) {
				SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
				inProcSQL = false;
			}
			StringBuffer dataStep = generateApplyForcedFormattingDataStep(dsProcessor
					, inputTableName
					, outputTableName
					, outputColumnIdentifiers
					, outputColumnLabels
					, ffColumnSources
					, ffColumnFormats);
			SQLStatementFactory.addText(compositeList, dataStep);
			// Drop the input (original) table if requested
			if (!inputTableName.equalsIgnoreCase(outputTableName)) {
				SQLStatementFactory.addProcDeleteDataByName(compositeList, dsProcessor, inputTableName);
			}
		} else {
			// not calculation is needed - just rename the input to the requested output if not the same! 
			if (!inputTableName.equalsIgnoreCase(outputTableName)) {
				// need to leave proc sql first
				if (inProcSQL) {
					SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
					inProcSQL = false;
				}
				SQLStatementFactory.addProcDataSetsRename(compositeList, inputTableName, outputTableName);
			}
		}
		return inProcSQL;
	}
	
	/**
	 * Generates the code to move the layer's data from the inputTable to the outputTable.
	 * Expressions are contructed to transform columns that have forced formats
	 * to equivalent PUT-based character calculations. 
	 * 
	 * @param dsProcessor
	 * @param inputTableName
	 * @param outputTableName
	 * @param outputColumnIdentifiers
	 * @param ffColumnSources
	 * @param ffColumnFormats
	 * @return a stringBuffer containing the generated datastep only (no comment)
	 * @throws GenerationException
	 */
	private static StringBuffer generateApplyForcedFormattingDataStep(DataSelectionProcessorAbstract dsProcessor
			, String inputTableName
			, String outputTableName
			, List outputColumnIdentifiers
			, Map outputColumnLabels
			, Map ffColumnSources
			, Map ffColumnFormats) 
		throws GenerationException 
	{
		StringBuffer dataStep = new StringBuffer();
		dataStep.append("data ").append(outputTableName).append("(");
		dataStep.append("\n   keep=");
		// The 8 counts the characters already on the "   keep=" line.
		writeOutputColumns(dataStep, dsProcessor, outputColumnIdentifiers, 8);
		dataStep.append("\n   );");
		
		dataStep.append("\n   /* pre-assign the label for output columns in order to preserve their order */");
		// The attrib statements come before SET so the output variables are defined first and keep
		// the selection order.
		writeOutputColumnAttribs(dataStep, outputColumnIdentifiers, outputColumnLabels, dsProcessor);
		dataStep.append("\n");
		
		dataStep.append("\n   set ").append(inputTableName);
		// rename forced formatted columns
		if (!ffColumnSources.isEmpty()) {		
			dataStep.append("(\n      rename=(");
			// The 11 counts the "      rename=(" indent, so the first pair wraps against the right
			// width.
			writeRenameColumns(dataStep, outputColumnIdentifiers, ffColumnSources, dsProcessor, 11);
			dataStep.append(")\n      )");
		}
		dataStep.append(";\n");
		
		// calculate formatted columns
		if (!ffColumnFormats.isEmpty()) {
			dataStep.append("\n   /* calculate forced formatted output columns */");
			writeNewOutputColumnCalcs(dataStep, outputColumnIdentifiers, ffColumnSources, ffColumnFormats, dsProcessor);
			dataStep.append("\n");
		}
		dataStep.append("\nrun;");
		return dataStep;
	}

	/**
	 * Creates a unique short name for the table or column.  If the caps up "ID" form
	 * is reached without unqueness, we must give up.
	 * 
	 * @param aliasMap
	 * @param prefix
	 * @param stem
	 * @param suffix
	 * @return the unique alias, which is also recorded in aliasMap
	 * @throws GenerationException
	 */
	static String createAlias(Map aliasMap, String prefix, String stem, String suffix) 
		throws GenerationException
	{
		// make requested alias
		String requested = prefix + stem + suffix;
		String testAlias = requested;
		int i = 0;
		// Counter suffixes are tried until a free name is found. Once a candidate is longer than
		// 31 characters, the stem is replaced by "ID" and the counter restarts.
		while (aliasMap.containsKey(testAlias)) {
			if (testAlias.length() > 31) {
				if (stem.equalsIgnoreCase("ID")) {
					// Fails only when even the "ID" stem runs past 31 characters while still
					// colliding.
					throw new GenerationException("Cannot generate a unique alias id using " + requested + " or " + testAlias);
				} else {
					// Last try before giving up... use "ID" as the stem
					stem ="ID";
					i = 0;
				}
			}
			++i;
			testAlias = prefix + stem + suffix + i;
		}
		// The alias is recorded as a key with the requested name as its value, so later calls
		// avoid it.
		aliasMap.put(testAlias, requested);
		return testAlias;
	}

	/**
	 * Writes the data step variables for the columns, wrapping lines longer than MAX_SIZE.
	 */
	public static void writeOutputColumns(StringBuffer dataStep
			, DataSelectionProcessorAbstract dsProcessor
			, Collection outputColumnIdentifiers
			, int len) throws GenerationException 
	{
		boolean first = true;
		Iterator iterator = outputColumnIdentifiers.iterator();
		while (iterator.hasNext()) {
			// len is the current line width. The caller passes the width of any text already on
			// the first line.
			final String identifier = dsProcessor.generateDataStepVar((String)iterator.next());
			len += identifier.length();
			// A wrapped line starts with a six-space indent, so its width restarts at 6 plus the
			// identifier.
			if (len > MAX_SIZE) {
				dataStep.append("\n      ");
				len = 6 + identifier.length();
			} else if (first) {
				first = false;
			} else {
				// A separating space goes only between items on the same line, never after a wrap.
				dataStep.append(' ');
				++len;
			}
			dataStep.append(identifier);
		}
	}

	
	/**
	 * Writes old=new pairs in the output order, only for columns in ffColumnSources, wrapping at
	 * MAX_SIZE with a nine-space indent.
	 */
	private static void writeRenameColumns(StringBuffer dataStep
			, List outputColumnIdentifiers
			, Map ffColumnSources
			, DataSelectionProcessorAbstract dsProcessor
			, int len) 
		throws GenerationException 
	{
		int found = 0;
		for (int i=0; i<outputColumnIdentifiers.size(); ++i) {
			final String fromColumnName = (String) outputColumnIdentifiers.get(i);
			final String destColumnName = (String)ffColumnSources.get(fromColumnName);
			if (destColumnName != null) {
				final String fromIdentifier = dsProcessor.generateDataStepVar(fromColumnName);
				final String destIdentifier = dsProcessor.generateDataStepVar(destColumnName);
				// Each pair's width is from + "=" + dest.
				len +=  fromIdentifier.length() + 1 + destIdentifier.length();
				if (len > MAX_SIZE) {
					dataStep.append("\n         ");
					len = 9 + fromIdentifier.length() + 1 + destIdentifier.length();
				} else if (found > 0) {
					dataStep.append(' ');
					++len;
				} 
				dataStep.append(fromIdentifier).append('=').append(destIdentifier);
				++found;
			}
		}
	}
	
	
	/**
	 * Writes one attrib statement with a quoted label for every output column, in list order.
	 */
	private static void writeOutputColumnAttribs(StringBuffer dataStep
			, List outputColumnIdentifiers
			, Map outputColumnLabels
			, DataSelectionProcessorAbstract dsProcessor) 
	throws GenerationException 
	{
		for (int i=0; i<outputColumnIdentifiers.size(); ++i) {
			final String outputColumnName = (String) outputColumnIdentifiers.get(i);
			final String outputIdentifier = dsProcessor.generateDataStepVar(outputColumnName);
			final String quotedLabel = GenerationUtil.generateQuotedLiteral((String)outputColumnLabels.get(outputColumnName));
			dataStep.append("\n   attrib ")
					.append(outputIdentifier).append(" label=").append(quotedLabel)
					.append(';');
		}
	}
	
	/**
	 * Generates the calculations for each new column (the body of the DATA step).  The source
	 * column has a forced format, which is applied with a PUT-based expression.
	 * 
	 * @param dataStep
	 * @param outputColumnIdentifiers
	 * @param ffColumnSources
	 * @param ffColumnFormats
	 * @param dsProcessor
	 * 
	 * @throws GenerationException
	 */
	private static void writeNewOutputColumnCalcs(StringBuffer dataStep
			, List outputColumnIdentifiers
			, Map ffColumnSources
			, Map ffColumnFormats
			, DataSelectionProcessorAbstract dsProcessor) 
		throws GenerationException 
	{	
		// Each renamed column gets an assignment of the PUT expression on its "_unf" source, using
		// the format stored under that alias.
		for (int i=0; i<outputColumnIdentifiers.size(); ++i) {
			final String outputColumnName = (String) outputColumnIdentifiers.get(i);
			final String oldColumnAlias = (String)ffColumnSources.get(outputColumnName);
			if (oldColumnAlias != null) {
				// this column has been renamed
				final String newOutputIdentifier = dsProcessor.generateDataStepVar(outputColumnName);
				// get the format for the old column
				final String format = (String)ffColumnFormats.get(oldColumnAlias);
				// create the transformation expression
				final String oldColumnIdentifier = dsProcessor.generateDataStepVar(oldColumnAlias);
				final String code = GenerationUtil.generateDataStepPut(oldColumnIdentifier, format);
				dataStep.append("\n   ").append(newOutputIdentifier).append(" = ").append(code).append(';');
			}
		}
	}
	
}
