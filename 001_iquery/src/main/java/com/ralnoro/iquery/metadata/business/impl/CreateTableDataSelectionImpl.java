/*
 * Presents a Create Table action as a data selection by wrapping an existing DataSelection and
 * adding its own table settings: ID, name, view and DBMS-temporary flags, target relational
 * schema, and commands to run before and after creation. Those settings live in this object, and
 * each setter fires a change event through AbstractBase's fireChangeEvent. Nearly all query and
 * model calls are forwarded unchanged to the wrapped selection. The constructor registers this
 * object as a listener on the wrapped selection, and propertyChange re-fires its changes as this
 * object's own event. dispose removes that listener, clears the references and unregisters from
 * CancelQuerySupport, so the delegating methods must not be called afterwards; XML reading and
 * writing throw UnsupportedOperationException.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;

/**
 * <b>Implementation</b>
 * <p>
 * CreateTableDataSelectionImpl represents a Create Table action using an existing table or query as foundation.
 * </p>
 * CreateTableDataSelection extends DataSelection.
 * </p>
 */
public class CreateTableDataSelectionImpl extends AbstractBase
        implements CreateTableDataSelection, DataSelection, CancelQuerySupport.CancellableQuery
{
	// Constants.
	public static final String EVENT_ID_CHANGED = "id changed";
	/**
	 * Event names handed to fireChangeEvent by the setters below, one name per property; listeners
	 * can tell which setting changed by comparing against these constants.
	 */
	public static final String EVENT_NAME_CHANGED = "name changed";
	public static final String EVENT_IS_VIEW_CHANGED = "is view changed";
	public static final String EVENT_IS_TEMPORARY_CHANGED = "is temporary changed";
	public static final String EVENT_DATA_SELECTION_CHANGED = "data selection changed";
	public static final String EVENT_SCHEMA_CHANGED = "schema changed";
	public static final String EVENT_PRE_PROCESSING_CHANGED = "pre processing changed";
	public static final String EVENT_POST_PROCESSING_CHANGED = "post processing changed";
	public static final String EVENT_REQUIRED_DATASOURCES_CHANGED = "required datasources changed";

	public static final String EVENT_COALESCED_CHANGED = "coalesec state changed";
	public static final String EVENT_TOTAL_LOCATION_CHANGED = "Placement of inserted totals changed.";

// Fields.
	/** the id for this data selection - uniquely identifies it. **/
	private String _id;
	
	/** the Name of this data selection, e.g. "CustsInEurope". **/
	private String _name;
	
	/** Flag to indicate whether data slection should create a view, not a table. **/
	private boolean _isView;

	/** Flag to indicate whether to create a temp table **/
	private boolean _isDBMSTemp;

	/** The underlying data selection to which most calls are delegated. **/
	private DataSelection _dataSelection;

	/** A reference to the Relational Schema for creation of the table. **/
	private RelationalSchema _schema;
	
	/** A command that will be executed prior to table creation (within the same session). **/
	private String _preProcessingCommand;

	/** A command that will be executed following table creation (within the same session). **/
	private String _postProcessingCommand;
	
	// Flag to indicate whether this object has been disposed.
	private boolean _disposed = false;
	
	/**
	 * Minimal constructor for CreateTableDataSelection.
	 * @param dataSelection The dataselection, upon which the CTT dialog is launched, and based upon which the underlying
	 * implementation may reference for initialization.
	 */
	public CreateTableDataSelectionImpl(DataSelection dataSelection)
	{
		// The reference is stored first so that the listener registration below and every later
		// delegating method use the same object.
		_dataSelection = dataSelection;
		
		// if_dataSelection is not null, add a Properties Listener
		if (_dataSelection != null)
		{
			// Registering here is what lets propertyChange see changes made to the wrapped
			// selection; dispose undoes this registration. With a null selection no listener is
			// added, and the delegating methods then have nothing to forward to.
			_dataSelection.addListener(this);
		}
	}
	
   	/**
     * Retrieve the class name of the query strategy to execute this data selection.
     * @return the strategy class name.
 	 */
	public String retrieveStrategyClassName()
	{
		// The strategy name is a fixed string, independent of the wrapped selection and of the
		// view or temporary flags, so every create-table selection runs through the relational
		// strategy.
		String strategyClassName = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
		
		return strategyClassName;
	}
	
	/**
	 * Assign an intra-model ID to this CreateTableDataSelection.
	 */
	public void setID(String id) throws MetadataException 
	{
		// The field is assigned before the event fires, so a listener that calls getID while
		// handling the event sees the new value. No uniqueness or legality check happens here;
		// isIntraModelIDInUse and isLegalID are separate calls on the wrapped selection.
		_id = id;
		
		fireChangeEvent(EVENT_ID_CHANGED);
	}

    /**
     * Return the ID for this Create Table Data Selection.
     */
	public String getID() 
	{
		// Returns null until setID has been called; getIdentityString embeds this value.
		return _id;
	}
    
    /**
     * getName returns the Name of this CreateTableDataSelection.
     */
    public String getName() 
    {
    	// Null until setName is called; unlike getLabel, this comes from the wrapper and not from
    	// the wrapped selection.
    	return _name;
    }
    
    /**
     * setName sets the Name of this CreateTableDataSelection.
     */
    public void setName(String name) throws MetadataException
    {
    	// Stored before firing, for the same reason as setID; any string, including null, is
    	// accepted.
    	_name = name;
    	
    	fireChangeEvent(EVENT_NAME_CHANGED);
    }
    
    /**
     * isTemporary returns whether this CreateTableDataSelection is a DBMS Temporary Table.
     */
    public boolean isTemporary()
    {
    	// Defaults to false until setIsTemporary is called.
    	return _isDBMSTemp;
    }
    
    /**
     * setIsTemporary sets whether to treat this CreateTableDataSelection as temporary.
     */
    public void setIsTemporary(boolean temporary)
    {
    	// The temporary and view flags are independent fields; setting one leaves the other
    	// unchanged, so callers decide how both true should be handled.
    	_isDBMSTemp = temporary;
    	
    	fireChangeEvent(EVENT_IS_TEMPORARY_CHANGED);
    }

    /**
     * isView returns whether this CreateTableDataSelection is a view on the DBMS Server.
     */
    public boolean isView()
    {
    	// Defaults to false until setIsView is called.
    	return _isView;
    }
    
    /**
     * setIsView sets whether to treat this CreateTableDataSelection as a view.
     */
    public void setIsView(boolean view)
    {
    	// Fires EVENT_IS_VIEW_CHANGED even when the new value equals the old one, because no
    	// comparison is made.
    	_isView = view;
    	
    	fireChangeEvent(EVENT_IS_VIEW_CHANGED);
    }
    
    /**
     * getDataSelection returns the underlying DataSelection object for this CreateTableDataSelection.
     */
    public DataSelection getDataSelection() 
    {
    	// This is the same object that the delegating methods forward to; it is null after
    	// dispose.
    	return _dataSelection;
    }
    
    /**
     * getRelationalSchemaForCreation returns the RelationalSchema to use for this table creation.
     */
    public RelationalSchema getRelationalSchemaForCreation()
    {
    	// Null until setRelationalSchemaForCreation is called, and null again after dispose.
    	return _schema;
    }
    
    /**
     * setRelationalSchemaForCreation sets the Relational Schema for this CreateTableDataSelection.
     */
    public void setRelationalSchemaForCreation(RelationalSchema schema) throws MetadataException
    {
    	// The schema stored here is the one accumulateDirectlyReferencedItemsInDownwardDefinition
    	// reports as a directly referenced item.
    	_schema = schema;
    	
    	fireChangeEvent(EVENT_SCHEMA_CHANGED);
    }
    
	/**
	 * getPreProcessingCommand() returns the command/statement(s) to be executed within the same session 
	 * *prior* to creating the underlying table.
	 */
	public String getPreProcessingCommand()
	{
		// Returns the raw stored text, or null when no pre-processing command has been set.
		return _preProcessingCommand;
	}
	
	/**
	 * setPreProcessingCommand sets the command to be executed for this CreateTableDataSelection within the same session *prior* to actual table creation.
	 * @param command The command to execute.
	 * @throws MetadataException
	 */
	public void setPreProcessingCommand(String command) throws MetadataException
	{
		// The text is stored as given, with no parsing or validation; an event fires on every
		// call.
		_preProcessingCommand = command;
		
		fireChangeEvent(EVENT_PRE_PROCESSING_CHANGED);
	}

	/**
	 * getPostProcessingCommand returns the command/statement(s) to be executed within the same session
	 * *following* creating the underlying table.
	 */
	public String getPostProcessingCommand()
	{
		// Returns the raw stored text, or null when no post-processing command has been set.
		return _postProcessingCommand;
	}
	
	/**
	 * setPostProcessingCommand sets the command to be executed for this CreateTableDataSelection within the same session *following* actual table creation.
	 * @param command The command to execute.
	 * @throws MetadataException
	 */
	public void setPostProcessingCommand(String command) throws MetadataException
	{
		// Stored as given and followed by EVENT_POST_PROCESSING_CHANGED, mirroring
		// setPreProcessingCommand.
		_postProcessingCommand = command;
		
		fireChangeEvent(EVENT_POST_PROCESSING_CHANGED);
	}

	////////////////////////////////////////////////////////
	// Event Handling from PropertiesListener
	////////////////////////////////////////////////////////
	
	/** 
	 * This PropertyChangeListener propagates property changes of the underlying DataSelection.
	 */
	public void propertyChange(PropertyChangeEvent event)
    {
		// the object that changed.
		Object objThatChanged = event.getSource();
		
		// Only an event whose source is the identical wrapped object, compared by reference, is
		// re-fired, and under a generic message rather than EVENT_DATA_SELECTION_CHANGED. Events
		// from any other source, or with no source, are dropped.
		if (objThatChanged != null)
		{
			// Check for changes to the underlying DataSelection.
			if (objThatChanged == _dataSelection)
			{
				// propagate event.
				fireChangeEvent("An object referenced by the BusinessQuery has changed");
			}
		}
    }
	
	/////////////////////////////////////////////////////////////////////////
	// AbstractModel Elements.
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds the directly referenced RelationalSchema to the given list.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		// add RelationalSchema to list.
		intoList.add(_schema);
	}

	/**
	 * The superclass's models are gathered first, so the wrapped selection is added after anything
	 * inherited.
	 */
	@Override
	protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList)
	{
		super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
		
		// add DataSelection to list.
		intoList.add(_dataSelection);
    }

	public void replaceDirectReferences(Object oldObject, Object newObject) 
	{
		
	}

   protected void resolveExternalObjects(ReadingContext readingContext) throws MetadataException
   {

   }
    
   /**
    * This object cannot be serialized: writeDefinition and both write overloads throw
    * UnsupportedOperationException instead of producing XML.
    */
   protected void writeDefinition(Element thisElement, WritingContext writingContext) 
	throws MetadataException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Reading a definition back is likewise unsupported, so instances exist only through the
	 * constructor.
	 */
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
		throws MetadataException 
	{
		throw new UnsupportedOperationException();
	}

 public Element write(Element root) throws MetadataException 
{
	throw new UnsupportedOperationException();
}

