package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.DataItemContainerExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.List;

/** 
 * A DataItem represents an item within the business model.
 * The data item has an attached expression object as well
 * as a list of actions it supports
 */
@SASScope("ALL")
@SubjectToChange
public interface DataItem extends DataItemContainerExpression, BusinessItem, ModelItemWithIdentity, LocalizableModelObject, AssociationItem
{
   /**
    * The data item's supported actions changed. listeners listen to a 
    * property name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_SUPPORTED_ACTIONS_CHANGED = "The data item's supported actions changed.";

   /**
    * The data item's aggregation type changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_AGGREGATION_TYPE_CHANGED = "The data item's aggregation type changed.";

   /**
    * The data item's list of supported/enabled aggregation types changed. 
    * listeners listen to a property name constant change by the administrator.
    *  Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_AGGREGATION_TYPES_SUPPORTED_CHANGED = "The data item's list of supported/enabled aggregation types changed.";

   /**
    * The data item's extended type changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_EXTENDED_TYPE_CHANGED = "The data item's extended type changed.";
   
   /**
    * The data item's expression changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_EXPRESSION_CHANGED = "The data item's expression changed.";

   /**
    * The data item's format changed. listeners listen to a property name 
    * constant change by the administrator. Parameters: none.
    */
    @SASScope("ALL")
    @SubjectToChange
   public static final String EVENT_DATA_ITEM_FORMAT_CHANGED = "The data item's format changed.";

   /**
    * The data item's sort criteria changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_SORT_CRITERIA_CHANGED = "The data item's sort criteria changed.";

   /**
    * The data item's sort direction changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_SORT_DIRECTION_CHANGED = "The data item's sort direction changed.";
   /**
    * The data item's sort formatting changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_SORT_FORMATTING_CHANGED = "The data item's sort formatting changed.";
   /**
    * The data item's gorup formatting changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_GROUP_FORMATTING_CHANGED = "The data item's gorup formatting changed.";
   /**
    * The data item's steps changed. listeners listen to a property name 
    * constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_STEPS_CHANGED = "The data item's steps changed.";
   /**
    * The data item's usage changed. listeners listen to a property name 
    * constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_USAGE_CHANGED = "The data item's usage changed.";
   
   /**
    * The data item's lookup type changed
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_LOOKUP_TYPE_CHANGED = "The data item's lookup type changed.";

   /**
    * The data items resultset id has changed.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_RESULT_SET_ID_CHANGED = "The data item's resultset ID has changed.";
   
   /** This data item's attribute "formatting forced" has changed.*/
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_FORMATTING_FORCED_CHANGED = "This data item's attribute \"formatting forced\" has changed.";

   /**
    * The data item's list of member properties changed. listeners listen to a 
    * property name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_MEMBER_PROPERTIES_CHANGED = "The data item's list of member properties has changed.";
   
   /**
    * The data item's starting level changed. listeners listen to a property 
    * name constant change by the administrator. Parameters: none.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_STARTING_LEVEL_CHANGED = "The data item's starting level has changed.";
   
   /**
    * Fired when the starting level name changes. This is separate from
    * EVENT_DATA_ITEM_STARTING_LEVEL_CHANGED, which is fired for the Level object, so listeners
    * interested in both must register for both strings.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String EVENT_DATA_ITEM_STARTING_LEVEL_NAME_CHANGED = "The data item's starting level name has changed.";
   
   /**
    * If there is no member level name, and there is a member IDENTIFIER
    * property, then use an artificial member level name for it.
    */
   @SASScope("ALL")
   @SubjectToChange
   public static final String DEFAULT_MEMBER_LEVEL_NAME = "SAS_BIQ_DefaultMemberLevelName";
   
   /**
    * Get a list of valid actions that this data item should or can support
    * @return list of valid actions
    */
   @SASScope("ALL")
   @SubjectToChange
   public List getValidActions();
   
   /**
    * Gets the list of supported actions for this dataItem.
    * @return list of DataItemActionType
    */
   @SASScope("ALL")
   @SubjectToChange
   public List getSupportedActionsList();

   /**
    * Whether or not this dataItem supports the given DataItemActionType
    * @param action action type to check
    * @return true if action is supported, false otherwise
    */
   @SASScope("ALL")
   @SubjectToChange
   public boolean isActionSupported( DataItemActionType action );
   
   /**
    * Adds / removes support for the given action type
    * @param action the action to add/remove
    * @param shouldSupport true to support, false to not support
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setActionSupported( DataItemActionType action, boolean shouldSupport ) throws MetadataException;
   
   /**
    * Set the direction that this data item will be sorted
    * @param sortDirection sort direction, should be either DataItemActionType.SORT_ASCENDING or DataItemActionType.SORT_DESCENDING
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setSortDirection( DataItemActionType sortDirection ) throws MetadataException;
   
   /**
    * Gets the direction that this data item will be sorted.  Can be null.
    * @return direction that this data item will be sorted, as a DataItemActionType
    */
   @SASScope("ALL")
   @SubjectToChange
   public DataItemActionType getSortDirection();
   
