package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility methods for data selection processing.
 */

@SASScope("ALL")
@SubjectToChange
public class DataRetrievalUtil extends IQModelImplUtilities {
        
    /** Logger */
    private static final Logger _logger = Logger.getLogger("DataRetrievalUtil" + ".class");

    /**
     * Public, static and not final, so any caller can change this limit at run time for every
     * query that reads it.
     */
    @SASScope
    public static int MAX_CATEGORIES_PER_ROLAP_QUERY = 31;
        
    //
    // Model analysis methods
    //
    
    /**
     * Indicates whether a data selection contains summarizable items.
     * 
     * @param ds the DataSelection object
     * @return true if the given model contains summarizable items, false
     *         otherwise
     * @throws GenerationException
     *             If a problem occurs while analyzing the items
     */
    public static boolean hasSummarizeableItems(DataSelection ds) throws GenerationException {
        // Either overload returns false for a null selection or one with no selected items.
        return _hasSummarizeableItems(ds);
    }
	
	/**
	 * Indicates whether a business query contains summarizable items.
	 *
	 * To be summarizable an item must be selected with an output result role
	 * and be a summarizable data item.
	 * 
	 * @param bq the BusinessQuery object
	 * @return true if the given model contains summarizable items, false
	 *         otherwise
	 * @throws IllegalArgumentException if a problem occurs while analyzing the items
	 */

	public static boolean hasSummarizeableItems(BusinessQuery bq) throws IllegalArgumentException
	{
		try
		{
		  // Checked generation failures are rethrown unchecked so callers need no throws clause.
		  return _hasSummarizeableItems(bq);
		}
		catch(GenerationException e)
		{
			throw new IllegalArgumentException(e);
		}			
	}

	/**
	 * Indicates whether a business query contains summarizable items.
	 *
	 * To be summarizable an item must be selected with an output result role
	 * and be a summarizable data item.
	 * 
	 * @param bq the BusinessQuery object
	 * @return true if the given model contains summarizable items, false
	 *         otherwise
	 * @throws GenerationException
	 *             If a problem occurs while analyzing the items
	 */
			
	private static boolean _hasSummarizeableItems(BusinessQuery bq) throws GenerationException
	{
		boolean hasSummarizeableItems = false;
		if (bq != null) 
		{
			List selectedItems = bq.getSelectedItems();
			if (selectedItems != null && !selectedItems.isEmpty()) {
				Iterator items = selectedItems.iterator();

				// The loop stops at the first output-role item that is summarizable, so later
				// items are never examined.
				while (items.hasNext() && !hasSummarizeableItems) {
					SelectedItem item = (SelectedItem) items.next();
					Role role = item.getRole();
					// Both tests must pass: an item with a hidden or ordering-only role counts for
					// nothing even if it is summarizable.
					if (Role.isOutputResultRole(bq, role)
						&& isSummarizableItem(item.getItem()))
						hasSummarizeableItems = true;
				}
			}					
		}
		return hasSummarizeableItems;

	}

	/**
	 * Indicates if a data item is a summarizable item.
	 *  
         * @param item The data item to be analyzed
	 * @return true if the data item is to be summarized, false otherwise
	 * @throws IllegalArgumentException 
	 *         If a problem occurs during server property access (for aggregate functions)
	 */

	public static boolean isItemToSummarize(DataItem item) throws IllegalArgumentException
	{
		try
		{
		  // Same test as isSummarizableItem, with the checked exception wrapped as
		  // IllegalArgumentException.
		  return isSummarizableItem(item);
		}
		catch(GenerationException e)
		{
			throw new IllegalArgumentException(e);
		}
	
	}
	
	/**
	 * Indicates if a data item is summarizable.
	 * 
	 * A data item is summarizable when it has an aggregation function, an expression
	 * type (ignoring formatting) of 2, and a usage of AGGREGATE or DETAIL.
	 * Fraction of total items are also summarizable when their numerator is.
	 * 
         * @param item  The data item to be analyzed
         * @return true if the data item is summarizable, false otherwise
         * @throws GenerationException If there is a problem retrieving server properties
	 * 
	 **/