public Map write(Element input, Map<QueryWriteOption, Object> options) throws MetadataException 
{
	throw new UnsupportedOperationException();
}

/////////////////////////////////////////////////////////////
// BusinessQueryItf/DataSelection Methods.
// 
// Most of the methods below delegate to the underlying DataSelection.
/////////////////////////////////////////////////////////////
public void addResultItem(DataItem dataItem,
		Role role) throws MetadataException 
{
	// Result items are held by the wrapped selection, so they are visible through
	// getDataSelection; this wrapper keeps no copy.
	_dataSelection.addResultItem(dataItem, role);
}

public void addResultItems(List dataItems, Role withThisRole)
throws MetadataException 
	{
		// The whole list and role go to the wrapped selection unchanged; any per-item checks
		// happen there.
		_dataSelection.addResultItems(dataItems, withThisRole);
	}

public void addStep(StepInterface step, Role role) throws MetadataException
{
	// Steps are stored per role on the wrapped selection, and getStep, getSteps, removeStep and
	// setSteps read and change that same store.
	_dataSelection.addStep(step, role);
}

public DataSelection copy() throws MetadataException {
	// The copy is made from the wrapped selection alone, so the result is a plain DataSelection
	// without this wrapper's name, ID, flags, schema or commands.
	return _dataSelection.copy();

}

