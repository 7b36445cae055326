/*
 * Wraps a DataSelection so it can also be registered and cancelled as a
 * CancelQuerySupport.CancellableQuery, while almost every interface method is forwarded unchanged
 * to the wrapped instance; equals, propertyChange and dispose are the exceptions. The constructor
 * stores the wrapped selection, registers the decorator as a property change listener on it, and
 * rejects anything that is not a DataSelectionImpl. The decorator owns only two pieces of state:
 * the reference to the wrapped selection, and a cancel-enabled flag seeded from
 * CancelQuerySupport's default. Items, rules, sources, listeners, identity and serialized form all
 * live in the wrapped object. Turning cancel off removes the decorator from CancelQuerySupport's
 * registry, and so does dispose, which does it before the wrapped selection is disposed.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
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
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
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
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;

/**
 * Allow the red arrow cancel pop up.
 * 
 * Only few methods need for cancel, others are delegates
 * 
 */
public class PrefilteredDataSelectionDecorator implements DataSelection, CancelQuerySupport.CancellableQuery{
	/** the decorated dataselection */
	DataSelection _dataSelection = null;
	
	/**
	 * Get the decorated DataSelection 
	 * @return the decorated DataSelection 
	 */
	public DataSelection getDataSelection(){
		// Returns the same instance passed to the constructor. Calls made directly on it bypass
		// this decorator, including the unregistering that dispose does here.
		return _dataSelection;
	}
	/**
	 * Constructor that takes the @param dataSelection dataSelection to decorate, 
	 * it must be a DataSelectionImpl or the constructor will throw an exception 
	 */
	public PrefilteredDataSelectionDecorator(DataSelection dataSelection){
		
		if(_dataSelection !=null &&  _dataSelection != dataSelection){
			_dataSelection.removeListener(this);
		}
		// Stores the selection that every delegating method in this class forwards to; nothing in
		// this class reassigns it afterwards.
		_dataSelection = dataSelection;
		// Registers the decorator as a listener on the wrapped selection, so property changes it
		// fires arrive at propertyChange below. The null check only avoids calling addListener on
		// null, because a null argument is still refused by the type check that follows.
		if(_dataSelection !=null){
			_dataSelection.addListener(this);
		}
		// instanceof is false for null, so a null argument also throws IllegalArgumentException
		// here, with a localized message looked up from IQDataServicesResourceBundle. Only a
		// DataSelectionImpl or a subclass of it gets through.
		if(!(_dataSelection instanceof DataSelectionImpl)){
			String msg = IQDataServicesResourceBundle.getStringResource("PrefilteredDataSelectionDecorator.init.IllegalArgumentException.txt"); 
			throw new IllegalArgumentException(msg);
		}
	}	
	