	public static boolean isSummarizableItem(DataItem item)
			throws GenerationException {

		boolean returnBool = false;

		if (item != null)
                {
                    // Fraction of total items should be treated as if they were their numerators
                    if(FractionOfTotalUtilImpl.isFractionOfTotalItem(item))
                    {
                        // A fraction of total whose numerator summarizes is accepted at once;
                        // otherwise the item's own aggregation, type and usage are still tested
                        // below.
                        DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
                        if (isItemToSummarize(numerator))
                            return true;
                    }

                        DataItemActionType itemUsage = item.getUsage();

                        Function aggregationType = item.getAggregationType();

                        FunctionNameID functionID = null;
                        if (aggregationType != null)
                        {
                                functionID = aggregationType.getFunctionNameID();
                        }
                        if (functionID != null)
                        {
                                // Only reached with a named aggregation function, since the
                                // expression type is read only when functionID is not null.
                                int expressionType= item.getExpressionTypeIgnoringFormattingForced();

                                if (expressionType == 2
                                        && (itemUsage == DataItemActionType.USAGE_AGGREGATE
                                                || itemUsage == DataItemActionType.USAGE_DETAIL))
                                {
                                        returnBool = true;
                                }
                        }

                }
        return returnBool;
    }
	
	/**
	 * Checks to see whether or not this aggregation property type allows
	 * a visual total to be generated.
	 * @param itemUsage The itemUsage attribute of the DataItem object
         * @param functionID The FunctionNameID of the aggregation
         * @return Indicates whether the statistic is additive
	 */
	static boolean visualTotalStatistic(
		DataItemActionType itemUsage, FunctionNameID functionID) {

		boolean additiveStatistic = false;

		if (functionID != null)
                {
                    // Detail rows count as additive only for SUM and the internal additive
                    // aggregation.
                    if (itemUsage == DataItemActionType.USAGE_DETAIL)
                    {
                        additiveStatistic = (functionID
                                        .equals(FunctionNameID.SUM) || functionID
                                        .equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE));
                    }
                    else if (itemUsage == DataItemActionType.USAGE_AGGREGATE)
                    {
                        // Aggregate usage also treats COUNT, FREQ and N as additive, because those
                        // counts add up across groups.
                        additiveStatistic = functionID.equals(FunctionNameID.SUM)
    				    || functionID.equals(FunctionNameID.COUNT)
    				    || functionID.equals(FunctionNameID.FREQ)
    				    || functionID.equals(FunctionNameID.N)
    				    || functionID.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
                    }
                }
		return additiveStatistic;
	}	
		
    /**
     * Indicates if a data item has a valid aggregation of impied aggregation for summary data medatases.
     * 
     * @param item the data item
     * @return true if the valid aggregation for a summary data metadata model otherwise false
     */
    public static boolean hasValidROLAPAggregation(DataItem item)
    {
    	boolean isValid = false;

    	if (item != null)
    	{
    		Function aggregation = item.getAggregationType();
    		ExpressionInterface expression = item.getExpression();
    		DataItemActionType actionType = item.getUsage();
    		// The model is passed so internal aggregations can resolve expression text and
    		// referenced items.
    		isValid = isValidROLAPAggregation(actionType, expression, aggregation, item.getBusinessModel());
    	}

    	return isValid;	
    }

    /**
     * Indicates if a data item and aggregation is a valid aggregation or impied aggregation for summary data medatases.
     * 
     * @param item the data item
     * @param aggregation the aggregation
     * @return true if the valid aggregation for a summary data metadata model otherwise false
     */
    public static boolean isValidROLAPAggregation(DataItem item, Function aggregation)
    {
    	boolean isValid = false;

    	if (item != null)
    	{
    		ExpressionInterface expression = item.getExpression();
    		DataItemActionType actionType = item.getUsage();
    		isValid = isValidROLAPAggregation(actionType, expression, aggregation, item.getBusinessModel());
    	}
    	return isValid;	
    }
    
    /**
     * Indicates if an expression is aggregated for summary data medatases.
     * 
     * This can be true using the explicit aggregation or an implied aggregation.
     *
     * For internal aggregations the expression is valid if it contains a valid user typed
     * aggregation or if all of the data items it references have a valid aggregation.
     * 
     * @param actionType the usage of the data item
     * @param expression the expression
     * @param aggregation The aggregation
     * @param businessModel the model for text and resource resolution
     * 
     * @return true if the valid aggregation for a summary data metadata model otherwise false
     */
     static boolean isValidROLAPAggregation(DataItemActionType actionType, ExpressionInterface expression, Function aggregation, BusinessModel businessModel)
    {
    	boolean isValid = false;

    	// Only aggregate usage is screened by expression type; types 3 and 11 reject the item
    	// before any aggregation check.
    	if (actionType == DataItemActionType.USAGE_AGGREGATE)
    	{
    		// some expression types are never valid for aggregate usage
    		int expressionType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(expression, actionType, aggregation);
    		
    		if (expressionType == 3
    			|| expressionType == 11)
    		{
    			return false;
    		}
    	}
    	
    	// constant expressions and missing aggregations are never valid
    	if (!(expression instanceof ConstantExpressionInterface)
    		&& aggregation != null)
    	{
    		// For ordinary functions validity depends on the function name alone; the internal
    		// aggregations below override this result.
    		isValid = isValidROLAPAggregation(aggregation);
    		// special logic for INTERNAL_AGGR/INTERNAL_AGGR_ADD
        	FunctionNameID functionName = aggregation.getFunctionNameID();
    		if (functionName != null
    			&& (functionName.equals(FunctionNameID.INTERNAL_AGGREGATION)
    				|| functionName.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE)))
    		{
    			try
    			{
    				//Need to check for user typed aggregation and pass the model for text resolution
	    			isValid = containsValidUserTypedAggregation(expression, businessModel);

	    			if (!isValid)
	    			{
		    			//get the resources for this expression
		    			List resources = new ArrayList();

		    			// The search flags are passed to Utils.addResource unchanged.
		    			int searchFlags = 65533;
		    			Utils.addResource(resources, expression, DataItem.class, searchFlags);

		    			// With no referenced data items the result stays false from the user-typed
		    			// check.
		    			if (resources.size() > 0){

		    				//if all of the resources are aggregated, then we are valid.
		    				boolean recursiveTrue = true;
		    				for(Iterator it = resources.iterator(); it.hasNext() && recursiveTrue; )
		    				{
		    					DataItem aDataItem = (DataItem)it.next();
		    					// Recursion goes through each referenced item's own aggregation,
		    					// and the loop stops at the first invalid one.
		    					recursiveTrue = DataRetrievalUtil.hasValidROLAPAggregation(aDataItem);
		    				}

		    				isValid = recursiveTrue;
		    			}
	    			}
    			}
    			catch(MetadataException e)
    			{
    				// A metadata failure leaves isValid as set so far, which is false here, and is
    				// logged only at debug level.
    				if (_logger.isDebugEnabled())
        				_logger.debug("Problem when checking for ROLAP aggregation.");
        				//return false, as in the default condition
    			}
    			
    		}

    	}
    	
        return isValid;
    }

    /**
     * Indicates if an aggregation is a valid aggregation for summary data metadata.
     * 
     * This should be used for explicit aggregations.
     * 
     * @param aggregation The aggregation to be tested
     * @return whether this is a valid ROLAP aggregation
     */
    public static boolean isValidROLAPAggregation(Function aggregation)
    {
    	if (aggregation == null)
    	{
    		return false;
    	}
    	
    	FunctionNameID functionNameID = aggregation.getFunctionNameID();

    	return isValidROLAPAggregation(functionNameID);    	
    }
    /**
     * Always returns false; use isValidROLAPAggregation(FunctionNameID) instead.
     */
    @SASScope
	public static boolean isValidROLAPAggregation(String functionNameID)
    {
    	// Kept for callers using the String form; it accepts nothing.
    	return false;
    }

    /**
     * Indicates if an aggregation is a valid aggregation for summary data metadata.
     * 
     * This should be used for explicit aggregations.
     * 
     * @param functionNameID the function to be tested
     * @return whether this is a valid ROLAP aggregation
     */
    public static boolean isValidROLAPAggregation(FunctionNameID functionNameID)
    {
    	if (functionNameID == null)
    	{
    		return false;
    	}
    	
        // A function counts as valid only if the summary statement has a statistic name for it.
        if (ExpandedProcSummaryStatement.getStatisticText(functionNameID) != null)
        {
        	return true;
        }
    	return false;    	
    }

    /**
     * Helper method that determines whether or not a relational data selection
     * should be modeled as a ROLAP selection.
     *
     * @param dataSelection The selection to be tested.
     * @return boolean whether to model this selection as ROLAP
     */
    public static boolean isModelROLAP(DataSelection dataSelection) throws GenerationException
    {
        // verify that the data selection signals ROLAP, by having
        // at least one item with role = ROW
        
        // verify that selection is for a Relational source
        if (dataSelection.getInputStructure().isOLAP())
        	return false;
        
        // get collection of resultant selectedItems
        List selectedItems = dataSelection.getSelectedItems();

        Iterator selectedItemsIter = selectedItems.iterator();
        while (selectedItemsIter.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem)selectedItemsIter.next();
            // verify that there is at least one ROW item
            Role role = selectedItem.getRole();
            // Roles are compared by identity, so only the shared Role.ROW instance matches.
            if (role==Role.ROW)
                return true;
        }
        return false;
    }
    
    /**
     * Helper method that determines whether a role is the grand role, i.e. "COLUMN"
     * @param role The selection to be tested.
     * @return boolean whether this is the grand role
     */
    @SASScope
    public static boolean isGrandRole(Role role) {
    	
    	if (role != null)
    	    return role.equals(Role.COLUMN);

    	return false;
    }
    
    /**
     * Helper method that determines whether or not a data selection
     * have a grand total.
     *
     * @param dataSelection The selection to be tested.
     * @return boolean whether this query specifying a grand total.
     */
    @SASScope
    public static boolean isGrandTotal(DataSelection dataSelection) {
    	
    	boolean returnBool = false;
    	
    	if (dataSelection != null) {
    		// Only the total type of the COLUMN role is consulted; GRANDTOTAL and AXISTOTAL both
    		// count.
    		String totalType = dataSelection.getTotalType(Role.COLUMN);
    		if (totalType != null)
    			if (totalType.equals("GRANDTOTAL") || totalType.equals("AXISTOTAL"))
    				returnBool=true;
        }
        return returnBool;
    }
    
    /**
     * Helper method that determines whether or not a relational data selection
     * should be modeled as a ROLAP selection with a grand total.
     *
     * @param dataSelection The selection to be tested.
     * @return boolean whether this is a grand total query.
     */
    public static boolean isModelGrandTotal(DataSelection dataSelection) throws GenerationException
    {
        // verify that the data selection signals a grand total, by having
        // all output result items with the COLUMN role
        
    	if (!isGrandTotal(dataSelection))
    		return false;

        // get collection of resultant selectedItems
        List selectedItems = dataSelection.getSelectedItems();

        Iterator selectedItemsIter = selectedItems.iterator();
        while (selectedItemsIter.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem)selectedItemsIter.next();

            // verify that there are only COLUMN items (excluding hidden/order by only items)
            Role role = selectedItem.getRole();
            // Non-output items such as hidden or order-by-only ones are ignored, so a selection
            // with no output items passes once the total type is set.
            boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);

            if ((isOutputResultItem &&
                !isGrandRole(role)))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Helper method that determines whether or not a relational data selection
     * should be modeled as a ranked ROLAP query.
     *
     * @param model The selection to be tested.
     * @return boolean whether to model this selection as ROLAP with a ranked result.
     */
    public static boolean isModelRanked(DataSelection model)
    {
        // verify that the data selection signals ranked ROLAP, by having
        // at least one item with a rank filter

        if (getRankedItemCount(model) > 0)
            return true;
            
        return false;
    }

    /**
     * Helper method that counts the result items of a data selection
     * that have a rank filter.
     *
     * @param selection The selection to be tested.
     * @return OUT int number of ranked filters
     */
    @SASScope
    public static int getRankedItemCount(DataSelection selection)
    {
    	// Counts items, not filters: an item with several rank filters adds one, because of the
    	// break below.
    	int rankedItemsCount = 0;
    	
    	if (selection != null)
    	{
	        // get collection of output (result and hidden) items
	        List resultItems = selection.getResultItems();
	
	        Iterator iter = resultItems.iterator();
	        while (iter.hasNext())
	        {
	            DataItem item = (DataItem)iter.next();
	
	            if (item.hasSteps())
	            {
	                // walk all steps looking for rank filter
	                List steps = item.getSteps();

                        Iterator iterator = steps.iterator();

                        while (iterator.hasNext())
                        {
                                StepInterface element = (StepInterface) iterator.next();
                                // check for rank filter
                                if (element instanceof DataItemRankFilter)
                                {
          			            rankedItemsCount ++;
        			            break;
        		        }
                        	
                        }
	
	            } //endIfHasSteps
	
	        } //end while resultItems
    	}
        return rankedItemsCount;
    }
    
	/**
	 * Generates a default format string for a data item
	 * @param di The DataItem
	 * @return the String containing the default format.
	 */
        @SASScope
	public static String generateFormat(DataItem di) throws MetadataException {
		try
		{
			return generateDefaultFormat(di);
		}
		catch(MetadataUnresolvedException e)
		{
			// An unresolved-metadata failure is rethrown as MetadataException with a message
			// naming the item ID, and the original cause is dropped.
			throw new MetadataException(getMessageFormatter("DataRetrievalUtil.CannotGenerateFormat.fmt.txt", new Object[] { di.getID() }));
		}
	}

    /**
     * Determines whether a measure is nonadditive.
     * @param resultItem A DataItem, which is defined to be a result item prior to calling here.
     * @return true if the rule applies false otherwise.
     */
    public static boolean isNonAdditiveMeasure(DataItem resultItem)
    {
        boolean nonAdditive = false;

        // Throws NullPointerException on a null item, unlike most helpers here.
        DataItemActionType usage = resultItem.getUsage();
        // Category items are never nonadditive measures.
        if (usage != DataItemActionType.USAGE_CATEGORY)
        {
            Function aggType = resultItem.getAggregationType();
            if (aggType != null)
            {
                FunctionNameID functionNameID = aggType.getFunctionNameID();
                if(functionNameID != null)
                {
                    // Nonadditive means a named aggregation that cannot form a visual total, e.g.
                    // AVG under either usage or COUNT under detail usage.
                    if (!visualTotalStatistic(usage, functionNameID))
                        nonAdditive = true;
                }
            }
        }
        return nonAdditive;
    }
    
    /**
     * Helper method that determines whether or not a data selection
     * should be modeled as a Detailed ROLAP selection.
     *
     * @param dataSelection The selection to be tested.
     * @return boolean whether to model this selection as Detailed ROLAP
     */
    public static boolean isModelDetailed(DataSelection dataSelection)
    {
        // verify that the data selection signals Detailed, by having
        // at least one result item with usage = DETAIL
        
        List dataItems = dataSelection.getResultItems();

        Iterator dataItemsIter = dataItems.iterator();
        boolean isDetailed=false;
        // Stops at the first result item with DETAIL usage.
        while (dataItemsIter.hasNext() && !isDetailed)
        {
            DataItem item = (DataItem)dataItemsIter.next();
            DataItemActionType usage = item.getUsage();

            // A detailed selection has a result item with usage=DETAIL
            if (usage == DataItemActionType.USAGE_DETAIL)
            {
                isDetailed = true;
            }
        }
        return isDetailed;
    }
    
    //
    // helper for hasValidROLAPAggregation() methods...
    //
    
	private static boolean containsValidUserTypedAggregation(ExpressionInterface expression, BusinessModel businessModel) throws MetadataException {

		boolean isValid = false;		
		// Without server properties there is no parser setup, so the expression is judged as
		// having no user-typed aggregation.
		ServerProperties sp = businessModel.getServerProperties();
		if (sp != null)
		{
			String text = StringExpressionUtil.getInstance().getText(
												expression,
												ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
												businessModel);
			// null expression or no text (ie - "STRING" data item)
			if (text == null || text.trim().length() <= 0)
				return isValid;

			// attempt to generate a parsed node from the expression text
			ParsedNode node = parse(sp,text);
			// Unparseable text counts as not aggregated.
			if ( node == null )
			{
				// We will play it safe and assume any expression node we can't
				// parse as a SQL expression is not valid for summary data
				// processing.			
				_logger.debug("Could not parse expression text, evaluate it to not having a user typed aggregation.");
			}
			else 
			{
				// a top-level aggregation makes the expression valid
				isValid = ParsedNodeUtil.isAggFunction(node);			
				// Without a top-level aggregate, every resource must either be an aggregate-usage
				// data item or sit inside some aggregate node; e.g. SUM(a)/b with b a detail
				// column fails.
				if (!isValid)
				{
					// Check all resources in the tree
					Set aggregateNodes = ParsedNodeUtil.getAggregateReferences(node).keySet();
					// are all aggregatable expressions aggregated?
					// the following set of loops checks that all
					// resource references are aggregated.
					if ( aggregateNodes != null && aggregateNodes.size() > 0 )
					{
						boolean allResourcesAggregated = true;
						Set resourceNodes = ParsedNodeUtil.getResourceReferences(node).keySet();
						// verify each resource within the expression is aggregated
						for (Iterator iteratorResources = resourceNodes.iterator();
							 iteratorResources.hasNext() && allResourcesAggregated; 
							 ) 
						{
							ParsedNode resourceNode = (ParsedNode)iteratorResources.next();
							boolean resourceIsAggregated = false;
							// Each resource node is resolved through the model to decide whether
							// it is a data item.
							ExpressionInterface resourceExpr = ParserUtil.newExpressionInterface(
								resourceNode, businessModel, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
							if (resourceExpr instanceof DataItem)
							{
								DataItem da = (DataItem)resourceExpr;
								if (da.getUsage().equals(DataItemActionType.USAGE_AGGREGATE))
									resourceIsAggregated = true;					
							}
							if (!resourceIsAggregated)
								// loop through aggregate nodes looking for one
								// that contains the current resource. 
								for ( Iterator iteratorAggregates = aggregateNodes.iterator();
									  iteratorAggregates.hasNext() && !resourceIsAggregated; 
									 ) 
								{
									ParsedNode aggregateNode = (ParsedNode)iteratorAggregates.next();
									if ( aggregateNode.contains(resourceNode) )
										resourceIsAggregated = true;
								}

							if ( ! resourceIsAggregated )
								allResourcesAggregated = false;
						}
						
						// all resources referenced inside an aggregate node, so this
						// expression is valid.
						if (allResourcesAggregated)
						{
							isValid = true;		
						}
					}
				}
				
			}
		}

		return isValid;
	}

	/**
	 * Returns null when the text parses neither as a predicate nor as a format; parse errors never
	 * reach the caller.
	 */
	private static ParsedNode parse(ServerProperties sp, String text) {
    	// parse text expression as predicate first, then as a format.
		// consider text invalid if it parses as neither.
		ParsedNode node = null;

		try
		{
			try
			{
				// Ignore comments, enable tuples, disable sets, disable subquery.
				node = ParserUtil.parsePredicate( 
					text, false, true, false, false);			
			}
			catch ( ParseError e )
			{
				_logger.debug("Expression was not a valid SQL expression, attempting to parse it as a SAS Format.");
				try
				{
					node = ParserUtil.parseFormat(
						text, false, true, false, false);
				}
				catch ( ParseError ee )
				{
					_logger.debug("Could not parse as format: " + e.getMessage());
					// The predicate error, not the format error, is rethrown, so the outer log
					// reports the first failure.
					throw e;
				}
			}
		}
		catch ( TokenError livesOnToFightAnotherDay )
		{
			// and take no action
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Could not parse as expression: " + livesOnToFightAnotherDay.getMessage());
				_logger.debug("Parsing Options = {ignore comments, enable tuples, disable sets, disable object references}");
				_logger.debug("Could not parse [" + text + "] for embedded user typed aggregation detection.");
			}
		}
		catch ( ParseError possiblyLivesOnToo )
		{
			// and take no action
			if (_logger.isDebugEnabled()){
				_logger.debug("Could not parse as expression: " + possiblyLivesOnToo.getMessage());
				_logger.debug("Parsing Options = {ignore comments, enable tuples, disable sets, disable object references}");
				_logger.debug("Could not parse [" + text + "] for embedded user typed aggregation detection.", possiblyLivesOnToo);
			}
		}
		
		return node;
	}

	    
}