public BusinessModel getBusinessModel() {
	return _dataSelection.getBusinessModel();
}

public List getEffectiveFilters() {
	return _dataSelection.getEffectiveFilters();
}

public List getEffectiveResultItems() {
	return _dataSelection.getEffectiveResultItems();
}

/**
 * The requested rule type passes straight through, so the returned list's element type matches the
 * argument.
 */
public <T extends BusinessRule> List<T> getEffectiveRules(@Nonnull Class<T> type) {
	return _dataSelection.getEffectiveRules(type);
}

public List getEffectiveSortOrderPrecedence() {
	return _dataSelection.getEffectiveSortOrderPrecedence();
}

/**
 * The empty-data format belongs to the wrapped selection; setEmptyDataFormat changes that same
 * value.
 */
public String getEmptyDataFormat() {
	return _dataSelection.getEmptyDataFormat();
}

public EntityInterface getEntity() {
	return _dataSelection.getEntity();
}

public PromptValuesInterface getPromptValues() {
	return _dataSelection.getPromptValues();
}

public List getFilters() {
	return _dataSelection.getFilters();
}

public StructureOfData getInputStructure() {
	return _dataSelection.getInputStructure();
}

public DataSelection getParentDataSelection() {
	return _dataSelection.getParentDataSelection();
}

public BusinessQuery getParentQuery() {
	return _dataSelection.getParentQuery();
}

/**
 * Query properties are boolean flags kept on the wrapped selection; setQueryProperty writes the
 * same store.
 */
public boolean getQueryProperty(BusinessQueryProperty key) {
	return _dataSelection.getQueryProperty(key);
}

public List<Reason> getReasonsNotPersistable()
{
	// Persistability and validity are judged entirely by the wrapped selection; the create-table
	// settings held here are not checked.
	return _dataSelection.getReasonsNotPersistable();
}

public List<Reason> getReasonsNotValid() {
	return _dataSelection.getReasonsNotValid();
}

public BusinessModelReferenceInfo getReferenceInfo() {
	return _dataSelection.getReferenceInfo();
}

/**
 * The Class argument is raw here, unlike getEffectiveRules, so the returned list is untyped.
 */
public List getRelevantRules(@Nonnull Class type) {
	return _dataSelection.getRelevantRules(type);
}

/**
 * requirements is passed through unchanged, and its meaning is defined by the wrapped selection.
 */
public <T extends BusinessModelResource> List<T> getQueryResources(@Nonnull Class<T> type, int requirements)
{
	return _dataSelection.getQueryResources(type, requirements);
}


public List getResources(Class type, int requirements)
{
	return _dataSelection.getResources(type, requirements);
}


/**
 * Roles are looked up on the wrapped selection, so an item unknown there produces whatever that
 * lookup returns or throws.
 */
public Role getResultItemRole(DataItem dataItem) throws MetadataException {
	return _dataSelection.getResultItemRole(dataItem);
}

