package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AggregateEntity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LookThroughDataSelectionImpl extends DataSelectionImpl implements LookThroughDataSelection {

	/** The Constant ELEMENT_LOOK_THROUGH_DATA_SELECTION
	 * XML metamodel element name for LookthroughDataSelection */
	public static final String ELEMENT_LOOK_THROUGH_DATA_SELECTION = "LookThroughDataSelection";

	private boolean emptyDataFormatModified = false;

	private boolean sortOrderPrecedenceModified = false;

	private boolean totalModeModified = false;

	private OverriddenQueryProperties overriddenQueryProperties = new OverriddenQueryProperties();

	private AggregateEntity aggregateEntity;

    /** The Constant _logger. */
    private static final Logger _logger = Logger.getLogger(LookThroughDataSelectionImpl.class);
    

	/**
	 * Default constructor.
	 */
	public LookThroughDataSelectionImpl() {
	}// LookThroughDataSelectionImpl

	/**
	 * Basic Constructor with immdiate parent DataSelection
	 * 
	 * @param parent
	 *            DataSelection immediate parent, could be another
	 *            LookThroughDataSelection or a RegularQuery.
	 */
	public LookThroughDataSelectionImpl(DataSelectionImpl parent) {
		super(parent);
	}// LookThroughDataSelectionImpl

	/**
	 * Default constructor for use through Factory object
	 * 
	 * @param session
	 * @param service
	 */
	public LookThroughDataSelectionImpl(SessionContextInterface session,
			IntelligentQueryMetadataServiceInterface service) {
		super(session, service);
	}

	/**
	 * Return this object's parent data selection.
	 * 
	 * @return DataSelection, or null if there is no parent
	 */
	private DataSelection getParentDS() {
		return getParentDataSelection();
	}// getParentDS

	/**
	 * Returns a List of filters including all those inherited from parent
	 * levels
	 * 
	 * @param effectiveObjectsCache cache of inherited objects used to avoid recursion
	 * 
	 * @return Query List of filter items
	 */
	@Override
	public List getEffectiveFilters(EffectiveObjectsCache effectiveObjectsCache) {
		// combine filters from parent and this level
		List out;
		DataSelection parentDS = getParentDS();
		if (parentDS != null) {
			List<FilterItem> effectiveFilters = parentDS.getEffectiveFilters();
			out = ListUtils.newList(effectiveFilters);
		} else {
			out = ListUtils.newList();
		}

        List filters = super.getFilters();
        Utils.addButNoDuplicates(out, filters);
		return out;
	}// getEffectiveFilters

	/**
	 * Remove any filters which have been applied at this LookThrough level
	 */
	public void resetFilters() throws MetadataException {
		super.setFilters(new ArrayList());
	}// resetFilters

	/**
	 * Boolean to indicate if any filters have been modified
	 * 
	 * @return boolean, true if modified
	 */
	public boolean areFiltersModified() {
		// Any filter set at this level counts as a modification; filters inherited from the parent
		// are not counted.
		return super.getFilters().size() > 0;
	}// areFiltersModified

	/**
	 * getEmptyDataFormat - returns formatDef as a String, either inherited from
	 * parent level or set for this specific level.
	 * 
	 * @return String with empty data format description used at this query
	 *         level.
	 */
	@Override
	public String getEmptyDataFormat() {
		String out = null;
		// Until a value is set here, the parent's format is used; at the root with no parent the
		// result is an empty string.
		if (emptyDataFormatModified) {
			out = super.getEmptyDataFormat();
		}
		else {
			DataSelection parentDS = getParentDS();
			if (parentDS != null) {
				out = parentDS.getEmptyDataFormat();
			}
			else {
				out = "";
			}
		}
		return out;
	}// getEmptyDataFormat

	/**
	 * setEmptyDataFormat - sets the current empty data format to be used at
	 * this query level.
	 * 
	 * @param format -
	 *            format String as a format Def.
	 */
	@Override
	public void setEmptyDataFormat(String format) throws MetadataException {
		// The flag is set before delegating so the change is seen as local; if the superclass
		// rejects the value, the earlier flag is restored so inheritance does not change.
		boolean savedFlag = emptyDataFormatModified;
		try {
			emptyDataFormatModified = true; // Flag as modified;
			super.setEmptyDataFormat(format);
		}
		catch (MetadataException e) {
			emptyDataFormatModified = savedFlag;
			// Restore the previous value
			throw e;
		}
	}// setEmptyDataFormat

	/**
	 * resetEmptyDataFormat - clears the modification flag so the empty data
	 * format is inherited again.
	 */
	public void resetEmptyDataFormat() throws MetadataException {
		// Only the flag is cleared; the stored local value remains and is used again if the flag
		// is set once more.
		emptyDataFormatModified = false;
		fireChangeEvent("The empty data format has changed");
	}// resetEmptyDataFormat

	/**
	 * isEmptyDataFormatModified - tells if the empty data format is modified
	 * for this object.
	 * 
	 * @return boolean - whether it is modified or not.
	 */
	public boolean isEmptyDataFormatModified() {
		return (emptyDataFormatModified);
	}// isEmptyDataFormatModified

	/**
	 * resetTotalMode - clears the totaling mode modification flag so the
	 * value is inherited again.
	 */

	public void resetTotalMode() throws MetadataException {
		totalModeModified = false;
		fireChangeEvent("The totaling mode for query has changed");
	}// resetTotalMode

	/**
	 * isTotalModeModified - tells whether the totaling mode value is modified
	 * or not.
	 * 
	 * @return boolean - whether it is modified or not.
	 */
	public boolean isTotalModeModified() {
		return (totalModeModified);
	}// isTotalModeModified

	@Override
	public BusinessQueryTotalModeType getTotalMode() {
		BusinessQueryTotalModeType out = null;
		// Not modified means the mode is inherited; with no parent the default is VISUAL_VALUES.
		if (totalModeModified) {
			out = super.getTotalMode();
		}
		else {
			DataSelection parentDS = getParentDS();
			if (parentDS != null) {
				out = parentDS.getTotalMode();
			}
			else {
				out = BusinessQueryTotalModeType.VISUAL_VALUES;
			}
		}
		return (out);
	}// getTotalMode

	@Override
	public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
		// Same rollback as for the empty data format: the flag goes back to its old value if the
		// superclass throws.
		boolean savedFlag = totalModeModified;
		try {
			totalModeModified = true;
			super.setTotalMode(totalMode);
		}
		catch (IllegalArgumentException e) {
			totalModeModified = savedFlag;
			throw e;
		}
	}// setTotalMode

	/**
	 * getQueryProperty - This returns the setting (true/false) for the
	 * designated input property.
	 * 
	 * @param property -
	 *            input property to return status value on.
	 * @return boolean - true or false, based on the input test setting. Defaults
	 *         to false.
	 */
	@Override
	public boolean getQueryProperty(BusinessQueryProperty property) {
		boolean out;
		if (property == null) {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource("LookThroughDataSelectionNullQuery.txt"));
        }

		// A stored override wins, even when it is false; with no override the parent decides, and
		// at the root the answer is false.
		Boolean bool = overriddenQueryProperties.get(property);
		if (bool != null) {
			out = bool.booleanValue();

		}
		else {
			DataSelection parentDS = getParentDS();
			if (parentDS != null) {
				out = parentDS.getQueryProperty(property);
			}
			else {
				out = false;
			}

		}
		return out;
	}// getQueryProperty

	/**
	 * setQueryProperty - This sets the given property to the given value as an
	 * override at this level. A change event is fired if the stored value
	 * changed.
	 * 
	 * @param property -
	 *            input property to change status value of.
	 * @param value
	 *            value to change this to.
	 */
	@Override
	public void setQueryProperty(BusinessQueryProperty property, boolean value) throws MetadataException {
		setQueryPropertyCheck(property, value);

		// The event fires only when set reports that the stored value changed, so setting the same
		// value again is silent.
		if (overriddenQueryProperties.set(property, value)) {
			fireChangeEvent("A query property has changed");
		}
	}// setQueryProperty

	/**
	 * resetQueryProperty - This removes the specified property from the cache.
	 * 
	 * @param property -
	 *            query property to reset.
	 */
	public void resetQueryProperty(BusinessQueryProperty property) throws MetadataException {
		if (property == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullProperty.txt"));
		}

		// The event fires even if no override was stored for this property.
		overriddenQueryProperties.remove(property);
		fireChangeEvent("A query property has changed");
	}// resetQueryProperty

	/**
	 * isQueryPropertyModified - checks to see if this query property is
	 * modified
	 * 
	 * @param property
	 *            QueryProperty to examine.
	 */
	public boolean isQueryPropertyModified(BusinessQueryProperty property) {
		if (property == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullProperty.txt"));
		}
		return overriddenQueryProperties.contains(property);
	}// isQueryPropertyModified

	/**
	 * getOverriddenQueryProperties - return a Map of all query properties that
	 * are overrides
	 * 
	 * @return Map overridden query props.
	 */
	public Map<BusinessQueryProperty, Boolean> getOverriddenQueryProperties() {
		// Callers get whatever map OverriddenQueryProperties returns; whether it is a copy is
		// decided there.
		return overriddenQueryProperties.getProperties();
	}// getOverriddenQueryProperties

	/**
	 * <p>
	 * Adds a reference to the specified DataItem and an optional role as a
	 * result item of this Data Selection. The data item may come from this
	 * LookThrough data selection business model or may come from a parent model
	 * of this data selection.
	 * 
	 * @param dataItem
	 *            The data item to add as a result item.
	 * @param role
	 *            The optional role of the result item.
	 * @throws IllegalArgumentException
	 *             if dataItem is null
	 */
	@Override
	public void addResultItem(DataItem dataItem, Role role) throws MetadataException {
		if (dataItem == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullDataItem.txt"));
		}

		super.addResultItem(dataItem, role);
	}// addResultItem

	/**
	 * Gathers, without duplicates, every data item that the parent's result items depend on,
	 * followed through all nesting levels (depth 65535).
	 */
	private List getRecursiveDataItemsUsedByParentResultItems() {
		List out = ListUtils.newList();
		DataSelection parentDS = getParentDS();
		if (parentDS != null) {
			List ris = parentDS.getResultItems();
			Iterator it = ris.iterator();
			while(it.hasNext()) {
				DataItem parentResultItem = (DataItem)it.next();
				List resources = parentResultItem.getResources(DataItem.class, 65535);
				addButNoDuplicates(out, resources);
			}
		}
		return out;
	}//getRecursiveDataItemsUsedByParentResultItems

	/**
	 * Returns one Reason per offending data item; an empty list means every item can be used as a
	 * result item at this level.
	 */
	private List<Reason> reasonsNotValidToUseAsResultItems(List dataItems) {
		List<Reason> reasons = new ArrayList<Reason>();

		if (_logger.isDebugEnabled()) {
			_logger.debug("State of the LookThroughDataSelection in isValidToUseAsResultItems");
			_logger.debug("\n\n" + getFamilyStateDebugString() + "\n\n");
			_logger.debug("List of data items to validate as result items for the look through data selection "
					+ getLabel() + " (id=" + getID() + ")\n" + dataItems.toString());
		}

		Iterator it = dataItems.iterator();
		while (it.hasNext()) {

			DataItem dataItem = (DataItem) it.next();

			List parentResultItems;
			DataSelection parentDS = getParentDS();
			// With no parent, nothing is inherited, so only items from this business model can
			// pass.
			if (parentDS != null) {
				parentResultItems = parentDS.getResultItems();
			}
			else {
				parentResultItems = new ArrayList();
			}

			// A data item from another business model is valid only if the parent uses it, either
			// directly as a result item or as a resource of a parent result item at any depth.
			if (dataItem.getBusinessModel() != this) {
				if (parentResultItems.contains(dataItem)) {
					// Passed validation
					continue;
				}
				else {
					// Check whether this data item is used by a parent result
					// item anywhere down the node chain, not just the node
					// just before the current node in the family tree.
					List recursiveParentResources = getRecursiveDataItemsUsedByParentResultItems();
					if (!recursiveParentResources.contains(dataItem)) {
						// This is an invalid result item.
						reasons.add(new Reason(dataItem, 2, 111,
								"LookThroughDataSelection.InvalidResultItem.txt", null));
						continue;
					}
					else {
						continue;
					}
				}
			}
			// Make sure that the data items used by this result item belong to
			// this lookthrough data selection business model.
			else {
				// A local data item may only depend directly (depth 0) on items in the same list
				// or items the parent already exposes; each other dependency adds its own Reason.
				List nonrecursiveDataItemResources = dataItem.getResources(DataItem.class, 0);
				// Check to make sure that the non-recursive resources of the new
				// result item belong to this lookthrough data selection business
				// model.
				List recursiveParentResources = getRecursiveDataItemsUsedByParentResultItems();
				Iterator itnrdir = nonrecursiveDataItemResources.iterator();
				while (itnrdir.hasNext()) {
					DataItem diResource = (DataItem) itnrdir.next();
					if (dataItems.contains(diResource) || parentResultItems.contains(diResource)
							|| recursiveParentResources.contains(diResource) ) {
						continue;
					}
					else {
						reasons.add(new Reason(diResource, 2, 111,
								"LookThroughDataSelection.InvalidResultItem.txt", null));
					}
				}
			}


		}

		return reasons;
	}

	/**
	 * <p>
	 * Adds a reference to all data items in the list as result items of the
	 * specified role. The data item may come from this LookThrough data
	 * selection business model or may come from a parent model of this data
	 * selection.
	 * 
	 * @param dataItems
	 *            The data items to add as result items.
	 * @param role
	 *            The role of the result items.
	 * @throws IllegalArgumentException
	 *             if dataItems list is null
	 */
	@Override
	public void addResultItems(List dataItems, Role role) throws MetadataException {
		if (dataItems == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullList.txt"));
		}

		super.addResultItems(dataItems, role);
	}// addResultItems

	/**
	 * <p>
	 * Replace the current result items list with the specified list.
	 * 
	 * @param dataItems
	 *            The new result items.
	 * @throws IllegalArgumentException
	 *             if dataItems is <B>null</B>
	 */
	@Override
	public void setResultItems(List dataItems) throws MetadataException {
		if (dataItems == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullList.txt"));
		}

		super.setResultItems(dataItems);
	}// setResultItems

	/**
	 * Insert the specified DataItem at the given index. DataItem must be one of
	 * the Parent Objects or directly from this object.
	 * 
	 * @param dataItem
	 *            DataItem to be inserted at the index.
	 * @param role
	 *            The role of the result item.
	 * @param index
	 *            The result item index to insert the result item at.
	 */
	@Override
	public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
		if (dataItem == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullDataItem.txt"));
		}

		super.insertResultItemsAt(dataItem, role, index);
	}// insertResultItemsAt

	@Override
	public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {

		if (item == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("LookThroughDataSelectionNullDataItem.txt"));
		}

		super.insertSelectedItemAt(item, index);
	}

	/**
	 * <P>
	 * Get an EntityInterface aggregating the entity of this level and that of
	 * the parent data selection.
	 * 
	 * @return aggregated entity interface
	 */
	@Override
	public EntityInterface getEntity() {
		// The aggregate is kept and reused between calls, but its contents are rebuilt every time,
		// so a changed parent entity is always picked up.
		if (aggregateEntity == null) {
			aggregateEntity = new AggregateEntity();
		}

		// Remove the old entities.
		Map oldEntities = aggregateEntity.getEntities();
		Set keys = oldEntities.keySet();
		// The keys are copied to an array first so entities can be removed without changing the
		// map while it is being iterated.
		Object[] keyArray = keys.toArray();
		for (int index = 0; index < keyArray.length; index++) {
			aggregateEntity.removeEntity((EntityInterface) keyArray[index]);
		}

		// The local entity is added before the parent's entity, and each is keyed by its own data
		// selection ID.
		aggregateEntity.addEntity(super.getEntity(), getID());
		DataSelection parentDS = getParentDS();
		if (parentDS != null) {
			aggregateEntity.addEntity(parentDS.getEntity(), parentDS.getID());
		}

		return aggregateEntity.getEntityInterface();
	}// getEntity

	/**
	 * Return an EntityInterface representing the Non Inherited Entity
	 * 
	 * @return EntityInterface to represent the local entity
	 */
	public EntityInterface getNonInheritedEntity() {
		return super.getInternalEntity();
	}// getNonInheritedEntity

	/**
	 * Return an PromptValuesInterface
	 * 
	 * @return PromptValuesInterface
	 */
	@Override
	public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache) {
		return getPromptValues(true, effectiveObjectsCache);
	}// getPromptValues

	/**
	 * Return an PromptValuesInterface. This method caches inherited objects so
	 * that it avoids various recursion problems. You should use cache when
	 * calling this method at start of a recursive method, otherwise this lean
	 * method is called.
	 * 
	 * @return PromptValuesInterface
	 */
	public final PromptValuesInterface getPromptValues(boolean recursive) {
		EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
		// Effective filters are filled into the cache before the prompt values are fetched;
		// reversing this order causes a recursion problem between filters and prompts.
		try {
			// Effective filters must be cached first, otherwise a recursion
			// problem happens.
			getEffectiveFilters(effectiveObjectCache);
			return getPromptValues(recursive, effectiveObjectCache);
		}
		finally {
			// The cache only lives for this call and is cleared even when an exception is thrown.
			effectiveObjectCache.clear();
		}
	}

	/**
	 * Return an PromptValuesInterface
	 * 
	 * @return PromptValuesInterface
	 */
	protected PromptValuesInterface getPromptValues(boolean recursive, EffectiveObjectsCache effectiveObjectsCache) {
		PromptValuesInterface values = super.getPromptValues(effectiveObjectsCache);
		if (recursive) {
			// The parent's values are added as a delegate before this level's values, so the
			// combined group holds inherited prompts first, then local ones.
			PromptValuesInterface allValues = new PromptValues(new PromptGroup());
			DataSelection parentDS = getParentDS();
			PromptValuesInterface parentPromptValues = null;
			// A DataSelectionImpl parent is handed the shared cache so it does not recompute
			// inherited objects; other parents use their public accessor with no cache.
			if (parentDS instanceof DataSelectionImpl) {
				parentPromptValues = ((DataSelectionImpl) parentDS).getPromptValues(effectiveObjectsCache);

				allValues.addPromptValuesDelegate(parentPromptValues);
			}
			else if (parentDS != null) {
				parentPromptValues = parentDS.getPromptValues();
				allValues.addPromptValuesDelegate(parentPromptValues);
			}
			allValues.addPromptValuesDelegate(values);
			values = allValues;
		}
		return values;
	}// getPromptValues

	/**
	 * Prompts in data source prefilters are not collected for a look through.
	 * 
	 * @param effectiveObjectsCache cache of inherited objects used to avoid recursion
	 * 
	 * @return always null
	 */
	@Override
	protected Map getPromptsInDataSourcePrefilters(EffectiveObjectsCache effectiveObjectsCache) {
		// do nothing for look through
		return null;
	}// getPromptsInDataSourcePrefilters

	/**
	 * Return the RunStoredProcess objects defined on this DataSelection.
	 * 
	 * @return List of RunStoredProcess objects
	 */
	@Override
	protected List getParameterizedStoredProcesses() {
		return getObjects(false, RunStoredProcess.class);
	}// getParameterizedStoredProcesses

	/**
	 * getEffectiveSortOrderPrecedence - return an effective sort order
	 * precedence list. It is the current list if modified, else is it the
	 * inherited list...or superListing, if it isn't either of those, then it is
	 * empty.
	 * 
	 * @return List
	 */
	@Override
	public List getEffectiveSortOrderPrecedence() {
		// Modified, inherited and empty lists are all passed through the superclass's
		// effective-order logic.
		List sortOrder = getLookThroughSortOrderPrecedence();
		return getEffectiveSortOrderPrecedence(sortOrder);
	}// getEffectiveSortOrderPrecedence

	/*
	 * This is use to return the sort order preference even if this look through
	 * is not set but either of it parent is set.
	 */
	private List getLookThroughSortOrderPrecedence() {

		List sortOrder = null;

		if (sortOrderPrecedenceModified) {
			sortOrder = super.getSortOrderPrecedence();
		}
		else {
			DataSelection parentDS = getParentDS();
			// A look-through parent is asked for its own inherited list, so an unset chain keeps
			// walking up to the first level that set one.
			if (parentDS instanceof LookThroughDataSelectionImpl) {
				sortOrder = ((LookThroughDataSelectionImpl) parentDS).getLookThroughSortOrderPrecedence();
			}
			else if (parentDS != null) {
				sortOrder = parentDS.getSortOrderPrecedence();
			}
			else {
				sortOrder = ListUtils.newList();
			}
		}

		return sortOrder;
	}// getLookThroughSortOrderPrecedence

	/**
	 * setSortOrderPrecedence - replace the current sort order precedence
	 * list with the given one and flag it as modified.
	 * 
	 * @param sortOrderPrecedence -
	 *            list of QuerySortPrecedenceItems to use as this sort order
	 *            precedence list.
	 */
	@Override
	public void setSortOrderPrecedence(List sortOrderPrecedence) throws MetadataException {
		// The flag is rolled back if the superclass rejects the list, as in the other setters.
		boolean savedFlag = sortOrderPrecedenceModified;
		try {
			sortOrderPrecedenceModified = true;
			super.setSortOrderPrecedence(sortOrderPrecedence);
		}
		catch (MetadataException e) {
			sortOrderPrecedenceModified = savedFlag;
			// Restore the previous value
			throw e;
		}
	}// setSortOrderPrecedence

	/**
	 * resetSortOrderPrecedence - clears the modification flag so the parent's
	 * sort order precedence list is used again.
	 */
	public void resetSortOrderPrecedence() throws MetadataException {
		sortOrderPrecedenceModified = false;
		fireChangeEvent("The sort order list has changed");
	}// resetSortOrderPrecedence

	/**
	 * isSortOrderPrecedenceModified - tells whether the SortOrderModified
	 * Precedence List is modified for this object.
	 * 
	 * @return boolean - whether it is modified or not.
	 */
	public boolean isSortOrderPrecedenceModified() {
		return sortOrderPrecedenceModified;
	}// isSortOrderPrecedenceModified

	/**
	 * resetSolveOrderPrecedence - does nothing for a look through data
	 * selection.
	 */
	public void resetSolveOrderPrecedence() throws MetadataException {
	}// resetSolveOrderPrecedence

	/**
	 * isSolveOrderPrecedenceModified - tells whether the solved order list is
	 * modified for this object.
	 * 
	 * @return boolean - always false.
	 */

	public boolean isSolveOrderPrecedenceModified() {
		// Solve order is never tracked at this level, so this is always false and its reset does
		// nothing.
		return false;
	}// isSolveOrderPrecedenceModified

	/**
	 * propertyChange - handle change events. This just passes these changes
	 * upto any registered listeners.
	 * 
	 * @param event
	 *            PropertyChangeEvent containing the name of the event that
	 *            occurred, and its associated old and new values.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {

		Object objThatChanged = event.getSource();
		// Only events from a DataSelection are handled here; all other events go to the superclass
		// unchanged.
		if ((objThatChanged != null) && (objThatChanged instanceof DataSelection) == true) {

			String propertyName = event.getPropertyName();

			// A definition change anywhere up the parent chain is re-fired from this level so
			// listeners of this selection also see it.
			if (propertyName.equals("The query's definition has changed and may cause different resultset results since prior to the definition change.")) {

				// A change has occured in the parent chain somewhere, so cause
				// an up-stream notification
				super.fireChangeEvent(propertyName);
			}
			else if (propertyName == "child business model added"
					|| propertyName == "child business model removed") {

				// A child has either been added or removed so reset the current
				// aggregate
				// entity we're managing.
				this.aggregateEntity = null;

				super.fireChangeEvent(propertyName);

			}
		}
		else {

			// Pass irrelevant events upstream
			super.propertyChange(event);
		}

	}// propertyChange

	/**
	 * Gets the XML metamodel element name for LookThroughDataSelection.
	 * 
	 * @see com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl#getDefinitionElementName()
	 */
	@Override
	protected String getDefinitionElementName() {
		return ELEMENT_LOOK_THROUGH_DATA_SELECTION;
	}// getDefinitionElementName

	/**
	 * consumeAttributes - This method consumes all other DataSelection
	 * attributes from the provided XML descriptor.
	 * 
	 * @param attrsProvider
	 *            Attributes provider for this modeltype
	 * 
	 * @exception SAXException
	 *                Usually indicates a parsing error, however may include
	 *                other unpredictable circumstances.
	 */
	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// Each flag defaults to false when its attribute is missing, which means the value is
		// inherited.
		totalModeModified = attrsProvider.consumeBooleanAttr("totalModeModified", false);
		emptyDataFormatModified = attrsProvider.consumeBooleanAttr("emptyDataFormatModified", false);
		sortOrderPrecedenceModified = attrsProvider.consumeBooleanAttr("sortOrderPrecedenceModified", false);
	}// consumeAttributes

	/**
	 * consumeRelatedObjects - this consumes the OverriddenQueryProperties
	 * related object, if available
	 * 
	 * @param riHolder
	 *            list holders for related objects
	 * 
	 * @throws SAXException
	 *             on reading bad XML definition
	 */
	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);

		OverriddenQueryProperties tempQueryProperties = 
            (OverriddenQueryProperties) riHolder.consumeObject("OverriddenQueryProps");
		// If the XML has no overrides, the existing empty set is kept, so the field never becomes
		// null here.
		if (tempQueryProperties != null) {
			this.overriddenQueryProperties = tempQueryProperties;
		}
	}// consumeRelatedObjects

	/**
	 * Writes the definition of this object into the passed Element. The
	 * superclass definition is written first, then the modification flags and
	 * the overridden query properties of this level.
	 * 
	 * @param thisElement -
	 *            Element to write content into.
	 * @param writingContext -
	 *            current writing context.
	 */
	@Override
	public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		// For each unmodified setting, the stored local value is stripped from what the superclass
		// wrote, so only flagged overrides are persisted.
		super.writeDefinition(thisElement, writingContext);

		// empty data format modified
		if (emptyDataFormatModified) {
			setBooleanAttr(thisElement, "emptyDataFormatModified", emptyDataFormatModified);
		}
		else {
			removeAttr(thisElement, "emptyDataFormat");
		}

		// Total mode modified
		if (totalModeModified) {
			setBooleanAttr(thisElement, "totalModeModified", totalModeModified);
		}
		else {
			removeAttr(thisElement, "totalMode");
		}

		// SortOrderPrecedence List has been Modified
		if (sortOrderPrecedenceModified) {
			setBooleanAttr(thisElement, "sortOrderPrecedenceModified", sortOrderPrecedenceModified);
		}
		else {
			// Here just remove any existing list.
			removeSubelement(thisElement, "SortOrderPrecedence");
		}

		// Properties
		if (this.overriddenQueryProperties.containsPersistableValues()) {
			writeRelatedObject(overriddenQueryProperties, thisElement, writingContext, "OverriddenQueryProps");
		}
	}// writeDefinition

	/**
	 * Create a new LookThroughDataSelection and populate it from the given
	 * XML element.
	 * 
	 * @param session
	 *            session being read.
	 * @param iqService
	 *            service instance
	 * @param ltdsElement
	 *            element that defines this LTDS.
	 * @param reuseModels
	 *            models that may be reused while reading.
	 * 
	 * @return LookThroughDataSelection New one built by this XML element
	 * 
	 * @throws MetadataException
	 */
	public static LookThroughDataSelection readInNewLookThroughDataSelection(SessionContextInterface session,
			IntelligentQueryMetadataServiceInterface iqService, Element ltdsElement, Map reuseModels)
			throws MetadataException {
		LookThroughDataSelectionImpl outLTDS = new LookThroughDataSelectionImpl(session, iqService);
		ModelVersion ver = getModelVersionAttr(ltdsElement, "ver");
		// The model version attribute decides whether the V2 or the V1 reader is used.
		boolean v2XML = outLTDS.checkModelVersion(ver);

		if (v2XML) {
			ReadingContextV2 readingContext = new ReadingContextV2(outLTDS);
			readingContext.setModelsToReuse(reuseModels);
			outLTDS.readV2(ltdsElement, readingContext);
		}
		else {
			DataSelectionReadingContext readingContext = new DataSelectionReadingContext(outLTDS, reuseModels);
			outLTDS.readV1(ltdsElement, readingContext);
		}

		return (outLTDS);
	}// readInNewLookThroughDataSelection

	/**
	 * readDefinitionV1 - reads in the XML and set's up the appropriate
	 * businessModel attributes.
	 * 
	 * @param bqElement
	 *            element being read.
	 * @param readingContext
	 *            current reading context
	 */
	@Override
	protected void readDefinitionV1(Element bqElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(bqElement, readingContext);

		// Read the modification flags for empty data format and sort order.
		emptyDataFormatModified = getBooleanAttr(bqElement, "emptyDataFormatModified", false);

		sortOrderPrecedenceModified = getBooleanAttr(bqElement, "sortOrderPrecedenceModified", false);
	}// readDefinitionV1

	/**
	 * getAndSetPropertyValue - used to determine and set this object's related
	 * enum values for the altered query attribute.
	 * 
	 * @param element
	 *            that contained these values.
	 * @param property
	 *            QueryProperty to examine and get value of.
	 * @exception MetadataException
	 */
	@Override
	protected void getAndSetPropertyValue(Element element, BusinessQueryProperty property) throws MetadataException {
		String attr = getAttr(element, property
				.getPersistentForm());

		// Only actually set this property if the attribute is present.
		if (attr != null) {
			boolean bool = getBooleanAttr(element, property.getPersistentForm(), false);
			overriddenQueryProperties.set(property, bool);
		}

	}// getAndSetPropertyValue

	/**
	 * Clear the References to Model Items <br>
	 * similar to dispose, except this will clear up local references to the
	 * interfaced model items, including the overridden query properties.
	 */
	@Override
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();
		// The field is null afterwards, so any property accessor called later on this object
		// throws NullPointerException.
		overriddenQueryProperties.dispose();
		overriddenQueryProperties = null;
	}// clearReferencesToModelItems

	/**
	 * Returns the reasons this data selection is not valid, including result
	 * items that are not allowed at this look through level.
	 * 
	 * @return List of reasons
	 */
	@Override
	public List<Reason> getReasonsNotValid() {
		// Adds the look-through result item checks to whatever the superclass already reports.
		List<Reason> reasons = super.getReasonsNotValid();
		List allResultItems = getResultItems();
		reasons.addAll(reasonsNotValidToUseAsResultItems(allResultItems));
		return reasons;
	}

	/**
	 * Returns the cascade rule set of this level, with every local prompt
	 * made dependent on the prompts of the parent data selection.
	 */
	@Override
	public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException {
		CascadeRuleSet ruleSet = super.getCascadeRuleSet(effectiveObjectsCache);

		// Only this level's own prompts are fetched (recursive false); these are the ones given
		// rules here.
		PromptValuesInterface promptValues = getPromptValues(false, effectiveObjectsCache);
		DataSelection parentDS = getParentDS();
		PromptValuesInterface parentPromptValues = null;
		// An EffectiveObjectsCacheSupport parent can reuse the shared cache; a parent without any
		// gives an empty group, so no dependencies are added.
		if (parentDS instanceof EffectiveObjectsCacheSupport) {
			parentPromptValues = ((EffectiveObjectsCacheSupport) parentDS).getPromptValues(effectiveObjectsCache);
		}
		else if (parentDS != null) {
			parentPromptValues = parentDS.getPromptValues();
		} else {
		    parentPromptValues = new PromptValues(new PromptGroup());
		}

		// Update the cascade rule set with any dependencies resulting from the
		// inheritence
		// of parents properties.
		// (Can't have a rule based on a rule defined at a parent level cause
		// that does not make sense. All rules are local to this LookThrough's
		// definitions)
		List ltdsPrompts = promptValues.getPromptGroup().getPromptDefinitions(true);
		Iterator ltdsPromptIter = ltdsPrompts.iterator();
		while (ltdsPromptIter.hasNext()) {
			PromptDefinitionInterface ltdsPrompt = (PromptDefinitionInterface) ltdsPromptIter.next();
			// An existing rule for a local prompt is extended; otherwise a new rule is made for it
			// so that it still depends on every parent prompt.
			CascadeRule rule = ruleSet.getRuleBasedOn(ltdsPrompt,promptValues);
			if (rule != null) {
				addCascadeDependencies((CascadeRuleImpl) rule, parentPromptValues, effectiveObjectsCache);
			}
			else {
				rule = new CascadeRuleImpl(new CascadeRuleItemImpl(ltdsPrompt, promptValues));
				addCascadeDependencies((CascadeRuleImpl) rule, parentPromptValues, effectiveObjectsCache);
				((CascadeRuleSetImpl) ruleSet).addCascade(rule);
			}
		}
		return ruleSet;
	}

	/**
	 * Add cascading dependencies from the specified parent prompt values to the
	 * specified rule.
	 * 
	 * @param rule
	 *            rule to add the dependencies to
	 * @param promptValues
	 *            parent prompt values
	 * @param effectiveObjectsCache
	 */
	private void addCascadeDependencies(CascadeRuleImpl rule, PromptValuesInterface promptValues,
			EffectiveObjectsCache effectiveObjectsCache) {
		// Effective filters include inherited ones, so a parent filter that uses a parent prompt
		// becomes a dependent filter of the rule.
		List filters = getEffectiveFilters(effectiveObjectsCache);
		List pds = promptValues.getPromptGroup().getPromptDefinitions(true);
		Iterator pdIter = pds.iterator();

		while (pdIter.hasNext()) {
			PromptDefinitionInterface pd = (PromptDefinitionInterface) pdIter.next();
			// If not dependency already exists for this prompt
			if (!rule.hasDependentItemFor(pd,promptValues)) {
					rule.addDependentItem(new CascadeRuleItemImpl(pd, promptValues));
				}

				// Filters using this prompt definition become dependent filters
				Iterator filterIter = filters.iterator();
				while (filterIter.hasNext()) {
					FilterItem filter = (FilterItem) filterIter.next();
					// Prompts are searched at all nesting depths of the filter (65535).
					List businessPrompts = filter.getPrompts(65535);
					int nbPrompts = businessPrompts.size();
					if (nbPrompts > 0) {
						for (int i = 0; i < nbPrompts; i++) {
							Prompt bprompt = (Prompt) businessPrompts.get(i);
							if (bprompt.getPromptDefinition().equals(pd) == true) {
							// A filter that uses several matching prompts is added only once.
							if (!rule.containsDependentFilter(filter))
								rule.addDependentFilter(filter);
							}
						}
					}
				}
			}
	}//addCascadeDependencies

   /**
	* The computational locale cannot be set on a LookThroughDataSelection.
	* 
	* @param newLocale Locale to set
	* @throws UnsupportedOperationException unconditionally.
    */
   @Override
   public void setComputationalLocale(Locale newLocale) {
      // Every call throws, whatever the locale.
      throw new UnsupportedOperationException();
   }
}// LookThroughDataSelectionImpl
