package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport
{
    /**
     * Holds at most one SelectedItem per DataItem. Position is the output order.
     */
    private List<SelectedItem> selectedItems = new ArrayList<>();               //the items the user selected for the query
    private QueryProperties queryProperties = new QueryProperties();
    /**
     * An empty string is the default. Only a non-null value can be set.
     */
    private String emptyDataFormat = "";
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;

    private String grandTotalRowLabel;
    private String grandTotalColumnLabel;
    private String subTotalRowLabel;
    private String subTotalColumnLabel;

    /**
     * "TOTAL_NONE" is also what getTotalType returns for an unknown role.
     */
    private String totalRowType = "TOTAL_NONE";
    private String totalColumnType = "TOTAL_NONE";

    /**
     * Defaults to true, so repeated axis values are coalesced unless turned off.
     */
    private boolean coalescedIndicator = true;

    private static final Logger _logger = Logger.getLogger(DataSelectionImpl.class);

    /**
     * Returns the sort direction for the specified sort direction role
     *
     * @param businessSortRole The sort direction role. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.
     */
    public BusinessQueryActionType getSortDirection(Role businessSortRole)
    {
        // A role other than COLUMN, ROW or null logs an error and reads as SORT_NONE, without
        // throwing.
        if (businessSortRole == Role.COLUMN) {
            return sortColumnDirection;
        }
        if (businessSortRole == Role.ROW) {
            return sortRowDirection;
        }
        if (businessSortRole == null) {
            return sortColumnDirection;
        }
        if (_logger.isEnabledFor(Level.ERROR)) {
            _logger.error(getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
        }
        return BusinessQueryActionType.SORT_NONE;
    }

    /**
     * Determines the sort direction for the specified sort direction role
     *
     * @param sortDirection The sort direction.
     * @param businessSortRole The sort direction role. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @throws IllegalArgumentException if businessSortRole is an invalid sort criteria
     * @throws MetadataException if sort action not supported or sortDirection is not supported
     */
    public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException
    {
        // The support check comes before the role check. An unsupported direction throws
        // MetadataException even when the role is also invalid.
        if (!isActionSupported(sortDirection)) {  //Determine whether the sort direction action is supported
            throw new MetadataException(getMessageFormatter("BusinessQueryImplSortDirectionNotSupported.txt"));

        }

        // A null role is an alias for COLUMN, both here and in every getter and setter below. Any
        // other role throws, and nothing is stored.
        if (businessSortRole == Role.COLUMN) {
            sortColumnDirection = sortDirection;

        } else if (businessSortRole == Role.ROW) {
            sortRowDirection = sortDirection;

        } else if (businessSortRole == null) {
            sortColumnDirection = sortDirection;

        } else {
            String msg = getMessage("BusinessQueryImplSortCriteriaRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        fireChangeEvent("Olap sort direction has changed");        
    }

    /**
     * Determines the totalType to be used for all result items of the query being modified
     *
     * @param totalingType A valid total type.
     * @param businessTotalRole The axis type the total will be associated with. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     *
     * @throws IllegalArgumentException if the incoming role is not a known role
     * @throws MetadataException if total action is not supported
     */
    public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException
    {
        // Totaling support is checked once for every role and type. The type string itself is
        // stored without validation.
        if (!isActionSupported(BusinessQueryActionType.TOTAL)) {
            throw new MetadataException(getMessageFormatter("BusinessQueryImplTotalingNotSupported.txt"));
        }

        if (businessTotalRole == Role.COLUMN) {
            totalColumnType = totalingType;

        } else if (businessTotalRole == Role.ROW) {
            totalRowType = totalingType;

        } else if (businessTotalRole == null) {
            totalColumnType = totalingType;

        } else {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        fireChangeEvent("The totaling of result items has changed");
    }

    /**
     * Gets the totalType currently being used for all result items on the query that are being modified
     * @param businessTotalRole The axis type to get totaling information from. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @return the total type of the axis, or "TOTAL_NONE" for any other role
     */
    public String getTotalType(Role businessTotalRole)
    {
        // An unknown role reads as "TOTAL_NONE", the same value the fields start with.
        if (businessTotalRole == Role.COLUMN) {
            return totalColumnType;

        } else if (businessTotalRole == Role.ROW) {
            return totalRowType;

        } else if (businessTotalRole == null) {
            return totalColumnType;

        } else {
            return "TOTAL_NONE";
        }
    }

    /**
     * Establishes the label to be used for totals in the query being modified
     * @param totalLabel A valid text string for the total label.
     * @param businessTotalRole The axis type the total will label will be associated with. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @param typeOfTotal One of these recognized total label types:<br>
     *        "SUBTOTAL" - total label will be assigned to all subtotals for the specified role<br>
     *        "GRANDTOTAL" - total label will be assigned to all grand totals for the specified role<br>
     *        "AXISTOTAL" - total label will be assigned to all grand totals for the specified role<br>
     *        "ALLTOTAL" - total label will be assigned to all totals for the specified role.
     * @throws IllegalArgumentException if role or typeOfTotal are invalid
     */
    public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException
    {
        // typeOfTotal must be non-null for every known role, because equals is called on it
        // directly. "AXISTOTAL" is handled exactly like "GRANDTOTAL".
        if (businessTotalRole == Role.COLUMN) {
            // "ALLTOTAL" writes both the grand total and subtotal labels for the axis.
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                subTotalColumnLabel = totalLabel;
            } else {
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

        } else if (businessTotalRole == Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalRowLabel = totalLabel;
                subTotalRowLabel = totalLabel;
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                grandTotalRowLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                subTotalRowLabel = totalLabel;
            } else {
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

        } else if (businessTotalRole == null) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                grandTotalColumnLabel = totalLabel;
                subTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                grandTotalColumnLabel = totalLabel;
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                subTotalColumnLabel = totalLabel;
            } else {
                String msg = getMessage("BusinessQueryImplInvalidTotalLabel.txt");
                _logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

        } else {
            String msg = getMessage("BusinessQueryImplTotalingRoleError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Reached only when a label was actually stored. Every invalid role or type throws before
        // this point.
        fireChangeEvent("The total label of result items has changed");
    }

    /**
     * Establishes the location of all totals on the query being modified
     *
     * @param totalLocation A valid total location. Currently there are only three choices:<br>
     *        BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT<br>
     *        BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT<br>
     *        BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER<br>
     *        If null, TOTAL_ROW_BOTTOM_COLUMN_RIGHT is used.
     *
     * @throws IllegalArgumentException if an invalid location type is passed
     */
    public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException
    {
        // Null is normalised to the default location before validation, so null never raises an
        // exception.
        if (totalLocation == null) {
            totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
        }

        if (totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT) || totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT) || totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER)) {
            // The event fires only on a real change. Setting the current location again is silent.
            // This differs from the other setters here, which always fire.
            if (this.totalLocation != totalLocation) {
                this.totalLocation = totalLocation;
                fireChangeEvent("Placement of totals have changed.");
            }
        } else {
            String msg = getMessage("BusinessQueryImplTotalingLocationError.txt");
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Establishes the mode used for calculations on the query being modified
     * @param totalMode A valid total mode. The default mode is BusinessQueryTotalModeType.VISUAL_VALUES.
     */
    public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException
    {
        // No validation is done and null is stored as given, yet the event always fires.
        this.totalMode = totalMode;
        fireChangeEvent("The totaling mode for query has changed");        
    }

    /**
     * Sets the flag to determine whether or not repeated axis values will be displayed
     * @param coalescedIndicator true/false flag. If true, coalesced repeated values. By default, repeated values are coalesced.
     */
    public void setAxisValuesCoalesced(boolean coalescedIndicator)
    {
        // This setter fires no change event, unlike the other setters. Listeners are not told when
        // coalescing changes.
        this.coalescedIndicator = coalescedIndicator;
    }

    /**
     * Gets the total location applied to all totals in the query being modified
     * @return a total location from the same list as described in setTotalLocation.
     */
    public BusinessQueryTotalLocationType getTotalLocation()
    {
        return totalLocation;
    }

    /**
     * Gets the total mode applied to all totals in the query being modified
     * @return the total mode. The default mode is BusinessQueryTotalModeType.VISUAL_VALUES.
     */
    public BusinessQueryTotalModeType getTotalMode()
    {
        return totalMode;
    }

    /**
     * Gets the total label used for totals in a specific axis
     * @param businessTotalRole The axis type the total label will be associated with. It should be one of the values specified in the {@link com.ralnoro.iquery.metadata.business.Role} class.<br>
     *        Permitted values are <code>Role.COLUMN</code>, <code>Role.ROW</code>, and <code>null</code>.<br>
     *        If null, it is the same as Role.COLUMN.
     * @param typeOfTotal One of these recognized total label types:<br>
     *        "SUBTOTAL" - total label will be queried for all subtotals for the specified role<br>
     *        "GRANDTOTAL" - total label will be queried for all grand totals for the specified role<br>
     *        "AXISTOTAL" - total label will be queried for all grand totals for the specified role<br>
     *        "ALLTOTAL" - total label will be queried for all grand totals for the specified role.
     * @return the label, " " for an unknown total type, or "" for an unknown role
     */
    public String getTotalLabel(Role businessTotalRole, String typeOfTotal)
    {
        // On read, "ALLTOTAL" returns only the grand total label, even though setting it also
        // wrote the subtotal label.
        if (businessTotalRole == Role.COLUMN) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                return getSubTotalColumnLabel();
            } else {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
                }
                // An unknown total type returns a single space, while an unknown role returns an
                // empty string. Callers can tell the two cases apart.
                return " ";
            }

        } else if (businessTotalRole == Role.ROW) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                return getGrandTotalRowLabel();
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                return getGrandTotalRowLabel();
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                return getSubTotalRowLabel();
            } else {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
                }
                return " ";
            }

        } else if (businessTotalRole == null) {
            if (typeOfTotal.equals("ALLTOTAL")) {
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("GRANDTOTAL") || typeOfTotal.equals("AXISTOTAL")) { //Shortcut method for grand total
                return getGrandTotalColumnLabel();
            } else if (typeOfTotal.equals("SUBTOTAL")) {
                return getSubTotalColumnLabel();
            } else {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
                }
                return " ";
            }
        } else {
            return "";
        }
    }

    /**
     * These fall back to the message-bundle default while no label has been set. A null stored
     * through setTotalLabel also brings the default back.
     */
    private String getGrandTotalRowLabel()
    {
        return grandTotalRowLabel != null ? grandTotalRowLabel : getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getGrandTotalColumnLabel()
    {
        return grandTotalColumnLabel != null ? grandTotalColumnLabel : getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getSubTotalRowLabel()
    {
        return subTotalRowLabel != null ? subTotalRowLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    private String getSubTotalColumnLabel()
    {
        return subTotalColumnLabel != null ? subTotalColumnLabel : getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    /**
     * Don't call this method, it is not implemented
     */
    public void setSolveOrderPrecedence(List solveOrderPrecedence)
    {
        // Always throws, whatever the argument, including null.
        String msg = getMessage("DataSelectionImpl.SettingSolveOrderPrecedenceNotImplemented.txt");
        throw new UnsupportedOperationException(msg);
    }

    /**
     * This method will always return an empty list
     */
    public List getSolveOrderPrecedence()
    {
        // A new empty list is returned on each call, so solve order precedence always reads as
        // empty.
        return ListUtils.newList(0);
    }

    /**
     * Gets whether the specified query property is turned on or off
     * @param key The query property to be checked.
     * @return
     *     true - if the property is turned on<br>
     *     false - if the property is turned off or not set
     * @throws IllegalArgumentException if key is null
     */
    public boolean getQueryProperty(BusinessQueryProperty key)
    {
        // An unset property reads as false. A null key is rejected, not treated as unset.
        if (key != null) {
            Boolean value = queryProperties.get(key);
            if (value == null) {
                //no default, just return false
                return false;
            }
            return value.booleanValue();
        }
        throw new IllegalArgumentException(getMessage("BusinessQueryImplkeyNull.txt"));
    }

    /**
     * Helper method for others users of query properties, not for external users
     */
    QueryProperties getQueryProperties(){
        // Returns the live object, not a copy. Changes made through it skip the change events
        // fired by setQueryProperty.
        return queryProperties;
    }
    
    /**
     * Gets all properties associated with the query being modified
     */
    public Map<BusinessQueryProperty, Boolean> getProperties()
    {
        // Whether this map is live or a copy depends on QueryProperties.
        return queryProperties.getProperties();
    }
    
    /**
     * Maps query properties to their action types.
     */
    private static final HashMap propertyToActionType = new HashMap();
    private static final List EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    /**
     * These action lists are static and shared by all instances and subclasses.
     */
    protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS;
    protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS;

    /**
     * Sets a property for this query
     * @param key The property being set
     * @param value True or false flag that turns the property on or off
     * @throws IllegalArgumentException if the key is null
     * @throws MetadataException if the property is not supported
     */
    public void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException
    {
        // The key and support check runs before any state is touched. A refused property leaves
        // queryProperties unchanged.
        setQueryPropertyCheck(key, value);
        // The event fires only when set reports a change. Setting a property to its current value
        // is silent.
        if (queryProperties.set(key, value)) {
            fireChangeEvent("A query property has changed");
        }
    }
    
    /**
     * Checks that the key is not null and that the action for the property is supported.
     */
    protected void setQueryPropertyCheck(BusinessQueryProperty key, boolean value) throws MetadataException 
    {
    
        if (key != null) {
            if (key == BusinessQueryProperty.RETURN_DISTINCT_VALUES && !isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) { //Determine whether the remote return distinct values action is supported
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
            }
            if (key == BusinessQueryProperty.EXCLUDE_EMPTY_DATA && !isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
            }
            if (key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA && !isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt"));
            }

            if (key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION && !isActionSupported(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_INLINE_SETOPERATIONDATASELECTION.txt"));
            }

            if (key == BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS && !isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImplPROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt"));
            }

            if (key == BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED && !isActionSupported(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED)) {
                throw new MetadataException(getMessageFormatter("DataSelectionImpl.PROPERTY_JOIN_PATH_OPIMIZATIONS_DISABLED.NotSupported.txt"));
            }

        } else {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplQueryPropertyNoNull.txt"));
        }
    }

    /**
     * Gets the empty data format for this query
     * @return A formatted representation for empty data. The default string is "" (no characters)
     */
    public String getEmptyDataFormat()
    {
        return emptyDataFormat;
    }

    /**
     * Determines the empty data format for this query
     * @param replacementString A formatted representation for empty data.
     * @throws IllegalArgumentException if replacementString is null
     * @throws MetadataException if not supported
     */
    public void setEmptyDataFormat(String replacementString) throws MetadataException
    {
        // The null check comes before the support check, so a null argument always gives
        // IllegalArgumentException. An empty string is allowed and stored.
        if (replacementString == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplNullEmptyData.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
        }

        emptyDataFormat = replacementString;
        fireChangeEvent("The empty data format has changed");        
    }

    /**
     * Returns a list of events that can cause different results in a data servers return data.
     * Subclasses may override this list.
     */
    protected List getEventsThatCauseQueryDefinitionToChange()
    {
        return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    }

    /**
     * override event firing so we can see if we fired an event that can affect
     * the query's expected results returned from a dataserver
     */
    @Override
    protected void fireChangeEvent(String eventID)
    {
        // The specific event always fires first. A second, general "definition changed" event
        // follows only when the event ID is in the list from
        // getEventsThatCauseQueryDefinitionToChange. The check matches on the exact message
        // string, so changing any fireChangeEvent text here can silently stop that second event.
        super.fireChangeEvent(eventID);

        // Subclasses can override the list, so the set of IDs that trigger a definition change is
        // per class, not per instance.
        List events = getEventsThatCauseQueryDefinitionToChange();
        if (events.contains(eventID)) {
            super.fireChangeEvent("The query's definition has changed and may cause different resultset results since prior to the definition change.");
        }
    }

    // ---------*********---------
    // Begin Results Item methods
    // ---------*********--------- 

    /**
     * Adds a DataItem to the result items.
     * An item already selected for the same DataItem is replaced.
     *
     * @param dataItem The data item added.
     * @param role The role under which to put the dataitem in the result items
     * @throws IllegalArgumentException if a null passed into the method
     * @throws MetadataException if adding result items is not supported
     */
    public void addResultItem(DataItem dataItem, Role role) throws MetadataException
    {
        // Order of steps: validate the argument, check support, add or replace, rebuild caches,
        // then notify. Listeners therefore always see rebuilt caches.
        Utils.ensureNonNullArgument(dataItem);

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        // Only a warning step here. Nothing in this method turns it into a refusal.
        warnOfPotentialIllegalModelUsage(dataItem);
        addDataItemToSelectedItems(dataItem, role);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Adds a list of DataItems to the result items.
     * Items already selected for the same DataItems are replaced.
     *
     * @param dataItems The list of data items
     * @param role The role under which to put the dataitems in the result items
     * @throws IllegalArgumentException if dataItems is null or contains objects that are not data items
     * @throws MetadataException if adding result items is not supported
     */
    public void addResultItems(List dataItems, Role role) throws MetadataException
    {
        //check the list of dataItems
        Utils.ensureNonNullArgument(dataItems);

        //check for multiple types of dataitems
        Class allowedTypes[] = new Class[]{DataItemImpl.class, DataItemReferenceImpl.class};
        // Only DataItemImpl and DataItemReferenceImpl are accepted. The whole list is checked
        // before any item is added, so a bad element leaves the selection unchanged.
        if (!Utils.checkObjectTypes(dataItems, allowedTypes)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplAllObjectsNotDataItem.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        warnOfPotentialIllegalModelUsage(dataItems);

        //add items in the order of the list
        Iterator iterator = dataItems.iterator();
        DataItem dataItem;
        // Items are added in list order. A DataItem repeated within the list ends up as one entry
        // holding the role from its last occurrence. Caches are rebuilt and the event is fired
        // once for the whole batch.
        while (iterator.hasNext()) {
            dataItem = (DataItem) iterator.next();
            addDataItemToSelectedItems(dataItem, role);
        }

        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Puts one SelectedItem per DataItem into the list. If the DataItem is already selected, the
     * new item takes the old slot, so its position is kept. Otherwise it goes at the end. This
     * keeps the rule that no DataItem appears twice in selectedItems.
     */
    private void addDataItemToSelectedItems(DataItem dataItem, Role role)
    {
        SelectedItem newItem = new SelectedItem(dataItem, role);
        // The listener is registered on the new wrapper only. A replaced item is dropped from the
        // list without any listener removal here.
        newItem.addListener(this);
        // -1 means the DataItem is not selected yet. Any other value is the slot to overwrite.
        int index = getIndexOfSelectedItemFor(dataItem);
        if (index != -1) {
            selectedItems.set(index, newItem);
        } else {
            selectedItems.add(newItem);
        }
    }

    /**
     * Returns false if a time measure is selected without a time dimension item, if the time measure
     * has an output role while the time dimension item does not, or if a role lookup fails.
     */
    private boolean checkRelativeTimeMeasure()
    {
        boolean isTimePresent = false;
        boolean isValid = true;
        TimeExpressionMeasure timeExpressionMeasure = null;
        Role role = null;
        Role roleOfTimeMeasure = null;
        DataItem dataItem;
        ExpressionInterface dataItemExpression;

        for (SelectedItem si : selectedItems) {

            dataItem = si.getItem();

            dataItemExpression = dataItem.getExpression();
            // 3 is only a starting value meaning "not a time dimension". Only a value of 0,
            // directly or mapped from 1 below, marks the item as time-related.
            int dimType = 3;
            try {
                // Only usable items count. An unusable time hierarchy neither satisfies the
                // time-dimension requirement nor contributes a role.
                if (dataItem.getReasonsUnusable().size() == 0) {
                    if (dataItemExpression instanceof TimeExpressionMeasure) {
                        timeExpressionMeasure = (TimeExpressionMeasure) dataItemExpression;
                        roleOfTimeMeasure = getResultItemRole(dataItem);
                    } else if (dataItemExpression instanceof OMAHierarchy) { //NOSONAR
                        Dimension omaDimension = ((OMAHierarchy) dataItemExpression).getOwningDimension();
                        dimType = omaDimension.getDimensionType();
                    } else if (dataItemExpression instanceof ResourceAwareStringExpression && !dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
                        dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem, dataItemExpression);
                        // A dimension type of 1 from this lookup is treated the same as 0. Both
                        // mark the item as belonging to a time dimension.
                        if (dimType == 1) {
                            dimType = 0;
                        }
                    }
                    if (dimType == 0) {
                        isTimePresent = true;
                        role = getResultItemRole(dataItem);
                    }
                }
            } catch (MetadataException e) {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataSelectionImplTimeMeasureCheckFailure.txt"), e);
                }
                isValid = false;
                break;
            }

        }
        // With no usable time measure selected, roleOfTimeMeasure stays null and the selection
        // always passes.
        if (isValid && roleOfTimeMeasure != null) {
            // A time measure with no time-dimension item fails outright.
            if (timeExpressionMeasure != null && !isTimePresent) {
                isValid = false;
            } else {
                // When both are present, the time measure may only be in an output role if the
                // time item is too. For example, a time item with no output role plus an
                // output-role time measure gives false. The role compared is that of the last time
                // item in the list.
                if (!Role.isOutputResultRole(this, role) && Role.isOutputResultRole(this, roleOfTimeMeasure)) {
                    isValid = false;
                }
            }

        }
        return isValid;
    }

    /**
     * Inserts a DataItem in the result list at a particular location
     *
     * @param dataItem The data item to be added to the output
     * @param role The role for the column
     * @param index The position of the new column. Must be >= 0. If it is greater than the number of items, the item is added at the end of the list
     * @throws IllegalArgumentException if dataItem is null
     * @throws IllegalArgumentException if index < 0
     * @throws MetadataException if adding result items is not supported or dataItem already exists in the list
     */
    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException
    {
        //check passed parameters
        if (dataItem == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }

        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        // The new SelectedItem gets its listener inside insertSelectedItemAt, and only once it is
        // inserted.
        SelectedItem selectedItem = new SelectedItem(dataItem, role);

        insertSelectedItemAt(selectedItem, index);
    }

    /**
     * Inserts a SelectItem in the result list at a particular location
     *
     * @param item - the SelectedItem
     * @param index - The position of the new column. Must be >= 0. If it is greater than the number of items, the item is added at the end of the list
     * @throws IllegalArgumentException if item is null
     * @throws IllegalArgumentException if index < 0
     * @throws MetadataException if dataItem already exists in the list 
     * @throws MetadataException if adding result items is not supported
     */
    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException
    {
        //check passed parameters
        if (item == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }

        if (index < 0) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplIndexValueZero.txt"));
        }

        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        
        DataItem dataItem = item.getItem(); 
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        // Unlike addResultItem, this path refuses duplicates. A DataItem that is already selected
        // raises MetadataException instead of being replaced.
        if ( indexOf == -1 ) {
        	int numOfItems = selectedItems.size(); 

        	// An index equal to the current size appends. A larger index is clamped to the end, so
        	// it never throws IndexOutOfBoundsException. For example, size 3 with index 7 puts the
        	// item at position 3.
        	if (index <= numOfItems) {
        		selectedItems.add(index, item);
        	} else {
        		selectedItems.add(item);
        	}

        	// The listener, cache rebuild and change event happen only after the item is actually
        	// in the list. The duplicate path changes nothing and fires nothing.
        	item.addListener(this);
        	rebuildCachedItems();
        	fireChangeEvent("The list of result items has changed");
        } else {
        	throw
        	new MetadataException(
        			getMessageFormatter(
        					 "BusinessQueryImplDataItemExist.fmt.txt"
        					,new Object[] {dataItem.getIdentityString()}
        ));
        }
    }

    /**
     * Remove the DataItem from the result items if it exists
     * @param dataItem
     * @throws MetadataException if result items are not supported
     * @throws IllegalArgumentException if dataItem is null
     */
    public void removeResultItem(DataItem dataItem) throws MetadataException
    {
        Utils.ensureNonNullArgument(dataItem);
        // The support check reuses the add message, so removal being unsupported reports the
        // add-not-enabled text.
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        // A DataItem that is not selected is not an error. The rebuild and change event still
        // happen.
        removeSelectedItem(dataItem);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

}