public List getResultItems() {
	return _dataSelection.getResultItems();
}

public List getSelectedItems() {
    return _dataSelection.getSelectedItems();
}

public List getResultItems(Role withThisRole) throws MetadataException 
{
	return _dataSelection.getResultItems(withThisRole);
}

public List getSelectedItems(Role withThisRole) throws MetadataException 
{
	return _dataSelection.getSelectedItems(withThisRole);
}

/**
 * Returns the wrapped selection's index for the given data item ID.
 */
public int getResultSetIndex(String dataItemID) {
	return _dataSelection.getResultSetIndex(dataItemID);
}

public List getSolveOrderPrecedence() {
	return _dataSelection.getSolveOrderPrecedence();
}

public List getSortCriteria(Role role) {
	return _dataSelection.getSortCriteria(role);
}

public BusinessQueryActionType getSortDirection(Role role) {
	return _dataSelection.getSortDirection(role);
}

public List getSortItems() {
	return _dataSelection.getSortItems();
}

public List getSortOrderPrecedence() {
	return _dataSelection.getSortOrderPrecedence();
}

/**
 * Step indexes are interpreted by the wrapped selection; this method does no range check.
 */
public StepInterface getStep(int i, Role role) { return _dataSelection.getStep(i, role); }

public List<StepInterface> getSteps(Role role) { return _dataSelection.getSteps(role); }

public String getTotalLabel(Role role, String idref) {
	return _dataSelection.getTotalLabel(role, idref);
}

/**
 * Total placement and mode are both held by the wrapped selection; the matching setters below
 * forward to it as well.
 */
public BusinessQueryTotalLocationType getTotalLocation()
{
	return _dataSelection.getTotalLocation();
}

public BusinessQueryTotalModeType getTotalMode()
{
	return _dataSelection.getTotalMode();
}

public String getTotalType(Role role) {
	return _dataSelection.getTotalType(role);
}

public List getValidActions() {
	return _dataSelection.getValidActions();
}

/**
 * Initialization is applied to the wrapped selection only; this wrapper's own fields are not
 * reset.
 */
public void initialize(BusinessModel baseModel) {
	_dataSelection.initialize(baseModel);
}

/**
 * Both insertNewChild overloads return the child created by the wrapped selection, so the new
 * child sits under that selection and not under this wrapper.
 */
public LookThroughDataSelection insertNewChild(List existingChildren) throws MetadataException {
	return _dataSelection.insertNewChild(existingChildren);
}

public LookThroughDataSelection insertNewChild(LookThroughDataSelection existingChild) throws MetadataException {
	return _dataSelection.insertNewChild(existingChild);
}

public void insertResultItemsAt(DataItem dataItem, Role role,
		int index) throws MetadataException {
	// The index is passed through unchanged, so any bounds check happens in the wrapped selection.
	_dataSelection.insertResultItemsAt(dataItem, role, index);

}

public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
    _dataSelection.insertSelectedItemAt(item, index);
}

public boolean isActionSupported(BusinessQueryActionType type) {
	return _dataSelection.isActionSupported(type);
}

public boolean isValid() {
	return _dataSelection.isValid();
}

/**
 * Removal and collapse are carried out on the wrapped selection's tree.
 */
public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {
	_dataSelection.removeChildAndCollapse(child);

}

public void removeResultItem(DataItem dataItem) throws MetadataException {
	_dataSelection.removeResultItem(dataItem);
}

public void removeSelectedItem(SelectedItem item) throws MetadataException {
    _dataSelection.removeSelectedItem(item);
}

public void removeResultItems(List dataItems) throws MetadataException 
	{
		_dataSelection.removeResultItems(dataItems);
	}

public void removeStep(int stepNumber, Role role) throws MetadataException
	{
		_dataSelection.removeStep(stepNumber, role);
	}

public void replaceResource(BusinessModelResource oldResource, BusinessModelResource replacementResource,
		BusinessModel exemptModel) throws MetadataException {
	// The three-argument form always reconciles by passing true to the four-argument overload.
	replaceResource(oldResource, replacementResource, exemptModel, true);
}

public void replaceResource(BusinessModelResource oldResource, BusinessModelResource replacementResource,
		BusinessModel exemptModel, boolean reconcile) throws MetadataException 
{
		// exemptModel and reconcile are handed on without change.
		_dataSelection.replaceResource(oldResource, replacementResource, exemptModel, reconcile);
}

public void setActionSupported(BusinessQueryActionType type, boolean actionSupported)
		throws MetadataException {
	// Sets whether the wrapped selection supports the given action type; isActionSupported reads
	// the same setting.
	_dataSelection.setActionSupported(type, actionSupported);
}

public void setEmptyDataFormat(String dataFormat) throws MetadataException 
	{
		_dataSelection.setEmptyDataFormat(dataFormat);
	}

/**
 * The filter list replaces the wrapped selection's filters; getFilters and getEffectiveFilters
 * then reflect it.
 */
public void setFilters(List filters) throws MetadataException {
	_dataSelection.setFilters(filters);
}

public void setQueryProperty(BusinessQueryProperty key, boolean value)
		throws MetadataException {
	// Writes a boolean query property on the wrapped selection; getQueryProperty reads it back.
	_dataSelection.setQueryProperty(key, value);
}

