package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ROLAPStepGenerationUtil {
	
	final private static Logger _logger = Logger.getLogger(ROLAPStepGenerationUtil.class);
	
	/**
	 * Adds the total type value of each filtered category; an empty list gives 0.
	 */
	static int getSumOfTotalTypeForCategories(List filteredCategoriesList, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		
		int type = 0;
		DataItem category;
		Iterator iter = filteredCategoriesList.iterator();
		
		while (iter.hasNext()) {
			
			category = (DataItem) iter.next();
			type += rolapInfo.getTotalTypeValueForCategory(category);
			
		}
		
		return type;
	}

	/**
	 * Parses each tuple element name into its category and member value, appending both to the
	 * output lists; throws if a name is malformed or names no category on this axis.
	 */
	static void getTupleCriteria(List categoriesOnTheSameAxis,
                                         List axisTupleCriteria,
                                         List<DataItem> outputCats,
                                         List<String> outputValues) throws GenerationException
	{
		String tupleElementUniqueName;
		String category;
		String value;
		
		Iterator iter = axisTupleCriteria.iterator();
		while (iter.hasNext())
		{
			tupleElementUniqueName = (String)iter.next();
			
			DataItem itemFound = null;

			try
			{
    			int indexOf = tupleElementUniqueName.indexOf("]");
	    		// Skips the first three characters and takes the text up to the first "]", so a
	    		// name shaped like "[" + three-char prefix... is cut to the category's result set
	    		// ID; a missing "]" gives -1 and the IndexOutOfBoundsException is turned into a
	    		// tuple syntax error.
	    		category= tupleElementUniqueName.substring(3, indexOf);
			}
			catch(IndexOutOfBoundsException e)
			{
				if (_logger.isEnabledFor(Level.ERROR)) _logger.error(tupleElementUniqueName, e);
				throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.TupleSyntaxError.txt"));
			}

			Iterator iter1 = categoriesOnTheSameAxis.iterator();
			
			//get Category on the same axis that has the same result column name is equals to this category
			while (itemFound== null && iter1.hasNext())
			{
				DataItem category1 = (DataItem)iter1.next();
				if (category.equals(category1.getResultSetID()))
				{
					itemFound = category1;
				}
			}

			//if there isn't a category, it's is not possible to proccess this filter
			if (itemFound== null)
			{
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt"));
			}

			try
			{
			    int lastIndexOf = tupleElementUniqueName.lastIndexOf("[");
			    int lastIndexOf2 = tupleElementUniqueName.lastIndexOf("]");
				// The value is the text inside the last bracket pair, so for an element ending in
				// "[East]" the value is "East"; a "[" after the last "]" makes the range invalid
				// and is reported as a syntax error.
				value = tupleElementUniqueName.substring(lastIndexOf+1, lastIndexOf2);
		    }
			catch(IndexOutOfBoundsException e)
			{
				if (_logger.isEnabledFor(Level.ERROR)) _logger.error(tupleElementUniqueName, e);
				throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.TupleSyntaxError.txt"));
			}
			
			// The two output lists grow in step, so index i of outputCats pairs with index i of
			// outputValues; the append methods below rely on that pairing.
			outputCats.add(itemFound);
			outputValues.add(value);
		}
		
	}
	
	/**
	 * Function responsible for creating the string which replaces the total values
	 * 
	 * @param di Category where the total is being replaced
	 * @param rbi ROLAPBuilderInformation
	 * @return Replacement string
	 */
	static String createTotalReplacementString(RolapDataSelectionProcessor dsProcessor, DataItem di, ROLAPBuilderInformation rbi) throws GenerationException {
		
		StringBuffer replacementValueString = new StringBuffer();
		
		//create the if clause. Generate the data step variable name for the missing function:
		String identifier = dsProcessor.generateDataStepVar(di.getResultSetID());

		//create the if filter
		replacementValueString.append("\nif missing(" + identifier + ") and ");
		replacementValueString.append(generateExcludedTypeIn(di, rbi));
		replacementValueString.append(" then ");
		
		return replacementValueString.toString();
	}
	
	/**
	 * Function responsible for creating the "_type_ in (...)" clause that lists
	 * the _type_ values in which the category is not totaled
	 * 
	 * @param di Category being checked
	 * @param rbi ROLAPBuilderInformation
	 * @return The "_type_ in (...)" clause
	 */
	static String generateExcludedTypeIn(DataItem di, ROLAPBuilderInformation rbi) {
		
		StringBuffer replacementValueString = new StringBuffer();
		
		replacementValueString.append("_type_ in (");
		
		//take back the total type of the specific category
		int typeMask = rbi.calculateTotalTypeMask(di);
		int maxTotalTypes = rbi.getMaxTotalTypes();
		
		boolean excluded = true;
		boolean inTotal = false;
		
		boolean foundValue = false;
		
		// Walks every _type_ value from 0 to maxTotalTypes inclusive; with excluded fixed at true,
		// only values sharing no bit with typeMask are listed. Example: mask 2 and max 3 gives
		// "_type_ in (0,1)".
		for (int i = 0; i <= maxTotalTypes; i++) {
			
			inTotal = false;
			
			if ((i & typeMask) > 0) {
				inTotal = true;
			}
			
			// Since excluded is always true, this reduces to !inTotal; the other branch keeps an
			// inverted listing possible.
			if ( (inTotal && !excluded) || (!inTotal && excluded) ) {
				
				// A comma goes before every value but the first; if nothing matches, the clause is
				// left as "_type_ in ()".
				if (foundValue) {
					replacementValueString.append(",");
				}
				
				replacementValueString.append(i);
				
				foundValue = true;
			}
			
		}
		
		replacementValueString.append(")");
		
		return replacementValueString.toString();
	}
	
	/**
	 * Function responsible for getting the list of Result Columns
	 * 
	 * @param dsProcessor RolapDataSelectionProcessor
	 * @param rolapInfo ROLAPBuilderInformation with the dataitems
	 * @return List of result set column names: the categories, "_TYPE_" and the measures. 
	 * @throws GenerationException
	 */	
	public static List<String> getResultColumnsList(RolapDataSelectionProcessor dsProcessor, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		
	    List columns = new ArrayList<String>();

	    // Grab the categories and iterate through them.
	    List categories = rolapInfo.getCategoryItems();
	    
	    for( int i = 0; i < categories.size(); i++ )	{

	        DataItem category = (DataItem)categories.get( i );
	        
	        //add the column of the COLUMN NAME
	        columns.add(category.getResultSetID());
	        
	    }

	    //add "_TYPE_"
	    columns.add("_TYPE_");
	    
	    List measures = rolapInfo.getMeasureItems();
	    
	    for( int i = 0; i < measures.size(); i++ ) {

	        DataItem measure = (DataItem)measures.get( i );

	        //add Result Set Name
	        columns.add(measure.getResultSetID());
	        
	    }

		return columns;
	}
	
	static void appendSqlTupleFilters(StringBuffer sql,
                                              DataSelectionProcessorAbstract dsProcessor,
                                              List<DataItem> whereTupleCats, 
                                              List<String> whereTupleValues) throws GenerationException {
		
		if (whereTupleCats != null) {
			
			// whereTupleValues is read with the same index, so it must be at least as long as
			// whereTupleCats; a null category list adds nothing.
			for (int i=0; i<whereTupleCats.size(); i++) {
				
				DataItem itemFound = whereTupleCats.get(i);
				String value = whereTupleValues.get(i);
				
				sql.append("\n     and ");
				String categoryAlias = dsProcessor.generateColumnIdentifier(itemFound.getResultSetID());
				
				String format = GenerationUtil.generateFormat(itemFound);
				// A blank format or "$." compares the raw column, otherwise the formatted value is
				// compared with the literal.
				boolean useFormat = format != null && format.trim().length() > 0 && !format.equals("$.");
				if (useFormat) {
					String putSql = GenerationUtil.generatePut(dsProcessor, categoryAlias, format);
					sql.append(putSql);
				}else {
					sql.append(categoryAlias);
				}
				
				sql.append("=");
				sql.append(GenerationUtil.generateQuotedLiteral(value));
				sql.append(" ");
				
			}
			
		}
		
	}
	
	/**
	 * Same filter as appendSqlTupleFilters but built from data step variable names and a data step
	 * put, for use outside SQL.
	 */
	static void appendProcRankTupleFilters(StringBuffer procRank,
                                                   DataSelectionProcessorAbstract dsProcessor,
                                                   List<DataItem> whereTupleCats, 
                                                   List<String> whereTupleValues) throws GenerationException {
		
		if (whereTupleCats != null) {
			
			for (int i=0; i<whereTupleCats.size(); i++) {
				
				DataItem itemFound = whereTupleCats.get(i);
				String value = whereTupleValues.get(i);
				
				procRank.append("\n     and ");
				String categoryAlias = dsProcessor.generateDataStepVar(itemFound.getResultSetID());
				
				String format = GenerationUtil.generateFormat(itemFound);
				boolean useFormat = format != null && format.trim().length() > 0 && !format.equals("$.");
				if (useFormat) {
					String putSql = GenerationUtil.generateDataStepPut(categoryAlias, format);
					procRank.append(putSql);
				}else {
					procRank.append(categoryAlias);
				}
				
				procRank.append("=");
				procRank.append(GenerationUtil.generateQuotedLiteral(value));
				procRank.append(" ");
				
			}
			
		}
		
	}
	
}
