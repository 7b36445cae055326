package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.prompts.PromptValuesInterface;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;

@SASScope("ALL")
@SubjectToChange
public interface BusinessQuery extends IntelligentQueryInterface, PropertyChangeListener, PropertyChangeListenee
{
    //property change event constants
    /** Signals any change to the role of a result item. */
    String EVENT_RESULT_ITEM_ROLE_CHANGED = "The role of a result item has changed";
    /** Signals any additions or removals of query result items regardless of role. */
    String EVENT_RESULT_ITEM_LIST_CHANGED = "The list of result items has changed";
    /** Signals any changes to the ordered list of filters in a given query. */
    String EVENT_FILTERS_CHANGED = "The list of filters has changed";
    /** Signals any changes to the sort order of a given query. */
    String EVENT_SORT_ORDER_CHANGED = "The sort order list has changed";
    /** Signals any changes to the totaling of result items within a given query. */
    String EVENT_TOTAL_CHANGED = "The totaling of result items has changed";
    /**
     * Fired when the totaling mode set by setTotalMode changes.
     */
    String EVENT_TOTAL_MODE_CHANGED = "The totaling mode for query has changed";
    /** Signals any changes to the totaling label of result items for a given query. */
    String EVENT_TOTAL_LABEL_CHANGED = "The total label of result items has changed";
    /** Signals any changes to the current direction of an olap sort for a given query. */
    String EVENT_SORT_DIRECTION_CHANGED = "Olap sort direction has changed";
    /** Signals any changes to the current sort criterion for olap sorting within a given query. */
    String EVENT_SORT_CRITERIA_CHANGED = "Olap sort criteria has changed";
    /** Signals that the solve order has changed. */
    String EVENT_SOLVE_ORDER_CHANGED = "The solve order has changed";
    /** Signals that the list of steps has changed (addition/removal). */
    String EVENT_STEPS_CHANGED = "The step list has changed";
    /** Signals that a value of a query property has changed. */
    String EVENT_QUERY_PROPERTY_CHANGED = "A query property has changed";
    /** Signals that an action is now either supported or unsupported. */
    String EVENT_SUPPORTED_ACTION_CHANGED = "The list of supported actions has changed";
    /**
     * Fired when the empty data format set by setEmptyDataFormat changes.
     */
    String EVENT_EMPTY_DATA_FORMAT_CHANGED = "The empty data format has changed";
    /** Signals that the BusinessQuery has obtained notice that one of its referenced objects has changed. */
    String EVENT_REFERENCED_OBJECT_CHANGED = "An object referenced by the BusinessQuery has changed";
    /** A BusinessQuery should fire {@link #EVENT_QUERY_DEFINITION_CHANGED} when a change to a BusinessQuery was made that may result in a different resultset result.*/
    String EVENT_QUERY_DEFINITION_CHANGED = "The query's definition has changed and may cause different resultset results since prior to the definition change.";
    /**
     * Fired when the list of explicit joins changes.
     */
    @SASScope 
    String EVENT_EXPLICITJOINPATH_CHANGED = "The list of explicit joins to use has changed";
    /** fired when coalesced values switches */
    String EVENT_COALESCED_CHANGED = "A change in coalesec state has changed when totals or parents values are inserted on dimension.";

    /**
     * Fired when the placement set by setTotalLocation changes.
     */
    String EVENT_TOTAL_LOCATION_CHANGED = "Placement of totals have changed.";

    /**
     * Total type values taken by setTotalType and returned by getTotalType.
     */
    String ALLTOTAL = "ALLTOTAL";
    String SUBTOTAL = "SUBTOTAL";
    String TOTAL_NONE = "TOTAL_NONE";
    String GRANDTOTAL = "GRANDTOTAL";
    String AXISTOTAL = "AXISTOTAL";

    /**
     * Keys under which write(Element, Map) may report extra resources in its returned map.
     */
    String WRITERESULT_MODEL_ELEMENT = "MODEL_ELEMENT";
    String WRITERESULT_REFERENCED_INFOMAPS = "REFERENCED_INFOMAPS";

    /**
     * Null-able for a top-level query; children are listed by getChildren.
     */
    BusinessQuery getParentQuery();
    @SASScope
    List getChildren();

    /**
     * Filters of this query alone; getEffectiveFilters adds the children's filters.
     */
    List getFilters();
    void setFilters(List filterList) throws MetadataException;
    /**
     * @return a List of filters of this query, also including the filters from any children queries
     */
    @SASScope
    List getEffectiveFilters();

    /** 
     * returns a list of data items that, if present in the query, 
     * will be the first to be included in the join path.
     * @return a List of {@link DataItem}.
     */
    @SASScope
    List getSolveOrderPrecedence();
    @SASScope
    void setSolveOrderPrecedence(List solveOrderPrecedenceItems) throws MetadataException; 

