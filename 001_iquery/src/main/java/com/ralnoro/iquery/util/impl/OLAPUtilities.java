package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OLAPUtilities
{
	private static final Logger _logger = Logger.getLogger(OLAPUtilities.class);
    private static final Level ERROR_LEVEL = Level.ERROR;
    
    
    
    /**
     * Validation routine to check if there are any duplicate labels in the measures of a dynamic cube selection.
     *
     * @param model The data selection.
     * @param   reasons	  A list of reasons the user should be aware of.
     * @throws MetadataException
     */
    public static void findDuplicateLabels(  DataSelection model, List reasons  ) throws MetadataException, GenerationException
    {
    	// data item -> value of label
    	Map hashMap = new HashMap();
    	
        // construct the hashmap using the measures and their label values
        for (Iterator iter = model.getResultItems().iterator(); iter.hasNext();)
        {
            DataItem dataItem = (DataItem) iter.next();
            if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))
            {
                // Only measures take part in the duplicate check; non-measure result items are
                // ignored. Two data items that are equal as map keys collapse into one entry and
                // are never reported against each other.
                hashMap.put(dataItem, dataItem.getLabel());
            }
        }
        
        //  now we check to see if the label values are the same
    	List checkList = new ArrayList();
    	// Values and keys of the same HashMap are walked in the same order, so the value at
    	// position index belongs to the data item at key[index]. This pairing only holds because
    	// the map is not changed between these two calls.
    	Iterator iterator = hashMap.values().iterator();
    	
    	// Snapshot of the keys taken in the same iteration order as the values iterator above;
    	// key[index] is the data item whose label is being read.
    	Object[] key = hashMap.keySet().toArray();
    	int index = 0;
    	while (iterator.hasNext())
    	{
    		String label = (String)iterator.next();
    		String nameOfExpressionFirst = "";
    		String nameOfExpressionSecond = "";
    		Object dataItemObject = null;
    		ExpressionInterface expression = null;
    		ExpressionInterface expressionsecond = null;
    		// check the list to see if the label value is currently contained

    		if (checkList.contains(label))
			{
    			// the label is the same, go ahead and build up the reason list
    			dataItemObject = key[index];
				// Fallback name used when the key is not a DataItem; it is overwritten by the
				// expression name otherwise.
				nameOfExpressionFirst = dataItemObject.toString();
				
    			if (dataItemObject instanceof DataItem)
    			{
    				expression = ((DataItem)dataItemObject).getExpression();
    				nameOfExpressionFirst = getExpressionName((DataItem)dataItemObject);
    				
    				// checkList.indexOf(label) is the position of the first occurrence of this
    				// label, and because every label is appended to checkList, that position is
    				// also the index of the first data item with this label. For example, with
    				// labels A, B, A the third item reports a clash with key[0].
    				Object secondDataItemObject = key[checkList.indexOf(label)];
    				nameOfExpressionSecond =  secondDataItemObject.toString();
    				
    				
    				if (secondDataItemObject instanceof DataItem)
    				{
    					nameOfExpressionSecond =  ((DataItem)secondDataItemObject).getID();
            			expressionsecond  = ((DataItem)secondDataItemObject).getExpression();
        				nameOfExpressionSecond = getExpressionName((DataItem)secondDataItemObject); 				
    				}
    				else
    				{
        				// This branch can only be reached when the earlier match is not a
        				// DataItem, yet the message names the current object's class.
        				MDXGenerationUtil.applyDebugStatement("Checking for duplicates and we encountered something other than a dataItem " + dataItemObject.getClass().getCanonicalName(), OLAPUtilities.class);
    				}
    			}
    			else
    			{
    				MDXGenerationUtil.applyDebugStatement("Checking for duplicates and we encountered something other than a dataItem " + dataItemObject.getClass().getCanonicalName(), OLAPUtilities.class);
    			}

    			// this is the method used to set the label and other qualifiers for the reasons for failure
    			Reason reason = OLAPUtilities.setReasonStringForDuplicateLabel(expression, expressionsecond ,nameOfExpressionFirst, label, nameOfExpressionSecond,model);
    			// One reason is added per repeated occurrence, so three measures sharing a label
    			// produce two reasons, each naming the first item that used the label.
    			reasons.add(reason);
    			// keep the list aligned with the key indices
    			checkList.add(label);
			}
			else
				// we add the list to the map if we have not seen this particular label yet
				checkList.add(label);
			// index must advance on every pass, matched or not, to stay aligned with key[].
			index++;
    	}
    	// Clearing and nulling the local list only drops references early; the method result does
    	// not depend on it.
    	checkList.clear();
    	checkList = null;
    }
    

    
    /**
     * Gets the axes of the result set of the given OLAP data set.
     *
     * @param model
     * @return the axes, or null if they could not be read
     */
    public static AxisInterface[] getAxisDefinition( OLAPDataSetInterface model)
    {
        AxisInterface[] axes = null;


        try
        {
            ResultSetMetadataInterface rsm = model.getResultSetMetadata();
            // Asks for all axes starting at 0; -1 is passed as the count argument.
            axes = rsm.getAxes(0, -1);
        }
        catch (OLAPException e)
        {
            if (_logger.isEnabledFor(ERROR_LEVEL))
            {
                _logger.error(e.getLocalizedMessage());
            }
        }

        // Stays null when the result set metadata could not be read, so callers must check for
        // null before using the array.
        return axes;
    }
    
    
    
    /**
     * Collects the non-contextual, non-measure tuple elements of the given axes.
     *
     * @param axes
     * @param tupleElements
     * @param cubeName
     * @param olapMeta
     * @param businessQuery
     * @return the collected tuple elements, or null on error
     */
    public static TupleElementInterface[] getTupleElements(   AxisInterface[] axes, 
    															TupleElementInterface[] tupleElements, 
    															String cubeName, 
    															MetadataInterface olapMeta, 
    															BusinessQuery businessQuery )
    {
        // Collects elements across all axes in the order they are met; duplicates across axes are
        // not removed.
        List tupleElementMembers = new ArrayList(10);
        // The filter is reused for every member lookup below and is reset before each use; the
        // cube name is set again after every reset.
        Filter filter = new Filter();
        filter.setCubeName(cubeName);
        TupleElementInterface[] tupleElems = null;


        try
        {
            //walk each of the axes, getting the tuples on each axis
            List resultItemsInBusinessQuery = null;

            for (int axisIndex = 0; axisIndex < axes.length; axisIndex++)
            {
                int axisNum = axes[axisIndex].getAxisNumber();
                String[] dimNames = axes[axisIndex].getDimensionNames();
                int i = 0;

                // Axis number -1 takes the member lookup path below; every other axis is handled
                // from the supplied tuple elements or the axis's own tuples.
                if (axisNum != -1)
                {
                	// counter will be used to see if this particular axis contains anything that is auto exists
					int counter = 0;
                    // need to analyze which members for which dimension are unique on the current axis
                    for (i = 0; i < tupleElements.length; i++)
                    {
                        // counter counts every supplied element on this axis, including contextual
                        // elements and measures, so a single measure on the axis is enough to skip
                        // the level-based lookup.
                        if (tupleElements[i].getTuple().getAxis().getAxisNumber() == axisNum)
                        {
                        	if (!tupleElements[i].isContextual() && 
                        			(tupleElements[i].getType() != TupleElementType.MEASURE))
                        	{
                        		tupleElementMembers.add(tupleElements[i]);
                            }
                        	counter++;
                        }
                    }
                    
                    // No supplied element lies on this axis, so its members are taken level by
                    // level from the axis tuples instead.
                    if (counter == 0)
                    {
                    	// this means that we are dealing with an axis in which there are
                    	// no unique dimensions with which to look up a set of members.
                    	// We need to take a different approach when getting the dimension
                        // members.
                    	String[] uniqueLevelNames = axes[axisIndex].getUniqueLevelNames();
                    	for ( i= 0; i < uniqueLevelNames.length; i++)
                    	{
                    		// The tuple fetch does not depend on i, so the same tuples are re-read
                    		// on every level pass.
                    		TupleInterface[] tuples = axes[axisIndex].getTuples(-12, -18);
                    		TupleElementInterface[] elements = OLAPUtil.getTupleElementsForLevel(i, tuples, false, -1);
                    		
                    		for (int j = 0; j < elements.length; j++)
                    		{
                    			if (!elements[j].isContextual() && (elements[j].getType() != TupleElementType.MEASURE))
                    			{
                    				tupleElementMembers.add(elements[j]);
                    			}
                    		}
                    	}
                    }
                    
                    // we have an axis that is defined by a column level tuple
                    // in this case, we need to pull all of the children elements of the
                    // last tuple element because we need to show member names in columns
                    // at some point down the line
                    else
                    {
                    	// Only the last supplied element is considered, and only when it lies on
                    	// this axis; if it is on another axis nothing more is added for this axis.
                    	// An empty tupleElements array never reaches this point, because counter
                    	// would be 0.
                    	int lastElementIndex = tupleElements.length -1;
                    	if (_logger.isDebugEnabled())
                    	{
                    		_logger.debug("Last element " + tupleElements[lastElementIndex]);
                    	}
                    	// For crosstabs, we need to get all children of the member
                        if (tupleElements[lastElementIndex].getTuple().getAxis().getAxisNumber() == axisNum)
                        {
                            int minCoord = tupleElements[lastElementIndex].getMinimumCoordinate();
                            int maxCoord = tupleElements[lastElementIndex].getMaximumCoordinate();
                            // Fetches only the tuples the last element spans. For example,
                            // coordinates 4 to 7 request 4 tuples starting at 4.
                            TupleInterface[] tuplesA = axes[axisIndex].getTuples(minCoord, maxCoord - minCoord + 1);

                            // walk each tuple
                            for (i = 0; i < tuplesA.length; i++)
                            {
                                // Walk each tuple element in this tuple
                                TupleElementInterface[] elements = tuplesA[i].getElements( tupleElements[lastElementIndex].getTupleElementIndex() + 1, -1);
                                for (int j = 0; j < elements.length; j++)
                                {
                                    // Do not add contextual members or measures
                                    if (!elements[j].isContextual() && elements[j].getType() != TupleElementType.MEASURE)
                                    {
                                    	tupleElementMembers.add(elements[j]);
                                    	if (_logger.isDebugEnabled())
                                    	{
                                    		_logger.debug("Adding " + elements[j]);
                                    	}
                                    }
                                }
                            }
                        }
                    	
                    }
                }
                else
                {
                    // get the tuples from this axis
                    TupleInterface[] tuples = axes[axisIndex].getTuples(-12, -18);

                    // add the first set of tuple elements.
                    if (tuples.length > 0)
                    {
                        // Only the first tuple of this axis is examined; each of its elements is
                        // looked up as a member by unique name.
                        TupleElementInterface[] rootElements = tuples[0].getElements(0, -1);
                        for(int memberIndex = 0; memberIndex < rootElements.length; memberIndex++)                   
                        {
                            // reset the filter
                            filter.reset();
                            // Not sure we want to clear the cache
                            Metadata.clearCache(olapMeta.getConnection(),0);
                            filter.setCubeName(cubeName);
                            // Assumes rootElements and dimNames have matching positions, because
                            // dimNames[memberIndex] is used for the same element below.
                            filter.setUniqueMemberName(rootElements[memberIndex].getName());

                            MemberInterface[] members = null;

                            try
                            {
                                //retrieve member information based off of the filter
                                members = olapMeta.getMembers(filter,0,1);
                                
                            }
                            catch (OLAPException oe)
                            {
                                Object[] msgArgs = { IQDataServicesResourceBundle.getStringResource("OLAPUtilitiesOLAPExceptionGetMember.txt"),
                                                    oe.getLocalizedMessage() };
                                ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
                                
                                // no members since we are getting an exception somewhere
                                members = null;
                                MDXGenerationUtil.applyDebugStatement(filter.toString(), OLAPUtilities.class);
                                if (_logger.isEnabledFor(ERROR_LEVEL))
                                {
                                    _logger.error(msgFormatter.toString(), oe);
                                }
                            }
                            // No member was found for this unique name, so the element is resolved
                            // through its dimension or through the business query.
                            if (members == null || members.length <= 0)
                            {
                                //this is likely an attribute of some type.  Let's try to look up based off of dimension name
                                filter.setDimensionName(dimNames[memberIndex]);
                                DimensionInterface[] dimensions = olapMeta.getDimensions(filter);
                                //if we are dealing with a time dimension, skip it.  We don't need to do anything
                                if (dimensions.length > 0 && dimensions[0].getType() == 2)
                                    continue;
                                //if we didn't find the dimension, this may mean that we have none visible on an axis.
                                //now go through the business query and grab unique datasets and then get their elements.

                                //This should be less costly than pulling the members of every single dimension.
                                resultItemsInBusinessQuery = new ArrayList();
                                
                                // Only background and hidden result items are searched for a data
                                // item whose dimension matches this axis dimension name.
                                resultItemsInBusinessQuery.addAll(businessQuery.getResultItems(Role.BACKGROUND));
                                resultItemsInBusinessQuery.addAll(businessQuery.getResultItems(Role.HIDDEN));
                                              
                                
                                Iterator iterItems = resultItemsInBusinessQuery.iterator();
                                String dimNameString = dimNames[memberIndex];
                                DataItem dataItem = null;
                                // After the loop, dataItem holds the matching item, or null if
                                // none matched. Members are then fetched only for a matching
                                // item, provided it is not a measure.
                                while (iterItems.hasNext())
                                {
                                    dataItem = (DataItem)iterItems.next();
                                    ExpressionInterface expressionOfDataItem = dataItem.getExpression();
                                    String memberLabel = null;
                                    // parse out the information depending on the expression type so that we can make a comparison
                                    if (expressionOfDataItem instanceof Hierarchy)
                                    {
                                        Hierarchy hierarchyOfDataItem = (Hierarchy)expressionOfDataItem;
                                        memberLabel = hierarchyOfDataItem.getDimensionName();
                                        
                                    }
                                    else if (expressionOfDataItem instanceof OMACalculatedMember)
                                    {
                                       	OMACalculatedMember calcMem = (OMACalculatedMember)expressionOfDataItem;
	                                	memberLabel = calcMem.getDimensionName();
                                    }
                                    else  if(expressionOfDataItem instanceof OMANamedSet)
                                    {
                                        OMANamedSet namedSet = (OMANamedSet)expressionOfDataItem;

                                        try {
                                        	//we may need to handle this exception differently as the label is pattern matched
                                        	//on in views
                                        	
                                           Hierarchy hier = namedSet.getOwningHierarchy();
                                     	   memberLabel = hier.getDimensionName();
                                        } catch (MetadataException e)
                                        {
    	                                    if (_logger.isEnabledFor(ERROR_LEVEL))
    	                                    {
    	                                        _logger.error(e.getLocalizedMessage() + " " + cubeName);
    	                                    }
                                        }                                    

                                    }
									else if (expressionOfDataItem instanceof OLAPResourceAwareStringExpression)
									{
										OLAPResourceAwareStringExpression olapRase = (OLAPResourceAwareStringExpression)expressionOfDataItem;
										memberLabel = olapRase.getDimName();									
									}
                                	else if (expressionOfDataItem instanceof ResourceAwareStringExpression)
                                	{
                                		ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expressionOfDataItem;
                                		// Every business model resource of the expression is
                                		// examined; a resource that yields a matching label stops
                                		// the search.
                                		List resources = resourceExp.getResources( BusinessModelResource.class, 65535 );
                                		BusinessModelResource bmaResource = null;
                                		for (int resourceIndex = 0; resourceIndex < resources.size(); resourceIndex++)
                                		{
                                			bmaResource = (BusinessModelResource) resources.get(resourceIndex);
                                			// if the resource is a physical dimension, get the label for the dimension
                                			if (bmaResource instanceof Dimension)
                                			{
                                				Dimension physDimension = (Dimension) bmaResource;
                                				memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
                                			}
                                		// if the resource is a physical hierarchy, get the label for the hierarchy
                                			else if (bmaResource instanceof Hierarchy)
                                			{
                                				Hierarchy physHierarchy = (Hierarchy) bmaResource;
                                				memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
                                			}
                                			else if (bmaResource instanceof OMACalculatedMember)
                                			{
                                       	    	OMACalculatedMember calcMem = (OMACalculatedMember)bmaResource;
                                        		memberLabel = calcMem.getDimensionName();
                                			}
    	                                    else if(expressionOfDataItem instanceof OMANamedSet)
        	                                {
                                                OMANamedSet namedSet = (OMANamedSet)expressionOfDataItem;
                                                   
                                                try {
                                                	//we may need to handle this exception differently as the label is pattern matched
                                                	//on in views
                                                   Hierarchy hier = namedSet.getOwningHierarchy();   
                                           	       memberLabel = hier.getHierarchyName();
                                                } catch (MetadataException e)
                                                {
            	                                    if (_logger.isEnabledFor(ERROR_LEVEL))
            	                                    {
            	                                        _logger.error(e.getLocalizedMessage() + " " + cubeName);
            	                                    }
                                                }                                    
    	                                    }
                                			// if the resource is a physical level, get the label for the level
                                			else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level)
                                			{
                                				com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
                                				memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
                            				}
                                			else
                                			{
                    				        	// Resources of any other type fall back to the
                    				        	// dimension name of the owning data item.
                    				        	memberLabel = BusinessQueryOLAPUtil.getDimensionName( dataItem.getBusinessModel(), dataItem );
                    				        	
                                			}
                                			// Now do the check to see if we have a match
                                			if (memberLabel != null && memberLabel.equalsIgnoreCase(dimNameString))
                                			{
                                				break;
                                			}
                                		}
                                		
                                	}
                                			
                                	// finally do the check to see if the label argument matches whatever was extracted
                                	// from the expression type
                                    if (memberLabel != null && memberLabel.equalsIgnoreCase(dimNameString))
                                        break;
                                    dataItem = null;
                                }
                                
                                //now that we have the getters, let's get the members using a data services object
                                if (dataItem != null && !dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))
                                {
                                    IQDataServices iqDataServices = IQDataServicesFactory.newService();
                                    // -999 is passed unchanged as the second argument to
                                    // getMembers.
                                    List membersOfDataItem = iqDataServices.getMembers(dataItem, -999);
                                    int len = membersOfDataItem.size();
                                    for (int j = 0; j < len; j++)
                                    {
                                        // Each returned entry is cast to TupleElementInterface; an
                                        // entry of any other type throws ClassCastException, which
                                        // is not caught here.
                                        tupleElementMembers.add((TupleElementInterface)membersOfDataItem.get(j));
                                    }
                                }

                            }
                            else
                            {
                                //add the members to the list
                                tupleElementMembers.add(rootElements[memberIndex]);
                            }
                        }
                    }
                }
            }
           

            // convert the collected members to an array
            tupleElems = new TupleElementInterface[tupleElementMembers.size()];
            // The array is built only when no checked exception occurred, so any error leaves the
            // method returning null.
            tupleElems = (TupleElementInterface[])tupleElementMembers.toArray(tupleElems);

            for (int index = 0; index < tupleElems.length; index++)
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("  before Adding to dimlist: " + tupleElems[index]);
                }
            }
        }
        catch (OLAPException e)
        {
            //bury the exception for now
            if (_logger.isEnabledFor(ERROR_LEVEL))
            {
                _logger.error(e.getLocalizedMessage() + " " + cubeName);
            }
        }
        catch (DataServicesException dataServicesException)
        {
            if (_logger.isEnabledFor(ERROR_LEVEL))
            {
                _logger.error(dataServicesException.getLocalizedMessage() + " " + cubeName);
            }
		}
		catch (MetadataException metadataException)
		{
			if (_logger.isEnabledFor(ERROR_LEVEL))
			{
				_logger.error(metadataException.getLocalizedMessage() + " " + cubeName);
			}
        }


        return tupleElems;
    }
    
    
    /**
     * Gets the cube name from a business query provider or an OLAP data set.
     *
     * @param model
     * @return the cube name
     * @throws MetadataException
     * @throws OLAPException
     */
    public static String getCubeNameFromOLAPModel(Object model) throws MetadataException, OLAPException
    {
        String cubeName = null;
        if (model instanceof BusinessQueryProviderInterface)
        {
            BusinessQuery bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();

            // a business query without result items cannot be used
            if (bq.getResultItems().size() == 0)
            {
                if (_logger.isEnabledFor(ERROR_LEVEL))
                {
                    _logger.error(bq.getID());
                }
                IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNullException.Message.txt"));
                throw ise;
            }

            try
            {
                cubeName = OLAPConnectionInfoUtil.getCubeName(bq.getBusinessModel());
            }
            catch (GenerationException ge)
            {
                if (_logger.isEnabledFor(ERROR_LEVEL))
                {
                    _logger.error(model.toString() + ge.getLocalizedMessage());
                }
                // Generation failures are rethrown unchecked, with only the message kept.
                IllegalStateException ise = new IllegalStateException(ge.getLocalizedMessage());
                throw ise;
            }
        }
        else if (model instanceof OLAPDataSet)
        {
            cubeName = ((OLAPDataSet)model).getCubeName();
        }
        else
        {
            // unsupported model type
            if (_logger.isEnabledFor(ERROR_LEVEL))
            {
                _logger.error(model.toString());
            }

            IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailBadModelException.Message.txt"));
            throw ise;
        }
        return cubeName;
    }
    
    private static MessageFormatter getMessageFormatter(String key, Object[] args)
    {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }
    
	/**
	 * Builds a user-facing reason naming both data items that share a label. Each item's kind is
	 * resolved from its expression, and a null expression is reported as "Unknown type".
	 */
	private static Reason setReasonStringForDuplicateLabel(Object expression,
			Object expressionsecond, String nameOfExpressionFirst, String label,String nameOfExpressionSecond,DataSelection model) 
	{
		String expressionValue = "Unknown type";
		if (expression != null)
		{
			if (expression instanceof ResourceAwareStringExpression)
			{
				expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelCustomizedDataItem");
			}
		
			else if (expression instanceof FractionOfTotalExpression)
			{
				expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelPOTDataItem");
			}
	
			else if (expression instanceof TimeExpressionMeasure)
			{
				expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelTimeMeasureDataItem");
			}
			else
			{
				expressionValue = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelDataItem");
			}
		}
		String expressionValue2 = "Unknown type";
		
		if (expressionsecond != null)
		{
			if (expressionsecond instanceof ResourceAwareStringExpression)
			{
				expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelCustomizedDataItem");
			}
			else if (expressionsecond instanceof FractionOfTotalExpression)
			{
				expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelPOTDataItem");
			}
			else if (expressionsecond instanceof TimeExpressionMeasure)
			{
				expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelTimeMeasureDataItem");
			}
			else
			{
				expressionValue2 = IQMetadataResourceBundle.getStringResource("OLAPDuplicateLabelDataItem");
			}
		}
		// build up the 'description'  of the reason for failure

		String[] formatArgs = new String[] {
				nameOfExpressionFirst, label,
				expressionValue,
				nameOfExpressionSecond,
				expressionValue2,
				MDXGenerationUtil.NEWLINE,
        };
		// message to display is determined from the message bundle and
		// formatted using the above arguments
		MessageFormatter messageFormatter = getMessageFormatter("OLAPDuplicateLabel.fmt.txt", formatArgs);

		//create the reason
		Reason reason = new Reason(model,
										2,
										240,
										messageFormatter);
		return reason;
		
	}
	
	/*
	 * Gets the MDX name for a data item from the dynamic cube selection
	 */
	private static String getExpressionName(DataItem dataItem)throws GenerationException, MetadataException
	{
        ExpressionInterface expression = dataItem.getExpression();

        if (expression instanceof Dimension)
        {
        	String dimension = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
        	return dimension;
        }
        else if (expression instanceof FractionOfTotalExpression)
        {
        	FractionOfTotalExpression tm = ((FractionOfTotalExpression)expression);
        	return tm.toString();
        }
        else if (expression instanceof TimeExpressionMeasure)
        {
            TimeExpressionMeasure tm = (TimeExpressionMeasure) expression;
            return tm.getFunction();
        }
        else if (expression instanceof Hierarchy)
        {        	
        	String hierarchy = BusinessQueryOLAPUtil.getHierarchyName(dataItem.getBusinessModel(), dataItem);
        	return hierarchy;
        }
        else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        {
        	return MDXGenerationUtil.getLevelExpression((com.ralnoro.iquery.metadata.physical.Level)expression);
        }
        else if (expression instanceof Measure)
        {
        	return MDXGenerationUtil.getMeasureExpression((Measure)expression);
        }
        else if (expression instanceof ResourceAwareStringExpression)
        {
            ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
            WeakHashMap resourceToMDXMap = new WeakHashMap();
            
            // Nested data items are resolved recursively, so a data item whose expression refers
            // back to itself would not terminate.
            for (Iterator i = resourceExp.getResources( BusinessModelResource.class, 65535 ).iterator(); i.hasNext(); )
            {
            	BusinessModelResource bmaResource = (BusinessModelResource)i.next();
            	
            	if (bmaResource instanceof DataItem)
            	{
            		DataItem di = (DataItem)bmaResource;
                    resourceToMDXMap.put(di, getExpressionName(di));
            	}
            	else if (bmaResource instanceof Dimension)
            	{
            		Dimension physDimension = (Dimension) bmaResource;
            		String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
            		resourceToMDXMap.put(physDimension, dimName);
            	}
            	else if (bmaResource instanceof Hierarchy)
            	{
            		Hierarchy physHierarchy = (Hierarchy) bmaResource;
            		String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
            		resourceToMDXMap.put(physHierarchy, hierName);
            	}
            	else if (bmaResource instanceof OMANamedSet)
            	{
            		OMANamedSet namedSet = (OMANamedSet) bmaResource;
            		try
            		{
            			// For named sets and calculated members the owning hierarchy, not the
            			// resource itself, is the key in the map, so getText must look that
            			// hierarchy up. If the lookup fails the resource is left unmapped and only
            			// logged.
            			Hierarchy hier = namedSet.getOwningHierarchy();
            			String hierName = hier.getHierarchyName();
            			resourceToMDXMap.put(hier, hierName);
            		}
            		catch (MetadataException e)
            		{
            			if (_logger.isEnabledFor(ERROR_LEVEL))
            			{
            				_logger.error(e.getLocalizedMessage());
            			}
            		}
            	}
            	else if (bmaResource instanceof OMACalculatedMember)
            	{
            		OMACalculatedMember calcMember = (OMACalculatedMember) bmaResource;
            		try
            		{
            			Hierarchy hier = calcMember.getOwningHierarchy();
            			String hierName = hier.getHierarchyName();
            			resourceToMDXMap.put(hier, hierName);
            		}
            		catch (MetadataException e)
            		{
            			if (_logger.isEnabledFor(ERROR_LEVEL))
            			{
            				_logger.error(e.getLocalizedMessage());
            			}
            		}
            	}
            	
            	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level)
            	{
            		com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
            		String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
            		resourceToMDXMap.put(physLevel, levelName);
            	}
            	else if (bmaResource instanceof Measure)
            	{
            		Measure physMeasure = (Measure) bmaResource;
            		String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
            		resourceToMDXMap.put(physMeasure, measureName);
            	}
            }
            String resourceMDX = resourceExp.getText(resourceToMDXMap);
            // The parentheses keep the substituted text grouped as a single term.
            return "( " + resourceMDX +" )";
        }
        return "";
	}

   
   
}