public void setResultItemRole(DataItem dataItem, Role role)
		throws MetadataException {
	_dataSelection.setResultItemRole(dataItem, role);
}

public void setSelectedItems(List newSelectedItems) throws MetadataException {
    _dataSelection.setSelectedItems(newSelectedItems);
}

public void setResultItems(List dataItems) throws MetadataException {
	_dataSelection.setResultItems(dataItems);
}

public void setSolveOrderPrecedence(List orderPrecedence)
	throws MetadataException
	{
		_dataSelection.setSolveOrderPrecedence(orderPrecedence);
	}

public void setSortCriteria(List sortitems, Role role)
	throws MetadataException
	{
		// Sort criteria and direction are stored per role on the wrapped selection.
		_dataSelection.setSortCriteria(sortitems, role);
	}

public void setSortDirection(BusinessQueryActionType sortDirection,
		Role role) throws MetadataException {
	_dataSelection.setSortDirection(sortDirection, role);

}

public void setSortOrderPrecedence(List sortOrderPrecedence) throws MetadataException
	{
		_dataSelection.setSortOrderPrecedence(sortOrderPrecedence);
	}

public void setSteps(List<StepInterface> steps, Role role) throws MetadataException
{
	_dataSelection.setSteps(steps, role);
}

public void setTotalLabel(String totalLabel, Role role, String key)
		throws IllegalArgumentException, MetadataException {
	// May throw IllegalArgumentException from the wrapped selection as well as MetadataException.
	_dataSelection.setTotalLabel(totalLabel, role, key);
}

public void setTotalType(String totalType, Role role)
		throws MetadataException {
	_dataSelection.setTotalType(totalType, role);
}

public void setTotalLocation(BusinessQueryTotalLocationType type)
	throws IllegalArgumentException
{
	// Setting the total location does not fire EVENT_TOTAL_LOCATION_CHANGED from this wrapper; any
	// event comes from the wrapped selection and reaches listeners through propertyChange.
	_dataSelection.setTotalLocation(type);
}

public void setTotalMode(BusinessQueryTotalModeType type)
	throws IllegalArgumentException
{
	_dataSelection.setTotalMode(type);
}

public void setAxisValuesCoalesced(boolean coalescedIndicator)
{
	// Setting the coalesced flag does not fire EVENT_COALESCED_CHANGED here either; the flag is
	// stored by the wrapped selection.
	_dataSelection.setAxisValuesCoalesced(coalescedIndicator);
}

/*-----------------------------------------------------------------------------------
  
  Methods taken from AbstractModel - delegated to DataSelection.
  
  -----------------------------------------------------------------------------------
 */
public synchronized void addBusinessItem(BusinessItem businessItem) throws MetadataException
{
	// synchronized locks this wrapper and not the wrapped selection, so code that calls the
	// wrapped selection directly is not serialized against these calls.
	_dataSelection.addBusinessItem(businessItem);
}

public synchronized void addBusinessItem(int insertionIndex,
        BusinessItem  businessItem) throws MetadataException {
	// The insertion index is interpreted by the wrapped selection.
	_dataSelection.addBusinessItem(insertionIndex,businessItem);

}

public void addBusinessRule(BusinessRule businessRule) throws MetadataException {
	_dataSelection.addBusinessRule(businessRule);
}

public void addBusinessRule(int insertionIndex,
        BusinessRule   businessRule) throws MetadataException {
	_dataSelection.addBusinessRule(insertionIndex, businessRule);
}

public void addDataSource(DataSource dataSource) throws MetadataException {
	// Data sources are added to the wrapped selection; isDataSourceCompatible is a separate check
	// that this call does not make.
	_dataSelection.addDataSource(dataSource);
}

public void addDataSource(int insertionIndex, DataSource dataSource)
		throws MetadataException {
	_dataSelection.addDataSource(insertionIndex, dataSource);
}

public boolean contains(boolean searchBaseModels,
        BusinessModelObject businessModelObject) {
	// searchBaseModels is passed through, so how far the search goes is decided by the wrapped
	// selection.
	return _dataSelection.contains(searchBaseModels, businessModelObject);
}

public boolean contains(BusinessModelObject businessModelObject) {
	return _dataSelection.contains(businessModelObject);
}

public String generateIntraModelID(String prefix) {
	// IDs are generated from the wrapped selection's ID space, not from this wrapper's own _id.
	return _dataSelection.generateIntraModelID(prefix);
}

public List getAvailableStoredProcesses() throws MetadataException {
	return _dataSelection.getAvailableStoredProcesses();
}

public List<StoredProcessInterface> getAvailableStoredProcesses(boolean includeHidden) throws MetadataException
{
	// The boolean chooses whether hidden stored processes are included; the no-argument form above
	// leaves that choice to the wrapped selection.
	return _dataSelection.getAvailableStoredProcesses(includeHidden);
}

public BusinessModel getBaseModel() {
	// Returns the wrapped selection itself, not that selection's base model, so this wrapper
	// presents the selection it wraps as its base.
	return _dataSelection;
}

public List getBaseModelIDs() {
	// Returns the wrapped selection's base model IDs, even though getBaseModel returns that
	// selection itself.
	return _dataSelection.getBaseModelIDs();
}

