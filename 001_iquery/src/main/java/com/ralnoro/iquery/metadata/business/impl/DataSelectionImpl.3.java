package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery,
		ExplicitJoinPathSupport, com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCacheSupport {
	private List<SelectedItem>		selectedItems	= new ArrayList<SelectedItem>();
	private Map						cachedSelectedItemsByRole	= new java.util.HashMap();
	private List								cachedResultItems	= new CopyOnWriteArrayList();
	private List				filters			= new ArrayList();
	private static final Logger		_logger			= Logger.getLogger(DataSelectionImpl.class);


	public void removeResultItems(List dataItems) throws MetadataException {
		// Works on a copy, so the caller's list is not read while items are being removed. Items
		// that are not DataItems are skipped silently.
		dataItems = getDefensiveCopy(dataItems);
		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		// With a null list, after the permission check, nothing is rebuilt and no change event
		// fires.
		if (dataItems != null) {
			Iterator iterator = dataItems.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof DataItem) {
					removeSelectedItem((DataItem) obj);
				}
			}
			// The caches are rebuilt once after all removals, not once per item.
			rebuildCachedItems();

			fireChangeEvent("The list of result items has changed");
		}
	}

	/**
	 * Removes the selected item from this Business Query. Calling this method is
	 * equivalent to removing the item from a user interface listing of items.
	 * 
	 * @see DataSelection#removeResultItems(List)
	 * @param pSelItem
	 *            A SelectedItem that represents a data item in the Business
	 *            Query.
	 * @throws MetadataException
	 *             , IllegalArgumentException
	 */
	public void removeSelectedItem(SelectedItem pSelItem) throws MetadataException {
		Utils.ensureNonNullArgument(pSelItem);
		// The item is looked up by its DataItem through equals(), not by this SelectedItem
		// instance.
		removeSelectedItem(pSelItem.getItem());
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}

	/**
	 * Helper method to remove a selected item.
	 * 
	 * @param pItem
	 *            The data item to remove.
	 */
	private void removeSelectedItem(DataItem pItem) {
		checkDataItemToBeDeletedForSteps(pItem);
		int index = getIndexOfSelectedItemFor(pItem);
		if (index != -1) {
			SelectedItem sItem = selectedItems.get(index);
			sItem.removeListener(this);
			selectedItems.remove(index);
		}
	}

	private void checkDataItemToBeDeletedForSteps(final DataItem pDataItem) {
		Role role = null;
		List<StepInterface> steps = null;
		try {
			role = getResultItemRole(pDataItem);
			if(role == Role.ROW || role == Role.COLUMN) {
				steps = getSteps(role);
			}
		} catch (MetadataException ee) {
			// If the role or the steps cannot be read, the error is logged and the item is still
			// removed, but without touching the steps.
			steps = null;
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), ee);
			}
		}

		// Step pruning only happens for row and column roles, and only for items that are
		// unresolved or calculated. Any other removed item leaves the steps unchanged.
		if ((steps != null) && ((steps.isEmpty() == false) && 
				(PersistenceUtilities.isUnresolved(pDataItem, true) || pDataItem.isCalculatedItem()))) {
			try {
				final String diId = pDataItem.getID();
				String stepDiId;
				final ListIterator iStep = steps.listIterator();
				while (iStep.hasNext() == true) {
					StepInterface step = (StepInterface) iStep.next();
					
					List dataItemsInStep = step.getResources(DataItem.class, 65535);
					
					for (Iterator dataI = dataItemsInStep.iterator(); dataI.hasNext();) {
						DataItem stepdi = (DataItem) dataI.next();
						stepDiId = stepdi.getID();
						if(diId.equals(stepDiId) == true) {
							// A step that uses the removed item is dropped as a whole. The break
							// stops further checks of that step after its first match.
							iStep.remove();						
							break;
						}
					}
				}
				// The pruned list is written back even when no step matched.
				setSteps(steps, role);
			} catch (MetadataException ee) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(getMessage("DataSelectionImplResultItemCantRemove.txt"), ee);
				}
			}
		}
	}
	
	/**
	 * Gives this <code>BusinessQuery</code> a new set of result items. All data
	 * items previously registered with this query are removed and the specified
	 * new items are installed.
	 * 
	 * @param pItems
	 *            A <code>List</code> of <code>DataItem</code> objects.
	 * @throws MetadataException
	 */
	public void setResultItems(List pItems) throws MetadataException {

		pItems = getDefensiveCopy(pItems);
		
		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		
		// Listeners are detached before clearing, so replaced items no longer notify this
		// selection. The new list is read from a copy, so a null list fails here after the old
		// items are already cleared.
		for(SelectedItem si : selectedItems) {
			si.removeListener(this);
		}
		selectedItems.clear();
		
		Iterator iterator = pItems.iterator();
		while (iterator.hasNext()) {
			DataItem item = (DataItem) iterator.next();
			SelectedItem sItem = new SelectedItem(item);
			sItem.addListener(this);
			selectedItems.add(sItem);
		}
		
		rebuildCachedItems();

		fireChangeEvent("The list of result items has changed");
	}

	/**
	 * Replaces the BusinessQuery list of selected items with the list of
	 * SelectedItems passed as a parameter to this method.
	 * 
	 * @param pItems
	 *            A List of SelectedItems.
	 * @throws MetadataException
	 */
	public void setSelectedItems(List<SelectedItem> pItems) throws MetadataException {

		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		
	    // All input is checked before any change. A duplicate data item, by equals(), or a
	    // SelectedItem without a data item throws and leaves the current selection untouched.
	    if (pItems != null) {
	        Map m = new HashMap();
	        for (SelectedItem si : pItems) {
	            DataItem di = si.getItem();
	            if (di != null) {
	                if (m.containsKey(di)) {
	                    throw new MetadataException(getMessageFormatter("DataSelectionImpl.SetSelectedItems.DuplicateItem.fmt", new Object[] {di}));
	                }
	                m.put(di, null);
	            }
	            else {
	                throw new MetadataException(getMessageFormatter("DataSelectionImpl.SetSelectedItems.NullDataItem.txt"));
	            }
	        }
	        m.clear();
	    }

		for(SelectedItem si : selectedItems) {
			si.removeListener(this);
		}
		selectedItems.clear();

		// A null list clears the selection. The caller's SelectedItem instances are kept as they
		// are, not copied.
		if (pItems != null) {
			for (SelectedItem sItem : pItems) {
				sItem.addListener(this);
				selectedItems.add(sItem);
			}
		}
		
		rebuildCachedItems();

		fireChangeEvent("The list of result items has changed");
	}

	public List<SelectedItem> getSelectedItems() {
		return new ArrayList<SelectedItem>(this.selectedItems);
	}

	/**
	 * Returns a copy of the list of selected items for the given Role.
	 * @param role
	 * @return the selected items with the given role, or an empty list
	 */
	public List getSelectedItems(Role role) throws MetadataException {
		Object[] pair = (Object[]) cachedSelectedItemsByRole.get(role);
		List results = null;;
		if(pair != null) {
			// The cache stores an array per role. Index 0 holds the SelectedItems and index 1 the
			// DataItems. Callers get a copy, and an unknown role gives an empty list.
			results = ListUtils.newCOWList((List) pair[0]);
		} else {
			results = new ArrayList<SelectedItem>();
		}
		
		return results;
	}

	/**
	 * Gets the <code>DataItem</code> objects that are currently registered as
	 * result items.
	 * 
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List getResultItems() {
		// Result items are served from the cache, so they reflect the selection only as of the
		// last rebuildCachedItems call.
		return ListUtils.newCOWList(cachedResultItems);
	}
	
	/**
	 * Gets the <code>DataItem</code> objects that are currently registered for
	 * this data selection as result items and also includes result items from
	 * the parent query.
	 * 
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List getEffectiveResultItems() {
		EffectiveObjectsCache effectiveObjectsCache = new EffectiveObjectsCache();
		try {
			// A throwaway cache is used for this one call and is cleared in the finally block,
			// even when the lookup throws.
			List effectiveDataSources = effectiveObjectsCache.getEffectiveResultItems(this);
			return new ArrayList(effectiveDataSources);
		}
		finally {
			// Clear the performance caches
			effectiveObjectsCache.clear();
		}
	}

	/**
	 * Gets the <code>DataItem</code> objects that are currently registered for
	 * this data selection as result items and also includes result items from the parent query.
	 * 
	 * @param effectiveObjectsCache Cache of effective objects.
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectsCache) {
		List returnValue = null;
		BusinessQuery parentQuery = getParentQuery();
		// Get the BusinessQueryProperty value of this object.
		boolean ignoreParentEffectiveItems =
			this.getQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);

		// If there is a parent query and the effective resources should not
		// ignore parent resources, then process the parent items
		if (parentQuery != null && ignoreParentEffectiveItems == false) {
			// Get the resource items for this query
			List resultItems = getResultItems();
			
			// Get a copy of the result items so the locally added ones don't end up in the parent list
			returnValue = ListUtils.newList(resultItems);

			// Get this sets result items + the parent's result items
			List parentResultItems = effectiveObjectsCache.getEffectiveResultItems(parentQuery);
			Iterator it = parentResultItems.iterator();
			// Loop through the parent result items and append to the child result items
			while (it.hasNext()) 
			{
				DataItem item = (DataItem)it.next();
				// Avoid duplicates in case the result items already
				// contained parent result items.
				// Even if the ids don't match, we also need to make sure that
				// the base DataItem doesn't match.
				if (returnValue.contains(item) == false) {
					boolean found = false;
					// Search in the child result items for a DataItemReference referring to the DataItem
					for (Iterator riIT = resultItems.iterator(); riIT.hasNext(); ) {
						DataItem resultItem = (DataItem)riIT.next();
						// Parent items are compared by identity against each child reference's
						// base item. A child reference to a parent item therefore hides that
						// parent item, even though equals() did not match it.
						if (resultItem instanceof DataItemReference && ((DataItemReference)resultItem).getBaseDataItem() == item) {
							found = true;
							break;
						}
					}
					if (!found) {
						returnValue.add(item);
					}
				}
			}
		}
		else {
			returnValue = this.getResultItems();
		}

		return returnValue;
	}
	
	public List getRelevantRules(@Nonnull Class type) {
		return getEffectiveRules(type);
	}
	
	public <T extends BusinessRule> List<T> getEffectiveRules(@Nonnull Class<T> type) {
		List<T> returnList = new ArrayList();
		BusinessModel businessModel = getBusinessModel();
		
		if (Governing.class.isAssignableFrom(type) ||
				DrillThroughToDetail.class.isAssignableFrom(type) ||
				RequiredDataSources.class.isAssignableFrom(type)) {

			List<T> tmpList = businessModel.getObjects(false, type);
			BusinessModel parentModel = businessModel.getParentBusinessModel();
			// Walk up the parent models until one of them holds a rule of this type
			while ((parentModel != null) && tmpList.size() == 0) {
				businessModel = parentModel;
				parentModel = businessModel.getParentBusinessModel();
				tmpList = businessModel.getObjects(false, type);			
			}
			
			int len = tmpList.size();
			if (len > 0) {
				// In the event of multiple rules, return the last one in the list.
				returnList.add(tmpList.get(len - 1));
			}
		}
		else
		{
			// Other rule types are collected with the first argument set to true, not by walking
			// the parent models as above.
			returnList = businessModel.getObjects(true, type);
		}

		return returnList;
	}

	public Role getResultItemRole(DataItem pItem) throws MetadataException {
		Role rtnVal = null;
		SelectedItem sItem = null;
		int index = getIndexOfSelectedItemFor(pItem);
		if (index != -1) {
			sItem = (SelectedItem) selectedItems.get(index);
		}
		if (sItem != null) {
			rtnVal = sItem.getRole();
		} else {
			// An item that is not selected here but does appear among the effective result items,
			// for example one coming from the parent query, reports HIDDEN. Any other item yields
			// null.
			if (this.getEffectiveResultItems().contains(pItem)) {
				rtnVal = Role.HIDDEN;
			}
		}
		return rtnVal;
	}

	/**
	 * Sets the role to which a result <code>DataItem</code> is assigned.
	 * 
	 * @param pItem
	 *            The result <code>DataItem</code> whose role is set.
	 * @param role
	 *            A {@link Role} object.
	 * @throws MetadataException
	 */
	public void setResultItemRole(DataItem pItem, Role role) throws MetadataException {
		if (pItem == null) {
			throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
		}
		
		if (isActionSupported(BusinessQueryActionType.RESULT_ITEM) == false) {
			throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		
		SelectedItem sItem = null;
		int index = getIndexOfSelectedItemFor(pItem);
		if (index != -1) {
			sItem = (SelectedItem) selectedItems.get(index);
		}
		if (sItem != null) {
			sItem.setRole(role);
		} else {
			throw new MetadataException(getMessageFormatter("BusinessQueryImplDataItemNotResult.txt"));
		}
		
		// The caches are rebuilt so that role lookups see the new role. No change event is fired
		// here.
		rebuildCachedItems();
	}

	/**
	 * Gets the <code>DataItem</code> objects that are currently registered with
	 * a specific role.
	 * 
	 * @param withThisRole
	 *            A <code>Role</code> object, e.g. Role.COLUMN.
	 * @return A <code>List</code> of <code>DataItem</code> objects.
	 */
	public List getResultItems(Role withThisRole) {
		Object[] pair = (Object[]) cachedSelectedItemsByRole.get(withThisRole);
		List results = null;
		if(pair != null) {
			results = ListUtils.newCOWList((List) pair[1]);
		} else {
			results = new ArrayList<SelectedItem>();
		}
		
		return results;
	}

	private int getIndexOfSelectedItemFor(DataItem pItem) {
		int rtnVal = -1;
		SelectedItem sItem;
		int numOfItems = selectedItems.size();
		// The loop stops at the first match. setSelectedItems rejects duplicates, so there should
		// be at most one match.
		for (int lIndex = 0; (lIndex < numOfItems) && (rtnVal == -1); lIndex++) {
			sItem = (SelectedItem) selectedItems.get(lIndex);
			DataItem selectedDataItem = sItem.getItem();

			// Each selected item is assumed to have a non-null data item. The first equal match
			// wins.
			if (selectedDataItem.equals(pItem)) {
				rtnVal = lIndex;
			}
		}
		return rtnVal;
	}

	/**
	 * @return the inputStructure
	 */
	public StructureOfData getInputStructure() {
		return super.getStructure();
	}

	/*
	 * Determine if the filter assignments are not valid by checking several
	 * reasons and if any one of them are broken, add 'reasons' to the list
	 * passed in.
	 */
	private void getReasonsFilterAssignmentsNotValid(List<Reason> reasons, StructureOfData pInputStructure) {
		// Flag Fraction of Total with operand -- not valid in Filter context
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			FilterItem aFilter = (FilterItem) iterator.next();
			List exprs = aFilter.getResources(FractionOfTotalExpression.class, 65535);
			Iterator iter2 = exprs.iterator();
			while (iter2.hasNext()) {
				FractionOfTotalExpression fote = (FractionOfTotalExpression) iter2.next();
				String filterText = aFilter.getIdentityString();
				String filterExpressionText = aFilter.getExpression() + "";
				String offendingFoTText = fote + "";
				try {
					filterExpressionText = (StringExpressionUtil.getInstance()).getReadableText(aFilter.getExpression());
				} catch (MetadataException me) {
					_logger.warn("MetadataException encountered getting StringExpression for FOT.");
				}
				String msgKey = "DataSelectionImpl.Filters.FractionOfTotal.fmt.txt";
				String[] args = new String[] { filterText, filterExpressionText, offendingFoTText };
				Reason reason = new Reason(aFilter, 4, 112, msgKey, args);
				reasons.add(reason);
			}
		}
		
		if (pInputStructure.isOLAP()) {
			iterator = filters.iterator();
			IdentityList filterBySelectedItem = new IdentityList();
			FilterItem filter = null;
			while (iterator.hasNext()) {
				boolean foundMatchingDataItem = false;
				filter = (FilterItem) iterator.next();

				List filterDataItems = filter.getDataItems(0);
				Iterator fdiIterator = filterDataItems.iterator();
				
				// ensure only 1 member filter is allowed per data item
				while (fdiIterator.hasNext()) {
					DataItem filterDataItem = (DataItem) fdiIterator.next();
					List<Reason> dataItemReasons = filterDataItem.getReasonsUnusable();
					if (dataItemReasons.isEmpty()) {
						// References are unwound to their base item, so a reference and its target
						// count as the same data item both for the selected-item match and for the
						// one-filter rule.
						DataItem baseDataItem = filterDataItem;
						while (baseDataItem instanceof DataItemReference) {
							baseDataItem = ((DataItemReference)baseDataItem).getBaseDataItem();
						}
						
						List sItems = getSelectedItems();
						Iterator resultIterator = sItems.iterator();
						while (resultIterator.hasNext() && !foundMatchingDataItem) {
							SelectedItem resultItem = (SelectedItem)resultIterator.next();
							DataItem resultDataItem = resultItem.getItem();
							
							// get base data item
							DataItem baseResultItem = resultDataItem;
							while (baseResultItem instanceof DataItemReference) {
								baseResultItem = ((DataItemReference)baseResultItem).getBaseDataItem();
							}
							if (baseResultItem == baseDataItem) {
								foundMatchingDataItem = true;
							}
						}
						
						// A filter on an item that is not among the selected items never counts
						// toward the one-filter-per-item rule.
						if (!foundMatchingDataItem) {
							continue;
						}

						ExpressionInterface filterExpression = filter.getExpression();

						// Only these filter kinds count toward the one-filter-per-data-item rule.
						// A business group member filter is excluded, so it can sit alongside
						// another member or time filter on the same item.
						if ((filterExpression instanceof MemberFilterExpression
								&& !(filterExpression instanceof BusinessGroupMemberFilterExpression))
								|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression 
								|| filterExpression instanceof TimeFilterNParallelPeriodsExpression 
								|| filterExpression instanceof TimeFilterNPeriodsExpression 
								|| filterExpression instanceof TimeRangeFilterExpression) {
							if (!filterBySelectedItem.contains(baseDataItem)) {
								// The first qualifying filter on a base item is recorded and
								// passes. Any later one on the same base item adds a reason, so
								// with three such filters there are two reasons.
								filterBySelectedItem.add(baseDataItem); // compared by identity of the base data item
								continue;
							}
							
							String msgKey = "DataSelectionImplOneFilterPerDataItem.fmt.txt";
							String[] args = new String[] {baseDataItem.getLabel()};
							Reason reason2 = new Reason(baseDataItem, 4, 232, msgKey, args);
							reasons.add(reason2);
						}
					}
					else {
						// An unusable filter data item contributes its own reasons and is not
						// checked further.
						reasons.addAll(dataItemReasons);
					}
				}
			}
		}
	}

	private void getReasonsRoleAssignmentsNotValid(List<Reason> reasons, StructureOfData pInputStructure) {
		List selectedItemsList = getSelectedItems();

		Iterator iterator = selectedItemsList.iterator();
		if (pInputStructure.isRelational()) {
			SelectedItem sItem;
			Role role = null;
			Role measureRole = null;
			int rowCount = 0;
			int columnCount = 0;
			DataItem dataItem = null;
			boolean testForMeasureRoleDiff = false;
			while (iterator.hasNext()) {
				sItem = (SelectedItem) iterator.next();
				role = sItem.getRole();
				dataItem = sItem.getItem();

				// Is this data item a measure (able to aggregate values)?
				boolean isMeasure = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);
				// Only aggregate measures with an active, non-null role take part in the
				// single-role check.
				testForMeasureRoleDiff = isMeasure && (role != null);
				// measures with an inactive role are not compared
				if (testForMeasureRoleDiff && Role.isInactiveRole(this, role)) {
					testForMeasureRoleDiff = false;
				}

				boolean unknownRole = (role != null)
						&& (role != Role.COLUMN) && (role != Role.ROW)
						&& (role != Role.BACKGROUND) && (role != Role.HIDDEN);

				if (unknownRole) {
					Reason reason = new Reason(sItem.getItem(), 3, 10, "BusinessQueryImplRoleError.txt", null);
					reasons.add(reason);
				} else if (testForMeasureRoleDiff && (role != null)) {
					// The first non-hidden measure role becomes the reference role. A hidden
					// reference role is replaced by the next measure's role.
					if ((measureRole == Role.HIDDEN) || (measureRole == null)) {
						measureRole = role;
					} else {
						// Hidden measure assigned to any role is valid
						// Compare other measure roles with saved measure level
						// role
						if ((role != Role.HIDDEN) && (role != measureRole)) {
							Reason reason = new Reason(dataItem, 3, 11, "BusinessQueryImplRoleToRoleError.txt", null);
							reasons.add(reason);
						}
					}
				}

				if (role == Role.COLUMN) {
					columnCount++;
				} else if (role == Role.ROW) {
					rowCount++;
				}
			}
			
			// Having rows but no columns is an error. Rows also require a measure whose role is an
			// output role.
			if (rowCount > 0) {
				if (columnCount == 0) {
					Reason reason = new Reason(null, 3, 17, "BusinessQueryImplRoleOrderError.txt", null);
					reasons.add(reason);
				}
				if ((measureRole == null) || !Role.isOutputResultRole(this, measureRole)) {
					Reason reason = new Reason(null, 3, 204, "DataSelectionImpl.NoROLAPMeasure.txt", null);
					reasons.add(reason);
				}
			}
		} else if (pInputStructure.isOLAP()) {
			SelectedItem sItem;
			DataItem dataItem = null;
			Role role = null;
			String dimensionName = null;
			boolean inMeasureDimension = false;
			// Map of one Role per dimension
			Map dimensionMap = new HashMap();
			
			// If the map cannot be built, it stays empty and the check goes on, so the labels in
			// the messages may be incomplete.
			Map dataItemDimMap = new HashMap();
			try {
				dataItemDimMap = getDataItemDimMap(selectedItemsList);
			}
			catch (MetadataException me) {
				if (_logger.isEnabledFor(Level.WARN)) {
					_logger.warn(me.getLocalizedMessage(), me);
				}
			}

			int columnCount = 0;
			int rowCount = 0;
			while (iterator.hasNext()) {
				sItem = (SelectedItem) iterator.next();
				dataItem = sItem.getItem();
				role = sItem.getRole();

				if (role == Role.COLUMN) {
					columnCount++;
				} else if (role == Role.ROW) {
					rowCount++;
				} else if (role == Role.PAGE) {
					Reason reason = new Reason(dataItem, 3, 97, "BusinessQueryImplPageRoleError.txt", null);
					reasons.add(reason);
				}
				// Ensure there is only one measure per context
				// {Display, Column, Row} for measures
				try {
					dimensionName = BusinessQueryOLAPUtil.getDimensionName(this, dataItem);
					inMeasureDimension = BusinessQueryOLAPUtil.isInMeasureDimension(this, dataItem);
					
					// check if dimension name is in map
					if (dimensionMap.containsKey(dimensionName)) {
						if (!inMeasureDimension) {
							// isReasonCreated and addReasonToMap prevent adding the same reason
							// code twice for a dimension.
							if (!isReasonCreated(dataItem, dimensionName, 12, dataItemDimMap)) {
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								String[] args = new String[] { itemLabels };
								String msgKey = "BusinessQueryImplRoleMeasureError.fmt.txt";
								Reason reason = new Reason(dataItem, 3, 12, msgKey, args);
								reasons.add(reason);
								
								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							// A second item from a non-measure dimension adds one reason per
							// dimension. The continue skips recording its role, so the dimension
							// keeps the first item's role.
							continue;
						} else {
							Role existingRole = (Role) dimensionMap.get(dimensionName);
							if ((existingRole == Role.BACKGROUND || role == Role.BACKGROUND)
									&& (role != Role.HIDDEN) && !isReasonCreated(dataItem, dimensionName, 14, dataItemDimMap)) {
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								String[] args = new String[] { itemLabels };
								String msgKey = "BusinessQueryImplRoleOneMeasureError.fmt.txt";
								Reason reason = new Reason(dataItem, 3, 14, msgKey, args);
								reasons.add(reason);

								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							// Hidden measure assigned to any role is valid
							// Compare other measure roles with saved measure
							// level role
							if ( ((role != null) || (existingRole != null)) && (role != Role.HIDDEN) && (role != existingRole) && !isReasonCreated(dataItem, dimensionName, 11, dataItemDimMap)) {
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								String[] args = new String[] { itemLabels };
								String msgKey = "BusinessQueryImplRoleToRoleError.fmt.txt";
								Reason reason = new Reason(dataItem, 3, 11, msgKey, args);
								reasons.add(reason);

								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							// A null role recorded earlier is replaced by the first non-null role.
							// The later put below may also overwrite it.
							if ((role != null) && (existingRole == null)) {
								dimensionMap.put(dimensionName, role);
							}
						}
					}

				} catch (MetadataException me) {
					// A dimension lookup failure becomes a reason for that item, and the role is
					// still recorded below under whatever dimension name was last set.
					Reason reason = new Reason(dataItem, 3, 0, me);
					reasons.add(reason);
				}

				// Hidden items never record a role, so they cannot conflict with later measures.
				if (role != Role.HIDDEN) {
					dimensionMap.put(dimensionName, role);
				}
			}
			if ((rowCount > 0) && (columnCount == 0)) {
				Reason reason = new Reason(null, 3, 17, "BusinessQueryImplRoleOrderError.txt", null);
				reasons.add(reason);
			}
		}
	}
}
