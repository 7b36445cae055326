package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport{

	private List <SelectedItem> selectedItems = new ArrayList(); 


	private boolean coalescedIndicator = true;
    private static final Logger _logger = Logger.getLogger(DataSelectionImpl.class);

    
	private String getDataItemLabels(String dimensionName, Map dataItemDimMap) {
        StringBuffer sb = new StringBuffer();
        // Assumes the dimension is already in the map. A missing key gives a null holder.
        DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimensionName);
        List dataItems = drh.getDataItems();
        Iterator iter = dataItems.iterator();
        while (iter.hasNext()) {
            DataItem item = (DataItem)iter.next();
            // Joins labels with ", " and leaves no trailing separator. For example, A, B, C gives
            // "A, B, C".
            sb.append(iter.hasNext() ? item.getLabel() + ", " : item.getLabel());
        }
        return sb.toString();    
    }

    private void addReasonToMap(Reason reason, DataItem dataItem, String dimensionName, Map dataItemDimMap) {
        // Adds the reason to the dimension's shared list. The dataItem parameter is not used to
        // place it.
        DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimensionName);
        List reasonList = drh.getReasons();
        reasonList.add(reason);
    }
    
    private boolean isReasonCreated(DataItem dataItem, String dimensionName, int subReason, Map dataItemDimMap) {
        boolean isReasonCreated = false;
        if (dataItemDimMap.containsKey(dimensionName)) {
            DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimensionName);
            List dataItems = drh.getDataItems();
            List reasons = drh.getReasons();
            // A reason counts as created when its sub-reason matches any reason stored for that
            // dimension, but only if the item is in that dimension.
            if (dataItems.contains(dataItem)) {
                Reason reason;
                for (Iterator iter = reasons.iterator(); iter.hasNext() && !isReasonCreated;) {
                    reason = (Reason)iter.next();
                    if (subReason == reason.getSubReason()) {
                        isReasonCreated = true;
                    }
                }
            }
            
        }
        return isReasonCreated;
    }
    
    private Map getDataItemDimMap(List selectedItemsList) throws
        MetadataException {
       Map dataItemDimMap = new HashMap();
       
        Iterator iter = selectedItemsList.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem)iter.next();
            DataItem dataItem = (DataItem)selectedItem.getItem();
            String dimName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
            // Data items are grouped by dimension name, in selection order. Each dimension gets
            // one holder for its items and its reasons.
            if (dataItemDimMap.containsKey(dimName)) {
                DataItemsReasonsHolder drh = (DataItemsReasonsHolder)dataItemDimMap.get(dimName);
                List dataItems = drh.getDataItems();
                dataItems.add(dataItem);
            } else {
                DataItemsReasonsHolder drh = new DataItemsReasonsHolder();
                List dataItems = drh.getDataItems();
                dataItems.add(dataItem);
                dataItemDimMap.put(dimName, drh);
            }
        }
        return dataItemDimMap;
    }
    
    private static class DataItemsReasonsHolder {
        List _dataItems = new ArrayList();
        List _reasons = new ArrayList();
        
        public DataItemsReasonsHolder() {
        }
        
        private List getDataItems() {
            return _dataItems;
        }
        
        private List getReasons() {
            return _reasons;
        }
    }

	private void getReasonsFractionOfTotalsNotValid(List<Reason> reasons,
			StructureOfData inputStructure) {
		List resultItemsList = getResultItems();
		List selectedItemsList = getSelectedItems();
		Iterator iterator = selectedItemsList.iterator();

		if (inputStructure.isRelational()) {

			boolean isRolap = false;
			Map fractionOfTotalItems = null;
			while (iterator.hasNext()) {
				SelectedItem selectedItem = (SelectedItem) iterator.next();
				Role role = selectedItem.getRole();
				// Any ROW role anywhere in the selection marks the query as ROLAP. This holds even
				// for items skipped later as background or inactive.
				if (role == Role.ROW && !isRolap) {
					isRolap = true;
				}
				// Background and inactive items are not checked for fraction-of-total use.
				if (role == Role.BACKGROUND || Role.isInactiveRole(this, role)) {
					continue;
				}
				DataItem dataItem = (DataItem) selectedItem.getItem();
				List foteList = getFractionOfTotalItems(dataItem);
				if (foteList != null) {
					if (fractionOfTotalItems == null) {
						fractionOfTotalItems = new HashMap();
					}
					fractionOfTotalItems.put(selectedItem, foteList);
				}
			}
			if (fractionOfTotalItems != null) {
				Iterator iter = fractionOfTotalItems.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					SelectedItem foteSelectedItem = (SelectedItem) entry
							.getKey();
					DataItem dataItem = foteSelectedItem.getItem();
					List foteList = (List) entry.getValue();

					String dataitemText = dataItem.getIdentityString();
					String expressionText = null;
					try {
						expressionText = StringExpressionUtil.getInstance()
								.getReadableText(dataItem.getExpression());

					} catch (MetadataException e) {
						// Falls back to the raw expression text so the message can still be built
						// when readable text fails.
						expressionText = "" + dataItem.getExpression();
					}
					Iterator iter2 = foteList.iterator();
					while (iter2.hasNext()) {
						FractionOfTotalExpression fote = (FractionOfTotalExpression) iter2
								.next();
						DataItem denominator = fote.getDenominator();
						int denominatorType = fote.getDenominatorType();
						// In ROLAP, only type 0 denominators that name a data item are checked.
						// The denominator must be among the result items and must have a role.
						if (isRolap) {
							if (denominatorType == 0
									&& denominator != null) {
								if (!resultItemsList.contains(denominator)) {

									String offendingFoTText = denominator
											.getIdentityString();
									String msgKey = "DataSelectionImpl.FractionOfTotal.MissingDependency.fmt.txt";
									String[] args = { dataitemText,
											expressionText, offendingFoTText };
									Reason reason = new Reason(
											dataItem,
											8,
											111,
											msgKey, args);
									reasons.add(reason);
								} else {
									Role denRole = getSelectedItemRole(
											selectedItems, denominator);
									if (denRole == null) {
										String offendingFoTText = denominator
												.getIdentityString();
										String msgKey = "DataSelectionImpl.FractionOfTotal.NoRoleAssigned.fmt.txt";
										String[] args = { dataitemText,
												expressionText,
												offendingFoTText };
										Reason reason = new Reason(
												dataItem,
												3,
												111,
												msgKey, args);
										reasons.add(reason);
									}
								}
							}

						} else if (denominatorType != 1) {
							String msgKey = "DataSelectionImpl.FractionOfTotal.OnlyFractionOfGrandTotalsAllowed.fmt.txt";
							String[] args = { dataitemText, expressionText };
							Reason reason = new Reason(
									dataItem,
									3,
									111, msgKey, args);
							reasons.add(reason);
						}
					}
				}
			}
		}

	}
	
	
	private Role getSelectedItemRole(List<SelectedItem> selectedItems, DataItem item){
		
		Role result = null;
		
		for( SelectedItem selectedItem : selectedItems){
			
			DataItem dataItem = selectedItem.getItem();
			
			// Matches by identity. The first matching selected item wins, and null is returned
			// when there is no match.
			if( dataItem == item ){
				result = selectedItem.getRole();
				break;
			}
		}
		return result;
	}

	protected List getFractionOfTotalItems(DataItem dataItem) {
		DataItem test = dataItem;

		// Follows reference chains down to the base item, because the fraction-of-total resources
		// live on the base item.
		while (test instanceof DataItemReference) {
			test = ((DataItemReference) test).getBaseDataItem();
		}

		return (List) test.getResources(FractionOfTotalExpression.class,
				65535);
	}

    /** 
     * Determine whether the data selection is valid for execution
     * @return true A valid data selection may be executed.
     */
    public boolean isValid() {
        // Runs the full validation each time it is called. It is true only when no reason at all
        // is found.
        return getReasonsNotValid().size() == 0;
    }
    
    /**
     * @return a true if data retrieval results in coalesced values. This is useful for OLAP data source.
     */
    public boolean isAxisValuesCoalesced() {
        return coalescedIndicator;
    }
    
    /**
     * Builds a new cache for this one validation and always clears it afterwards, even if
     * validation throws. Effective objects therefore never carry over between calls.
     */
    public List <Reason> getReasonsNotValid() {
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache(); 
        try {
            return getReasonsNotValid(effectiveObjectCache);
        } finally { // clear the information collected during validation
            effectiveObjectCache.clear();
        }
    }
    
    public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectCache) {
        	
        List<Reason> reasons = new ArrayList<Reason>();
        StructureOfData structureOfData = getStructure();
        
        try {
        // Check the validity of result items and records
        
        getReasonsResultItemsNotValid(reasons, structureOfData);
        getReasonsRoleAssignmentsNotValid(reasons, structureOfData);
        getReasonsFractionOfTotalsNotValid(reasons,structureOfData);
        
        // The size taken here is compared with the size after getConstantOnlyReasons. For example,
        // 3 reasons before and 4 after means a constant-only problem was found.
        int preConstantSize = reasons.size();
        // Records the count before the constant-only check. If that check adds any reason,
        // addReasons turns false, and join-path problems are then not reported, since they would
        // only repeat a query that cannot run anyway.
        getConstantOnlyReasons(reasons, structureOfData, effectiveObjectCache.getEffectiveResultItems(this));
        boolean addReasons = (preConstantSize == reasons.size());
        
        List joinPath = null;
        try {
             joinPath = getEffectiveJoinPath(effectiveObjectCache);
             // A null join path is only reported when no constant-only reason was added. Otherwise
             // a query made only of constants would also get an unrelated join-path reason.
             if( addReasons && joinPath == null ) {          	
            	Reason reason = new Reason(this,
							2,
							93,
							"DataSelectionImplJoinPathInvalid.txt", 
							null);
				reasons.add(reason);
             }
             
        }catch(UnsupportedOperationException e) {
        	if (_logger.isDebugEnabled()) {
        	    _logger.debug("UnsupportedOperationException is expected in some cases, do not worry.  Selection class= ", e);
        	}
            // no other information on possible inability to get effective join paths
        }
        catch( MetadataException e){
        	// Reasons carried by the exception are used when there are any. A generic reason built
        	// from the exception is used only when the list is null or empty.
        	if( addReasons ){
         		List exceptionReasons = e.getReasons();
        		if( exceptionReasons != null && exceptionReasons.size() > 0){
        			reasons.addAll(exceptionReasons);
        		}
        		else{
        			Reason reason = new Reason(this,
    							2,
    							93, 
    							e);
    				reasons.add(reason);
        		}
        	}
        }
        
        // Receives joinPath even when it is null. In that case every Join is checked, not just the
        // ones on the path.
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveResultItems(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveFilters(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveGroups(this), joinPath);
        addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveBusinessRules(this), joinPath);
        getReasonsResultIDsNotValid(reasons);
        
        getReasonsGroupNotValid(reasons, structureOfData);
 
        getReasonsFilterAssignmentsNotValid(reasons, structureOfData);
        getReasonsBusinessQueryRankFilterNotValid(reasons, structureOfData);
        getReasonsStepFilterNotValid(reasons, structureOfData);
        
        
        getReasonsRelationalDataSourcesNotValid(reasons, structureOfData, effectiveObjectCache);        
        
        } catch( MetadataUnresolvedException unresolvedException ) {
        	BusinessModelResource objectNotResolved = unresolvedException.getUnresolvedResource();
        	String msgkey = null;
        	// Repository resources and other objects use different message keys so the message can
        	// say which kind of object failed to resolve.
        	if( objectNotResolved instanceof AbstractModelRepositoryResource ) {
        		msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedOMRObject.fmt.txt";
        	} else {
        		msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedIQObject.fmt.txt";
        	}
        	Reason reason = new Reason(
        			this,
					2,
					22, 
					msgkey,
					new String[] { objectNotResolved.getIdentityString() });
        	reasons.add(reason);
           }
        
        if(reasons.size() > 0 && _logger.isDebugEnabled()) {
        	_logger.debug("DataSelectionImpl.getReasons() is returning a non-empty list for this data selection: " 
        			+ this.getIdentityString());
        	_logger.debug(" ... reasons are: "+ reasons.toString());
        	_logger.debug("State of business model family:");
        	String logthis = this.getFamilyStateDebugString();
        	_logger.debug(logthis);
        	}


        return reasons;
    }

    private void getReasonsRelationalDataSourcesNotValid(
			List<Reason> reasonsOut, StructureOfData inputStructure,
			EffectiveObjectsCache effectiveObjectCache) {

        // Data-source checks run only for non-OLAP structures. If the sources cannot be
        // determined, this is logged and no reason is added.
        if (!inputStructure.isOLAP()) {
        	 MetadataDataSource mds = new MetadataDataSource();
             try {
				mds.initializeDataForOneModel(this);

				List dataSources = mds.getUniqueDataSources(true);
				Iterator it = dataSources.iterator();
				while (it.hasNext()) {
					DataSource ds = (DataSource) it.next();
					List <Reason> reasons = ds.getReasonsUnusable();
					if (reasons.size() > 0) {
						reasonsOut.addAll(reasons);
					}
				}
			} catch (IQueryServicesException e) {
				_logger.debug(
						"Could not determine data sources for query.  Query will fail when executed.",
						e);
			}
        }

	}

	private void getReasonsResultItemsNotValid(List<Reason> reasons,
            StructureOfData inputStructure) {
		boolean atleastOneVisibleItem = false;
        boolean hasRow = false;

        if (inputStructure.equals(StructureOfData.OLAP)) {
            try {
                OLAPUtilities.findDuplicateLabels(this, reasons);
            } catch (MetadataException e) {
                if (_logger.isEnabledFor(Level.ERROR )) {
                    _logger.error(e.getLocalizedMessage());
                }
            } catch (GenerationException e) {
                if (_logger.isEnabledFor(Level.ERROR )) {
                    _logger.error(e.getLocalizedMessage());
                }
            }
        }
        
        
        int selectedCategoriesCount = 0;
        int activeCategoriesCount = 0;
        for (SelectedItem selectedItem : selectedItems ) {
            Role role = selectedItem.getRole();
            if (role == Role.ROW && !hasRow) {
                hasRow = true;
            }
            boolean isOutputResultItem = Role.isOutputResultRole(this, role);
            // At least one output-role item is needed. Without one, only the no-returned-item
            // reason is added, and the time-measure and category checks are skipped.
            if (!atleastOneVisibleItem && isOutputResultItem) {
                atleastOneVisibleItem = true;
            }
            boolean isCategory = (selectedItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY);
            if (isCategory) {
                selectedCategoriesCount++;
            }
            if (isCategory && isOutputResultItem) {
                activeCategoriesCount++;
            }
        }

        // add reasons for result item

        for (SelectedItem selectedItem : selectedItems) {

            DataItem baseItem = (DataItem) selectedItem.getItem();
            ExpressionInterface expression = baseItem.getExpression();
            String startingLevelName = null;
            try {
                startingLevelName = baseItem.getStartingLevelName();
                // valid only on hierarchies...
                if (startingLevelName != null
                        && !(expression instanceof Hierarchy)) {
                    Reason reason = new Reason(this,
							2,
							228, 
							"DataSelectionImplInvalidUseOfStartingLevel.txt", 
							null);
					reasons.add(reason);
            	}
            } catch (MetadataException metadataException) {
                Reason reason = new Reason(this,
						2,
						227, metadataException);
				reasons.add(reason);
            }
        }
        
        // Relational with a ROW role means ROLAP. Relational without a ROW role is handled by the
        // branch before this one.
        boolean isRolap = hasRow && inputStructure.isRelational();
        if (atleastOneVisibleItem) {
            boolean isValid = true;
            if (inputStructure.isOLAP()) {
                isValid = checkRelativeTimeMeasure();
            }

            if (!isValid) {
                Reason reason = new Reason(this,
						2,
						203, 
						"DataSelectionImplBadTimeMeasure.txt", 
						null);
				
				reasons.add(reason);
            }
            
            if( inputStructure.isRelational() && !hasRow){
            	
	            	boolean tooManyCats = false;
	            	// Too many active categories only matters when column totals or
	            	// fraction-of-total items are also present. On its own, a high category count
	            	// is allowed here.
	            	if (activeCategoriesCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY) {
		            	// Check for total calculation
		            	String totalType = getTotalType(Role.COLUMN);
		            	// Compares by reference, so only an identical string instance counts as no
		            	// totals.
		            	boolean hasTotals = totalType != null && totalType != "TOTAL_NONE";
		            	if (hasTotals) {
		            		tooManyCats = true;
		            	} else {
		            		try{
				            		//Now goes through all of the result columns looking for 
				            		//any FractionOfTotal usage
			                		List fotItems = new ArrayList();
			                		fotItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(this);
				            		tooManyCats = fotItems != null && fotItems.size() > 0;
		                	}
		                	catch(GenerationException e){
		                		_logger.debug("Exception occurred when trying to get fraction of total items ", e);
		                    }
		            	}
	            	}
	            	//Too many active categories together with totals or
	            	//fraction of total makes this query invalid
	        		if(tooManyCats){
	        			Reason reason = new Reason(this,
								2,
								239, 
								"DataSelectionImpl.RelationalTooManyCategories.txt",
								null);
						reasons.add(reason);
	        		}
            	
            	
            }
            else if (isRolap) {

                // Too many categories is not allowed
                int catCount = selectedCategoriesCount;
                try {
                    ROLAPBuilderInformation rbi = new ROLAPBuilderInformation(this);
                    catCount = rbi.getCategoryCount();
                }
                catch(GenerationException e){
                    _logger.debug("Exception occurred when trying to get ROLAP builder information ", e);
                }
                if (catCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY) {
                    Reason reason = new Reason(this,
							2,
							238,
							"DataSelectionImpl.RolapTooManyCategories.txt", 
							null);
					reasons.add(reason);
                }
            
                // Now check each item for supported usage_types and functions for the ROLAP guideline
                for (SelectedItem selectedItem : selectedItems) {
                    DataItem dataItem = selectedItem.getItem();
                    Role role = selectedItem.getRole();
                    if (Role.isOutputResultRole(this, role)) {
                        DataItemActionType usage = dataItem.getUsage();
                        // For ROLAP output items, only aggregate and category usages are allowed.
                        boolean usageIsNotSupport = (!usage.equals(DataItemActionType.USAGE_AGGREGATE) && !usage.equals(DataItemActionType.USAGE_CATEGORY));
                        if (usageIsNotSupport) {
                            //invalid usage type found
                            String msgKey = "DataSelectionImpl.UsageType.NotSupportedInROLAP.fmt.txt";
                            String itemText = dataItem.getLabel();
                            String[] args={itemText, usage.toString(), role + ""};
                            Reason reason = new Reason( dataItem,
								2,
								205, 
								msgKey, 
								args);
							reasons.add(reason);                            
                        }
                        else if (usage.equals(DataItemActionType.USAGE_AGGREGATE)){
                            Function itemFunction = (Function)dataItem.getAggregationType();
                            // An aggregate with no aggregation type is not checked against the
                            // ROLAP function list.
                            if (itemFunction != null) {
								FunctionNameID itemFunctionID = (FunctionNameID)itemFunction.getFunctionNameID();
								if(!DataRetrievalUtil.isValidROLAPAggregation(itemFunctionID)) {
		                            String msgKey="DataSelectionImpl.CountDistinct.NotSupportedInROLAP.fmt.txt";                                
		                            String itemText = dataItem.getLabel();
		                            String[] args = {itemText, usage.toString()};       
		                            Reason reason = new Reason( dataItem,
									2,
									206, 
									msgKey, 
									args);
								
								reasons.add(reason);
	                            }
							}
						}
                    }
                }
            }            
        } else {
            Reason reason = new Reason(this,
					2,
					72,
					"DataSelectionImplNoReturnedResultItem.txt", null);
			reasons.add(reason);
        }
    }
    
    // common code for all cases to collect unusable
    private void addReasonsUnusable(List<Reason> reasons, List bmos, List joinPath) {
    	Iterator it = bmos.iterator();
        while( it.hasNext() ) {
            BusinessModelObject bmo = (BusinessModelObject)it.next();
            // With a known join path, joins off the path are skipped because the query never uses
            // them. With a null path, all joins are checked.
            if( joinPath != null && bmo instanceof Join) {
                if( !joinPath.contains(bmo) ) {
                    continue;
                }
            }
            List<Reason> thisObjectsReasons = bmo.getReasonsUnusable();
            reasons.addAll( thisObjectsReasons );
    	}
    }
 
    /*
     * Reports selected items whose result set IDs collide: either the same data item
     * selected more than once, or different data items sharing a result set ID.
     */
    private void getReasonsResultIDsNotValid(List reasons) {
        Map resultItemMap = new HashMap();
        
        for (SelectedItem selectedItem : selectedItems){
            DataItem resultItem = (DataItem)selectedItem.getItem();
            String resultSetID = resultItem.getResultSetID();
            
            String upperResultSetID = null;
            

            // A null result set ID is used as a null map key. So a second item with a null ID
            // collides with the first and is reported.
            if (resultSetID != null) {
                // Result set id is case-insensitive, so
                // always convert to upper case to let java do the comparison

                upperResultSetID = resultSetID.toUpperCase();
            }
            
            // Only the first item seen for an ID is stored. With three items on one ID, the second
            // and third each get a reason against the first.
            DataItem di = (DataItem)resultItemMap.get(upperResultSetID);
            if ( di != null) {
                Reason reason = null;
                // Uses identity, not equals. The same object selected twice is reported as a
                // repeat, while a different object sharing the ID is reported as a collision.
                if (di == resultItem ) {
                    reason = new Reason(resultItem,
							2,
							24, 
							"BusinessQueryImplSameDataItemMultiple.txt", 
							null);
				} else {
					// Different data item, same result ID
					reason = new Reason(resultItem,
							2,
							23, 
							"BusinessQueryImplMultipleDataItemInQuery.txt", 
							null);
				}
				reasons.add(reason);
            } else {
                // Otherwise, add.
                resultItemMap.put(upperResultSetID, resultItem);
            }
        }
    }
    

    /**
     * Add reasons for invalid groups in an OLAP query.
     */

    private void getReasonsGroupNotValid(List<Reason> reasons, StructureOfData inputStructure) {
        List<BusinessGroup> effectiveGroups = getEffectiveGroups();

        // GROUPED_MEASURES groups may not contain another group 
        if (inputStructure.equals(StructureOfData.OLAP)) {
			Reason reason = null;
			for (BusinessGroup bg : effectiveGroups) {
				if (bg.getType() == BusinessGroup.Type.GROUPED_MEASURES) {
					// A grouped-measures group that contains any other group is reported once for
					// each such group.
					if (bg.getContainedGroups().size() > 0) {
						reason = new Reason(this,
								2,
								249,
								"DataSelectionImpl.NestedMeasureGroup.txt",
								null);
						reasons.add(reason);
					}
				}
			}

	        // are the groups valid?
	        getReasonsGroupedMeasuresNotValid(reasons, effectiveGroups);
        }
    }
}