public BusinessItem getBusinessItemByID(String id) throws MetadataException {
	return _dataSelection.getBusinessItemByID(id);
}

public BusinessRule getBusinessRuleByID(String id) throws MetadataException {
	return _dataSelection.getBusinessRuleByID(id);
}

public List getChildren() {
	// Children, descendants and the family debug string all describe the wrapped selection's
	// hierarchy.
	return _dataSelection.getChildren();
}

public Locale getDataLocale() {
	return _dataSelection.getDataLocale();
}

public Locale getComputationalLocale()
{
	// The computational locale, like the data locale, is stored only on the wrapped selection.
	return _dataSelection.getComputationalLocale();
}

public void setComputationalLocale(Locale locale)
{
	_dataSelection.setComputationalLocale(locale);
}

public DataSource getDataSourceByID(String id) throws MetadataException {
	return _dataSelection.getDataSourceByID(id);
}

public List getDescendents() {
	return _dataSelection.getDescendents();
}

public String getDescription() {
	return _dataSelection.getDescription();
}

public String getFamilyStateDebugString() {
	return _dataSelection.getFamilyStateDebugString();
}

@Override
public String getIdentityString()
{
	// Combines a fixed type name with the wrapped selection's label (through getLabel) and this
	// wrapper's own ID, which is null until setID is called.
	String[] args = {"CreateTableDataSelection", getLabel(), getID()};
	// The three arguments fill the message resource named here, whose format is defined outside
	// this class.
	String msg = getMessage("IdentityStringThreeArgs.fmt.txt", args);
	return msg;
}

public String getLabel() {
	// The label comes from the wrapped selection, while the name comes from _name; they are
	// separate values.
	return _dataSelection.getLabel();
}

public IntelligentQueryMetadataServiceInterface getMetadataService() {
	return _dataSelection.getMetadataService();
}

/**
 * Locks this wrapper for the duration of the forwarded call.
 */
public synchronized List getObjects(boolean includeInherited, @Nonnull Class type) {
	return _dataSelection.getObjects(includeInherited, type);
}

public List getObjects(int options, @Nonnull Class objectType)
{
	// options is forwarded as an int whose bits are interpreted by the wrapped selection.
	return _dataSelection.getObjects(options, objectType);
}

public List getObjectsBasedOn(BusinessModelObject baseObject,
		@Nonnull Class classToReturn) throws MetadataException {
	return _dataSelection.getObjectsBasedOn(baseObject, classToReturn);
}

public synchronized List getObjectsWithInvalidIDs(@Nonnull Class type) {
	return _dataSelection.getObjectsWithInvalidIDs(type);
}

public BusinessModel getParentBusinessModel() {
	// Like getBaseModel, this returns the wrapped selection itself as the parent.
	return _dataSelection;
}

public List<Reason> getReasonsUnusable()
{
	return _dataSelection.getReasonsUnusable();
}

public List getResources(@Nonnull Class type) {
	// Unlike getResources(Class, int), no requirements value is passed here.
	return _dataSelection.getResources(type);
}

public ServerProperties getServerProperties() throws MetadataException {
	// Server properties and session come from the wrapped selection, so table creation uses the
	// same connection context as the source query.
	return _dataSelection.getServerProperties();
}

public SessionContextInterface getSession() {
	return _dataSelection.getSession();
}

public StructureOfData getStructure() {
	return _dataSelection.getStructure();
}

public List getUnresolvedResources() {
	return _dataSelection.getUnresolvedResources();
}

public boolean isDataSourceCompatible(DataSource dataSource) {
	// Compatibility is decided against the wrapped selection's data sources.
	return _dataSelection.isDataSourceCompatible(dataSource);
}

public boolean isIntraModelIDInUse(String id) {
	return _dataSelection.isIntraModelIDInUse(id);
}

public boolean isLegalID(String id) {
	return _dataSelection.isLegalID(id);
}

public boolean isPersistable() {
	return _dataSelection.isPersistable();
}

public boolean isReadOnly() {
	// Read-only state belongs to the wrapped selection; the setters of this wrapper's own fields
	// do not consult it.
	return _dataSelection.isReadOnly();
}

public boolean isUsableInQuery() {
	return _dataSelection.isUsableInQuery();
}

public boolean isValidLabel(String label) {
	return _dataSelection.isValidLabel(label);
}

public boolean isAxisValuesCoalesced()
{
	return _dataSelection.isAxisValuesCoalesced();
}
/**
 * Adds the BusinessGroup specified
 **/
public void addBusinessGroup (BusinessGroup group) throws MetadataException
{
	// Groups are managed on the wrapped selection; newBusinessGroup creates a group there and
	// removeBusinessGroup removes one from it.
	_dataSelection.addBusinessGroup(group);
}

/**
 * Creates a new BusinessGroup of the type specified.
 **/
public BusinessGroup newBusinessGroup(BusinessGroup.Type type) throws MetadataException
{
	return _dataSelection.newBusinessGroup(type);
}

/**
 * Removes the BusinessGroup specified.
 **/
public void removeBusinessGroup(BusinessGroup group) throws MetadataException
{
	_dataSelection.removeBusinessGroup(group);
}