    /**
     * Properties are boolean flags keyed by BusinessQueryProperty constants.
     */
    boolean getQueryProperty(BusinessQueryProperty businessQueryProperty);
    /** sets the specified query property to true or false
     * @param businessQueryProperty the property
     * @param v the value
     * @throws MetadataException if the property cannot be set
     */
    void setQueryProperty(BusinessQueryProperty businessQueryProperty, boolean v) throws MetadataException;

    /**
     * The empty-data format is a plain string; a change fires EVENT_EMPTY_DATA_FORMAT_CHANGED.
     */
    String getEmptyDataFormat();
    void setEmptyDataFormat(String type) throws MetadataException;

    //result set interfaces
    StructureOfData getInputStructure();

    /**
     * Every result item is held with a Role; getResultItems(Role) and getResultItemRole read that
     * pairing back.
     */
    void addResultItem(DataItem dataItem, Role role) throws MetadataException;
    void addResultItems(List dataItems, Role role) throws MetadataException;
    /**
     * @throws MetadataException if invalid role
     * @throws ArrayIndexOutOfBoundsException 
     */
    void insertResultItemsAt(DataItem dataItem, Role role, int pos) throws MetadataException;
    /**
     * @throws MetadataException if invalid role
     * @throws ArrayIndexOutOfBoundsException 
     */
    @SASScope
    void insertSelectedItemAt(SelectedItem selectedItem, int pos) throws MetadataException;
    /**
     * Removing an item also drops its role assignment.
     */
    void removeResultItem(DataItem dataItem) throws MetadataException;
    void removeResultItems(List dataItems) throws MetadataException;
    @SASScope
    void removeSelectedItem(SelectedItem selectedItem) throws MetadataException;
    /**
     * Replaces the whole selected-item list; setResultItems does the same for data items.
     */
    void setSelectedItems(List<SelectedItem> newSelectedItems) throws MetadataException;
    void setResultItems(List dataItems) throws MetadataException;


    /**
     * @return the raw collection of result items of this query.
     */
    List getResultItems();
    /**
     * @return all of the selected items for this query
     */
    @SASScope
    List<SelectedItem> getSelectedItems();
    /**
     * @return all the items this query will return
     */
    @SASScope
    List getEffectiveResultItems();

    /**
     * Throws MetadataException when the role is not valid for this query.
     */
    List getResultItems(Role role) throws MetadataException;
    @SASScope
    List getSelectedItems(Role role) throws MetadataException;
    /**
     * @throws MetadataException if dataItem does not belong to query
     */
    Role getResultItemRole(DataItem aResultItem) throws MetadataException;
    /**
     * A role change fires EVENT_RESULT_ITEM_ROLE_CHANGED rather than a list change.
     */
    void setResultItemRole(DataItem aResultItem, Role role) throws MetadataException;

    /**
     * Steps are kept as a separate ordered list per Role; index arguments below count within that
     * role's list.
     */
    void addStep(StepInterface step, Role role) throws MetadataException;
    /**
     * @throws ArrayIndexOutOfBoundsException
     */
    StepInterface getStep(int i, Role role);
    List<StepInterface> getSteps(Role role);

    void setSteps(List<StepInterface> steps, Role role) throws MetadataException;
    void removeStep(int index, Role role) throws MetadataException;

    /**
     * Actions let a client find out which edits this query accepts before trying them.
     */
    List getValidActions();
    boolean isActionSupported(BusinessQueryActionType action);
    void setActionSupported(BusinessQueryActionType action, boolean supported) throws MetadataException;

    //olap sorting interfaces

    List getSortOrderPrecedence();
    /**
     * A change fires EVENT_SORT_ORDER_CHANGED.
     */
    void setSortOrderPrecedence(List sortOrderList) throws MetadataException;

    @SASScope
    List getSortItems();
    @SASScope
    List getEffectiveSortOrderPrecedence();

    /**
     * @return the sort order direction for specified data item role 
     */
    BusinessQueryActionType getSortDirection(Role role);
    /**
     * @throws MetadataException if role is not appropriate for using olap sort etc.
     */
    void setSortDirection(BusinessQueryActionType direction, Role role) throws MetadataException;

    /**
     * Returns one of the total constants above, such as SUBTOTAL or TOTAL_NONE.
     */
    String getTotalType(Role role);
    /**
     * @throws MetadataException If this property is not applicable for the specified Role argument
     */
    void setTotalType(String actionTypeValue, Role role) throws MetadataException;

