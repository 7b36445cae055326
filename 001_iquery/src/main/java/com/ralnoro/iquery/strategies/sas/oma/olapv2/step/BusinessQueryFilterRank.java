package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds Top/Bottom Count/Percent/Sum MDX around the current expression for a rank filter step.
 */
public class BusinessQueryFilterRank {

	private static final Logger _logger = Logger.getLogger(BusinessQueryFilterRank.class);
	
	/**
	 * Wraps the current expression in a Top/Bottom Count/Percent/Sum MDX function.
	 *
	 * @param currentExpression
	 * @param step
	 * @param olapValues
	 * @param measureBeingRankedMDXVar
	 * @return
	 * @throws GenerationException
	 */
	public static String getMDXExpression(String currentExpression, BusinessQueryRankFilter step, OLAPValues olapValues, Map measureBeingRankedMDXVar) throws GenerationException 
	{
		// Cannot alter the TopCount function in MDX with the
		// IncludeTies option unless we are doing a Count
		// Do not generate a filter, just return the current expression
		if(step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count")) {
			// Unsupported settings are only logged and the expression is returned unfiltered, so
			// the query still runs without the rank.
			if (_logger.isEnabledFor (Level.ERROR)) {
				_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt"));
			}
			return currentExpression;
		}
		
		StringBuilder MDXExpression = new StringBuilder();

		MDXExpression.append(MDXGenerationUtil.NEWLINE).append("     ");

		// Order is matched case-sensitively here, while the Bottom check in the loop ignores case.
		if (step.getRankOrder().equals("Top")) {
			MDXExpression.append("Top");
		} else if (step.getRankOrder().equals("Bottom")) {
			MDXExpression.append("Bottom");
		} else {
			if (_logger.isEnabledFor (Level.ERROR)) {
				_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt"));
			}
			return currentExpression;
		}

		if(step.getRankType().equals("Count")) {					
			MDXExpression.append("Count").append("(");

		} else if(step.getRankType().equals("Percent")) {
			MDXExpression.append("Percent").append("(");
			
		} else if(step.getRankType().equals("Sum")) {
			MDXExpression.append("Sum").append("(");
			
		} else {
			
			if (_logger.isEnabledFor (Level.ERROR)) {
				_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"));
			}
			return currentExpression;
		}
		
		// Braces force the current expression into a set as the function's first argument.
		MDXExpression.append("{").append(currentExpression).append("}").append(", ");

		List byNames = null;

		List byRankQualifier = step.getRankQualifiers();
		
		if(byRankQualifier!=null)
		{
			byNames = new ArrayList();
			
			for(int i =0; i < byRankQualifier.size(); i++)
			{
				ExpressionInterface byExpr = (ExpressionInterface)byRankQualifier.get(i);

				//special handling for the Bottom function:
				//if the measure being ranked has a saved MDX variable,
				//rank by that variable instead of the measure itself
				String itemByNames = MDXGenerationUtil.buildCoreExpression(byExpr, olapValues);
				// For Bottom ranking, a measure with a saved MDX variable is ranked by that
				// variable's label, keyed by the data item label.
				if (step.getRankOrder().equalsIgnoreCase("Bottom") && byExpr instanceof DataItem) {
					String key = ((DataItem) byExpr).getLabel();
					if (measureBeingRankedMDXVar.containsKey(key)) {
						Object obj = measureBeingRankedMDXVar.get(key);
						if (obj instanceof MDXVariable) {
							itemByNames = ((MDXVariable)obj).getLabel();
						}
					}
				} 
				if (itemByNames != null) {
					byNames.add(itemByNames);
				}
			}
		}
			
		// The rank value becomes the second argument, e.g. TopCount({set}, 10, ...).
		MDXExpression.append(step.getValue());
		
		// No rank qualifiers, or none that produced an expression, falls back to ranking by the
		// current measure.
		if(byNames == null) 
		{
			MDXExpression.append(",[Measures].CURRENTMEMBER"); 
			
			// Update the including ties option
			if(step.isIncludeTies())
			{
				MDXExpression.append(", TRUE");
			}
			
			// Close the appended expression
			MDXExpression.append(")");
			
			return MDXExpression.toString();
		}	
		   
		else if(byNames.size() == 0) {
			
			MDXExpression.append(",[Measures].CURRENTMEMBER"); 
			
			// Update the including ties option
			if(step.isIncludeTies())
			{
				MDXExpression.append(", TRUE");
			}

			// Close the appended expression
			MDXExpression.append(")");
			
			return MDXExpression.toString();
		}
		else if(byNames.size() == 1) {
			
			String itemByNames = byNames.get(0).toString();
			
			if(itemByNames != null) {
				MDXExpression.append(", ");
				MDXExpression.append(itemByNames);
			}
		} else {
			
	    	StringBuilder RankNameBuf = new StringBuilder();
	    	
	    	// Count of rank names written into the buffer
	    	int numOfRankNames = 0;
	    	
	    	for (int i=0; i<byNames.size(); i++) {
	    		
	    		if(i == 0)
    				MDXExpression.append(", ");
	    			    		
	    		String rankName = (String)byNames.get(i);
		    	
	    		// A null name ends the loop, so names after it are dropped; the buildup above
	    		// never adds nulls.
	    		if(rankName == null)
		    		i = byNames.size();
		    	else {
		    		if (i > 0)
		    			RankNameBuf.append(", ");
		
		    		RankNameBuf.append((String)byNames.get(i));
		    		++numOfRankNames;
		    	}
	    	}
	    	
	    	// Several rank names are wrapped as one tuple; a single name is written bare.
	    	if (numOfRankNames > 1)
	    		MDXExpression.append("(");
	    	
	    	MDXExpression.append(RankNameBuf.toString());

	    	if (numOfRankNames > 1)
	        	MDXExpression.append(")");
		}
					
		// Update the including ties option
		if(step.isIncludeTies())
		{
			MDXExpression.append(", TRUE");
		}
		
		// Close the appended expression
		MDXExpression.append(")");

		return MDXExpression.toString();
	}
}