public CompoundFilter newCompoundFilter() throws MetadataException
{
	return _dataSelection.newCompoundFilter();
}

public RootDataItem newDataItem() throws MetadataException {
	// Every new-object factory below creates the object in the wrapped selection's model, not in
	// this wrapper.
	return _dataSelection.newDataItem();
}

public DataItemReference newDataItemReference(DataItem dataItem)
		throws MetadataException 
	{
		return _dataSelection.newDataItemReference(dataItem);
	}

public DataSourceCube newDataSourceCube(OlapServer server,
		OlapSchema schema, Cube cube) throws MetadataException {
	return _dataSelection.newDataSourceCube(server, schema, cube);
}

public DataSourceTable newDataSourceTable(RelationalServer server,
		RelationalSchema dbmsuser, Table table) throws MetadataException {
	// The schema passed here identifies the source table and is independent of the schema set with
	// setRelationalSchemaForCreation.
	return _dataSelection.newDataSourceTable(server, dbmsuser, table);
}

public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery query) throws MetadataException
{
	// pass-through to use Data Selection.
	return _dataSelection.newDataSourceRelationalQuery(query);
}

public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
	return _dataSelection.newDrillThroughToDetail();
}

public FilterItem newFilterItem() throws MetadataException {
	return _dataSelection.newFilterItem();
}

public Governing newGoverning() throws MetadataException {
	return _dataSelection.newGoverning();
}

public Join newJoin() throws MetadataException {
	return _dataSelection.newJoin();
}

public Prompt newPrompt() throws MetadataException {
	return _dataSelection.newPrompt();
}

public RunStoredProcess newRunStoredProcess() throws MetadataException {
	return _dataSelection.newRunStoredProcess();
}

public synchronized java.util.List removeBusinessItem(
        BusinessItem businessItem) throws MetadataException {
	// Returns what the wrapped selection reports for the removal, under this wrapper's lock.
	return _dataSelection.removeBusinessItem(businessItem);
}

public java.util.List<BusinessRule> removeBusinessRule(
        BusinessRule businessRule) throws MetadataException {
	return _dataSelection.removeBusinessRule(businessRule);
}

public void removeChild(BusinessModel child)
{
	// Only children that are AbstractModel instances are forwarded; any other BusinessModel is
	// ignored with no error.
	if (child instanceof AbstractModel)
	{
		_dataSelection.removeChild(child);
	}
}

public java.util.List removeDataSource(DataSource dataSource)
		throws MetadataException {
	return _dataSelection.removeDataSource(dataSource);
}

public void replaceResource(BusinessModelResource oldResource,
        BusinessModelResource replacementResource) throws MetadataException {
    // The two-argument form always reconciles by calling the overload with true.
    replaceResource(oldResource, replacementResource, true);
}

public void replaceResource(BusinessModelResource oldResource,
		BusinessModelResource replacementResource, boolean reconcile) throws MetadataException {
	_dataSelection.replaceResource(oldResource, replacementResource, reconcile);
}

public synchronized void setBusinessItems(
        java.util.List<BusinessItem> businessItems) throws MetadataException {
	// Replaces the wrapped selection's business items while holding this wrapper's lock.
	_dataSelection.setBusinessItems(businessItems);
}

public void setDescription(String description) {
	_dataSelection.setDescription(description);
}

public void setLabel(String label) throws MetadataException {
	// Changes the wrapped selection's label, which getIdentityString then shows; _name is not
	// touched.
	_dataSelection.setLabel(label);
}

public void setReadOnly() {
	// Marks the wrapped selection read-only; this wrapper's own setters keep working.
	_dataSelection.setReadOnly();
}

public String toString()
{
	// The string form is the wrapped selection's, so two wrappers around one selection print the
	// same text and none of this object's fields appear.
	return _dataSelection.toString();
}

public DataSourceTable newDataSourceTable(
        AccessPathToRelationalData accessInterface, Table table) throws MetadataException {
	// These overloads take an access path instead of a server and schema; creation still happens
	// in the wrapped selection.
	return _dataSelection.newDataSourceTable(accessInterface, table);
}

public DataSourceCube newDataSourceCube(
        AccessPathToOlapData accessInterface, Cube cube) throws MetadataException {
	return _dataSelection.newDataSourceCube(accessInterface, cube);
}

public List getObjectsBasedOn(PhysicalResource baseResource,
        Class classToReturn) throws MetadataException {
	return _dataSelection.getObjectsBasedOn(baseResource, classToReturn);
}

public ModelVersion getLastPersistedModelVersion()
{
	// This object has no persisted model version; callers always get null.
	return null;
}

public ModelVersion computeModelVersion()
{
        // Version computation is unsupported, matching the lack of XML writing.
        throw new UnsupportedOperationException();
}

protected String getDefinitionElementName()
{
        // No XML element name exists for this type, so this throws rather than return one.
        throw new UnsupportedOperationException();
}

public List<DataSource> getEffectiveDataSources() throws MetadataException
{
	// Effective data sources and join path are computed by the wrapped selection.
	return _dataSelection.getEffectiveDataSources();
}