    //total label interfaces
    /**
     * Returns the user-defined value for the total label if one exists, or the
     * default value specified in the argument.
     * 
     * @param specifiedRole The {@link com.ralnoro.iquery.metadata.business.Role Role}
     *        to retrieve the total label
     * @param defaultValue The default value to be returned if no user-defined value exists
     * @return String representation of the total label for the specified <CODE>Role</CODE>.
     * Value can be null or defaultValue.
     * @see com.ralnoro.iquery.metadata.business.Role#TILED TILED
     * @see com.ralnoro.iquery.metadata.business.Role#AGGREGATED AGGREGATED
     * @see com.ralnoro.iquery.metadata.business.Role#SLICER SLICER
     * @see com.ralnoro.iquery.metadata.business.Role#AXIS AXIS
     */
    String getTotalLabel(Role specifiedRole, String defaultValue);

    /** 
     * @return The 'placement' of grand totals aka AXISTOTAL, SUBTOTAL, GRANDTOTAL or ALLTOTAL
     */
    BusinessQueryTotalLocationType getTotalLocation();
    
    /**
     * @return determines how totaling should work - Normal or Tree mode.
     */
    BusinessQueryTotalModeType getTotalMode();
    
    //signals that values should be spacially coalesced where null values should be merged upward.
    @SASScope
    void setAxisValuesCoalesced(boolean isCoalesced);
    
    //signals that values should be spacially coalesced where null values should be merged upward.
    @SASScope
    boolean isAxisValuesCoalesced();
    
    /** 
     * @param loaction Sets the placement of grand totals aka AXISTOTAL, SUBTOTAL, GRANDTOTAL or ALLTOTAL
     */    
    void setTotalLocation(BusinessQueryTotalLocationType loaction);
    
    /**
     * Sets the totaling mode, normal totals mode (TOTAL) or as hierarchy totals aka Tree mode (TREE)
     * @param mode
     */
    void setTotalMode(BusinessQueryTotalModeType mode);
    
    /**
     * @throws com.ralnoro.iquery.metadata.MetadataException if Role is invalid or there is no
     *         TotalLabel rule present
     * @see com.ralnoro.iquery.metadata.business.Role#TILED TILED
     * @see com.ralnoro.iquery.metadata.business.Role#AGGREGATED AGGREGATED
     * @see com.ralnoro.iquery.metadata.business.Role#SLICER SLICER
     * @see com.ralnoro.iquery.metadata.business.Role#AXIS AXIS
     */
    void setTotalLabel(String label, Role role, String targetCultureId) throws com.ralnoro.iquery.metadata.MetadataException;

    /**
     * Olap sort criteria are held per Role; a change fires EVENT_SORT_CRITERIA_CHANGED.
     */
    List getSortCriteria(Role role);
    void setSortCriteria(List criteria, Role role) throws MetadataException;

    //returns the rules of the given class that are relevant to this query
    @SASScope
    List getRelevantRules(@Nonnull Class ruleClass);

    @SASScope
    <T extends BusinessRule> List<T> getEffectiveRules(@Nonnull Class<T> ruleClass);
    
    /**
     * @return <code>true</code> if this query is valid as is. False, otherwise
     */
    boolean isValid();
    /**
     * Reasons explaining why isValid returns false; empty when valid.
     */
    List<Reason> getReasonsNotValid();
    @SASScope 
    boolean isPersistable();
    @SASScope 
    List<Reason> getReasonsNotPersistable();
    @SASScope
    Element write(Element parent) throws MetadataException;

    /**
     * Writes the XML representation of this query to the specified element.
     * 
     * @param element The DOM element of query document
     * @param options Pass in a java.util.Map containing the options and their values.
     * @return a map containing additional resources associated with the written query definition.
     */
    @SASScope
    Map write(@Nonnull Element element, Map<QueryWriteOption, Object> options) throws MetadataException;
    
    BusinessModel getBusinessModel();    
    /**
     * Locates the result set produced by the child query with this uid.
     */
    int getResultSetIndex(String childQueryUid);
    EntityInterface getEntity();    
    PromptValuesInterface getPromptValues();
    @SASScope
    <T extends BusinessModelResource> List<T> getQueryResources(@Nonnull Class<T> resourceClass, int flags);
    @SASScope    
    List<DataSource> getEffectiveDataSources() throws MetadataException;
    @SASScope
    List getEffectiveJoinPath() throws MetadataException;
    
    /**
     * Throws MetadataException if the cascade rules cannot be resolved.
     */
    CascadeRuleSet getCascadeRuleSet() throws MetadataException;

    /**
     * Replaces the group list; the effective getters below also cover groups this query inherits.
     */
    void setGroups(List<BusinessGroup> newGroups) throws MetadataException;
    List<BusinessGroup> getEffectiveGroups();
    List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type groupType);
    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject resource, BusinessGroup.Type groupType);
    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject resource);
}