   /**
    * Sets the sort criteria - sets which data items this data item should be sorted on
    * @param sortCriteria list of dataItems
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setSortCriteria( List sortCriteria ) throws MetadataException;
   
   /**
    * Gets the list of data items to sort on.  If there are not sort cirteria specified for an
    * item, then the result may be empty.  
    * @return List of sort criteria.  l never be null, but may be an empty list.
    */
   @SASScope("ALL")
   @SubjectToChange
   public List getSortCriteria();
   
   /**
    * Gets the usage for this item.
    * @return the primary action for the data item if one has been set, or null if one has not been set.
    */
   @SASScope("ALL")
   @SubjectToChange
   public DataItemActionType getUsage();
   
   /**
    * Sets this data item's usage.  This will also notify that usage has changed (after notifying that actions supported
    * has changed)
    * @param usage action type to set for this data item as its primary action.
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setUsage(  DataItemActionType usage  ) throws MetadataException;

   /**
    * Gets the aggregate type.
    * @return aggregate type for this item.  Returns null if aggregate type has not been set.
    */
   @SASScope("ALL")
   @SubjectToChange
   public Function getAggregationType();
   
   /**
    * Sets the current aggregation type for this data item.
    * @param aggregationType aggregationType to set.
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setAggregationType( Function aggregationType ) throws MetadataException;

   /**
    * Gets the aggregate types possible for this data item.
    * @return list of aggregate types being used.
    */
   @SASScope("ALL")
   @SubjectToChange
   public List getValidAggregationTypes();
   
   /**
    * Sets which member properties can be shown for this item.
    * @param memberProperties A List of MemberProperty objects to set.
    * @see getMemberProperties()
    */
   @SASScope("ALL")
   @SubjectToChange
   void setMemberProperties( List memberProperties ) throws MetadataException;
   
   /**
    * Returns which member properties can be shown for this item.
    * @return A List of MemberProperty objects. If this dataItem is
    * not of level hierarchy, return null. Some providers answer 
    * this question by looking for a member identifier property in
    * the given set of member properties, and others don't.
    */
   @SASScope("ALL")
   @SubjectToChange
   List getMemberProperties() throws MetadataException;
   
   /**
    * Sets the starting level.
    * @param startingLevel A Level object. If this arrived by merger
    * with the physical data item, make sure to use the FQN addressing.
    */
   @SASScope("ALL")
   @SubjectToChange
   void setStartingLevel( Level startingLevel ) throws MetadataException;
   
   /**
    * Sets the starting level by name rather than by Level object. It pairs with
    * getStartingLevelName and with EVENT_DATA_ITEM_STARTING_LEVEL_NAME_CHANGED.
    */
   @SASScope("ALL")
   @SubjectToChange
   void setStartingLevelName( String startingLevelName ) throws MetadataException;

   /**
    * Returns the starting level.
    * @return A Level object. Can be relative or FQN.
    */
   @SASScope("ALL")
   @SubjectToChange
   Level getStartingLevel() throws MetadataException;

   /**
    * Returns the starting level as a name. It is the counterpart of setStartingLevelName and may
    * throw MetadataException, as getStartingLevel does.
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getStartingLevelName() throws MetadataException;

   /**
    * Gets a list of supported aggregate types for this data item.
    * @return list of supported aggregate types being used.
    */
   @SASScope("ALL")
   @SubjectToChange
   public List getSupportedAggregationTypesList();

   /**
    * Adds / removes support for the given aggregate type
    * @param aggregationType aggregation type to be added/removed
    * @param shouldSupport boolean -- set true to add and support aggType.
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setAggregationTypeSupported( Function aggregationType,boolean shouldSupport ) throws MetadataException;

   /**
    * Whether or not this dataItem supports the given aggregation type
    * @param aggregationType type to check
    * @return true if aggregate type is supported, false otherwise
    */
   @SASScope("ALL")
   @SubjectToChange
   public boolean isAggregationTypeSupported( Function aggregationType );

   /**
    * Sets this data item's expression.
    * @param expr the new expression
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setExpression( ExpressionInterface expr ) throws MetadataException;

   /**
    * The expression for this DataItem 
    * @return An ExpressionInterface object
    */
   @SASScope("ALL")
   @SubjectToChange
   public ExpressionInterface getExpression();
   
   /** Return the structure's rootDataType.*/
   @SASScope("ALL")
   @SubjectToChange
   public StructureOfDataItem getStructure();

    /**
     * The format for this DataItem
     * @return A String
     */
    @SASScope("ALL")
    @SubjectToChange
   	public String getFormat();

    /**
     * Sets the format for this DataItem.
     * @param format
     * @throws MetadataException
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setFormat( String format ) throws MetadataException;

    /**
     * Whether the given format is valid for this DataItem.
     * @param format format to check
     * @return true if the format is valid, false otherwise
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isValidFormat(String format);
    
   /**
    * The DataItem's lookup type
    * @param lookup The lookup type for this DataItem
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setLookupType( Lookup lookup ) throws MetadataException;

   /**
    * The DataItem's lookup type
    * @return The lookup type for this DataItem
    */
   @SASScope("ALL")
   @SubjectToChange
   public Lookup getLookupType();

