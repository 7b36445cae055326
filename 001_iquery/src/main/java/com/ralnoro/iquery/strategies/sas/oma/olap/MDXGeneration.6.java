package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MDXGeneration implements CodeGenerationInterface, OverrideLocaleInterface, OverrideStpNamesInterface {
	private DataSelection model;

	private static final Logger _logger = Logger
			.getLogger(com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration.class);
	private static final Level ERROR_LEVEL = Level.ERROR;

	
	/**
	 * Scans the data-based and rank filter steps of the result items for data items they use, then
	 * emits MDX for those of them that are visible measures.
	 */
	protected String addPartsStepsWithoutResultItems(List resultItemsWithStep) throws Exception {
	    StringBuffer mdxStep = new StringBuffer();
	    int end = resultItemsWithStep.size();
	    List dataItemsFound = new ArrayList();
	    for(int i=0; i<end; i++){
	    	DataItem resultItem = (DataItem)resultItemsWithStep.get(i);
	    	List stepsCheck = resultItem.getSteps();
	    	if(stepsCheck !=null && stepsCheck.size() >0){
			    		Iterator iterator2 = stepsCheck.iterator();
                    StepInterface step;
                    while (iterator2.hasNext()){
                    		step = (StepInterface)iterator2.next();
	                if(step instanceof DataItemDataBasedFilter){
	                	DataItemDataBasedFilter daF = (DataItemDataBasedFilter)step;
	                	List leftExp = daF.getLeftExpression();
	                	if(leftExp !=null){
	                		Iterator iteratorLeft = leftExp.iterator();
	                	   processOrphanedExpression(iteratorLeft, dataItemsFound);
	                	}
	                	List rightExp = daF.getRightExpression();
	                	if(rightExp !=null){
	                		Iterator iteratorRight = rightExp.iterator();
	                	   processOrphanedExpression(iteratorRight, dataItemsFound);
	                	}
	                }else if(step instanceof DataItemRankFilter){
	                	//holder for Rank
	                	DataItemRankFilter daR = (DataItemRankFilter)step;
	                	List rankQual = daR.getRankQualifiers();
	                	if(rankQual !=null){
	                		Iterator iteratorRank = rankQual.iterator();
	                		processOrphanedExpression(iteratorRank, dataItemsFound);
	                	}
	                }
	            }
	    	}
	    }
	    if(dataItemsFound.size() > 0){
	    		List orphanedStepDataItems = getOrphanedStepDataItems(resultItemsWithStep, dataItemsFound);
	        if(orphanedStepDataItems != null){
	        		Iterator iterator2 = orphanedStepDataItems.iterator();
	            while(iterator2.hasNext()){
	            		DataItem dataItem = (DataItem)iterator2.next();
	                // Only non-hidden measures get orphan MDX; hidden items and other structures
	                // are skipped even if a step references them.
	                if(dataItem != null && dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE   && !isHiddenItem((DataItem) dataItem)){
	                	buildMDXForOrphans((DataItem)dataItem, mdxStep);
	                }
	            }
	        }
	    }
	    // Returns an empty string when no step references any data item.
	    return mdxStep.toString();
	}
 	
	
	/**
	 * Wraps the core MDX of a result item in the effective filters that target that item's base
	 * data item.
	 */
	protected String addFilterItemToDataItem(DataItem resultItem, String coreExpression) throws GenerationException{
			
		List filters = model.getEffectiveFilters();
		Iterator iterator = filters.iterator();
		FilterItem filter = null;
		ExpressionInterface filterDataItem = null;
		List listOfFilterForDataItem = new ArrayList();
		ExpressionInterface exprFilter = null;
		// found is never reset between filters, so once any filter matches it stays true for the
		// rest of the scan.
		boolean found = false;
		while(iterator.hasNext()){
			filter = (FilterItem)iterator.next();
			exprFilter = filter.getExpression();
			// Only filters whose expression is a BaseFilterExpression or a Between, or a
			// MultipleConditionalExpression holding one of them, can attach to a single data item;
			// all other filter shapes are ignored here.
			if(exprFilter instanceof BaseFilterExpression || exprFilter instanceof DataBasedFilterExpression_Between){
				if(exprFilter instanceof BaseFilterExpression){
					BaseFilterExpression baseExprFilter = (BaseFilterExpression)exprFilter;
					filterDataItem = baseExprFilter.getWhatToCompare();
				}else{
					DataBasedFilterExpression_Between baseExprFilter = (DataBasedFilterExpression_Between)exprFilter;
					filterDataItem = baseExprFilter.getWhatToFilter();
				}
				
				// A base-filter target may be a bare expression rather than a data item; the loop
				// casts it to DataItemReference, so only reference chains are walked here and the
				// loop stops at the first plain DataItem.
				while(filterDataItem instanceof ExpressionInterface
						&& (filterDataItem instanceof DataItemReference || !(filterDataItem instanceof DataItem))){
					filterDataItem =((DataItemReference)filterDataItem).getBaseDataItem();
					if(!(filterDataItem instanceof DataItemReference) && filterDataItem instanceof DataItem){
						break;
					}
				}
				DataItem resultDataItem = resultItem;
				while(resultDataItem instanceof DataItemReference){
					DataItem tempDI = ((DataItemReference)resultDataItem).getBaseDataItem();
					resultDataItem = tempDI;
				}
				// Filters and result items are matched by identity after both sides are unwrapped
				// to their base data item, so two references to the same item match but an equal
				// copy does not.
				if(resultDataItem == filterDataItem){
					found = true;
					// found is already true here, so this add always runs and the nested !found
					// search below never does.
					if(found){
						listOfFilterForDataItem.add(filter);
					}
					if(!found){
						DataItem tempItem = resultItem;
						while(tempItem instanceof DataItemReference){
							if(found) break;
							DataItem tempDI = ((DataItemReference)tempItem).getBaseDataItem();
							tempItem = tempDI;
						    if(filterDataItem == tempItem){
								found = true;
								listOfFilterForDataItem.add(filter);
								break;
							}
						}
					}
				}
			}else if(exprFilter instanceof MultipleConditionalExpression){
				MultipleConditionalExpression baseMultiExprFilter = (MultipleConditionalExpression)exprFilter;
				List expressionMulti = baseMultiExprFilter.getExpressionList();
				Object exprC;
				BaseFilterExpression baseExprFilter;
				DataBasedFilterExpression_Between baseExprMultiFilter;
				DataItem resultDataItem, tempDI, tempItem;
				int endOfFiltersM = expressionMulti.size();
				for(int i =0; i< endOfFiltersM;i++){
					exprC = expressionMulti.get(i);
					if(exprC instanceof BaseFilterExpression || exprC instanceof DataBasedFilterExpression_Between){
						if(exprC instanceof BaseFilterExpression){
							baseExprFilter = (BaseFilterExpression)exprC;
							filterDataItem = baseExprFilter.getWhatToCompare();
						}else{
							baseExprMultiFilter = (DataBasedFilterExpression_Between)exprC;
							filterDataItem = baseExprMultiFilter.getWhatToFilter();
						}
						
					while(filterDataItem instanceof DataItemReference){
						filterDataItem =((DataItemReference)filterDataItem).getBaseDataItem();
						if(filterDataItem instanceof DataItem){
							break;
						}
					}
					resultDataItem = resultItem;
					while(resultDataItem instanceof DataItemReference){
						 tempDI = ((DataItemReference)resultDataItem).getBaseDataItem();
						resultDataItem = tempDI;
					}

					 // The whole multiple-condition filter is added once its first matching
					 // sub-expression is found; the break stops further sub-expressions from
					 // adding the same filter again.
					 if(resultDataItem == filterDataItem){
						found = true;
					
						if(found){
							listOfFilterForDataItem.add(filter);
						}
						if(!found){
							 tempItem = resultItem;
							while(tempItem instanceof DataItemReference){
								if(found) break;
								DataItem tempDIMulti = ((DataItemReference)tempItem).getBaseDataItem();
								tempItem = tempDIMulti;
							    if(filterDataItem == tempItem){
									found = true;
									listOfFilterForDataItem.add(filter);
									break;
								}
							}
						}
						break;
					}
				
				
					}
				}
			}
		}		
	
		String MDXExpression = coreExpression;
		StepManager manager = null;
		// With no matching filter the core expression is returned unchanged and no StepManager is
		// built.
		if(found){
			CompoundStep filterStepForDataItem = new CompoundStep();
			int endOfFilters = listOfFilterForDataItem.size();
			ExpressionInterface filterExpression = null;
			StepInterface step = null;
			
				for(int i =0; i< endOfFilters;i++){
					FilterItem filterOfDataItem = (FilterItem)listOfFilterForDataItem.get(i);
					filterExpression = filterOfDataItem.getExpression();
					step = generateSteps(filterExpression);
					filterStepForDataItem.addStep(step);
					// Every filter of the item is combined with AND, so a cell must pass all
					// filters that target it; the condition type is reset on each pass but its
					// value never changes.
					filterStepForDataItem.setConditionType("AND");
						
				}
				 manager = new StepManager(filterStepForDataItem);
				 MDXExpression = manager.generateMDX(model, coreExpression);
			
		}
   	return MDXExpression;
	}

	/**
	 * Turns a filter expression tree into a matching tree of steps, recursing through compound and
	 * multiple conditions. Returns null for an unsupported expression type.
	 */
	protected StepInterface generateSteps(ExpressionInterface filterExpression) {
		StepInterface filterStep = null;
		if(filterExpression instanceof CompoundConditionalExpression){
			ExpressionInterface leftExpression = ((CompoundConditionalExpression)filterExpression).getLeftExpression();
         ConditionalRelationType relationType = ((CompoundConditionalExpression)filterExpression).getRelationType();
         ExpressionInterface rightExpression = ((CompoundConditionalExpression)filterExpression).getRightExpression();
         boolean isNegated = ((CompoundConditionalExpression)filterExpression).isNegated();
             
	         CompoundStep compoundStep = new CompoundStep();
	         compoundStep.setNegated(isNegated);
	
	         if(leftExpression !=null){
	         	// A null side is left out, so a compound with only one side becomes a single-step
	         	// CompoundStep with no condition type.
	         	compoundStep.addStep(generateSteps(leftExpression));
	         }
	         // The AND/OR type is set only when both sides exist; a relation other than AND or OR
	         // leaves the type unset.
	         if(leftExpression !=null && rightExpression !=null){
	             if(relationType == ConditionalRelationType.AND){
                 compoundStep.setConditionType("AND");
	             } else if (relationType == ConditionalRelationType.OR) {
                 compoundStep.setConditionType("OR");
	             }
	         }
			 if(rightExpression !=null){
				compoundStep.addStep(generateSteps(rightExpression));
			 }
         filterStep = compoundStep;
         if (_logger.isInfoEnabled()) {
             _logger.info(IQDataServicesResourceBundle
                     .getStringResource("MDXGenerationGenCompound.txt"));
         }
		}else if(filterExpression instanceof MultipleConditionalExpression){
			MultipleConditionalExpression condition = (MultipleConditionalExpression)filterExpression;
			ExpressionInterface[] expressions = condition.getExpressions();
            ConditionalRelationType relationType = condition.getRelationType();
            boolean isNegated = condition.isNegated();
	        CompoundStep compoundStep = new CompoundStep();
		    compoundStep.setNegated(isNegated);
		    for (int i = 0; i < expressions.length; i++) {
		    	ExpressionInterface expression = expressions[i];
		    	// A null entry adds no step, yet the condition type is still set for it, so the
		    	// step count can be lower than the array length.
		    	if(expression !=null){
			    	compoundStep.addStep(generateSteps(expression));
			    }
		    	// The type is set only when a later expression follows, so a single-element list
		    	// leaves it unset.
		    	if (i + 1 < expressions.length) {
	        		if (relationType == ConditionalRelationType.AND) {
			    		compoundStep.setConditionType("AND");
			    	} else if (relationType == ConditionalRelationType.OR) {
			    	    compoundStep.setConditionType("OR");
			    	}
				}
		    }
			filterStep = compoundStep;
			if (_logger.isInfoEnabled()) {
            	_logger.info(IQDataServicesResourceBundle
            	.getStringResource("MDXGenerationGenCompound.txt"));
         	}
		}else if (filterExpression instanceof MemberFilterExpression) {
			filterStep = new DataItemMemberFilter();
			boolean isNegate = ((MemberFilterExpression)filterExpression).isNegated();
			List memberNames = ((MemberFilterExpression)filterExpression).getMemberNames();
			((DataItemMemberFilter)filterStep).setMemberNames(memberNames);
			((DataItemMemberFilter)filterStep).setIsNegated(isNegate);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if (filterExpression instanceof DataBasedFilterExpression) {
			filterStep = new DataItemDataBasedFilter();
			List leftExpression = ((DataBasedFilterExpression) filterExpression).getLeftExpression();
			((DataItemDataBasedFilter)filterStep).setLeftExpression(leftExpression);
			ComparisonOperator operator = ((DataBasedFilterExpression) filterExpression).getComparisonOperator();
			((DataItemDataBasedFilter)filterStep).setOperator(operator);
			List rightExpression = ((DataBasedFilterExpression) filterExpression).getRightExpression();
			((DataItemDataBasedFilter)filterStep).setRightExpression(rightExpression);
			if (_logger.isInfoEnabled()) {
	            _logger.info(IQDataServicesResourceBundle
	                    .getStringResource("MDXGenerationGenDataBased.txt"));
	        }
		}else if(filterExpression instanceof DataBasedFilterExpression_Between){
			// A Between becomes value >= lower AND value <= upper, with both bounds inclusive;
			// negation is applied to the pair as a whole.
			DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between) filterExpression;
			List whatToCompare = condition.getWhatToCompare();
			List leftExpression = condition.getLowerBound();
			List rightExpression = condition.getUpperBound();
			boolean isNegated = condition.isNegated();

			CompoundStep compoundStep = new CompoundStep();
			compoundStep.setNegated(isNegated);
			compoundStep.setConditionType("AND");
			
			DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
			leftStep.setLeftExpression(whatToCompare);
			leftStep.setOperator(ComparisonOperator.COMPARE_GE);
			leftStep.setRightExpression(leftExpression);
			compoundStep.addStep(leftStep);

			DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
			rightStep.setLeftExpression(whatToCompare);
			rightStep.setOperator(ComparisonOperator.COMPARE_LE);
			rightStep.setRightExpression(rightExpression);
			compoundStep.addStep(rightStep);

			filterStep = compoundStep;
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeFilterFirstLastPeriodsExpression){
			TimeFilterFirstLastPeriodsExpression condition = (TimeFilterFirstLastPeriodsExpression) filterExpression;
			int nPeriods = condition.getnPeriods();
			String searchDirection = condition.getSearchDirection();
			String levelName = condition.getLevelName();
			filterStep = new DataItemTimeFirstLastPeriodsFilter(nPeriods, searchDirection, levelName);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeFilterNParallelPeriodsExpression){
			TimeFilterNParallelPeriodsExpression condition = (TimeFilterNParallelPeriodsExpression) filterExpression;
			int nPeriods = condition.getnPeriods();
			String searchDirection = condition.getSearchDirection();
			String levelName = condition.getLevelName();
			String dateName = condition.getDateMember();
			filterStep = new DataItemTimeNParallelPeriodsFilter(nPeriods, searchDirection, levelName, dateName);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeFilterNPeriodsExpression){
			TimeFilterNPeriodsExpression condition = (TimeFilterNPeriodsExpression) filterExpression;
			int nPeriods = condition.getnPeriods();
			String searchDirection = condition.getSearchDirection();
			String dateName = condition.getDateMember();
			filterStep = new DataItemTimeNPeriodsFilter(nPeriods, searchDirection, dateName);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeRangeFilterExpression){
			TimeRangeFilterExpression condition = (TimeRangeFilterExpression) filterExpression;
			String dateNameStart = condition.getStartDateMember();
			String dateNameEnd = condition.getEndDateMember();
			String level = condition.getLevel();
			
			DataItemTimeRangeFilter filterS = new DataItemTimeRangeFilter();
			// Null start, end or level are not passed on, so the filter keeps its own defaults for
			// them.
			if (dateNameStart != null){
				filterS.setStartDateMember(dateNameStart);
			}
			if (dateNameEnd != null){
				filterS.setEndDateMember(dateNameEnd);
			}
			if (level != null){
				filterS.setLevel(level);
			}
		    filterStep = filterS;
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		
		}
		return filterStep;
	}
	
	

	/**
	 * Builds the core MDX expression for a data item, with single quotes doubled.
	 * 
	 * @param dataItem
	 *            The data item to translate.
	 * @return The MDX text, or null if the resources of the expression could not be read.
	 */
	    public static String buildCoreExpression(DataItem dataItem) throws GenerationException {
	    	// Collects fraction-of-total items found while building nested data items; it is local
	    	// and discarded on return.
	    	List totalPercentTemp = new ArrayList();
	        //if calculation, fraction of total with no resources is invalid
	        BusinessModel model = dataItem.getBusinessModel();
	        // A throwaway data selection over the item's business model supplies the server,
	        // connection and metadata session; it is disposed before quoting.
	        DataSelection ds = DataSelectionFactory.newDataSelection(model);
	        LogicalServerInterface server = getLogicalServer(ds);
	        OLAPConnectionResource olapConn = getOLAPConnectionResource(ds, server);
	        MetadataInterface _metaI = getISession(olapConn);
	        	
	        StringBuffer coreExpression = new StringBuffer();
	
	        // TODO Is there a more generic way to do this?
	        ExpressionInterface expression = dataItem.getExpression();
	        if (expression instanceof Dimension) {
	            String dimension = getDimensionExpression((Dimension) expression);
	            coreExpression.append(dimension);
	        } else if (expression instanceof Hierarchy) {
	        	String startingLevelName = getStartingLevel(dataItem);
	            String hierarchy = getHierarchyExpression((Hierarchy) expression, _metaI, startingLevelName);
	            coreExpression.append(hierarchy);
	        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
	            String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
	            coreExpression.append(level);
	        } else if (expression instanceof Measure) {
	            String measure = getMeasureExpression((Measure) expression);
	            coreExpression.append(measure);
	        } else if (expression instanceof FractionOfTotalExpression) {
	        	// A fraction of total expression adds nothing here; only an error is logged, and
	        	// the result may be an empty string.
	        	coreExpression.append("");
	            if (_logger.isEnabledFor(ERROR_LEVEL)) {
	                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt"));
	            }
	        } else if (expression instanceof ResourceAwareStringExpression) {
	            ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
	            try {
	                // A LinkedHashMap keeps the resources in the order they were returned when the
	                // text is built from them.
	                Map resourceToMDXMap = new LinkedHashMap();
	
	                // Data items are expanded recursively to their own core MDX, while physical
	                // objects map straight to their names.
	                List resources = resourceExp.getResources(BusinessModelResource.class, 0XFFFF);
	                for (int i = 0; i != resources.size(); i++) {
	                    BusinessModelResource bmaResource = (BusinessModelResource) resources.get(i);
	                    if (bmaResource instanceof DataItem) {
	                        DataItem di = (DataItem) bmaResource;
	                        resourceToMDXMap.put(di, buildCoreExpressionWithMetaI(di, _metaI, totalPercentTemp));
	                    } else if (bmaResource instanceof Dimension) {
	                        Dimension physDimension = (Dimension) bmaResource;
	                        String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
	                        resourceToMDXMap.put(physDimension, dimName);
	                    } else if (bmaResource instanceof Hierarchy) {
	                        Hierarchy physHierarchy = (Hierarchy) bmaResource;
	                        String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
	                        resourceToMDXMap.put(physHierarchy, hierName);
	                    } else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
	                        com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
	                        String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
	                        resourceToMDXMap.put(physLevel, levelName);
	                    } else if (bmaResource instanceof Measure) {
	                        Measure physMeasure = (Measure) bmaResource;
	                        String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
	                        resourceToMDXMap.put(physMeasure, measureName);
	                    }
	                }
	
	                String resourceMDX = resourceExp.getText(resourceToMDXMap);
	                coreExpression.append(resourceMDX);
	            } catch (MetadataException me) {
	                // Returning on MetadataException skips ds.dispose(), so the throwaway data
	                // selection stays undisposed on this path.
	                return null;
	            }
	        }
	        ds.dispose();
	        String checkLab = coreExpression.toString();
	        int quotePosition = checkLab.indexOf("'");
	        // Single quotes are doubled, for example O'Brien becomes O''Brien; text without a
	        // quote is returned as built.
	        if(quotePosition >-1){
	        	return checkLab.replaceAll("'", "''");       
	        }
	        return coreExpression.toString(); 
	    }
	    
}