public List getEffectiveJoinPath() throws MetadataException
{
	return _dataSelection.getEffectiveJoinPath();
}

public AbstractModelReference getModelReference() throws MetadataException
{
	// Always returns null, so this object offers no model reference for other models to hold.
	return null;
}

	/**
     *
     * dispose
     * releases references held by this object in order to break any circular
     * references which would otherwise preclude the model objects from being
     * garbage collected.
     */
    public void dispose ( ) 
	{
    	// The listener is removed while the reference is still set; once the field is nulled, this
    	// object could no longer deregister and the wrapped selection would keep it reachable.
    	if (_dataSelection != null) 
    	{
    		_dataSelection.removeListener(this);
    	}
    	
    	// After this point any delegating method dereferences null, so dispose must be the last
    	// call made on the object.
    	_dataSelection = null;
    	_schema = null;
    	removeListeningTo(getListeners());
            // Removes this object from the cancel-query registry so that registry stops
            // referencing it.
            CancelQuerySupport.unRegisterQuery(this);
    	// The flag is set last, after all references are released.
    	_disposed = true;
    }

	/**
     * hasBeenDispose
     * @return true if this item has been disposed.
     */
    public final boolean  hasBeenDispose ( ) {
        // Reports the flag set at the end of dispose; it is false for a live object.
        return _disposed;
    }

	public RequiredDataSources newRequiredDataSources() throws MetadataException 
	{
		return _dataSelection.newRequiredDataSources();
	}

    boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
        // Returns a fixed answer for every model: this object is never reachable through
        // persistence.
        return false;
    }

    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        // Returns a fixed answer for every model: this object is always treated as located outside
        // it.
        return true;
    }
    
    /**
     * The initial value is read from CancelQuerySupport when the field initializer runs, before
     * the constructor body, so each instance starts with the default in force at that moment.
     */
    boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();

    public boolean isCancelEnabled()
    {
        return _cancelEnabled;
    }

    public void setCancelEnabled(boolean enable)
    {
        //unregister this query if we are disabling cancelQuery
        if (!enable)
        {
            // Disabling removes the query from the registry before the flag is cleared; enabling
            // only sets the flag and does not register anything.
            CancelQuerySupport.unRegisterQuery(this);
        }
        _cancelEnabled = enable;
    }
 
  public void setQueries(List queries) throws MetadataException
  {
    // The query list is stored by the wrapped selection and read back by getQueries.
    _dataSelection.setQueries(queries);
  }
 
  public List getQueries() throws MetadataException
  {
    return _dataSelection.getQueries();
  }

  public List getObjectsBasedOn(BusinessQuery searchObject, Class classToReturn) throws MetadataException {
	// Each getObjectsBasedOn overload is resolved by argument type at compile time, and all of
	// them forward to the wrapped selection's matching overload.
	return _dataSelection.getObjectsBasedOn(searchObject, classToReturn);
  }         
  
  
  public List<BusinessGroup> getGroupsContaining(BusinessModelObject object, BusinessGroup.Type onlyOfGivenType){
	// The type argument narrows the result to groups of that type, as decided by the wrapped
	// selection.
	return  _dataSelection.getGroupsContaining(object,onlyOfGivenType);

  }

public FilterCascadeRule newFilterCascadeRule() throws MetadataException {
	// Cascade and association rules are created in the wrapped selection; getCascadeRuleSet reads
	// that selection's set.
	return _dataSelection.newFilterCascadeRule();
}

public AssociationRule newAssociationRule() throws MetadataException {
	return _dataSelection.newAssociationRule();
}

public AssociationMatrix newAssociationMatrix() throws MetadataException {
	return _dataSelection.newAssociationMatrix();
}

public CascadeRuleSet getCascadeRuleSet() throws MetadataException
{
	return _dataSelection.getCascadeRuleSet();
}

/**
 * Retrieves the business items that are not in any map folder
 */
public List<BusinessItem> getBusinessItemsNotInMapFolders() throws MetadataException{
	// Map folder lookups all read the wrapped selection's folder tree.
	return _dataSelection.getBusinessItemsNotInMapFolders();
}

/**
 * Gets the map folder containing the specified BusinessItem
 */
public MapFolder getMapFolderContaining(BusinessItem item)throws MetadataException {
	return _dataSelection.getMapFolderContaining(item);
}

/**
 * Gets the top level mapfolder
 */
public MapFolder getRootMapFolder()throws MetadataException {
  return _dataSelection.getRootMapFolder();
}

public void setGroups( List<BusinessGroup> groups ) throws MetadataException
{
	// Replaces the wrapped selection's groups; the getEffectiveGroups methods below then reflect
	// the new list.
	_dataSelection.setGroups(groups);
}

public List<BusinessGroup> getEffectiveGroups(){
	return _dataSelection.getEffectiveGroups();
}
public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type){
	// Filters the wrapped selection's effective groups by the given type.
	return _dataSelection.getEffectiveGroupsByType(type);

}
public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bmo, BusinessGroup.Type type)
{
  // The two overloads differ only in whether a group type narrows the result.
  return _dataSelection.getEffectiveGroupsContaining(bmo,type);
}
public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bmo)
{
  return _dataSelection.getEffectiveGroupsContaining(bmo);
}

}