   /**
    * Does this DataItem have a 'non-null and non--empty' expression.
    * @return <code>true</code> if this item has an expression, and if the expression is
    * not empty (empty expressions, such that have no data items will return <code>false</code>
    */
   @SASScope("ALL")
   @SubjectToChange
   public boolean isCalculatedItem();
   
   /** 
    * Get the result set ID for this data item.  The result set
    * ID associates data items to resolved dimensions, and must
    * be set to all data items of an expression that share one 
    * context.
    * @return A String representing the result set ID.
    */   
   @SASScope("ALL")
   @SubjectToChange
   public String getResultSetID();

   /** 
    * Sets the data item's result set ID. 
    * @param resultSetID representing the result set ID.
    */
   @SASScope("ALL")
   @SubjectToChange
   public void setResultSetID( String resultSetID ) throws MetadataException;
   
   /** Sets the label for this data item. 
     * @param newLabel new label for data item.
     */
   @SASScope("ALL")
   @SubjectToChange
   public void setLabel( String newLabel ) throws MetadataException;
      
   /**
    * Returns the invalid reasons that this label is not valid when being 
    * used as the label for the specified dataItem. Note that an expression 
    * must be set on the data item before calling this method.
    * @param newName requested name to use as the label
    * @return List of invalid reasons. Null if a label is OK.
    * @see setLabel()
    */
    @SASScope("ALL")
    @SubjectToChange
    public List getReasonsLabelNotValid( String newName ) throws MetadataException;

    /**
     * Sets the "formatting forced" flag. When true, formatting can be changed
     * even if the data item has a single result expression.
     * @throws MetadataException
     */
    @SASScope
    public void setFormattingForced( boolean trueOrFalse ) throws MetadataException;

    /** Gets the flag as set. If false-formatting expected to be disabled if the expression is a single data item, and true otherwise.*/
    @SASScope
    public boolean isFormattingForced();


    /** Get the extended type.The extended type is already used for data items built off from stored process parameters (where the type is extended for actual types -- variable, list, table).*/	
    @SASScope
    public DataItemExtendedType getExtendedType();

    /** Set the extended type.*/
    @SASScope
    public void setExtendedType( DataItemExtendedType extendedType ) throws MetadataException;	   

    /**
     * Retuns either Expression.RESULT_EXPR, Expression.PROCEDURAL_EXPR. 
     * Returns Expression.PL_SQL_EXPR, if the expression is the result of parsing 
     * the expression of a filter item goes through parsing with pl-sql 
     * expression type.
     */
    @SASScope
    public int getExpressionTypeIgnoringFormattingForced();

    /**
     * Sets the current group formatting of a DataItem to either Action type LEVEL_MEMBER or Action type LABEL
     * @param formatting should be set to either LEVEL_MEMBER or LABEL
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setGroupFormatting( DataItemActionType formatting ) throws MetadataException;
    
    /**
     * Returns the current group formatting of a DataItem. A DataItem has a default formatting of LABEL (ie plain text)
     * @return the current formatting of the DataItem.
     */
    @SASScope("ALL")
    @SubjectToChange
    public DataItemActionType getGroupFormatting() throws MetadataException;

    /**
     * This sets the Sort Formatting of a DataItem. Sort formatting can be either LABEL or VALUE.
     * @param formatting the sort formatting, either LABEL or VALUE.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setSortFormatting( DataItemActionType formatting ) throws MetadataException;
    
    /**
     * Returns the current sort formatting of a DataItem. A DataItem has a default sort formatting of VALUE.
     * @return the current formatting of the DataItem.
     */
    @SASScope("ALL")
    @SubjectToChange
    public DataItemActionType getSortFormatting() throws MetadataException;

   
    /**
     * Adds a step to the end of this data item's steps.
     * @param step the step to add.
     */
    @SASScope("ALL")
    public void addStep(StepInterface step) throws MetadataException;

    /**
     * Returns the step at a position, or null if there is none.
     * @param stepNumber the position of the step.
     * @return the step.
     */
    @SASScope("ALL")
    public StepInterface getStep(int stepNumber);

    /**
     * Returns a copy of this data item's steps.
     * @return the list of steps.
     */
    @SASScope("ALL")
    public List getSteps();

    /**
     * Returns a copy of this data item's steps.
     * @param includeBaseDataItems true to include the steps of the base data items.
     * @return the list of steps.
     */
    @SASScope("ALL")
    public List getSteps(boolean includeBaseDataItems);

    /**
     * Replaces this data item's steps.
     * @param inputSteps the new steps.
     */
    @SASScope("ALL")
    public void setSteps(List inputSteps) throws MetadataException;

    /**
     * Removes the step at a position.
     * @param stepNumber the position of the step.
     */
    @SASScope("ALL")
    public void removeStep(int stepNumber);

    /**
     * @return true if this data item has steps.
     */
    @SASScope("ALL")
    public boolean hasSteps();

}
