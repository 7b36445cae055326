package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataSelectionImpl
   extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery,
                                            ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {

/**
 * Maps each BusinessQueryProperty to the action type that must be supported before the property
 * can be set.
 */
private static final HashMap propertyToActionType = new HashMap();
// Event IDs whose firing means the query definition itself has changed
private static final List EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE = new ArrayList();
/**
 * Actions allowed on relational data. EXPLICIT_JOIN_PATH and join path optimizations appear only
 * here; step exclude, empty formatting and non-hierarchical sorts are OLAP only.
 */
protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS = new ArrayList<BusinessQueryActionType>();
protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS = new ArrayList<BusinessQueryActionType>();

private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
private Map cachedSelectedItemsByRole = new HashMap();
/**
 * A copy-on-write list, so it can be iterated while another thread changes it without a
 * ConcurrentModificationException.
 */
private List cachedResultItems = new CopyOnWriteArrayList();
private List sortOrderPrecedence = new ArrayList();
private List filters = new ArrayList();
private QueryProperties queryProperties = new QueryProperties();
private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();
private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();
private List sortRowCriteria = new ArrayList();
private List sortColumnCriteria = new ArrayList();
private List<BusinessGroup> _groups = new ArrayList<BusinessGroup>();
protected QueryPrompts _queryPrompts;

   static {
      propertyToActionType.put(BusinessQueryProperty.RETURN_DISTINCT_VALUES,
            BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
      propertyToActionType.put(BusinessQueryProperty.EXCLUDE_EMPTY_DATA,
            BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
      propertyToActionType.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE,
            BusinessQueryActionType.PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
      propertyToActionType.put(BusinessQueryProperty.RETURN_UNFORMATTED_DATA,
            BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
      propertyToActionType.put(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION,
            BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION);
      propertyToActionType.put(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
            BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
      propertyToActionType.put(BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED,
            BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The role of a result item has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of result items has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of filters has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The sort order list has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The totaling of result items has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The total label of result items has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort direction has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort criteria has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The solve order has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The step list has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("A query property has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The empty data format has changed");
      EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("An object referenced by the BusinessQuery has changed");

      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.TOTAL);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.EXPLICIT_JOIN_PATH);
      VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FORMAT_EMPTY);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.STEP_EXCLUDE);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ASCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_DESCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_NONE);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
      VALID_OLAP_ACTIONS.add(BusinessQueryActionType.TOTAL);
   }

   protected List getBusinessPrompts(EffectiveObjectsCache effectiveObjectCache)   {
      List promptsUsed = new ArrayList();

      // pick up all the prompts used in the pre filters
      Map<Object, List<Prompt>> promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);
      // The prompt map may be null, meaning no data source prefilter uses a prompt.
      if(promptsUsedByDataSources != null)      {
         for (Map.Entry<Object, List<Prompt>> entry : promptsUsedByDataSources.entrySet()) {
            List<Prompt> valueList = entry.getValue();
            Utils.addButNoDuplicates(promptsUsed, valueList);
         }
      }

      // Pick up the prompts of the effective result items, sort order precedence,
      // filters, groups and business rules
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveResultItems(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveSortOrderPrecedence(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveFilters(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveGroups(this));
      addPrompts(promptsUsed, effectiveObjectCache.getEffectiveBusinessRules(this));

      return promptsUsed;
   }

   private void addPrompts(List prompts, List objs) {
      Iterator it = objs.iterator();
      while (it.hasNext())
      {
         BusinessModelObject bmo = (BusinessModelObject)it.next();
         // 65535 is passed as the depth limit, so prompts are gathered through nested resources as
         // well as direct ones.
         List bmoPrompts = bmo.getResources(Prompt.class, 65535);
         Utils.addButNoDuplicates(prompts, bmoPrompts);
      }
   }

   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
      super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
      if (_explicitJoinPath != null)
         intoList.addAll(_explicitJoinPath);

      if (_columnSteps != null)
         intoList.addAll(_columnSteps);

      if (filters != null)
         intoList.addAll(filters);

      if (_rowSteps != null)
         intoList.addAll(_rowSteps);

      if (selectedItems != null)
         intoList.addAll(selectedItems);

      if (sortOrderPrecedence != null)
         intoList.addAll(sortOrderPrecedence);

      // Sort criteria are flattened and not added as whole entries, because an entry may itself be
      // a list of referenced objects.
      if (sortColumnCriteria != null)
         accumulateFromSortCriteria(intoList, sortColumnCriteria);

      if (sortRowCriteria != null)
         accumulateFromSortCriteria(intoList, sortRowCriteria);
   }

   /**
    * Each entry may be a List, whose members are all added, or a single AbstractBase. Entries of
    * any other type, including null, are skipped.
    */
   private void accumulateFromSortCriteria(List intoList, List sortCriteria) {
      if (sortCriteria != null) {
         int size = sortCriteria.size();
         for (int i = 0; i < size; i++) {
            Object obj = sortCriteria.get(i);
            if (obj instanceof List) {
               intoList.addAll((List) obj);
            } else if (obj instanceof AbstractBase) {
               intoList.add(obj);
            }
        }
     }
   }

   protected void replaceDirectReferences(Object replaceThis, Object withThis) {
      super.replaceDirectReferences(replaceThis, withThis);

      // The cached result items and the per-role cache are updated here as well, so they cannot
      // keep pointing at the object being replaced.
      replaceInList(cachedResultItems, replaceThis, withThis);
      replaceInJavaMap(cachedSelectedItemsByRole, replaceThis, withThis);
      replaceInList(_columnSteps, replaceThis, withThis);
      replaceInList(filters, replaceThis, withThis);
      replaceInList(_rowSteps, replaceThis, withThis);
      replaceInList(selectedItems, replaceThis, withThis);
      replaceInList(sortColumnCriteria, replaceThis, withThis);
      replaceInList(sortOrderPrecedence, replaceThis, withThis);
      replaceInList(sortRowCriteria, replaceThis, withThis);

      replaceInList(_explicitJoinPath, replaceThis, withThis);
   }

   protected void clearReferencesToModelItems() {
       super.clearReferencesToModelItems();

      // The query is unregistered from cancel support first, so it can no longer be cancelled
      // while its references are being torn down.
      CancelQuerySupport.unRegisterQuery(this);

      cachedResultItems = (java.util.List) clearItemUsages(cachedResultItems);
      // The cast requires that clearItemUsages hands back a HashMap for this field.
      cachedSelectedItemsByRole = (java.util.HashMap) clearItemUsages(cachedSelectedItemsByRole);
      _columnSteps = (java.util.List) clearItemUsages(_columnSteps);
      filters = (java.util.List) clearItemUsages(filters);
      _rowSteps = (java.util.List) clearItemUsages(_rowSteps);
      selectedItems = (java.util.List) clearItemUsages(selectedItems);
      sortColumnCriteria = (java.util.List) clearItemUsages(sortColumnCriteria);
      sortOrderPrecedence = (java.util.List) clearItemUsages(sortOrderPrecedence);
      sortRowCriteria = (java.util.List) clearItemUsages(sortRowCriteria);

      _explicitJoinPath = (java.util.List) clearItemUsages(_explicitJoinPath);
   
      // queryProperties and _queryPrompts are set to null after disposal, so any later call that
      // uses them on this instance will throw NullPointerException; this method can run only once.
      queryProperties.dispose();
      queryProperties = null;

      _queryPrompts.dispose();
      _queryPrompts = null;
   }

    boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();
    public boolean isCancelEnabled()
    {
        return _cancelEnabled;
    }


    public void setCancelEnabled(boolean enable)
    {
        // Turning cancel off also unregisters the query. Turning it on does not register it here.
        if(enable==false)
        {
            CancelQuerySupport.unRegisterQuery(this);
        }
        _cancelEnabled = enable;
    }

   private List _explicitJoinPath = new ArrayList();
   final private static Class[] VALID_TYPES_JOIN_PATH_IMPLS = new Class[] { JoinImpl.class };

   public void setExplicitJoinPath(List explicitJoinPath) throws MetadataException {
      // The incoming list is copied before it is validated and stored, so later changes by the
      // caller cannot alter the join path held here.
      explicitJoinPath = getDefensiveCopy(explicitJoinPath);
      boolean OK = objectsAreOfTypes(explicitJoinPath, VALID_TYPES_JOIN_PATH_IMPLS);

      // Every element must be a JoinImpl; any other type rejects the whole list before any
      // listener or state is touched.
      if (OK == false )
         throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotJoinObjects.txt"));

      if (!isActionSupported(BusinessQueryActionType.EXPLICIT_JOIN_PATH))
         throw new MetadataException(getMessageFormatter("DataSelectionImplJoinPathNotEnabled.txt"));

      // Listeners move from the old joins to the new ones, so changes to a join in the current
      // path keep firing events on this selection, and joins that are dropped stop firing them.
      Iterator iterator = null;

      if (!_explicitJoinPath.isEmpty()) {
         iterator = _explicitJoinPath.iterator();
         while (iterator.hasNext()) {
            Join join = (Join)iterator.next();
            join.removeListener(this);
         }
      }

      _explicitJoinPath = explicitJoinPath;

      if (!_explicitJoinPath.isEmpty()) {
         iterator = _explicitJoinPath.iterator();
         while (iterator.hasNext()) {
            Join join = (Join)iterator.next();
            join.addListener(this);
         }
      }

      // This event text is not in EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.
      fireChangeEvent("The list of explicit joins to use has changed");
   }

   public List getExplicitJoinPath() {
      // A new list is returned, so callers cannot change the stored path without going through
      // setExplicitJoinPath.
      return ListUtils.newList(_explicitJoinPath);
   }
   
   // Group Support
   public void setGroups(List<BusinessGroup> groupsList) throws MetadataException {
	      // The caller's list is stored as given, with no copy, no type check and no change event;
	      // later edits to that list show through here.
	      _groups = groupsList;
	   }
   
   public List<BusinessGroup> getEffectiveGroups() {
	List<BusinessGroup> gp = new ArrayList<BusinessGroup>(_groups);
	   return gp;	 
   }

   public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) {
	List<BusinessGroup> gpByType = new ArrayList<BusinessGroup>();
	for(BusinessGroup bgp : _groups){
		if(bgp.getType() == type ){
			gpByType.add(bgp);
		}
	}  
	   // gpByType is never null here, so an empty result is always the new ArrayList.
	   return (gpByType != null) ? gpByType : Collections.emptyList();
   }

   public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) {
       return getEffectiveGroupsContaining(bi, null);
   }

   /**
    * A null type matches groups of every type. A null item matches only null entries in a group. A
    * group that holds the item more than once is still added only once.
    */
   public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type) {
      List<BusinessGroup> foundGroups = new ArrayList<BusinessGroup>();
      for (BusinessGroup group: _groups) {
	        List<BusinessModelObject> bmos = group.getItems();
	       for(BusinessModelObject bmo :bmos){
	  	   if((((bmo == null) && (bi == null)) || 
	  		 ((bmo !=null) && (bi != null) && (bi.equals(bmo)))) &&
	  		 ((type == null) || group.getType() == type) && !foundGroups.contains(group)){	  			
	  			 foundGroups.add(group);
	  		
	  		 }
	       }
      }
      return foundGroups;
   }

   private List<DataSource> findRequiredDataSources(EffectiveObjectsCache effectiveObjectCache){
      // Stays null when no RequiredDataSources are in effect or when reading them fails, so
      // callers must handle null as well as an empty list.
      List<DataSource> requiredDataSources = null;
      List<RequiredDataSources> effectiveRequiredDataSources = effectiveObjectCache.getEffectiveRequiredDataSources(this);
      if (effectiveRequiredDataSources.size() > 0) {
         // When several RequiredDataSources are in effect, only the last one in the list is used,
         // and the earlier ones are ignored.
         RequiredDataSources rds = effectiveRequiredDataSources.get(effectiveRequiredDataSources.size() - 1);
         try {
            requiredDataSources = rds.getDataSources();
         } catch (IQueryServicesException e) {
            // A failure to read the data sources is logged as a warning and not rethrown; the
            // method then returns null.
            if (_logger.isEnabledFor(Level.WARN)) {
               _logger.warn(e.getLocalizedMessage(), e);
            }
         }
      }
      return requiredDataSources;
   }

   private static final Logger _logger = Logger.getLogger(DataSelectionImpl.class);
}