	/**
	 * From here on each method forwards straight to the wrapped selection, returning its result or
	 * letting its MetadataException propagate. The decorator keeps no copy of items, rules,
	 * sources or steps, so anything added through it is equally visible through
	 * getDataSelection().
	 */
	public void addBusinessItem(BusinessItem businessItem) throws MetadataException {_dataSelection.addBusinessItem(businessItem);}
	/**
	 * newIndex is passed through as given, so any range check on it, and the error raised for a
	 * bad index, come from the wrapped selection.
	 */
	public void addBusinessItem(int newIndex, BusinessItem businessItem) throws MetadataException {_dataSelection.addBusinessItem(newIndex, businessItem);}
	public void addBusinessRule(BusinessRule rule) throws MetadataException {_dataSelection.addBusinessRule(rule);	}
	/**
	 * ruleOrdinal is forwarded untouched, so the position a rule takes is decided entirely by the
	 * wrapped selection.
	 */
	public void addBusinessRule(int ruleOrdinal, BusinessRule rule) throws MetadataException {_dataSelection.addBusinessRule(ruleOrdinal, rule);	}
	public void addDataSource(DataSource dataSource) throws MetadataException {_dataSelection.addDataSource(dataSource);	}
	public void addDataSource(int newIndex, DataSource dataSource) throws MetadataException {_dataSelection.addDataSource(newIndex, dataSource);	}
	/**
	 * Listeners are attached to the wrapped selection rather than kept by the decorator, so
	 * removing one must also go through the wrapped selection, which removeListener below does.
	 */
	public void addListener(PropertyChangeListener listener) { _dataSelection.addListener(listener);	}
	/**
	 * The Role is passed along with the item; addResultItems on the next line forwards the whole
	 * list in a single call rather than looping over addResultItem here.
	 */
	public void addResultItem(DataItem dataItem, Role businessTotalRole) throws MetadataException {_dataSelection.addResultItem(dataItem, businessTotalRole);	}
	public void addResultItems(List dataItems, Role businessTotalRole) throws MetadataException {_dataSelection.addResultItems(dataItems, businessTotalRole);	}
	public void addStep(StepInterface step, Role stepRole) throws MetadataException {_dataSelection.addStep(step, stepRole);	}
	public ModelVersion computeModelVersion() throws MetadataException {return _dataSelection.computeModelVersion();	}
	/**
	 * Both contains overloads ask the wrapped selection; referencesOnly is forwarded as given, and
	 * the decorator itself is not considered part of its contents.
	 */
	public boolean contains(boolean referencesOnly, BusinessModelObject businessModelObject) {return _dataSelection.contains(referencesOnly, businessModelObject);	}
	public boolean contains(BusinessModelObject businessModelObject) {return _dataSelection.contains(businessModelObject);	}
	/**
	 * The copy is made by the wrapped selection and returned undecorated, so it has neither this
	 * class's cancel flag nor its dispose behaviour unless the caller wraps it again.
	 */
	public DataSelection copy() throws MetadataException {return _dataSelection.copy();	}
	/**
	 * Returns true when obj is the very wrapped instance, otherwise defers to the wrapped
	 * selection's equals. For example, decorator.equals(wrapped) is true, and since hashCode is
	 * delegated too, both objects give the same hash code.
	 */
	public boolean equals(Object obj) {if(_dataSelection == (obj)){return true;}return _dataSelection.equals(obj);}
	public String generateIntraModelID(String prefix) {return _dataSelection.generateIntraModelID(prefix);	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getAvailableStoredProcesses() throws MetadataException {return _dataSelection.getAvailableStoredProcesses();}
	
	/**
	 * {@inheritDoc}
	 */
	public List<StoredProcessInterface> getAvailableStoredProcesses(boolean popupErrorMessage) throws MetadataException {return _dataSelection.getAvailableStoredProcesses(popupErrorMessage);}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessModel getBaseModel() {return _dataSelection.getBaseModel();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getBaseModelIDs() {return _dataSelection.getBaseModelIDs();}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessItem getBusinessItemByID(String ID)throws MetadataException {	return _dataSelection.getBusinessItemByID(ID); }
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessModel getBusinessModel() {	return _dataSelection.getBusinessModel(); }
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessRule getBusinessRuleByID(String ID) throws MetadataException {	return _dataSelection.getBusinessRuleByID(ID); }
	
	/**
	 * {@inheritDoc}
	 */
	public List getChildren() {	return _dataSelection.getChildren(); }
	
	/**
	 * {@inheritDoc}
	 */
	public Locale getDataLocale() {	return _dataSelection.getDataLocale(); }
	
	/**
	 * {@inheritDoc}
	 */
	public Locale getComputationalLocale() {	return _dataSelection.getComputationalLocale(); }


	/**
	 * {@inheritDoc}
	 */
	public void setComputationalLocale(Locale locale) { _dataSelection.setComputationalLocale(locale); }

	/**
	 * {@inheritDoc}
	 */
	public DataSource getDataSourceByID(String ID) throws MetadataException {	return _dataSelection.getDataSourceByID(ID); }
	
	/**
	 * {@inheritDoc}
	 */
	public List getDescendents() {	return _dataSelection.getDescendents(); }
	
	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {	return _dataSelection.getDescription(); }
	
	/**
	 * {@inheritDoc}
	 */
	public List<DataSource> getEffectiveDataSources() throws MetadataException {return _dataSelection.getEffectiveDataSources();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getEffectiveFilters() {return _dataSelection.getEffectiveFilters();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getEffectiveJoinPath() throws MetadataException {return _dataSelection.getEffectiveJoinPath();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getEffectiveResultItems() {return _dataSelection.getEffectiveResultItems();}
	
	/**
	 * {@inheritDoc}
	 */
	public <T extends BusinessRule> List<T> getEffectiveRules(Class<T> type) {return _dataSelection.getEffectiveRules(type);}
	
	/**
	 * {@inheritDoc}
	 */
	public List getEffectiveSortOrderPrecedence() {return _dataSelection.getEffectiveSortOrderPrecedence();}
	
	/**
	 * {@inheritDoc}
	 */
	public String getEmptyDataFormat() {return _dataSelection.getEmptyDataFormat();}
	
	/**
	 * {@inheritDoc}
	 */
	public EntityInterface getEntity() {return _dataSelection.getEntity();}

	/**
	 * Return the prompt values for this data selection.
	 * 
	 * @return the PromptValuesInterface which contains the prompt values for this
	 * data selection, which contains null if the data selection had no prompt values.
	 */
	public PromptValuesInterface getPromptValues() {return _dataSelection.getPromptValues();}
	
	/**
	 * {@inheritDoc}
	 */
	public String getFamilyStateDebugString() {return _dataSelection.getFamilyStateDebugString();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getFilters() {return _dataSelection.getFilters();}
	
	/**
	 * The ID, identity string and input structure are the wrapped selection's own, so by ID the
	 * decorator and the selection it wraps are indistinguishable.
	 */
	public String getID() {return _dataSelection.getID();}
	
	public String getIdentityString() {return _dataSelection.getIdentityString();}
	
	/**
	 * The structure is returned as the wrapped selection produces it; the decorator adds no
	 * columns or items of its own.
	 */
	public StructureOfData getInputStructure() {return _dataSelection.getInputStructure();}
	
	/**
	 * {@inheritDoc}
	 */
	public String getLabel() {return _dataSelection.getLabel();}
	
	/**
	 * {@inheritDoc}
	 */
	public ModelVersion getLastPersistedModelVersion() {return _dataSelection.getLastPersistedModelVersion();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getListeners() {return _dataSelection.getListeners();}
	
	/**
	 * {@inheritDoc}
	 */
	public IntelligentQueryMetadataServiceInterface getMetadataService() {return _dataSelection.getMetadataService();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getObjects(boolean inThisModelOnly, @Nonnull Class objectType) {return _dataSelection.getObjects(inThisModelOnly, objectType);}
	
	/**
	 * {@inheritDoc}
	 */
	public List getObjects(int flags, @Nonnull Class objectType) {return _dataSelection.getObjects(flags, objectType);	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getObjectsBasedOn(BusinessModelObject resource, @Nonnull Class classToReturn) throws MetadataException {return _dataSelection.getObjectsBasedOn(resource, classToReturn);}
	
	/**
	 * {@inheritDoc}
	 */
	public List getObjectsBasedOn(PhysicalResource resource, @Nonnull Class classToReturn) throws MetadataException {return _dataSelection.getObjectsBasedOn(resource, classToReturn);}


	/**
	 * {@inheritDoc}
	 */
	public List getObjectsWithInvalidIDs(@Nonnull Class theClass) {return _dataSelection.getObjectsWithInvalidIDs(theClass);}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessModel getParentBusinessModel() {return _dataSelection.getParentBusinessModel();	}
	
	/**
	 * {@inheritDoc}
	 */
	public DataSelection getParentDataSelection() {return _dataSelection.getParentDataSelection();	}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessQuery getParentQuery() {return _dataSelection.getParentQuery();	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean getQueryProperty(BusinessQueryProperty property) {return _dataSelection.getQueryProperty(property);	}
	
	/**
	 * {@inheritDoc}
	 */
	public <T extends BusinessModelResource> List<T> getQueryResources(@Nonnull Class<T> theClass, int flags) {return _dataSelection.getQueryResources(theClass, flags);	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Reason> getReasonsNotPersistable() {return _dataSelection.getReasonsNotPersistable();}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Reason> getReasonsNotValid() {return _dataSelection.getReasonsNotValid();	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Reason> getReasonsUnusable() {return _dataSelection.getReasonsUnusable();	}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessModelReferenceInfo getReferenceInfo() {return _dataSelection.getReferenceInfo();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getRelevantRules(@Nonnull Class ruleType) {return _dataSelection.getRelevantRules(ruleType);}
	
	/**
	 * {@inheritDoc}
	 */
	public List getResources(@Nonnull Class theClass) {return _dataSelection.getResources(theClass);}

	/**
	 * {@inheritDoc}
	 */
	public List getResources(@Nonnull Class theClass, int flags) {return _dataSelection.getResources(theClass, flags);	}
	
	/**
	 * {@inheritDoc}
	 */
	public Role getResultItemRole(DataItem dataItem) throws MetadataException{return _dataSelection.getResultItemRole(dataItem);	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getResultItems() {return _dataSelection.getResultItems();	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getResultItems(Role businessTotalRole) throws MetadataException {return _dataSelection.getResultItems(businessTotalRole);}
	
	/**
	 * {@inheritDoc}
	 */
	public int getResultSetIndex(String id) {return _dataSelection.getResultSetIndex(id);	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getSelectedItems() {return _dataSelection.getSelectedItems();	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getSelectedItems(Role businessTotalRole) throws MetadataException {return _dataSelection.getSelectedItems(businessTotalRole);}
	
	/**
	 * {@inheritDoc}
	 */

	public ServerProperties getServerProperties() throws MetadataException {return _dataSelection.getServerProperties();}
	
	/**
	 * {@inheritDoc}
	 */
	public SessionContextInterface getSession() {return _dataSelection.getSession();}
	
	/**
	 * {@inheritDoc}
	 */
	public List getSolveOrderPrecedence() {return _dataSelection.getSolveOrderPrecedence();}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	public List getSortCriteria(Role businessSortRole) {return _dataSelection.getSortCriteria(businessSortRole);}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessQueryActionType getSortDirection(Role businessSortRole) {return _dataSelection.getSortDirection(businessSortRole);}
	
	/**
	 * {@inheritDoc}
	 */
	public List getSortItems() {return _dataSelection.getSortItems();	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getSortOrderPrecedence() {return _dataSelection.getSortOrderPrecedence();}
	
	/**
	 * {@inheritDoc}
	 */
	public StepInterface getStep(int stepNumber, Role stepRole) {return _dataSelection.getStep(stepNumber, stepRole);}
	
	/**
	 * {@inheritDoc}
	 */
	public List<StepInterface> getSteps(Role stepRole) {return _dataSelection.getSteps(stepRole);}
	
	/**
	 * {@inheritDoc}
	 */
	public StructureOfData getStructure() {return _dataSelection.getStructure(); }
	
	/**
	 * {@inheritDoc}
	 */
	public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {return _dataSelection.getTotalLabel(businessTotalRole, typeOfTotal);}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessQueryTotalLocationType getTotalLocation() {return _dataSelection.getTotalLocation();	}
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessQueryTotalModeType getTotalMode() {return _dataSelection.getTotalMode();	}

	/**
	 * {@inheritDoc}
	 */
	public String getTotalType(Role businessTotalRole) {return _dataSelection.getTotalType(businessTotalRole);	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getUnresolvedResources() {return _dataSelection.getUnresolvedResources();	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getValidActions() {return _dataSelection.getValidActions();	}
	
	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {return _dataSelection.hashCode();	}
	
	/**
	 * {@inheritDoc}
	 */
	public void initialize(BusinessModel theBaseModel) {_dataSelection.initialize(theBaseModel); }
	
	/**
	 * {@inheritDoc}
	 */
	public LookThroughDataSelection insertNewChild(List aboveTheseChildren) throws MetadataException {return _dataSelection.insertNewChild(aboveTheseChildren);}

	/**
	 * {@inheritDoc}
	 */
	public LookThroughDataSelection insertNewChild(LookThroughDataSelection currentChildDS) throws MetadataException { return _dataSelection.insertNewChild(currentChildDS);}
	
	/**
	 * {@inheritDoc}
	 */
	public void insertResultItemsAt(DataItem dataItem, Role businessSortRole, int index) throws MetadataException {_dataSelection.insertResultItemsAt(dataItem, businessSortRole, index);}
	
	/**
	 * {@inheritDoc}
	 */
	public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {_dataSelection.insertSelectedItemAt(item, index);}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isActionSupported(BusinessQueryActionType action) {return _dataSelection.isActionSupported(action);}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isDataSourceCompatible(DataSource dataSource) {return _dataSelection.isDataSourceCompatible(dataSource);}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isIntraModelIDInUse(String id) {return _dataSelection.isIntraModelIDInUse(id);}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isLegalID(String id) {return _dataSelection.isLegalID(id);	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isPersistable() {return _dataSelection.isPersistable();}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAxisValuesCoalesced() {return _dataSelection.isAxisValuesCoalesced();}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isReadOnly() {return _dataSelection.isReadOnly();}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isUnresolved() {return _dataSelection.isUnresolved();}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isUsableInQuery() {return _dataSelection.isUsableInQuery();}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isValid() {return _dataSelection.isValid();	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isValidLabel(String label) {return _dataSelection.isValidLabel(label);}
	
	/**
	 * {@inheritDoc}
	 */
	public void addBusinessGroup(BusinessGroup bizGroup) throws MetadataException { 	_dataSelection.addBusinessGroup(bizGroup); }
	
	/**
	 * {@inheritDoc}
	 */
	public BusinessGroup newBusinessGroup(BusinessGroup.Type businessGroupType) throws MetadataException {return _dataSelection.newBusinessGroup(businessGroupType); }
	
	/**
	 * {@inheritDoc}
	 */
	public void removeBusinessGroup(BusinessGroup  bizGroup) throws MetadataException { _dataSelection.removeBusinessGroup(bizGroup); }

	/**
	 * {@inheritDoc}
	 */
	public CompoundFilter newCompoundFilter() throws MetadataException {return _dataSelection.newCompoundFilter();}
	
	/**
	 * {@inheritDoc}
	 */
	public RootDataItem newDataItem() throws MetadataException {return _dataSelection.newDataItem();}
	
	/**
	 * {@inheritDoc}
	 */
	public DataItemReference newDataItemReference(DataItem targetDataItem) throws MetadataException {return _dataSelection.newDataItemReference(targetDataItem);}
	
	/**
	 * {@inheritDoc}
	 */
	public DataSourceCube newDataSourceCube(AccessPathToOlapData targetAccessPath, Cube targetCube) throws MetadataException {return _dataSelection.newDataSourceCube(targetAccessPath,targetCube);}
	
	/**
	 * {@inheritDoc}
	 */
	public DataSourceCube newDataSourceCube(OlapServer targetOlapServer, OlapSchema targetOlapSchema, Cube targetCube) throws MetadataException {return _dataSelection.newDataSourceCube(targetOlapServer,targetOlapSchema,targetCube);}
	
	/**
	 * {@inheritDoc}
	 */
	public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery query) throws MetadataException {return _dataSelection.newDataSourceRelationalQuery(query);}
	
	/**
	 * Objects from these factory methods are created by the wrapped selection. The decorator
	 * neither wraps nor tracks what they return.
	 */
	public DataSourceTable newDataSourceTable(AccessPathToRelationalData targetAccessPath, Table targetTable) throws MetadataException {return _dataSelection.newDataSourceTable(targetAccessPath, targetTable);}
	
	/**
	 * {@inheritDoc}
	 */
	public DataSourceTable newDataSourceTable(RelationalServer server, RelationalSchema relationalSchema, Table targetTable) throws MetadataException {return _dataSelection.newDataSourceTable(server, relationalSchema, targetTable);}
	
	/**
	 * {@inheritDoc}
	 */
	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {return _dataSelection.newDrillThroughToDetail();}
	
	/**
	 * {@inheritDoc}
	 */
	public FilterItem newFilterItem() throws MetadataException {return _dataSelection.newFilterItem();}
	
	/**
	 * {@inheritDoc}
	 */
	public Governing newGoverning() throws MetadataException {return _dataSelection.newGoverning();}
	
	/**
	 * {@inheritDoc}
	 */
	public Join newJoin() throws MetadataException {return _dataSelection.newJoin();}
	
	/**
	 * {@inheritDoc}
	 */
	public Prompt newPrompt() throws MetadataException {return _dataSelection.newPrompt();}
	
	/**
	 * {@inheritDoc}
	 */
	public RunStoredProcess newRunStoredProcess() throws MetadataException {return _dataSelection.newRunStoredProcess();}
	
	/**
	 * Delegate the PropertyChangeEvent to the decorated DataSelection except if the decorated DataSelection is a LookThroughDataSelection.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Events reach this method because the constructor registered the decorator on the wrapped
		// selection. They are handed to the wrapped selection's own propertyChange, but when the
		// wrapped object is also a LookThroughDataSelection the event is dropped and nothing
		// happens.
		if(!(_dataSelection instanceof LookThroughDataSelection)){
			_dataSelection.propertyChange(evt);
		}	
		}
	
	/**
	 * Removal methods return whatever list the wrapped selection reports, passed back to the
	 * caller unchanged.
	 */
	public List removeBusinessItem(BusinessItem businessItem) throws MetadataException {return _dataSelection.removeBusinessItem(businessItem);}
	public List<BusinessRule> removeBusinessRule(BusinessRule rule) throws MetadataException {return _dataSelection.removeBusinessRule(rule);	}
	public void removeChild(BusinessModel childDataSelection) {_dataSelection.removeChild(childDataSelection);}
	public void removeChildAndCollapse(LookThroughDataSelection currentChildDS) throws MetadataException {_dataSelection.removeChildAndCollapse(currentChildDS);}
	public List removeDataSource(DataSource dataSource) throws MetadataException {return _dataSelection.removeDataSource(dataSource);}
	/**
	 * Passing the decorator itself here would stop events reaching propertyChange, because its
	 * registration sits in the wrapped selection's listener list.
	 */
	public void removeListener(PropertyChangeListener listener) {_dataSelection.removeListener(listener);	}
	public void removeResultItem(DataItem dataItem) throws MetadataException {_dataSelection.removeResultItem(dataItem);}
	/**
	 * The list is forwarded in one call instead of calling removeResultItem for each element, so
	 * partial-failure behaviour is the wrapped selection's.
	 */
	public void removeResultItems(List dataItems) throws MetadataException {_dataSelection.removeResultItems(dataItems);	}
	public void removeSelectedItem(SelectedItem selectedItem) throws MetadataException {_dataSelection.removeSelectedItem(selectedItem);	}
	public void removeStep(int stepNumber, Role stepRole) throws MetadataException {_dataSelection.removeStep(stepNumber, stepRole);	}
	/**
	 * The four replaceResource overloads pass their arguments through as given; the recursive,
	 * startingModel and deep variants differ only in how the wrapped selection uses them.
	 */
	public void replaceResource(BusinessModelResource targetResource, BusinessModelResource replacementResource) throws MetadataException {_dataSelection.replaceResource(targetResource, replacementResource);	}
	public void replaceResource(BusinessModelResource targetResource, BusinessModelResource replacementResource, boolean recursive) throws MetadataException {_dataSelection.replaceResource(targetResource, replacementResource, recursive);	}
	public void replaceResource(BusinessModelResource targetResource, BusinessModelResource replacementResource, BusinessModel startingModel) throws MetadataException {_dataSelection.replaceResource(targetResource, replacementResource, startingModel);	}
	public void replaceResource(BusinessModelResource targetResource, BusinessModelResource replacementResource, BusinessModel startingModel, boolean deep) throws MetadataException {_dataSelection.replaceResource(targetResource, replacementResource, startingModel, deep);	}
	/**
	 * Reports the wrapped selection's strategy class name, not this decorator's class.
	 */
	public String retrieveStrategyClassName() {return _dataSelection.retrieveStrategyClassName();}
	public void setActionSupported(BusinessQueryActionType action, boolean supported) throws MetadataException {_dataSelection.setActionSupported(action, supported);	}
	/**
	 * The list setters hand the caller's list to the wrapped selection as is; the decorator makes
	 * no copy and does no validation of its own.
	 */
	public void setBusinessItems(List<BusinessItem> businessItemsIn) throws MetadataException {_dataSelection.setBusinessItems(businessItemsIn);	}
	public void setDescription(String description) {_dataSelection.setDescription(description);	}
	public void setEmptyDataFormat(String replacement) throws MetadataException {_dataSelection.setEmptyDataFormat(replacement);	}
	public void setFilters(List filters) throws MetadataException {_dataSelection.setFilters(filters); }
	public void setID(String id) throws MetadataException {_dataSelection.setID(id);	}
	public void setLabel(String label) throws MetadataException {_dataSelection.setLabel(label);	}
	public void setQueryProperty(BusinessQueryProperty property, boolean value) throws MetadataException {_dataSelection.setQueryProperty(property, value);	}
	/**
	 * Read-only state is set on the wrapped selection, so isReadOnly above reports it immediately
	 * through either object.
	 */
	public void setReadOnly() { _dataSelection.setReadOnly();	}
	public void setResultItemRole(DataItem dataItem, Role businessTotalRole) throws MetadataException {_dataSelection.setResultItemRole(dataItem, businessTotalRole);	}
	public void setResultItems(List resultItems) throws MetadataException {_dataSelection.setResultItems(resultItems);	}
	public void setSelectedItems(List selectedItems) throws MetadataException {_dataSelection.setSelectedItems(selectedItems);	}
	public void setSolveOrderPrecedence(List solveOrderPrecedence) throws MetadataException {_dataSelection.setSolveOrderPrecedence(solveOrderPrecedence);	}
	/**
	 * The Role argument is passed through unchecked for both the sort criteria and the sort
	 * direction.
	 */
	public void setSortCriteria(List sortCriteria, Role businessSortRole) throws MetadataException {_dataSelection.setSortCriteria(sortCriteria,businessSortRole);	}
	public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {_dataSelection.setSortDirection(sortDirection,businessSortRole);	}
	public void setSortOrderPrecedence(List sortOrderPrecedence) throws MetadataException {_dataSelection.setSortOrderPrecedence(sortOrderPrecedence);	}
	public void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException {_dataSelection.setSteps(steps, stepRole);	}
	public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws MetadataException {_dataSelection.setTotalLabel(totalLabel, businessTotalRole, typeOfTotal);	}
	public void setTotalLocation(BusinessQueryTotalLocationType totalType) {_dataSelection.setTotalLocation(totalType);}
	public void setTotalMode(BusinessQueryTotalModeType totalMode) { _dataSelection.setTotalMode(totalMode);}
	public void setAxisValuesCoalesced(boolean coalescedIndicator) {_dataSelection.setAxisValuesCoalesced(coalescedIndicator);}
	public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException { _dataSelection.setTotalType( totalingType,  businessTotalRole);}
	/**
	 * toString, write and toXML all render the wrapped selection, so the decorator adds nothing of
	 * its own to the text or to the XML element built under parentElement.
	 */
	public String toString() { return _dataSelection.toString();	}
	public Element write(Element parentElement) throws MetadataException {return _dataSelection.write(parentElement);}
	public String toXML(int indentation) throws MetadataException { return _dataSelection.toXML(indentation); }
	/**
	 * Unregisters from CancelQuerySupport before disposing the wrapped selection, so the registry
	 * releases this query before the selection behind it is torn down.
	 */
	public void dispose() { CancelQuerySupport.unRegisterQuery(this);_dataSelection.dispose(); }
	/**
	 * Declared final so subclasses cannot change it. The disposed state is read from the wrapped
	 * selection, so this also reflects a dispose call made on the wrapped object directly.
	 */
	public final boolean hasBeenDispose() { return  _dataSelection.hasBeenDispose();}
	public RequiredDataSources newRequiredDataSources() throws MetadataException {return _dataSelection.newRequiredDataSources();	}
	
	
	
	
	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// cancel support for the prefiltered query
	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();
	/**
	 * the run is abortable if true
	 */
	public boolean isCancelEnabled(){ 
		// The flag is read once from CancelQuerySupport.isCancelQueryEnabledByDefault() when the
		// instance is created, and afterwards changes only through setCancelEnabled.
		return _cancelEnabled;
	}
	/**
	 * Disabling first removes this query from CancelQuerySupport's registry and then clears the
	 * flag. Enabling only sets the flag, since this class calls no register method itself.
	 */
	public void setCancelEnabled(boolean enable){
		if(!enable){
			CancelQuerySupport.unRegisterQuery(this);
		}
		 _cancelEnabled = enable;
	}
	
	/**
	 * Query lists are stored on and read from the wrapped selection, and either call may throw
	 * MetadataException from it.
	 */
	public void setQueries(List queries) throws MetadataException{ _dataSelection.setQueries(queries);}
	public List getQueries() throws MetadataException { return _dataSelection.getQueries();}
	/**
	 * This BusinessQuery overload sits beside the BusinessModelObject and PhysicalResource
	 * overloads above; the argument's static type chooses which one the wrapped selection runs.
	 */
	public List getObjectsBasedOn(BusinessQuery resource, @Nonnull Class classToReturn) throws MetadataException{return _dataSelection.getObjectsBasedOn(resource, classToReturn);}



public FilterCascadeRule newFilterCascadeRule() throws MetadataException { return _dataSelection.newFilterCascadeRule();}
public AssociationRule newAssociationRule()throws MetadataException{ return _dataSelection.newAssociationRule();}
public AssociationMatrix newAssociationMatrix()throws MetadataException {return _dataSelection.newAssociationMatrix();}
/**
 * The cascade rule set and the new cascade and association objects above all come from the wrapped
 * selection; none is wrapped by the decorator.
 */
public CascadeRuleSet getCascadeRuleSet() throws MetadataException{ return _dataSelection.getCascadeRuleSet();}
/**
 * {@inheritDoc}
 */
public Map write(Element parentElement, Map<QueryWriteOption, Object> options) throws MetadataException {return _dataSelection.write(parentElement, options);}
public List<BusinessItem> getBusinessItemsNotInMapFolders() throws MetadataException {return _dataSelection.getBusinessItemsNotInMapFolders();}
public MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException{return _dataSelection.getMapFolderContaining(item);}
/**
 * Map folder lookups, including the root folder, return the wrapped selection's own folder
 * objects.
 */
public MapFolder getRootMapFolder() throws MetadataException{return _dataSelection.getRootMapFolder();}




/**
 * {@inheritDoc}
 */
public void setGroups(List<BusinessGroup> group) throws MetadataException { 	_dataSelection.setGroups( group); };

/**
 * {@inheritDoc}
 */
public List<BusinessGroup> getEffectiveGroups() { 	return _dataSelection.getEffectiveGroups(); };

/**
 * {@inheritDoc}
 */
public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) { return _dataSelection.getEffectiveGroupsByType( type); };

/**
 * {@inheritDoc}
 */
public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type) { return _dataSelection.getEffectiveGroupsContaining( bi, type); };

/**
 * {@inheritDoc}
 */
public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) { return _dataSelection.getEffectiveGroupsContaining( bi); };

/**
 * {@inheritDoc}
 */
public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type) { return _dataSelection.getGroupsContaining( bmObject, type); };




	
	
}
