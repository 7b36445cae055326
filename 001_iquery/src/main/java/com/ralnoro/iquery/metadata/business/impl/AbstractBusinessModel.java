/*
 * Holds a business model's contents in four ordered lists (data sources, business rules, business
 * items and business groups), plus a folder tree that places business items, and links the model
 * to a parent model whose objects, locale, structure and server properties it can inherit. Factory
 * methods build new model objects after a changeable check, while the add and remove methods keep
 * the lists, groups, association matrices and folder maps in step and fire change events. Lookups
 * by ID, by type or by dependency scan the lists and, where asked, walk up the parent chain.
 * Saving writes attributes and the contained lists to XML. Reading either consumes attributes and
 * related objects or parses the older element layout, and postPopulationProcessing then resolves
 * external resources, initializes data items, adds unused table columns, sets up listeners and
 * converts OLAP expressions.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationItem;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LocalizableModelObject;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PrimaryType;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.information.metadata.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.LocalizableString;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Subclasses must supply getReferenceInfo; everything else about containment, lookup, persistence
 * and localization is handled here on top of the identity, parent and change-event support that
 * AbstractModel provides.
 */
public abstract class AbstractBusinessModel extends AbstractModel implements BusinessModel, MultiLocaleProperties {

	/**
	 * Only used as an argument of the invalid-label message; isValidLabel itself rejects just '/'
	 * and '\\' after trimming.
	 */
	public static final String					INVALID_LABEL_CHARS						= "\\ /";

	/**
	 * Used to look up ServerProperties by server or by stored ID, and copied into child models by
	 * the parent-based constructor; the package-private constructor leaves it null until
	 * setService is called.
	 */
	private IntelligentQueryMetadataServiceInterface metadataService;

	/**
	 * Lazily filled cache: getServerProperties computes it on first use, consumeAttributes and
	 * readDefinitionV1 can set it from a stored ID, and removeDataSource clears it once no data
	 * sources remain so the next request recomputes it.
	 */
	private ServerProperties					serverProperties;

	/**
	 * Structure recorded from the saved "inputStructure" attribute; getStructure falls back to it
	 * when the parent model is unresolved, so relational versus OLAP is still known before data
	 * sources resolve.
	 */
	private StructureOfData						_structureDuringRead;
	private List<DataSource>					_dataSources							= new ArrayList<DataSource>();
	private List<BusinessRule>					_businessRules							= new ArrayList<BusinessRule>();
	private List<BusinessItem>					_businessItems							= new ArrayList<BusinessItem>();
	private List<BusinessGroup>					_businessGroups							= new ArrayList<BusinessGroup>();
	/**
	 * Objects consumed under "ReferencedItems" while the model is unresolved; each is re-linked to
	 * this model and reported through addRelationshipsToUnresolvedResources.
	 */
	private List								_unresolvedReferencedItemsWhenUnresolved = new ArrayList();
	private String								serverPropertiesID;
	/**
	 * Private queries of this model, written under "Queries"; setQueries rejects any query that is
	 * this model or one of its ancestors.
	 */
	private List								_queries = new ArrayList();
	
	/**
	 * Null means "inherit": getComputationalLocale then asks the parent, so only an explicit value
	 * set here overrides the parent's locale.
	 */
	private Locale _computationalLocale = null;
	/**
	 * Each model has one root folder; constructors create one, and reading may replace it with the
	 * folder found in the saved definition.
	 */
	private MapFolderImpl						rootMapFolder;
	/**
	 * Reverse index from a business item to the folder holding it; it must stay consistent with
	 * the lists in folders, which is why the folder methods below update both maps together.
	 */
	private HashMap<BusinessItem,MapFolder>		items = new LinkedHashMap();
	/**
	 * Every registered folder maps to the ordered list of business items it holds; insertion order
	 * of folders is preserved by the linked map.
	 */
	private HashMap<MapFolder,List<BusinessItem>>	folders		= new LinkedHashMap();
	
	private static final Logger					_logger									= Logger.getLogger(AbstractBusinessModel.class);
	/**
	 * Named loggers shared with the persistence code; the read-flow summary logger also decides
	 * whether postPopulationProcessing measures elapsed time.
	 */
	private static final Logger					_persistRFSLogger						= Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
	private static final Logger					_persistWFDLogger						= Logger.getLogger("com.ralnoro.iquery.metadata.persist.writeflow.details");

	/**
	 * Prefix returned by getDefaultIDPrefix for models that have not been given an ID.
	 */
	private static final String					DEFAULT_BMID_PREFIX						= "GenericBusinessModelID";
	/**
	 * Placeholder value stored in the map used by getObjectsWithConflictingIDs; only whether put
	 * returns a previous value matters.
	 */
	private static final String					USED									= "used";

	/**
	 * The two values accepted for the "inputStructure" attribute on write and on read; any other
	 * value read back throws NumberFormatException.
	 */
	private final static String					INPUT_STRUCTURE_RELATIONAL				= "Relational";
	private final static String					INPUT_STRUCTURE_OLAP					= "OLAP";
	
	/**
	 * Leaves the service, root folder and folder maps empty; a model built this way needs
	 * setService and a root folder before folder or server-property operations can work.
	 */
	AbstractBusinessModel() 
	{

	}

	public AbstractBusinessModel(
			@Nonnull SessionContextInterface session,
			@Nonnull IntelligentQueryMetadataServiceInterface service) 
	{
		super(session);
		// Both arguments are checked after super(session) has run, and either null throws
		// IllegalArgumentException before any field is set.
		if (session==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplSessionNull.txt"));
		if (service==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplSessionNull.txt"));
		metadataService = service;
		// The root folder must be registered in folders immediately, otherwise later
		// addBusinessItemToMapFolder calls for it would find no item list.
		rootMapFolder = new MapFolderImpl(this);
		addMapFolder(rootMapFolder);		
	}

	public AbstractBusinessModel(
			SessionContextInterface session,
			IntelligentQueryMetadataServiceInterface service,
			Locale locale) 
	{
		// A null locale is replaced by the JVM default, so a model built through this constructor
		// never inherits its computational locale from a parent.
		this(session, service);
		if(locale == null){
			locale = Locale.getDefault();
		}
		_computationalLocale = locale;
	}

	public AbstractBusinessModel(@Nonnull AbstractBusinessModel newParentModel) 
	{
		// The new model shares the parent's metadata service but gets its own fresh root folder
		// and leaves its locale null, so getComputationalLocale defers to the parent.
		super(newParentModel);
		if (newParentModel==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplParentNull.txt"));
		
		metadataService = newParentModel.getMetadataService();
		rootMapFolder = new MapFolderImpl(this);
		addMapFolder(rootMapFolder);
	}

	
	public BusinessModel getParentBusinessModel() 
	{
		// The cast assumes any parent set through AbstractModel is a BusinessModel; a model with
		// no parent returns null.
		return (BusinessModel) getParent();
	}


	private AbstractBusinessModel getParentModel() 
	{
		return (AbstractBusinessModel) getParent();
	}

	public void removeChild(BusinessModel child) {
		// Children that are not AbstractBusinessModel instances are ignored silently rather than
		// rejected.
		if (child instanceof AbstractBusinessModel)
			super.removeChild((AbstractBusinessModel) child);
	}

	protected void reParentLinkage(AbstractBusinessModel newParent) throws MetadataException
	{
		super.reParentLinkage(newParent);
	}

	protected String getDefaultIDPrefix() 
	{
		return DEFAULT_BMID_PREFIX;
	}

	public abstract BusinessModelReferenceInfo getReferenceInfo();


	/**
	 * Returns true if anotherBusinessModel is this BusinessModel or one of its ancestors.
	 */
	boolean isBasedUpon(BusinessModel anotherBusinessModel) 
	{
		// Compares by identity while walking getParentBusinessModel links; for a chain child ->
		// base -> root, child.isBasedUpon(root) is true and root.isBasedUpon(child) is false.
		boolean found = false;
		BusinessModel prevModel = this;
		while (prevModel != null) 
		{
			if (anotherBusinessModel == prevModel) 
			{
				found = true;
				break;
			}
			prevModel = prevModel.getParentBusinessModel();
		}
		return found;
	}

	public void setLabel(String label) throws MetadataException
	{

		// The changeable check runs first, so an unchangeable model throws even for an invalid
		// label; a valid label is stored trimmed, for example " Sales " becomes "Sales".
		changeableCheck();
		if( isValidLabel(label))
		{
			super.setLabel(label.trim());
		}
		else
			throw new MetadataException(getMessageFormatter("MapFolder.InvalidLabel.txt", new Object[]{label,INVALID_LABEL_CHARS}));
	}
	
	public boolean isValidLabel(String label) 
	{
		// Null is invalid; the label is trimmed before scanning, so leading or trailing whitespace
		// never makes it invalid, while any '/' or '\\' anywhere does, as in "a/b".
		if (label == null)
			return false;
		label = label.trim();
		for (int i = 0; i < label.length(); i++) 
		{
			char cur = label.charAt(i);
			if (cur == '/' || cur == '\\')
				return false;
		}
		return true;
	}


	public boolean isReadOnly()
	{
		// Read-only is the inverse of the model's own changeable flag, which is separate from the
		// per-object flags set by setReadOnly(boolean).
		return !isChangeable();
	}

	public void setReadOnly()
	{
		// Convenience form that swallows any MetadataException, so callers cannot tell whether
		// every object was switched.
		try
		{
			setReadOnly(true);
		}
		catch(MetadataException me){}
	}

	public void setReadOnly(boolean inputReadOnly) throws MetadataException
	{
		// Only objects in this model's four lists are switched; objects held by ancestor models
		// keep their own flags. Each object is cast to AbstractBusinessModelObject, so a foreign
		// implementation would fail here.
		List<BusinessModelObject> allObjects = getAllContainedObjects();
		for(BusinessModelObject bmo : allObjects)
		{
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)bmo;
			abmo.setIsChangeable(!inputReadOnly);
		}
	}

	public BusinessModel getBaseModel() 
	{
		return getParentBusinessModel();
	}

	public boolean isPersistable() 
	{
		// Persistable exactly when accumulateReasonsNotPersistable, reached through
		// getReasonsNotPersistable, collects no reasons.
		return getReasonsNotPersistable().size() == 0;
	}

	protected void accumulateReasonsNotPersistable(List<Reason> reasons) 
	{
		super.accumulateReasonsNotPersistable(reasons);
		// Adds one reason per object whose ID repeats an earlier object's ID, then appends the
		// reasons each contained object reports about itself.
		List<BusinessModelObject> objsWithInvalidIDs = getObjectsWithConflictingIDs();
		for(BusinessModelObject bmo : objsWithInvalidIDs)
		{
			String[] msgArgs = {bmo.getLabel()};
			Reason reason = new Reason(bmo, 1, 1, "BusinessModelImplIDNullOrConflicts.fmt.txt", msgArgs);
			reasons.add(reason);
		}

		List<BusinessModelObject> allObjects = getAllContainedObjects();
		for(BusinessModelObject bmo : allObjects)
		{
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)bmo;
			List<Reason> rs = abmo.getReasonsNotPersistable();
			if (!rs.isEmpty())
				reasons.addAll(rs);
		}
	}

	BusinessModel getBusinessModelWithID(@Nonnull String ID) throws MetadataException, IllegalArgumentException 

	{
		// Walks from this model through getBaseModel and throws if two models in the chain share
		// the ID, because a reference using that ID would be ambiguous; if none matches the result
		// is null.
		if (ID == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		BusinessModel foundBM = null;
		BusinessModel currentBM = this;
		while (currentBM != null) 
		{
			String currentBMID = currentBM.getID();
			if (currentBMID != null && (currentBMID.equals(ID))) 
			{
				if (foundBM != null) 
				{
					String[] msgArgs = {ID};
					MessageFormatter msg = getMessageFormatter("BusinessModelImplMultipleModelsInChain.fmt.txt", msgArgs);
					Reason reason = new Reason(this, 8, 25, msg);
					MetadataException e = new MetadataException(msg, Arrays.asList(new Reason[]{reason}));
					throw e;
				}
				foundBM = currentBM;
			}
			currentBM = currentBM.getBaseModel();
		}
		return foundBM;
	}
	
	public Locale getDataLocale() 
	{
		// The data locale is always the computational locale, including the inheritance from the
		// parent model.
		return getComputationalLocale();
	}

	public Locale getComputationalLocale() 
	{
		
			Locale result = null;
	
			BusinessModel parent = getParentBusinessModel(); 
			// Falls back to the parent only when no locale is set here; with no parent and no own
			// locale the result is null.
			if(_computationalLocale == null && parent != null){
				result = parent.getComputationalLocale();
			}else{
				result = _computationalLocale;
			}
			return result;
	}

	public void setComputationalLocale(Locale newLocale) 
	{
		_computationalLocale = newLocale;
	}
	
	public DataSourceTable newDataSourceTable(
			RelationalServer accessViaThisRelationalServer,
			RelationalSchema accessViaThisRelationalSchema,
			Table table) throws MetadataException {
		// Convenience overload that wraps server and schema into an access path; the table is not
		// added to the model until addDataSource is called.
		return newDataSourceTable(
				new AccessPathToRelationalData(
						accessViaThisRelationalServer,
						accessViaThisRelationalSchema),
				table);

	}

	public DataSourceTable newDataSourceTable(
			AccessPathToRelationalData accessPath, Table table) throws MetadataException {
		changeableCheck();

		// The new table source knows this model but is not in _dataSources; the same
		// create-then-add pattern applies to every factory method below.
		DataSourceTable dst = new DataSourceTableImpl(this, accessPath, table);

		return dst;
	}

	public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery) throws MetadataException 
	{
		changeableCheck();

		// Builds a data source driven by a business query; it is added to the model only through
		// addDataSource.
		DataSourceRelationalQuery dsrq = new DataSourceRelationalQueryImpl(this, businessQuery);

		return dsrq;
	}

	
	public DataSourceCube newDataSourceCube(
			OlapServer server, 
			OlapSchema schema, 
			Cube cube) throws MetadataException 
	{
		return newDataSourceCube(new AccessPathToOlapData(server, schema), cube);
	}

	public DataSourceCube newDataSourceCube(
			AccessPathToOlapData accessPath, Cube cube) throws MetadataException 
	{
		changeableCheck();

		DataSourceCube dsc = new DataSourceCubeImpl(this, accessPath, cube);

		return dsc;
	}
	
	/**
	 * Unlike the other factories this one skips changeableCheck, so it can be used on a read-only
	 * model, for example while reading.
	 */
	public DataSourceCube newDataSourceCube() 
	{
		DataSourceCube dsc = new DataSourceCubeImpl(this);
		return dsc;
	}

	/**
	 * Adds dataSource to the end of this Model's list of DataSources, if this Model is
	 * changeable and if that DataSource is not already in the list. Fires a change event. 
	 * @throws IllegalArgumentException if dataSource is null.
	 * @throws UnchangeableModelException if this Model is not changeable.
	 */
	public void addDataSource(DataSource dataSource) throws MetadataException 
	{
		addDataSource(_dataSources.size(), dataSource);
	}

	/**
	 * Adds dataSource to this Model's list of DataSources at the given position, 
	 * if this Model is changeable and if that DataSource is not already in the list. Fires a 
	 * change event. If the position is out of range, the DataSource is added at the end.
	 * @throws IllegalArgumentException if dataSource is null.
	 * @throws UnchangeableModelException if this Model is not changeable.
	 * @throws MetadataException if a DataSource not compatible with others in this Model 
	 * is added.
	 */
	public void addDataSource(int index, @Nonnull DataSource dataSource) throws MetadataException 
	{
		if (dataSource==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullDataSource.txt"));
		changeableCheck();
		// A data source already present is ignored silently and fires no event. Compatibility is
		// checked before insertion so an incompatible source never enters the list; for a list of
		// size 2, indexes 0 to 2 insert in place and -1 or 5 append.
		if (!_dataSources.contains(dataSource)) 
		{
			if(!isDataSourceCompatible(dataSource))			
				throw new MetadataException(getMessageFormatter("BusinessModelImplDataSourceNotAdded.txt"));
			else if (index >= 0 && index <= _dataSources.size()) 
				_dataSources.add(index, dataSource);
			else 
				_dataSources.add(dataSource);
			fireChangeEvent("data sources changed");
		}
	}

	public boolean isDataSourceCompatible(DataSource dataSource) 
	{
		boolean compatible = true;
		// Stops at the first existing source that reports incompatibility; an empty model accepts
		// any data source. Each existing entry is cast to DataSourceImpl to reach
		// isCompatibleWith.
		for (Iterator<DataSource> it = _dataSources.iterator(); compatible
				&& it.hasNext();) 
		{
			DataSourceImpl ds = (DataSourceImpl) it.next();
			compatible = ds.isCompatibleWith(dataSource);
		}
		return compatible;
	}

	public boolean isBusinessRuleCompatible(BusinessRule rule) throws MetadataException 
	{
		boolean compatible = true;

		// Only RunStoredProcess rules are checked; every other rule kind is compatible.
		if (rule instanceof RunStoredProcess) 
		{
			RunStoredProcess process = (RunStoredProcess) rule;
			StoredProcess physicalStoredProcess = process.getStoredProcess();
			boolean found = false;

			if (physicalStoredProcess != null) 
			{
				// The rule's stored process is matched by repository ID against every process
				// reachable from this model's server, hidden ones included, so a rule whose stored
				// process is null or unreachable is rejected.
				StoredProcessInterface omaStoredProcess = process.getStoredProcess().getStoredProcessInterface();

				List<StoredProcessInterface> processes = getAvailableStoredProcesses(true);

				for (StoredProcessInterface  spi: processes) 
				{
					try
					{
						if (same(spi.getReposId(), omaStoredProcess.getReposId())) 
						{
							found = true;
							break;
						}
					}
					catch(RemoteException e)
					{
						// A remote failure while reading one candidate's ID only skips that
						// candidate; the search goes on with the rest.
						_logger.debug("RemoteException while testing for stored process compatibility.",e);
					}
				}
			}
			if (!found)
				compatible = false;

		}
		return compatible;
	}

	public List removeDataSource(DataSource dataSource) throws MetadataException 
	{
		changeableCheck();
		Utils.ensureNonNullArgument(dataSource);
		// Dependents are gathered before anything is removed, because getObjectsBasedOn needs the
		// data source and its columns or cube members to still be resolvable.
		List<BusinessModelObject> dependentObjects = new ArrayList<BusinessModelObject>();
		if (_dataSources.contains(dataSource)) 
		{
			List<BusinessItem> dependentBusinessItems = getObjectsBasedOn(dataSource, BusinessItem.class);
			dependentObjects.addAll(dependentBusinessItems);
			dependentObjects.addAll(getObjectsBasedOn(dataSource, BusinessRule.class));
			// When the source being removed is the only one, every RunStoredProcess rule is also
			// treated as dependent, since stored processes are found through the first data
			// source's server.
			if(_dataSources.size()==1)
			{
				List<RunStoredProcess> storedProcesses = getObjects(false, RunStoredProcess.class);
				dependentObjects.addAll(storedProcesses);
			}
			_dataSources.remove(dataSource);
			_businessRules.removeAll(dependentObjects);
			_businessItems.removeAll(dependentObjects);
			
			// Removal order matters: the lists are pruned first, then folder entries of dependent
			// items, then group memberships of the data source and of every dependent object.
			removeFromFolders(dependentBusinessItems);
			removeFromBusinessGroups(dataSource);
			for(BusinessModelObject busModelObj:dependentObjects)
			{
				removeFromBusinessGroups(busModelObj);
			}
			fireChangeEvent("data sources changed");
		}
		// Runs even when the data source was not in the list; with no sources left the cached
		// server properties are dropped so they are recomputed from a parent or a later source.
		if(_dataSources.isEmpty())
		{
			serverProperties = null;
		}
		return dependentObjects;
	}

	public StructureOfData getStructure() 
	{
		StructureOfData structure = null;
		//
		// If we have at least one DataSource then the structure
		// is based on that DataSource.
		//
		if (!_dataSources.isEmpty())
		{
			// Only the first data source decides the structure; later sources are assumed
			// compatible because addDataSource checks compatibility.
			DataSource ds = _dataSources.get(0);
			structure = ds.getStructure();
		}
		else
		{
			//
			// If we have no datasources and a parent model
			// then the structure is based on that parent model.
			//
			AbstractBusinessModel baseModel = getParentModel();
						
			if (baseModel != null)
			{
				//
				// If our parent model is unresolved
				// we need to set the structure to
				// unresolved.
				//
				if (baseModel.isUnresolved())
				{
					structure = new StructureOfData();
					//
					// Since datasources may not be resolved, we
					// still want access to the structure of data
					// that was seen during read.
					//
					if (_structureDuringRead != null)
					{
						structure.setIsRelational(_structureDuringRead.isRelational());
						structure.setIsOLAP(_structureDuringRead.isOLAP());
					}
				}
				else
				{
					structure = baseModel.getStructure();
				}
			}
			else
			{
				//
				// If we have no datasources and no parent
				// model then we return an unknown structure;
				//
				structure = new StructureOfData();
			}
		}
		return structure;
	}
	
	StructureOfData trustedGetStructureDuringRead()
	{
		// Package-level access to the structure seen during read, without the fallbacks applied by
		// getStructure.
		return _structureDuringRead;
	}
	
	public ServerProperties getServerProperties() throws MetadataException 
	{
			// Computed once and cached; a null result is not cached, so a model with no resolvable
			// properties recomputes on every call.
			if (serverProperties == null) 
			{
				serverProperties = computeServerProperties();
			}
		return serverProperties;
	}

	public List getAvailableStoredProcesses() throws MetadataException
	{
		// Hidden stored processes are filtered out by default.
		return getAvailableStoredProcesses( false );
	}
	
	public List<StoredProcessInterface> getAvailableStoredProcesses( boolean includeHidden ) throws MetadataException 
	{
			List<StoredProcessInterface> returnList = new ArrayList<StoredProcessInterface>();
			ServerContextInterface server = null;
			try 
			{
				// Data sources of base models count too, and only the first one found decides
				// which server is asked.
				List<DataSource> sources = getObjects(true, DataSource.class);
				if (!sources.isEmpty()) 
				{ 
					DataSource source = sources.get(0);
					SoftwareServer softServer = source.getServer();

					if (softServer instanceof OMASoftwareServer) 
					{
						// A non-pooled logical server is preferred and the pooled one is used only
						// when the former is absent.
						LogicalServerInterface logicalServer = ((OMASoftwareServer) softServer).getNonPooledLogicalServerInterface();
						if (logicalServer == null)
							logicalServer = ((OMASoftwareServer) softServer).getPooledLogicalServerInterface();
						if (logicalServer != null) 
						{
							List serverContextServers = AssociationListUtil.getCopyIfASL(logicalServer.getServed());
							
							// A server context is used only when the logical server serves exactly
							// one context; with zero or several nothing is looked up and the list
							// stays empty.
							if (serverContextServers.size() == 1) 
							{
								server = (ServerContextInterface) serverContextServers.get(0);
							}
							if (server != null) 
							{
								StructureOfData struct = getStructure();
								// For OLAP models, stored processes come from each logical server
								// of the context whose class identifier matches one of three fixed
								// identifiers, compared without case; relational models ask the
								// data source's own logical server instead.
								if (struct.isOLAP())
								{
									List servers = AssociationListUtil.getCopyIfASL(server.getServers());
									Iterator iter = servers.iterator();
									while (iter.hasNext()) 
									{		
										LogicalServerInterface element = (LogicalServerInterface) iter.next();
										if (element.getClassIdentifier().equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c") ||
												element.getClassIdentifier().equalsIgnoreCase("15931e31-667f-11d5-8804-00c04f35ac8c") ||
												element.getClassIdentifier().equalsIgnoreCase("620963ee-32bf-4128-bf5f-4b0df8ff90eb"))
										{
											retrieveStoredProcesses(element, returnList );
										}
									}
								}
								else
									retrieveStoredProcesses(logicalServer, returnList );
								// In both branches the server context itself is asked as well, so
								// its stored processes are merged in after the server-level ones.
								retrieveStoredProcesses(server, returnList );
							}
						}
					}
				}
			}
			catch (ServiceException e) 
			{
				// The three remote and service failures are all wrapped in the same
				// MetadataException, with the cause kept.
				throw new MetadataException(getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), e);
			}
			catch (RemoteException e) 
			{
				throw new MetadataException(getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), e);
			}
			catch(MdException e)
			{
				throw new MetadataException(getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), e);
			}
			
			// Filtering happens after collection so one pass covers every source; a process whose
			// repository entity is a PrimaryType with IsHidden equal to 1 is dropped.
			if(includeHidden == false)
			{
				Iterator<StoredProcessInterface> it = returnList.iterator();
				while (it.hasNext())
				{
					StoredProcessInterface spi = it.next();
					try
					{
						CMetadata reposEntity = spi.getRepositoryEntity();
						if ((reposEntity instanceof PrimaryType) && (((PrimaryType)reposEntity).getIsHidden() == 1))
							it.remove();
					}
					catch (RemoteException re)
					{
						if (_logger.isDebugEnabled()) {
							_logger.debug("Removing stored process from available list", re);
						}
						// A process whose repository entity cannot be read is also dropped rather
						// than failing the whole call.
						it.remove();
					}
				}
			}
			
			return returnList;

	}

	private void retrieveStoredProcesses(ServerInterface computeLocation, List<StoredProcessInterface> storedProcesses) throws MdException, RemoteException, ServiceException
	{
		// Merges the stored processes found at computeLocation into the shared result list; a null
		// lookup result adds nothing.
		List<StoredProcessInterface> stps =  getAvailableStoredProcesses(computeLocation);
		if (stps != null ) {
			// When the result list is still empty everything is copied directly; otherwise each
			// process is added only if an equal one is not yet present, so the list stays free of
			// duplicates across servers.
			if (storedProcesses.isEmpty()) 
			{
				storedProcesses.addAll(stps);
			} 
			else 
			{
				for (StoredProcessInterface c :stps) 
				{
					if (!storedProcesses.contains(c)) 
						storedProcesses.add(c);
				}
			}
		}
	}
	
	private ServerProperties computeServerProperties() throws MetadataException 
	{
		ServerProperties sp = null;
		// Tries each data source, base models included, in order and returns the first non-null
		// properties the metadata service reports for its server; with no data sources a warning
		// is logged.
		List<DataSource> dsList = getObjects(true, DataSource.class);
		if (!dsList.isEmpty()) 
		{
			for(Iterator<DataSource> dsIter = dsList.iterator(); dsIter.hasNext(); )
			{
				DataSource ds = dsIter.next();
				sp = metadataService.getPropertiesForServer(getSession(), ds.getServer());
				if(sp != null)
					return sp;
			}
		} 
		else if (_logger.isEnabledFor(Level.WARN)) {
			_logger.warn(getMessage("BusinessModelImplNoDataSources.txt"));
		}
		// When no data source yields properties, the parent's getServerProperties is used, which
		// may in turn climb further up the chain.
		if (sp == null && getParentBusinessModel() != null) {
			sp = getParentBusinessModel().getServerProperties();
		}
		return sp;
	}

	public Join newJoin() throws MetadataException 
	{
		changeableCheck();

		// The join is created in this model but is not a rule of it until addBusinessRule is
		// called; the following factories behave the same way.
		Join join = new JoinImpl(this);
		return join;
	}

	public Governing newGoverning() throws MetadataException
	{
		changeableCheck();
		Governing governing = new GoverningImpl(this);
		return governing;
	}


	public RunStoredProcess newRunStoredProcess() throws MetadataException
	{
		changeableCheck();
		RunStoredProcess rStoredProcess = new RunStoredProcessImpl(this);
		return rStoredProcess;
	}
	
  public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException 
  {
    changeableCheck();
    DrillThroughToDetail dttd = new DrillThroughToDetailImpl(this);
    return dttd;
  }
	/**
	 * Adds businessRule to the end of this Model's list of BusinessRules, if this Model is
	 * changeable and if that BusinessRule is not already in the list. Fires a change event. 
	 * @throws IllegalArgumentException if businessRule is null.
	 * @throws UnchangeableModelException if this Model is not changeable.
	 */
	public void addBusinessRule(BusinessRule rule) throws MetadataException 
	{
		// Delegating with the current size appends, since that index is always in range.
		addBusinessRule(_businessRules.size(), rule);
	}

	/**
	 * Adds businessRule to this Model's list of BusinessRules at the given position, 
	 * if this Model is changeable and if that BusinessRule is not already in the list. Fires a 
	 * change event. If the position is out of range, the BusinessRule is added at the end.
	 * @throws IllegalArgumentException if businessRule is null.
	 * @throws UnchangeableModelException if this Model is not changeable.
	 * @throws MetadataException if a BusinessRule not compatible with others in this Model 
	 * is added.
	 */
	 public void addBusinessRule(int index, @Nonnull BusinessRule rule) throws MetadataException
		{
	   if (rule == null)
	    throw new IllegalArgumentException(getMessage("BusinessModelImpl.NullBusinessRule.txt"));
	   changeableCheck();
	   // Same rules as addDataSource: an existing rule is ignored without an event, an
	   // incompatible RunStoredProcess throws, and an out-of-range index appends.
	   if (!_businessRules.contains(rule)) {
	    if (!isBusinessRuleCompatible(rule))  
	     throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessRuleNotAdded.txt"));
	    else if (index >= 0 && index <= _businessRules.size())
	     _businessRules.add(index, rule);
	    else 
	     _businessRules.add(rule);
	    fireChangeEvent("business rules changed");
	   }
		}

	public List<BusinessRule> removeBusinessRule(@Nonnull BusinessRule rule) throws MetadataException 
	{
		if (rule == null)
      throw new IllegalArgumentException(getMessage("BusinessModelImpl.NullBusinessRule.txt"));
		changeableCheck();
		// When the rule is not in the model nothing changes, no event fires, and an empty
		// immutable list is returned.
		List<BusinessRule> dependentRules = Collections.emptyList();
		if (_businessRules.contains(rule))
		{
			// Rules built on the removed rule are removed with it and returned, and group
			// memberships are cleared for the rule and for each dependent rule.
			dependentRules = getObjectsBasedOn(rule, BusinessRule.class);
			if ( dependentRules.size() > 0 )
			{
				_businessRules.removeAll( dependentRules );
			}
			_businessRules.remove(rule);
			removeFromBusinessGroups(rule);
			for(BusinessRule dRule:dependentRules)
			{
				removeFromBusinessGroups(dRule);
			}
			fireChangeEvent("business rules changed");
		}
		return dependentRules;
	}

	public RootDataItem newDataItem() throws MetadataException 
	{
		changeableCheck();
		// The new data item has no resource and is not yet part of the model's business items.
		return new DataItemImpl(this);
	}

	public RootDataItem newDataItem(PhysicalResource physicalResource, Properties options) throws MetadataException 
	{
		changeableCheck();
		DataItemImpl item = new DataItemImpl(this);
		// The item is based on the physical resource using the given options before being
		// returned; it still has to be added with addBusinessItem.
		item.baseItemOnResource(physicalResource, options);
		return item;
	}
	
	public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException 
	{
		changeableCheck();
		// Creates a reference to an existing data item; the reference itself is a new object that
		// must be added separately.
		DataItemReferenceImpl diRefImpl = new DataItemReferenceImpl(this, baseDataItem);  
		return diRefImpl;
	}

	public FilterItem newFilterItem() throws MetadataException 
	{
		changeableCheck();
		return new FilterItemImpl(this);
	}

	public CompoundFilter newCompoundFilter() throws MetadataException 
	{
		changeableCheck();
		return new CompoundFilterImpl(this);
	}

	public Prompt newPrompt() throws MetadataException 
	{
		changeableCheck();
		return new PromptImpl(this);
	}

   public AssociationMatrix newAssociationMatrix() throws MetadataException 
   {
      changeableCheck();
      return new AssociationMatrixImpl(this);
   }


	public BusinessGroup newBusinessGroup(BusinessGroup.Type type) throws MetadataException 
	{
		changeableCheck();
		// The group is created with the given type but only joins the model through
		// addBusinessGroup.
		return new GroupImpl(this,type);
	}

	public void addBusinessGroup(@Nonnull BusinessGroup group) throws MetadataException 
	{
		// A group created by another model is rejected before the changeable check; duplicates are
		// ignored and, unlike items and rules, no change event is fired.
		if (group == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoBusinessGroup.txt"));
		else if (group.getBusinessModel() != this) 
			throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessGroupNotCreated.txt"));
		else 
		{
			changeableCheck();
			if (!_businessGroups.contains(group))
				_businessGroups.add(group);
		}
	}

	public void removeBusinessGroup(@Nonnull BusinessGroup group) throws MetadataException 
	{
		if (group == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoBusinessGroup.txt"));
		else if (group.getBusinessModel() != this) 
			throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessGroupNotCreated.txt"));
		else {
			changeableCheck();
			_businessGroups.remove(group);
		}
	}

	/**
	 * Adds businessItem to the given Model, provided that businessItem was originally created in this Model, 
	 * and if that this Model is changeable and if that BusinessItem is not already in the list.  
	 * BusinessItem is added at the end of the current list of BusinessItems.
	 * Fires a change event.
	 * @throws IllegalArgumentException if businessItem is null.
	 * @throws MetadataException if businessItem was not originally created in this Model. 
	 * @throws UnchangeableModelException if this Model is not changeable.
	 */
	public synchronized void addBusinessItem(BusinessItem businessItem) throws MetadataException 
	{
			// Items already present keep their position, so this overload never moves an item; the
			// indexed overload does.
			if (!_businessItems.contains(businessItem)) 
			{
				addBusinessItem(_businessItems.size(), businessItem);
			}
	}

	/**
	 * Adds businessItem to the given Model, provided that businessItem was originally created in this Model, 
	 * and if that this Model is changeable.  If the BusinessItem is already in the list it is moved.  
	 * BusinessItem is added at the given index location.
	 * Fires a change event.
	 * @throws IllegalArgumentException if businessItem is null.
	 * @throws IndexOutOfBoundsException if the given index is out of range.
	 * @throws MetadataException if businessItem was not originally created in this Model. 
	 * @throws UnchangeableModelException if this Model is not changeable.
	 */
	 public synchronized void addBusinessItem(int index, @Nonnull BusinessItem businessItem) 
	 throws MetadataException 
	 {
	 	if (businessItem == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoBusinessItem.txt"));
	 	// Only items created by this model may be added, which is checked by comparing the item's
	 	// model with this instance.
	 	if (businessItem.getBusinessModel() != this)
			throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessItemNotCreated.txt"));
		
	 	changeableCheck();
		
		int alreadyAtIndex = _businessItems.indexOf(businessItem);
		// An index equal to the current position changes nothing and fires no event. Otherwise the
		// index applies after removal: for [A, B, C], adding C at 0 removes it to give [A, B] and
		// inserts to give [C, A, B].
		if (alreadyAtIndex != index) 
		{
			if(alreadyAtIndex != -1)
				_businessItems.remove(alreadyAtIndex);

			try 
			{
				_businessItems.add(index, businessItem);
			}
			catch (IndexOutOfBoundsException e) 
			{
				// On a bad index a moved item is put back where it was before the exception is
				// rethrown, so the list is left as it was.
				if (alreadyAtIndex != -1)
					_businessItems.add(alreadyAtIndex, businessItem);
				throw e;
			}
			fireChangeEvent("business items changed");
		}
	 }
	/**
	 * Removes businessItem from the given Model's list of BusinessItems, provided that businessItem 
	 * was originally created in this Model and the Model is changeable.  
	 * Any other BusinessItems in this Model that were based on this one will also be removed.
	 * Fires a change event.
	 * If there are Associations in an AssociationMatrix in this Model that contain businessItem,
	 * they are removed as well.
	 * Returns the List of dependent BusinessItems that were removed as a result of the operation.
	 * @throws IllegalArgumentException if businessItem is null.
	 * @throws MetadataException if businessItem was not originally created in this Model.
	 * @throws UnchangeableModelException if this Model is not changeable.
	 */
	public synchronized List removeBusinessItem(@Nonnull BusinessItem businessItem) throws MetadataException {
		if (businessItem == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoBusinessItem.txt"));
		if (businessItem.getBusinessModel() != this)
    		throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessItemNotCreated.txt"));

		changeableCheck();

		// Dependent items are found before removal, while their resources still point at the item
		// being removed.
		List<BusinessItem> dependentItems = getObjectsBasedOn(businessItem, BusinessItem.class);
		// Cleanup runs before the lists are pruned: matching associations in matrices, group
		// memberships and folder entries of the item and of every dependent item.
		removeFromAssociationMatrix(businessItem);
		removeFromBusinessGroups(businessItem);
		removeFromFolder(businessItem);
		for(BusinessItem dItem:dependentItems)
		{
			removeFromBusinessGroups(dItem);
			removeFromFolder(dItem);
		}
		if ( dependentItems.size() > 0 )
		{
			_businessItems.removeAll( dependentItems );
		}
		_businessItems.remove(businessItem);
		
		// The event fires and the dependents are returned even when the item was never in the
		// list.
		fireChangeEvent("business items changed");
		return dependentItems;
	}
	
	 private void removeFromAssociationMatrix(BusinessItem itemRemoved) throws MetadataException
	 {
	  // Only association items can appear in association matrices, so other item kinds skip the
	  // scan.
	  if ( itemRemoved instanceof AssociationItem )
	  {
	   List<BusinessRule> dependentItems = getObjects(false, BusinessRule.class);
	   Iterator<BusinessRule> it = dependentItems.iterator();
	   while (it.hasNext())
	   {
	    BusinessRule item = it.next();
	    if(item instanceof AssociationMatrix)
	    {
	     AssociationMatrix matrix = (AssociationMatrix)item;
	     // Every association in each matrix that uses the removed item is taken out of that
	     // matrix.
	     List<Association> associations = matrix.getAssociationsBasedOn( (AssociationItem) itemRemoved);
	     for ( Association association:associations )
	     {
	      matrix.removeAssociation( association);
	     }
	     it.remove();
	    }
	   }
	  }
	 }
	 
	 private void removeFromBusinessGroups(@Nonnull BusinessModelObject itemRemoved) throws MetadataException{
		  // GroupImpl instances remove the object directly; other groups get their item list back
		  // with the object removed through setItems.
		  for (BusinessGroup group:_businessGroups){
		   if(group instanceof GroupImpl)
		   {
		    GroupImpl groupImpl = (GroupImpl)group;
		    groupImpl.remove(itemRemoved);
		    continue;
		   }
		   // other groups are updated through their item list
		   List<BusinessModelObject> items = group.getItems();
		   items.remove(itemRemoved);
		   group.setItems(items);
		  }
		 }

	 /**
	  * Returns true if businessModelObject belongs to this Model.  Returns false otherwise.
	  * @param businessModelObject
	  * @return true if businessModelObject belongs to this Model; false otherwise.
	  * @throws IllegalArgumentException if businessModelObject is null.
	  */
	 public boolean contains(@Nonnull BusinessModelObject businessModelObject) 
	 {
	 	// Null is rejected here; the protected overload passes any object straight to the list
	 	// search.
	 	if (businessModelObject == null)
	 		throw new IllegalArgumentException(getMessage("BusinessModelImplIllegalAPI.txt"));
	 	return _contains(businessModelObject);
	 }

	@Override
	protected boolean contains(Object obj) {
		return _contains(obj);
	}

	/**
	 * Searches items, data sources, rules and groups in that order through
	 * firstIndexOfUsingEqualsEquals; ancestor models are not searched.
	 */
	private boolean _contains(Object obj) {
		boolean found = false;

		if (firstIndexOfUsingEqualsEquals(_businessItems, obj) >= 0) {
			found = true;
		} else if (firstIndexOfUsingEqualsEquals(_dataSources, obj) >= 0) {
			found = true;
		} else if (firstIndexOfUsingEqualsEquals(_businessRules, obj) >= 0) {
			found = true;
		} else if (firstIndexOfUsingEqualsEquals(_businessGroups, obj) >= 0) {
			found = true;
		}
		return found;
	}

	/**
	 * Returns true if this Model contains a BusinessModelObject within itself or, if
	 * includeBaseModels is true, in one of its ancestor Models.
	 */
	public boolean contains(boolean includeBaseModels, BusinessModelObject businessModelObject) 
	{
		// The lookup into ancestors is done by AbstractModel's implementation.
		return super.contains(includeBaseModels, businessModelObject);
	}
	
	/**
	 * Sets the given List this Model's BusinessItems, provided that all of the BusinessItems in 
	 * the List have been created in this Model.  Fires a change event.
	 * @throws MetadataException if any of the BusinessItems in the List were not created in this Model.
	 */
	public synchronized void setBusinessItems(List<BusinessItem> items) throws MetadataException 
	{
		changeableCheck();
		// Every item is checked before the list is cleared, so one foreign item throws and leaves
		// the current items untouched.
		for (Iterator it = items.iterator(); it.hasNext();) 
		{
			BusinessItem bi = (BusinessItem) it.next();
			if (bi.getBusinessModel() != this)
				throw new MetadataException(getMessageFormatter("BusinessModelImplGivenBusinessItemNotCreated.txt"));
		}
		_businessItems.clear();
		_businessItems.addAll(items);
		fireChangeEvent("business items changed");
	}	

	public <T> List<T> getObjectsBasedOn(BusinessModelObject baseObject, @Nonnull Class<T> type) throws MetadataException
	{
		return getObjectsBasedOn((ModelItem)baseObject, type);
	}
	
	public <T> List<T> getObjectsBasedOn(PhysicalResource baseResource, @Nonnull Class<T> type) throws MetadataException 
	{
		return getObjectsBasedOn((ModelItem)baseResource, type);
	}	
	
	private <T> List<T> getObjectsBasedOn(ModelItem modelItem, @Nonnull Class<T> type) throws MetadataException 
	{
		ArrayList<T> results = new ArrayList<T>();
		// A null type is treated as BusinessModelObject; any type outside the BusinessModelObject
		// hierarchy gives an empty list.
		type = type==null?(Class<T>)BusinessModelObject.class:type;
		if (modelItem != null && BusinessModelObject.class.isAssignableFrom(type)) 
		{
			boolean isDataSource = modelItem instanceof DataSource;
			ArrayList<ModelItem> basedOnResources = new ArrayList<ModelItem>();
			basedOnResources.add(modelItem);
			
			// if the above resource is a data source then also look for objects
			// based on the resources used to model the data source
			if (isDataSource)
			{
				// A table source also matches objects based on any of its columns; a cube source
				// matches objects based on its dimensions, hierarchies, levels or measures.
				if(modelItem instanceof DataSourceTable){
					DataSourceTable tableResource = (DataSourceTable)modelItem;
					basedOnResources.addAll(tableResource.getColumns());
				}
				else if(modelItem instanceof DataSourceCube)
				{
					DataSourceCube cubeResource = (DataSourceCube)modelItem;
					for(Dimension dim:(List<Dimension>)cubeResource.getDimensions()){
						basedOnResources.add(dim);
						for(Hierarchy hierarchy:(List<Hierarchy>)dim.getHierarchies()){
							basedOnResources.add(hierarchy);
							basedOnResources.addAll(hierarchy.getLevels());
						}
					}
					basedOnResources.addAll(cubeResource.getMeasures());
				}
			}
			List<BusinessModelObject> bmObjects = getAllContainedObjects();
			
			// Each contained object of the requested type is added at most once, as soon as any of
			// its business resources is among the resources being searched for.
			for(BusinessModelObject bmo:bmObjects){
				if(!type.isInstance(bmo)) continue;
				List<ModelItem> resources = null;
				// AbstractModelItem instances use the three-argument resource lookup with true as
				// the last argument; other objects use the two-argument lookup with the same
				// flags.
				if(bmo instanceof AbstractModelItem)
					resources  = ((AbstractModelItem)bmo).getResources(BusinessModelResource.class,65535,true);
				else
					resources = bmo.getResources(BusinessModelResource.class,65535);
				boolean found = false;
				for(Iterator<ModelItem> iter =basedOnResources.iterator();!found && iter.hasNext();){
					ModelItem basedOnResource = iter.next();
					if(resources.contains(basedOnResource)){
						T obj = type.cast(bmo);
						results.add(obj);
						found = true;
					}
				}
			}
		}
		
		return results;
	}
	public String getID() 
	{
		// The model's ID is its identity from the base class.
		return getIdentity();
	}

	
	/**
	 * Sets the persistent ID of this Model.  The ID must be legal: not null, not blank,
	 * and containing none of the invalid ID characters.
	 */
	public void setID(String ID) throws MetadataException 
	{
		// An illegal ID throws with the list of invalid characters in the message; a legal one
		// replaces the identity and fires an "ID changed" event.
		if (!isLegalID(ID)) 
		{
			Object[] args = new Object[]{new String(INVALID_ID_CHARS)};
			throw new MetadataException(getMessageFormatter("BusinessModelImplBadID.txt", args));
		}
		super.setIdentity(ID);
		fireChangeEvent("ID changed");
	}

	public List<String> getBaseModelIDs() 
	{
		// Collects ancestor IDs from nearest to farthest, skipping any ancestor without an ID; a
		// model with no parent returns an empty list.
		List<String> outList = new ArrayList<String>();
		if (getParentModel() != null) 
		{
			String baseModelID = getParentModel().getID();
			if (baseModelID != null)
				outList.add(baseModelID);
			outList.addAll(getParentModel().getBaseModelIDs());
		}
		return outList;
	}

	public DataSource getDataSourceByID(String id) throws MetadataException 
	{
		DataSource foundObject = getBusinessModelObjectByID(id, DataSource.class);
		return foundObject;
	}

	public BusinessRule getBusinessRuleByID(String id) throws MetadataException 
	{
		BusinessRule foundObject = getBusinessModelObjectByID(id, BusinessRule.class);
		return foundObject;
	}

	public BusinessItem getBusinessItemByID(String id) throws MetadataException 
	{
		BusinessItem foundObject = getBusinessModelObjectByID(id, BusinessItem.class);
		return foundObject;
	}

	AbstractBusinessModelObject getItemByID(String objectIdentity){

		AbstractBusinessModelObject out = null;
		// Searches items, then data sources, rules and groups, stopping at the first object whose
		// intra-model ID matches; each list element is cast to AbstractBusinessModelObject.
		for(int i =0; i<_businessItems.size() && out==null; i++){
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)_businessItems.get(i);
			if(same(abmo.getIntraModelID(), objectIdentity)) out = abmo;
		}

		for(int i =0; i<_dataSources.size() && out == null; i++){
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)_dataSources.get(i);
			if(same(abmo.getIntraModelID(), objectIdentity)) out = abmo;
		}

		for(int i =0; i<_businessRules.size() && out==null; i++){
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)_businessRules.get(i);
			if(same(abmo.getIntraModelID(), objectIdentity)) out = abmo;
		}
		
		for(int i =0; i<_businessGroups.size() && out==null; i++){
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)_businessGroups.get(i);
			if(same(abmo.getIntraModelID(), objectIdentity)) out = abmo;
		}
		
		return out;
	}
	<T extends BusinessModelObject>T getBusinessModelObjectByID(String id, @Nonnull Class<T> type)
	throws MetadataException {
		
		if (id == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		if (type == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoClass.txt"));
		BusinessModelObject foundBmo = null;
		// An ID such as "base.col1" is inter-model: "base" names a model and "col1" an object in
		// it. A plain "col1" is searched in this model only.
		boolean localGet = !isInterModelID(id);
		String intraModelID = id;
		if (!localGet) {
			String givenBmid = getBusinessModelID(id); 
			intraModelID = getIntraModelID(id);
			// If the model part names this model, the search continues locally with just the
			// intra-model part.
			if (same(getIdentity(), givenBmid))
				localGet = true;
			else 
			{
				// Otherwise the model is found in the parent chain and asked for the intra-model
				// part; if no model matches, null is returned after debug logging.
				AbstractBusinessModel otherBusinessModel = (AbstractBusinessModel) getBusinessModelWithID(givenBmid);
				if (otherBusinessModel != null) 
					foundBmo = (BusinessModelObject) otherBusinessModel.getBusinessModelObjectByID(intraModelID, type);
				else if (_logger.isDebugEnabled())
					_logger.debug("No "+type+" class with the id "+intraModelID);
				
			}
		}
		if (localGet) {
			List<BusinessModelObject> containedObjects = getAllContainedObjects();
			for (BusinessModelObject bmo : containedObjects) {
				if (type.isInstance(bmo)) {
					String bmoID = bmo.getIntraModelID();
					// Only objects of the requested type with a non-null ID count; a second match
					// of the same type throws, because the ID is then ambiguous.
					if (bmoID != null && intraModelID.equals(bmoID)) {
						if (foundBmo == null) {
							foundBmo = bmo;
						} else {
							throw new MetadataException(getMessageFormatter("BusinessModelImplDuplicateIds.txt", new Object[] { bmoID }));
						}
					}
				}
			}
		}
		return type.cast(foundBmo);
	}

	/**
	 * Determines whether the given ID is an intermodel ID (exactly one inner '.')
	 * rather than an intramodel ID.
	 */
	private static boolean isInterModelID(String id) {
		boolean isInterModelID = false;
		if (id != null) {
			int firstIndex = id.indexOf(".");
			if (firstIndex != -1) {
				int lastIndex = id.lastIndexOf(".");
				// One dot that is neither first nor last: "bm.item" qualifies, while ".item",
				// "item." and "a.b.c" do not.
				if (firstIndex == lastIndex && firstIndex != 0
					&& firstIndex != id.length() - 1)
				isInterModelID = true;
			}
		}
		return isInterModelID;
	}

	public static String getBusinessModelID(@Nonnull String interModelID) throws MetadataException
		{
		if (interModelID == null)
		 throw new IllegalArgumentException(getMessage("BusinessModelImplNullInterID.txt"));
		// Requires exactly one dot anywhere; "map1.item7" gives "map1", and "map1" or "a.b.c"
		// throws.
		int index = interModelID.indexOf(".");
		if (index == -1 || interModelID.indexOf(".", index + 1) != -1)
			throw new MetadataException(getMessageFormatter("BusinessModelImplBadInterID.txt"));
		String bmid = interModelID.substring(0, index);
			return bmid;
		}

	public static String getIntraModelID(@Nonnull String interModelID) throws MetadataException 
	{
		if (interModelID == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullInterID.txt"));
		
		// Same check as getBusinessModelID; "map1.item7" gives "item7".
		int index = interModelID.indexOf(".");
		if (index == -1 || interModelID.indexOf(".", index + 1) != -1)
			throw new MetadataException(getMessageFormatter("BusinessModelImplBadInterID.txt"));
		String intraModelID = interModelID.substring(index + 1);
		return intraModelID;
	}

	public static String getInterModelID(@Nonnull String bmid, @Nonnull String intraModelID) 
	{
		if (bmid == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullBusinessID.txt"));
		if (intraModelID == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullInterID.txt"));
	

		// Inverse of the two splitters above: "map1" and "item7" give "map1.item7".
		return bmid + "." + intraModelID;
	}

	public boolean isIntraModelIDInUse(@Nonnull String ID) 
	{
		if (ID == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		// Checks this model only, with exact case-sensitive matching, unlike the truncated,
		// case-insensitive comparison in isIntraModelIDUsed.
		List<String> idsInUse = getAllContainedIntraModelIDs();
		return idsInUse.contains(ID);
	}

	List<String> getAllContainedIntraModelIDs()
	{
		// Objects without an ID are skipped, and duplicate IDs appear as many times as they are
		// used.
		List<String> outIDs = new ArrayList<String>();
		List<BusinessModelObject> objs = getAllContainedObjects();
		for (BusinessModelObject bmo : objs) 
		{
			String thisID = bmo.getIntraModelID();
			if (thisID != null) 
			{
				outIDs.add(thisID);
			}
		}
		return outIDs;
	}

	public boolean isLegalID(String ID) 
	{
		boolean isLegal = true;
		
		// Null, empty or all-whitespace IDs are illegal, as is any ID containing one of
		// INVALID_ID_CHARS.
		if (ID == null || ID.trim().length() == 0) 
		{
			isLegal = false;
		} 
		else 
		{
			for (int i = 0; i < INVALID_ID_CHARS.length; i++) 
			{
				if (ID.indexOf(INVALID_ID_CHARS[i]) != -1) 
				{
					isLegal = false;
					break;
				}
			}
		}
		return isLegal;
	}
	
	private static String makeLegalID(String ID) 
	{
		// A blank ID becomes "_"; otherwise each invalid character is replaced by '_'. The caller
		// has already ruled out null.
		if (ID.trim().length() == 0) 
		{
			ID = "_";
		} 
		else 
		{
			for (int i = 0; i < INVALID_ID_CHARS.length; i++) 
			{
				ID = ID.replace(INVALID_ID_CHARS[i], '_');
			}
		}
		return ID;
	}

	/**
	 * Returns the proposed ID if that ID is legal and not already in use.  If it is in
	 * use, this method will return that ID plus a "_2".  If that is in use, it tries
	 * "_3", then "_4" and so forth until a free, legal ID is found. 
	 */
	public String generateIntraModelID(@Nonnull String proposedID) 
	{
		if (proposedID == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		if (!isLegalID(proposedID)) 
			proposedID = makeLegalID(proposedID);
		List<String> idsInUse = getAllContainedIntraModelIDs();
		return getUniqueIntraModelID(proposedID, idsInUse, 2);
	}
	
	protected String getUniqueIntraModelID
		(String proposedID, List<String> idsInUse, int seed)
	{
		// Appends "_" plus a counter from seed until the ID is free. With "Sales" taken, "Sales_2"
		// is tried next. Past 32 characters the suffix moves inside: a 31-character ID with "_2"
		// becomes its first 30 characters, "_2", "_" and its last character, so the first 32
		// characters differ.
		String result = proposedID;
		
		final char separator = '_';
		StringBuffer newID = null;
		while(isIntraModelIDUsed(idsInUse, result))
		{
			if(newID == null)
			{
				newID = new StringBuffer();
			}
			else
			{
				newID.setLength(0);
			}
			
			newID.append(separator);
			newID.append(Integer.toString(seed++));
			
			int length = newID.length();
			if (proposedID.length() + length <= 32)
			{
				result = newID.insert(0, proposedID)
					.toString();
			}
			else
			{
				newID.insert(0, proposedID.substring(0, 32 - length));
				newID.append(separator);
				newID.append(proposedID.substring(32 - length));
				result = newID.toString();
			}
		}
		return result;
	}
	
	protected boolean isIntraModelIDUsed(List<String> ids, String newID)
	{
		boolean isUsed = false;
		
		// IDs are compared only on their first 32 characters and without case. "ABC" clashes with
		// "abc", but "abc" does not clash with "abcd", because their compared lengths differ.
		int newIDLength = Math.min(32, newID.length());
		
		for(String usedID : ids)
		{
			int usedIDLength = Math.min(32, usedID.length());
			if(newIDLength != usedIDLength)
			{
				continue;
			}
			else
			{
				isUsed = usedID.regionMatches(true, 0, newID, 0, newIDLength);
				if(isUsed)
				{
					break;
				}
			}
		}
		return isUsed;
	}
	
	public List<BusinessModelObject> getAllContainedObjects() 
	{
		// Returns a new list in a fixed order (data sources, rules, items, groups), so callers may
		// change it without touching the model; ancestors are not included.
		List<BusinessModelObject> outList = new ArrayList<BusinessModelObject>(_dataSources);
		outList.addAll(_businessRules);
		outList.addAll(_businessItems);
		outList.addAll(_businessGroups);
		return outList;
	}

	protected void clearReferencesToModelItems() {
		// Drops every link held by this model, including the folder maps and root folder; the
		// model is unusable for folder operations afterwards.
		super.clearReferencesToModelItems();
		_businessGroups = (List<BusinessGroup>)clearItemUsages(_businessGroups);
		_businessItems = (List<BusinessItem>)clearItemUsages(_businessItems);
		_businessRules = (List<BusinessRule>)clearItemUsages(_businessRules);
		_dataSources = (List<DataSource>)clearItemUsages(_dataSources);
		_structureDuringRead = null;

		folders.clear();
		items.clear();
		rootMapFolder = null;
	}

	public synchronized <T> List<T> 
	getObjects(boolean includeBaseModels, @Nonnull Class<T> type) 
	{
		List<T> outList = new ArrayList<T>();

		// For BusinessModelObject or a null type all four lists are copied unfiltered; any other
		// type is filtered per list with isInstance.
		if( (type != null) && (BusinessModelObject.class != type) )
		{
			for (DataSource dataSource : _dataSources) 
			{
				if (type.isInstance(dataSource)) 
				{
					T obj = type.cast(dataSource);
					outList.add(obj);
				}
			}
			for (BusinessRule businessRule : _businessRules) 
			{
				if (type.isInstance(businessRule)) 
				{
					T obj = type.cast(businessRule);
					outList.add(obj);
				}
			}
			for (BusinessItem businessItem : _businessItems) 
			{
				if (type.isInstance(businessItem)) 
				{
					T obj = type.cast(businessItem);
					outList.add(obj);
				}
			}
			for (BusinessGroup businessGroup : _businessGroups) 
			{
				if (type.isInstance(businessGroup)) 
				{
					T obj = type.cast(businessGroup);
					outList.add(obj);
				}
			}
		}
		else
		{
			//
			// Special handling for when the user wants BusinessModelObjects
			//
			outList.addAll((List<T>)_dataSources);
			outList.addAll((List<T>)_businessRules);
			outList.addAll((List<T>)_businessItems);
			outList.addAll((List<T>)_businessGroups);
		}
			
		// Ancestor objects are appended after this model's objects, recursing through the whole
		// chain with the same type.
		if (includeBaseModels && getParentModel() != null) 
		{
			outList.addAll(getParentModel().getObjects(includeBaseModels, type));
		}
		return outList;
	}

	public <T> List<T> getObjects(int flags, @Nonnull Class<T> type)
	{
		List<T> outList = new ArrayList<T>();
		boolean includeBaseModels;
		boolean includeHiddenObjects;
		
		// Bit value 1 adds base models and bit value 2 adds hidden objects; flags 3 does both, and
		// 0 returns only this model's visible objects.
		if (flags == 0)
		{
			includeBaseModels = false;
			includeHiddenObjects = false;
		}
		else
		{
			// bit 1: include base models, bit 2: include hidden objects
			includeBaseModels = ((flags & 1) != 0);
			includeHiddenObjects = ((flags & 2) != 0);
		}
		
		// A null type returns all visible objects, plus hidden ones if asked, cast without checks.
		if (type == null)
		{
			for(BusinessModelObject bmo : getAllContainedObjects())
			{
				if (bmo.isHidden() == false)
				{
					T obj = (T)bmo;
					outList.add(obj);
				}
				else if (includeHiddenObjects == true)
				{
					T obj = (T)bmo;
					outList.add(obj);
				}
			}
		}
		else
		{	
			for(BusinessModelObject bmo : getAllContainedObjects())
			{
				if (type.isInstance(bmo)) 
				{
					if (bmo.isHidden() == false)
					{
						T obj = type.cast(bmo);
						outList.add(obj);
					}
					else if (includeHiddenObjects == true)
					{
						T obj = type.cast(bmo);
						outList.add(obj);
					}
				}
			}
		}

		if (includeBaseModels && getParentModel() != null)
		{
			// The same flags are passed up, so the parent applies the same hidden-object filter
			// and keeps climbing.
			outList.addAll(getParentModel().getObjects(flags, type));
		}
		return outList;
	}

	public synchronized <T> List<T>
	getObjectsWithInvalidIDs(@Nonnull Class<T> type) 
	{
		List<T> outList = new ArrayList<T>();

		List<String> allIdList = getAllContainedIntraModelIDs();

		// if null == class return all objects with bad IDs.
		type = type==null?(Class<T>)BusinessModelObject.class:type;

		List<T> objList = getObjects(false,type);

		// An object is reported when its ID is null or appears more than once; with IDs [a, b, a],
		// both objects with "a" are returned.
		for (BusinessModelObject bmo : (List<BusinessModelObject>) (List)objList) 
		{
			String thisID = bmo.getIntraModelID();
			if (thisID == null)
			{
				T obj = type.cast(bmo);
				outList.add(obj);
			}
			else 
			{
				List<String> tempList = new ArrayList<String>(allIdList);
				tempList.remove(thisID);
				if (tempList.contains(thisID)) 
				{
					T obj = type.cast(bmo);
					outList.add(obj);
				}
			}
		}
		return outList;
	}

	private List<BusinessModelObject> getObjectsWithConflictingIDs() 
	{
		List<BusinessModelObject> outList = new ArrayList<BusinessModelObject>();
		List<BusinessModelObject> objectsWithIDs = new ArrayList<BusinessModelObject>();

		if (_businessItems != null)
			objectsWithIDs.addAll(_businessItems);
		if (_dataSources != null)
			objectsWithIDs.addAll(_dataSources);
		if (_businessRules != null)
			objectsWithIDs.addAll(_businessRules);
		if (_businessGroups != null)
			objectsWithIDs.addAll(_businessGroups);

		// Unlike getObjectsWithInvalidIDs, only the second and later holders of an ID are
		// reported: for IDs [a, b, a], only the third object is. A second null ID is also caught,
		// since the map accepts a null key.
		HashMap<String,String> usedIDs = new HashMap<String,String>();

		for (BusinessModelObject bmo : objectsWithIDs) 
		{
			AbstractModelItemWithIdentity itemWithIdentity = (AbstractModelItemWithIdentity) bmo;
			String thisID = itemWithIdentity.getIntraModelIdentity();
			if (usedIDs.put(thisID, USED) != null)
				outList.add(bmo);
		}
		return outList;
	}

	public boolean isUsableInQuery() 
	{
		return getReasonsUnusable().isEmpty();
	}

	public List<Reason> getReasonsUnusable() 
	{
		// No unusability reasons are produced here, so isUsableInQuery is always true unless a
		// subclass overrides this method.
		return new ArrayList<Reason>();
	}

	//----------- new toXML methods
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		StructureOfData struct = getStructure();
		// A model whose structure is both relational and OLAP cannot be saved; an unknown
		// structure writes no inputStructure attribute at all.
		if(struct.isRelational() && struct.isOLAP() )
		{
			String msg = getMessage("AbstractBusinessModel.InvalidStructureOnSave.txt");
			throw new UnsupportedOperationException(msg);
		}
		if(struct.isRelational())
			setAttr(thisElement, "inputStructure", INPUT_STRUCTURE_RELATIONAL);
		else if(struct.isOLAP())
			setAttr(thisElement, "inputStructure", INPUT_STRUCTURE_OLAP);

		if (_dataSources.size() != 0) 
		{
			// Resolves the cached server properties so their ID can be saved; the ID is written
			// only when properties exist.
			getServerProperties();
			if (this.serverProperties != null) 
			{
				serverPropertiesID = serverProperties.getID();
				setAttr(thisElement, "serverPropsID", serverPropertiesID);
			}
		}

		// Must run before the contained items are written, because the writing context then lets
		// data items whose usage equals the saved default omit it.
		DataItemActionType missingDIUsage = writeMissingDataItemUsageMeaning(thisElement);
		if (missingDIUsage != null) 
		{
			writingContext.setMissingDataItemUsage(missingDIUsage);
		}

		// Contents are written in one list; consumeRelatedObjects sorts them back by type while
		// keeping the order within each kind.
		List orderedListOfContents = new ArrayList();
		orderedListOfContents.addAll(_dataSources);
		orderedListOfContents.addAll(_businessItems);
		orderedListOfContents.addAll(_businessRules);
		orderedListOfContents.addAll(_businessGroups);

		writeRelatedObjects(
			orderedListOfContents,
			thisElement,
			writingContext,
			"ContainedItems");
		
		writeRelatedObjects(
				_queries,
				thisElement,
				writingContext,
				"Queries");

		writeDataLocale(_computationalLocale, thisElement, writingContext,"DataLocale");
        writeFolder(rootMapFolder,
        			thisElement, 
        			writingContext, 
        			"RootFolder");
	}
	
    void writeFolder(MapFolder folder, 
            Node parentNode,
            WritingContext writingContext,
            String newSubelementName)
    throws MetadataException
	{
		// the folder argument is ignored; the root folder is always written
		
		writeRelatedObject(        rootMapFolder, 
									parentNode, 
									writingContext, 
									"RootFolder");
		
	}
    
	public void consumeAttributes(AttributesProvider attrsProvider)
	throws SAXException 
	{
		super.consumeAttributes(attrsProvider);
		// The attributes read here mirror writeDefinition; the server properties ID is looked up
		// right away, and a lookup failure becomes a SAXException.
		serverPropertiesID = attrsProvider.consumeAttr("serverPropsID");
		DataItemActionType missingDIUsage = DataItemActionType.consumeValue(attrsProvider, "missingUsageOnDataItems", null);
		// When present, the model-wide default usage is passed to the reader so data items saved
		// without a usage receive it.
		if (missingDIUsage != null) attrsProvider.setDataItemUsageWhenMissing(missingDIUsage);
		
		String struct = attrsProvider.consumeAttr("inputStructure");
		_structureDuringRead = null;
		if(struct != null)
		{
			_structureDuringRead = new StructureOfData();
			if(INPUT_STRUCTURE_RELATIONAL.equals(struct))
			{
				_structureDuringRead.setIsRelational(true);
			}
			else if(INPUT_STRUCTURE_OLAP.equals(struct))
			{
				_structureDuringRead.setIsOLAP(true);
			}
			else
			{
				// Any value other than the two known structure names stops reading with a
				// NumberFormatException carrying the value.
				throw new NumberFormatException(struct);
			}
		}
		
		if(serverPropertiesID != null){
			try {
				serverProperties = metadataService.getPropertiesForServer(getSession(),serverPropertiesID);
			} catch (MetadataException e) {
				SAXException se = new SAXException(e);
				throw se;
			}
		}
	}

	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
	throws SAXException 
	{
		super.consumeRelatedObjects(riHolder);

		// The locale is read back from the foreign object saved under "DataLocale".
		_computationalLocale = (Locale)riHolder.consumeForeignObject("DataLocale");
		
		List contents =
			riHolder.consumeObjects(
					"ContainedItems",
					AbstractModelItemWithIdentity.class);
		int size = contents.size();
		for (int i = 0; i < size; i++) {
			AbstractModelItemWithIdentity obj =
				(AbstractModelItemWithIdentity) contents.get(i);
			// Each object is sorted by the first interface it implements, checked in this order;
			// anything else throws an IQueryServicesRuntimeException naming the object.
			if (obj instanceof BusinessItem) {
				BusinessItem businessItem = (BusinessItem) obj;
				_businessItems.add(businessItem);
			} else if (obj instanceof DataSource) {
				DataSource dataSource = (DataSource) obj;
				_dataSources.add(dataSource);
			} else if (obj instanceof BusinessRule) {
				BusinessRule businessRule = (BusinessRule) obj;
				_businessRules.add(businessRule);
			} else if (obj instanceof BusinessGroup) {
				BusinessGroup businessGroup = (BusinessGroup) obj;
				_businessGroups.add(businessGroup);
			} else {
				throw new IQueryServicesRuntimeException(
						getMessageFormatter(
								"AbstractBusinessModel.UnknownObjectInXML.fmt.txt",
								new Object[] { obj.getIdentityString()}));
			}
		}
		
		_queries = riHolder.consumeObjects("Queries", BusinessQuery.class);
		
		MapFolderImpl folder = (MapFolderImpl)riHolder.consumeObject("RootFolder");
		if (folder != null)
		{
			// The root folder made by the constructor is unregistered before the saved folder
			// takes its place; with no saved folder the original root stays.
			this.removeMapFolder(this.rootMapFolder);
			this.rootMapFolder = folder;
		}
}

	protected void postPopulationProcessing(ReadingContextV2 readingContext) throws MetadataException
	{
		long startTimePostPopulationProcessing = 0L;
		if (_persistRFSLogger.isDebugEnabled())
		{
			// only get the starting time if we are actually going to log it
			ExtraLoggingContexts.debugLogReadFlowSummary("begin post model population processing");
			startTimePostPopulationProcessing = System.currentTimeMillis();
		}
      // External resources are replaced first, so data item initialization, table fixup and
      // listeners all see resolved resources; whatever stays unresolved is recorded on the model.
      List remainingUnresolvedObjects = readingContext.replaceExternalResourcesWithinModel();
      setUnresolvedResources(remainingUnresolvedObjects);

		//
		// Set up valid actions and aggregations of the data items
		// now that external resources have been replaced.
		//
		ExtraLoggingContexts.debugLogReadFlowSummary("begin data item valid actions & aggregations initialization");
		// Only DataItemImpl instances are initialized; the same list is used later for the OLAP
		// conversion.
		List dataItems = getObjects(false,DataItemImpl.class);
		int dataItemCount = dataItems.size();
		for (int i=0; i < dataItemCount; i++)
		{
			DataItemImpl dii = (DataItemImpl)dataItems.get(i);
			dii.initializeValidActionsAndAggregations();
		}
		ExtraLoggingContexts.debugLogReadFlowSummary("end   data item valid actions & aggregations initialization");

		
		ExtraLoggingContexts.debugLogReadFlowSummary("begin adding unreferenced columns in data sources");
		// Unreferenced columns are added to table data sources and the resulting modifications are
		// handed to the reading context for reporting.
		List dstReadMods = fixupDataSourceTables();
		readingContext.setDSTReadMods( dstReadMods );
		ExtraLoggingContexts.debugLogReadFlowSummary("end   adding unreferenced columns in data sources");
		
		ExtraLoggingContexts.debugLogReadFlowSummary("begin setting up listeners in model");
		setUpListenersWithinModel(readingContext.trustedGetObjsCreatedDuringRead());
		if (_persistRFSLogger.isDebugEnabled())
		{
			long elapsedTimePostPopulationProcessing = System.currentTimeMillis() - startTimePostPopulationProcessing;
			ExtraLoggingContexts.debugLogReadFlowSummary("end   setting up listeners in model");
			ExtraLoggingContexts.debugLogReadFlowSummary("end   post model population processing (includes any waiting for metadata server): " + elapsedTimePostPopulationProcessing + "ms" );
		}
		
		// convert the expressions of usable OLAP data items to OLAP-aware expressions
        convertOLAPResource(dataItems);
	}
	
	private void convertOLAPResource(List dataItems)
	{
		Iterator dimIter = dataItems.iterator();
		BusinessModel businessModel = this;
		
		// Non-OLAP models need no conversion.
		if(!businessModel.getStructure().isOLAP())
		{
			return;
		}
		
		while(dimIter.hasNext())
		{
			DataItemImpl dataItem = (DataItemImpl)dimIter.next();
			boolean isUnresolved = false;
			// Unusable data items are treated as unresolved and left untouched; so are resolved
			// items whose expression is already OLAP-aware or not resource-aware.
			if (!dataItem.isUsableInQuery()) {
				isUnresolved = true;
			} else {
				isUnresolved = dataItem.isUnresolved();
			}
			
			if(!isUnresolved)
			{				
				ExpressionInterface expression = dataItem.getExpression();
				if((expression instanceof ResourceAwareStringExpression) 
						&& !(expression instanceof OLAPResourceAwareStringExpression))
				{
					ResourceAwareStringExpression raseOld = (ResourceAwareStringExpression)expression;
                    ResourceScope raseScope = raseOld.getResourceScope();
                    // A business-scope expression is widened to business and physical scope if any
                    // of its resources is a dimension, hierarchy, level or measure.
                    if(raseScope.equals(ResourceScope.BUSINESS_SCOPE))
                    {
                        List resources = raseOld.getResources(BusinessModelResource.class, 65535);
                        for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
                            BusinessModelResource bmaResource = (BusinessModelResource) iterator.next();
                            if (bmaResource instanceof Dimension || bmaResource instanceof Hierarchy
                                || bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level
                                || bmaResource instanceof Measure)
                                raseScope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;  
                        }
                    }
					try
					{
						// The expression is rebuilt from its text with the chosen scope and
						// swapped into the data item. A MetadataException is only logged at debug
						// level, and the old expression stays.
						ExpressionInterface raseConverted = 
                               StringExpressionUtil.getInstance().newExpression(businessModel, raseOld.getText(), expression.getExpressionType(), raseScope);
						
						if (_logger.isDebugEnabled())
							_logger.debug("Expression converted during read" + raseOld.getText());
						dataItem.replaceDirectReferences(raseOld, raseConverted);
					}
					catch(MetadataException me)
					{
						if (_logger.isDebugEnabled())
                        {
                            Object[] msgArgs2 = new Object[]{"Expression could not be converted during read. " , me.getLocalizedMessage()};
                            ArrayMessageFormatter msF = new ArrayMessageFormatter(2 , msgArgs2);
							_logger.debug(msF.toString());
                        }
					}
					
				}
			}
				
		}
	}
	
   public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException
   {
      super.consumeExternalReferenceRelatedItems(rilsHolder);
      // Referenced items are kept for unresolved-resource tracking and each is linked back to this
      // model.
      _unresolvedReferencedItemsWhenUnresolved = rilsHolder.consumeObjects("ReferencedItems", BusinessModelObject.class);
      setBMOsToModelLink(_unresolvedReferencedItemsWhenUnresolved);
   }   
   
   private void setBMOsToModelLink(List unresolvedBMOs)
   {
	   for (int i = 0; i < unresolvedBMOs.size(); i++) {
		// Each entry is cast to AbstractModelItemWithIdentity before its model is set.
		AbstractModelItemWithIdentity ami = (AbstractModelItemWithIdentity) unresolvedBMOs.get(i);
		ami.setModel(this);
	}
   }

	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping)
	{
		// Registers the referenced items under the same "ReferencedItems" name used when they were
		// consumed.
		noteRelationshipsWithOtherUnresolvedResources(mapping, "ReferencedItems",_unresolvedReferencedItemsWhenUnresolved);
	}
	
	//this method determines the missing usage globally, so that it won't have to be
	//written by each data item.  It does this by counting the number of each
	//use, and then making the default the one used most.  It's only done if simple counting
	//shows that there are enough values to be worth saving.
	private DataItemActionType writeMissingDataItemUsageMeaning(Element thisElement) 
	{
		// Example: 5 category, 7 aggregate and 2 detail items give aggregate with max 7, so the
		// attribute is written. Ties favour category, then aggregate, because only a strictly
		// larger count replaces the current choice.
		int measureCount = 0;
		int categoryCount = 0;
		int detailCount = 0;
		int max;
		Object businessItem;
		DataItem di;
		DataItemActionType u, missingDIUsage;

		int biSize = _businessItems.size();
		for (int i = 0; i < biSize; i++) 
		{
			businessItem = _businessItems.get(i);
			// Only DataItemImpl items are counted; items of other types do not affect the default.
			if (businessItem instanceof DataItemImpl) 
			{
				di = (DataItem) businessItem;
				u = di.getUsage();

				if (u == DataItemActionType.USAGE_AGGREGATE) 
					measureCount++;
				else if (u == DataItemActionType.USAGE_CATEGORY) 
					categoryCount++;
				else if (u == DataItemActionType.USAGE_DETAIL) 
					detailCount++;
				
			}
		}
		max = categoryCount;
		missingDIUsage = DataItemActionType.USAGE_CATEGORY;
		if (measureCount > max) 
		{
			max = measureCount;
			missingDIUsage = DataItemActionType.USAGE_AGGREGATE;
		}
		if (detailCount > max) 
		{
			max = detailCount;
			missingDIUsage = DataItemActionType.USAGE_DETAIL;
		}
		
		//only if more than 3 would be saved is it worth it, because the marker
		//takes a few characters to save as it is.
		//
		if (max > 3) 
			setEnumAttr(thisElement, "missingUsageOnDataItems", missingDIUsage);
		else missingDIUsage = null;
		return missingDIUsage;
	}
	
	/**
	 * Returns a String containing this BusinessModel in its XML 
	 * definition with line breaks determined by the value of spacesPerIndentation.
	 * If spacesPerIndentation is 0, there is no line wrapping or indentation.  If it's
	 * greater than 0, that's how many spaces to indent each level of nesting.
	 */
	public String toXML(int spacesPerIndentation)
			throws MetadataException {
		// The model is written under a temporary parent element, and only the model's own element
		// is turned into the string.
		Element bogusParent = newDocumentWithElementName("BogusElement");

		ExtraLoggingContexts.debugLogWriteFlowDetails("start writing model to a DOM");
		Element element = write(bogusParent);
		ExtraLoggingContexts.debugLogWriteFlowDetails("end   writing model to a DOM");

		ExtraLoggingContexts.debugLogWriteFlowDetails("start creating XML String from DOM");
		StringBuffer buf = new StringBuffer();
		//added a prolog line
		buf.append("<?xml version='1.0' encoding='UTF-8'?>");
		// A zero indentation gives a single line with the prolog directly followed by the model
		// element; any other value puts the element on a new line.
		if (spacesPerIndentation != 0) {
			buf.append('\n');
		}
		buf.append(toPrettyString(element, spacesPerIndentation));
		String exportedXml = buf.toString();
		ExtraLoggingContexts.debugLogWriteFlowDetails("end   creating XML String from DOM");
		
		return exportedXml;
	}

	/**
	 * Writes this BusinessModel and all of its BusinessModelObjects to XML nested in the given Element.
	 * Usually called by toXML().  
	 * @throws IllegalArgumentException if Element is null.
	 */
	public org.w3c.dom.Element write(@Nonnull org.w3c.dom.Element parentElement)
			throws MetadataException {
		if (parentElement == null) {
			throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
		}
		// Writes the model inline under the given parent and returns the new element.
		return writeAsInlineXMLUnder(parentElement, null).getElement();
	}

	//----------- end of new toXML methods

	
	//----------- new read methods
	
	protected void readDefinitionV1(org.w3c.dom.Element thisElement, ReadingContext readingContext) throws com.ralnoro.iquery.metadata.MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);

		// In the older layout the server properties ID is an attribute, read before the external
		// references and data sources it relates to.
		serverPropertiesID = getAttr(thisElement, "serverPropsID");

		readExternalReferencesV1(thisElement, readingContext);

		_dataSources = v1_readItemListUnderSubelement(thisElement, readingContext, "DataSourceList", new Class[] { DataSource.class });

		// The ServerProperties object can only be looked up in V1 after the DataSourceList has been read.
		if (_dataSources.size() > 0 && getServerProperties() == null) 
		{
			serverProperties = metadataService.getPropertiesForServer(getSession(), serverPropertiesID);
		}
		
		// the qualified resources are read but not kept
		v1_readItemListUnderSubelement(thisElement,	readingContext,"QualifiedResourceList",new Class[] { QualifiedColumn.class, QualifiedLevel.class });
		// Rule elements named "ModelIsNewerThanRelease_912" are skipped while reading the rule
		// list.
		_businessRules = v1_readItemListUnderSubelementIgnoreElementNamed(
				thisElement, 
				readingContext,
				"BusinessRuleList", 
				new Class[] { BusinessRule.class },
				"ModelIsNewerThanRelease_912");
		
		_businessItems = v1_readItemListUnderSubelement(thisElement, readingContext, "BusinessItemList", new Class[] { BusinessItem.class });
		
		// The saved folder replaces the constructor's root folder as in consumeRelatedObjects.
		MapFolderImpl folder = (MapFolderImpl)v1_readItemDirectlyUnderElement(thisElement, readingContext, "MapFolder", new Class[] { MapFolderImpl.class });
		if (folder != null)
		{
			this.removeMapFolder(this.rootMapFolder);
			this.rootMapFolder = folder;
		}
		
	}

	/**
	 * Guards readExternalReferencesV1 so the external resource list is read at most once per model
	 * instance.
	 */
	private boolean externalReferencesRead = false;
	
	public static final String LOCALIZATION_KEY_DESCRIPTION = "Description";
	public static final String LOCALIZATION_KEY_LABEL = "Label";
	public static final String LOCALIZATION_KEY_NESTED_PROMPTS = "Prompts";
	public static final String LOCALIZATION_KEY_NESTED_DATA_ITEMS = "DataItems";
	public static final String LOCALIZATION_KEY_NESTED_FILTER_ITEMS = "FilterItems";
	public static final String LOCALIZATION_KEY_NESTED_DATA_SOURCES = "DataSources";
	public static final String LOCALIZATION_KEY_COMPUTATIONAL_LOCALE = "ComputationalLocale";
	public static final String LOCALIZATION_KEY_NESTED_MAP_FOLDERS = "Folders";
	public static final String LOCALIZATION_KEY_NESTED_BUSINESS_GROUP = "BusinessGroup";
	
	protected void readExternalReferencesV1(org.w3c.dom.Element thisElement, ReadingContext readingContext)
	throws MetadataException
	{
		// Each child of "ExternalResourceList" is given to the reading context; a missing list is
		// simply skipped.
		if (! externalReferencesRead)
		{
			externalReferencesRead = true;
			org.w3c.dom.Element externalResourcesElement = getSpecificKidElement(thisElement, "ExternalResourceList");
			if (externalResourcesElement != null)
			{
				List<org.w3c.dom.Element> subelements = getSubelements(externalResourcesElement);
				Iterator<org.w3c.dom.Element> it = subelements.iterator();
				while (it.hasNext())
				{
					org.w3c.dom.Element xrefElement = it.next();
					readingContext.readExternalReferenceElement(xrefElement);
				}
			}
		}
	}

	protected void postReadV1(ReadingContext readingContext)
	throws MetadataException
	{
	    super.postReadV1(readingContext);
	    // After the older read completes, table data sources get their omitted and unused columns
	    // added; the returned modifications are not reported in this path.
	    fixupDataSourceTables();
	}
	
	private List fixupDataSourceTables() throws MetadataException
	{
		// Only DataSourceTableImpl sources are fixed. Omitted columns are resolved before unused
		// columns are added, and only modifications that must be reported to the caller are
		// collected.
		List dstMods = ListUtils.newList();
		Iterator it = _dataSources.iterator();
	    while (it.hasNext())
	    {
	        Object ds = it.next();
	        if (ds instanceof DataSourceTableImpl)
	        {
	        	DataSourceTableImpl dst = (DataSourceTableImpl)ds;
               dst.resolveColumnManagerOmittedColumns();
               DataSourceTableImpl.ReadModification dstMod = dst.addUnusedColumns();
               if ( dstMod.hasModsToTellAPIUser() )
               {
                	dstMods.add(dstMod);
               }
	        }
	    }
        return dstMods;	    
	}

	//----------- end of new read methods

	/**
	 * Returns the metadata service used by this BusinessModel.
	 */
	public IntelligentQueryMetadataServiceInterface getMetadataService()
 {
		return metadataService;
	}
	
	IntelligentQueryMetadataServiceInterface getService() 
	{
		return metadataService;
	}
	
	void setService(IntelligentQueryMetadataServiceInterface service) 
	{
		metadataService = service;
	}
	

	public List getResources(@Nonnull Class c)
	{
		// Uses the default flag value 65535.
		return getResources(c, 65535);
	}

	public List getResources(@Nonnull  Class c, int flags)
	{
		// The class is checked and possibly adjusted by Utils before use; resources are gathered
		// from every object in this model, excluding ancestors.
		c = Utils.verifyResourceClass(c);

		List outList = new ArrayList();
		List bmos = getObjects(false, BusinessModelObject.class);

		Iterator it = bmos.iterator();
		while(it.hasNext())
		{
			BusinessModelObject bmo = (BusinessModelObject)it.next();

			Utils.addResource(outList, bmo, c, flags);
		}
		return outList;
	}
	
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource)
	throws MetadataException
	{
		replaceResource(oldResource, newResource, true);
	}
	
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, boolean recursive)
	throws MetadataException
	{
		changeableCheck();
		
	    Utils.ensureNonNullArgument(oldResource);
		Utils.ensureNonNullArgument(newResource);

        // Every contained object is asked to replace the resource, with this model passed as
        // context; ancestor models are not touched.
        List allObjects = getAllContainedObjects();

        Iterator it = allObjects.iterator();
        while(it.hasNext())
        {
            BusinessModelObject bmo = (BusinessModelObject)it.next();
            bmo.replaceResource(oldResource, newResource, this, recursive);
        }

	}
	
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel)
	throws MetadataException
	{		
		replaceResource(oldResource, newResource, businessModel, true);
	}

	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean recursive)
	throws MetadataException 
	{
		// Only this model is accepted as the target; any other model throws
		// IllegalArgumentException.
		if (businessModel != this)
		{
			throw new IllegalArgumentException(getMessage("BusinessModelImplInvalidBusinessModel.txt"));
		}

		replaceResource(oldResource, newResource, recursive);
	}

	public void ruleBasedResourceReplacement(NamedObjectInterface oldObject, NamedObjectInterface newObject, Map relinkRules, boolean recursive)
	throws MetadataException
	{
		Utils.ruleBasedResourceReplacement(this, oldObject, newObject, relinkRules, recursive);
	}


	/**
	* 
	* The model has no downward definition references.
	*/
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
			
	{
		//purposely blank
	}

	
	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList)
	{
		super.accumulateDirectlyReferencedItemsInNonDownwardDefinition(intoList);
		
		// A set removes duplicates across the lists and the folder index; every business item
		// currently placed in a folder is included through items' keys.
		Set set = new HashSet();
		
		if (_businessItems != null)
			set.addAll(_businessItems);			
		if (_businessRules != null)	
			set.addAll(_businessRules);
		if (_businessGroups != null)
			set.addAll(_businessGroups);
		if (_dataSources != null) 
			set.addAll(_dataSources);
		set.addAll(items.keySet());
		 
		intoList.addAll(set);
	}
	
	
	/**
	 * Replaces references in the contained object lists, the folder maps
	 * and the root folder.
	 */
	protected void replaceDirectReferences(Object replaceThis, Object withThis) {
		super.replaceDirectReferences(replaceThis, withThis);

		// Replacement covers the four lists, both folder maps, as keys or values, and the root
		// folder, so a replaced object keeps its folder placement.
		replaceInList(_businessItems, replaceThis, withThis);
		replaceInList(_businessRules, replaceThis, withThis);
		replaceInList(_dataSources, replaceThis, withThis);
		replaceInList(_businessGroups, replaceThis, withThis);
		replaceInJavaMap(folders, replaceThis, withThis);
		replaceInJavaMap(items, replaceThis, withThis);
		rootMapFolder = (MapFolderImpl) replace(rootMapFolder, replaceThis, withThis);
	}

	protected AbstractModel readFromLocationV1(AbstractModelReference modelRef, ReadingContext readingContext)
	throws MetadataException
	{
		AbstractModel outModel = null;
		
		// Only business model references are handled; for other reference types null is returned.
		if (modelRef instanceof BusinessModelReferenceInfoImpl)
		{
			String absolutePathToMap = ((BusinessModelReferenceInfoImpl) modelRef).getAbsolutePathPersistentLocation();
			
			InformationMapFactory factory = InformationMapFactory.getInstance();
			SessionContextInterface session = getSession();

			// The path is resolved on the reading context's metadata server; anything found there
			// that is not an information map throws with the path in the message.
			MetadataInterface mi = absolutePathToMetadataInterface(session, absolutePathToMap, readingContext.getMetadataServer(), true);
			if (mi instanceof BriefInformationMap)
			{
				outModel = (AbstractModel)(factory.newInformationMap(session, metadataService, (BriefInformationMap)mi));
			}
			else
			{
				Object[] args = {absolutePathToMap};
				throw new MetadataException(getMessageFormatter("V2ResourceResolver.NonInformationMapFoundAtPath.fmt.txt",args));
			}
			
		}
		
		return outModel;
	}

   /**
    * Returns an empty instance of RequiredDataSources.
    */
   public RequiredDataSources newRequiredDataSources() throws MetadataException 
   {
      changeableCheck();

      RequiredDataSources requiredDataSources = new RequiredDataSourcesImpl(this);
      
      return requiredDataSources;
   }

	protected IdentityHashMap getResourceConstraints() throws MetadataException
	{
		IdentityHashMap out = super.getResourceConstraints();

		// Table sources of this model only each record their server and library constraints. For
		// in-memory query tables, every library the table uses is noted as well.
		List dsts = getObjects(false, DataSourceTable.class);
		for(int i=0; i<dsts.size(); i++)
		{
			DataSourceTable dst = (DataSourceTable)dsts.get(i);
			SoftwareServer server = dst.getServer();
			SASLibrary lib = (SASLibrary) dst.getAccessPath().getRelationalSchema();
			Table table = dst.getTable();
			// See if the datasource table is an inmemory table type
			if (table instanceof InMemoryQueryTable) {
				// It is an inmemory table type, get the list of libraries that this table actually references
				// and verify that each library is available in the repository
				List<SASLibrary> libraries = ((InMemoryQueryTable)table).getLibraries();
				for (SASLibrary library : libraries) {
					notePotentialRepositoryResourceConstraint(out, server, "SASLibraries", library);
				}
			}
			notePotentialRepositoryResourceConstraint(out, server, "SASLibraries", lib);
			notePotentialRepositoryResourceConstraint(out, lib, "Tables", table);
		}


		// Cube sources are taken from base models too, recording the schema on the server and the
		// cube in the schema.
		List dscs = getObjects(true, DataSourceCube.class);
		for(int i=0; i<dscs.size(); i++)
		{
			DataSourceCube dsc = (DataSourceCube)dscs.get(i);
			AccessPathToOlapData accessPath = dsc.getAccessPath();
			SoftwareServer server = accessPath.getServer();
			OlapSchema schema = accessPath.getOlapSchema();
			Cube cube = dsc.getCube();
			notePotentialRepositoryResourceConstraint(out, server, "Schemas", schema);
			notePotentialRepositoryResourceConstraint(out, schema, "Cubes", cube);
		}


		List rsps = getObjects(false, RunStoredProcess.class);
		SoftwareServer server = null;
		// Stored process constraints are noted against the server of the first data source,
		// including those of base models, and only when such a server exists.
		if ( rsps.size() > 0 )
		{
			server = getServer();
			if ( server != null )
			{
				for(int i=0; i<rsps.size(); i++)
				{
					RunStoredProcess rsp = (RunStoredProcess)rsps.get(i);
					notePotentialRepositoryResourceConstraint(out, server, "StoredProcesses", rsp.getStoredProcess());
				}
			}
		}
		return out;
	}
	
	private SoftwareServer getServer()
	{
		SoftwareServer out = null;
		// The first data source of this model or an ancestor decides the server; with none the
		// result is null.
		List dataSources = getObjects(true, DataSource.class);
		if ( dataSources.size() > 0 )
		{
			DataSource ds = (DataSource)dataSources.get(0);
			out = ds.getServer();
		}
		return out;
	}

	OMASoftwareServer getServerProvidingMetadataResourcesForResolution() throws MetadataException
	{
		SoftwareServer server = getServer();
		// Any server that is not an OMASoftwareServer gives null.
		if (server instanceof OMASoftwareServer == false)
		{
			server = null;
		}
		return(OMASoftwareServer)server;
	}
	
	public void setQueries(List queries) throws MetadataException 
	{
		// The given list is copied so later changes by the caller do not affect the model; null
		// becomes an empty list, and every element must be a BusinessQuery.
		if (queries == null) 
			queries = new ArrayList();
		else
			queries = ListUtils.newList(queries);
			ensureProperArgumentTypes(queries, new Class[] { BusinessQuery.class });
			List lineageAndThis = getLineage();
			lineageAndThis.add(this);
			for(int i=0; i<queries.size(); i++)
			{
				BusinessQuery query = (BusinessQuery)queries.get(i);
				// A query that is this model or one of its ancestors cannot be a private query,
				// since it would contain itself.
				if(lineageAndThis.contains(query))
				{
					throw new MetadataException(getMessageFormatter("AbstractBusinessModel.InvalidToUseQueryAsPrivateQuery.fmt.txt",new Object[] { ((AbstractModel)query).getIdentityString() }));
				}
			}
			_queries = queries;
	}

	public List getQueries() throws MetadataException 
	{
		// Returns a copy, so changes to the returned list have no effect on the model.
		return ListUtils.newList(_queries);
	}

	public <T> List<T>

	getObjectsBasedOn(BusinessQuery query, @Nonnull Class<T> type) throws MetadataException
	{
		// A null type means every contained object; each object is asked whether it is based on
		// the query, and ancestor objects are not checked.
		type = type==null?(Class<T>)BusinessModelObject.class:type;
		IdentityList out = new IdentityList();
		List<BusinessModelObject> containedObjs = getObjects(false, BusinessModelObject.class);
		for(BusinessModelObject abmo : containedObjs){
			if (type.isInstance(abmo)){ 
				if(((AbstractBusinessModelObject)abmo).isBasedOn(query)){
					T obj = type.cast(abmo);
					out.add(obj);
				}
			}
		}
		return out.toList();
	}

	public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject,BusinessGroup.Type type)
	{
	 List<BusinessGroup> gpContainingBi = new ArrayList<BusinessGroup>();
	 for( BusinessGroup bgp : _businessGroups)
	 {
	  // Groups must match the type exactly and contain the object directly, since contains is
	  // called with false as its second argument.
	  if ( bgp.getType().equals(type) && bgp.contains(bmObject,false) )        
	   gpContainingBi.add(bgp);
	 }
	 return gpContainingBi;
	}
	
	public FilterCascadeRule newFilterCascadeRule()  throws MetadataException {
		changeableCheck();
		FilterCascadeRule cascade = new FilterCascadeRuleImpl(this);
		return cascade;
	}
	
	public AssociationRule newAssociationRule()  throws MetadataException 
	{
		changeableCheck();

		AssociationRule rule = new AssociationRuleImpl(this);
		return rule;
	}
	
	/**
	 * @return list of localizable objects
	 * @throws MetadataException 
	 */
	protected List<LocalizableModelObject> getLocalizableModelObjects() throws MetadataException
	{
		// get all LocalizableModelObjects of this model plus its map folders
		// (use '2' to include hidden objects)
		List<LocalizableModelObject> mapLocObjs = new ArrayList<LocalizableModelObject>();
		// Objects from this model only, hidden ones included, followed by the root folder and all
		// its subfolders.
		List<LocalizableModelObject> businessLocObjs = getObjects(2, 
			LocalizableModelObject.class);
		mapLocObjs.addAll(businessLocObjs);
		getLocalizableMapFolders(mapLocObjs, getRootMapFolder());
		return mapLocObjs;
	}

	private void getLocalizableMapFolders(List<LocalizableModelObject> folders, MapFolder mapFolder)
	{
		// A folder already in the list is skipped, which also keeps repeated or cyclic subfolder
		// links from recursing forever.
		if (folders.contains(mapFolder) == false)
		{
			folders.add(mapFolder);
			List<MapFolder> subFolders = mapFolder.getSubfolders();
			final int size = subFolders.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					MapFolder subFolder = subFolders.get(i);
					getLocalizableMapFolders(folders, subFolder);
				}
			}
		}
	}
	
	protected List<String> getLocalizablePropertyNames()
	{
		// Order must match the insertion order in getLocalizablePropertyNamesAndClasses, since
		// both describe the same sections.
		return Arrays.asList(new String[] {
			LOCALIZATION_KEY_NESTED_DATA_SOURCES,
			LOCALIZATION_KEY_NESTED_DATA_ITEMS,
			LOCALIZATION_KEY_NESTED_FILTER_ITEMS,
			LOCALIZATION_KEY_NESTED_PROMPTS,
			LOCALIZATION_KEY_NESTED_BUSINESS_GROUP,
			LOCALIZATION_KEY_NESTED_MAP_FOLDERS
		});
	}

	protected HashMap getLocalizablePropertyNamesAndClasses()
	{
		HashMap<String, Class> loc = new LinkedHashMap();
		// the order of the classes is important, since an object is only
		// handled under the first class it matches
		loc.put(LOCALIZATION_KEY_NESTED_DATA_SOURCES, DataSource.class);
		loc.put(LOCALIZATION_KEY_NESTED_DATA_ITEMS, DataItem.class);
		loc.put(LOCALIZATION_KEY_NESTED_FILTER_ITEMS, FilterItem.class);
		loc.put(LOCALIZATION_KEY_NESTED_PROMPTS, Prompt.class);
		loc.put(LOCALIZATION_KEY_NESTED_BUSINESS_GROUP, BusinessGroup.class);
		loc.put(LOCALIZATION_KEY_NESTED_MAP_FOLDERS, MapFolder.class);
		return loc;
	}
	
	/**
	 * Returns a PropertyList of localizable properties of this model object for the default locale.
	 * @return a List of localizable properties for this object
	 */
	public PropertyList getLocalizableProperties()
		{
		// A null locale selects the default locale.
		return getLocalizableProperties(null);
	}

	/**
	 * Sets the localizable properties of this model object for the default locale.
	 * @param map existing localizable properties of this object
	 */
	public void setLocalizableProperties(PropertyMap map)
	{
		setLocalizableProperties(null, map);
	}

	/**
	 * Returns all translatable (localizable) properties for this BusinessModel and 
	 * all of its children for a given locale.
	 * @return a List of localizable properties for this object and its children, if any
	 */
	public PropertyList getLocalizableProperties(Locale locale) 
	throws UnexpectedLocalizationException
	{
		PropertyList list = new PropertyList();
		List<String> nestedPropNames = getLocalizablePropertyNames();
		HashMap nestedPropNamesAndClasses = getLocalizablePropertyNamesAndClasses();
		try
		{
			// Each object is claimed by the first section whose class it matches and is then
			// removed from the working list, so it appears only once; objects left over at the end
			// are reported in a warning.
			List localizableModelObjects = getLocalizableModelObjects();
			if (!localizableModelObjects.isEmpty()) {
				for (int i = 0; i < nestedPropNamesAndClasses.size(); i++)
				{
					// get the property list for each class that is a nested property name
					String nestedPropName = nestedPropNames.get(i);
					Class nestedPropClass = (Class)nestedPropNamesAndClasses.get(nestedPropName);
					PropertyList props = new PropertyList();
					boolean first = true;
					for(Iterator iter = localizableModelObjects.iterator();iter.hasNext();)
					{
						LocalizableModelObject locObj = (LocalizableModelObject)iter.next();
						if (locObj != null && nestedPropClass.isAssignableFrom(locObj.getClass()))
						{
							if (first)
							{
								// A blank line and a comment naming the section are emitted once,
								// before its first matching object.
								list.addBlankLine();
								list.addComment(nestedPropName);
								first = false;
							}
							String localizationId = locObj.getLocalizationID();
							PropertyList nestedList = locObj.getLocalizableProperties(locale);
							if (nestedList != null && ! nestedList.isEmpty()) 
							{
								// An object's properties are nested under its localization ID;
								// objects without properties are logged as a warning but still
								// claimed.
								props.addProperty(localizationId, nestedList);
								props.addBlankLine();
							}
							else if (_logger.isEnabledFor(Level.WARN))
								_logger.warn(getMessage("AbstractBusinessModel.LocalizableObjectNoProperties.txt", new Object[]{locObj}));

							iter.remove();
						}
					}
					// if properties were found for one or more objects, add the entire list here
					if (!props.isEmpty())
						list.addProperty(nestedPropName, props);
			}
			if (! localizableModelObjects.isEmpty() && _logger.isEnabledFor(Level.WARN))
				_logger.warn(getMessage("AbstractBusinessModel.LocalizableObjectNotAllProps.txt",new Object[]{localizableModelObjects}));
			}
			return list;
		}
		catch (MetadataException e)
		{
			throw new UnexpectedLocalizationException(e);
		}
	}

	/**
	 * Sets all translatable (localizable) properties for this BusinessModel object and all of its 
	 * children for a given locale
	 * @param locale the language locale (<code>en_US</code>, <code>fr</code>, etc.)
	 * @param map existing localizable properties of this object
	 */
	public void setLocalizableProperties(Locale locale, PropertyMap map)
	throws UnexpectedLocalizationException
	{
		List<String> nestedPropNames = getLocalizablePropertyNames();
		try
		{
			// The locale string is split on '_' or '-': "fr" gives new Locale("fr") and "fr_CA"
			// gives new Locale("fr", "CA"). With four or more parts the current locale, inherited
			// or not, is stored unchanged.
			if(map.containsProperty(LOCALIZATION_KEY_COMPUTATIONAL_LOCALE)){
				String localeStr = map.getProperty(LOCALIZATION_KEY_COMPUTATIONAL_LOCALE);
				Locale dataLocale = this.getComputationalLocale();
				// convert string to java Locale
				String[] values = localeStr.split("[_-]");	
				int args = values.length;
				if(args > 0){
					switch(args) 
					{
						case 1: 
							dataLocale = new Locale(values[0]);
		        	    	break;
		            case 2: 
		            	dataLocale = new Locale(values[0], values[1]);
		        	    break;
		            case 3: 	
		            	dataLocale = new Locale(values[0], values[1], values[2]);
		        		break;
					} 
				}
				this.setComputationalLocale(dataLocale);
			}
			int flags = 2;
			List<LocalizableModelObject>localizableModelObjects = getLocalizableModelObjects();    
			if (localizableModelObjects != null && !localizableModelObjects.isEmpty())
			{
				for (int i = 0; i < nestedPropNames.size(); i++)
				{
					String nestedPropName = nestedPropNames.get(i);
					// Within each section present in the map, every object whose localization ID
					// has a nested entry receives those properties and leaves the working list;
					// objects matching no entry trigger a warning.
					if(map.containsNestedProperty(nestedPropName)){
						PropertyMap nestedMap = map.getNestedProperties(nestedPropName);
						if(nestedMap != null && !nestedMap.isEmpty()){
							// find the object that goes with this key
							for(Iterator iter = localizableModelObjects.iterator();iter.hasNext();)
							{
								LocalizableModelObject locObj = (LocalizableModelObject)iter.next();
								if (locObj  != null)
								{
									boolean ok = false;
									String locID = locObj.getLocalizationID();
									// if the map does not contain properties for the object, skip it
									if(nestedMap.containsNestedProperty(locID))
									{
										locObj.setLocalizableProperties(locale, nestedMap);
										iter.remove(); 
									}
								}
							}
						}
					}
				}			
				if (localizableModelObjects.size() > 0 && _logger.isEnabledFor(Level.WARN))
				{
					String message = getMessage("AbstractBusinessModel.LocalizableObjectNotAllPropsSet.txt") + 
						localizableModelObjects;
					_logger.warn(message);
				}
			}
		}
		catch(MetadataException e){
			throw new UnexpectedLocalizationException(e);
		}
	}
	
	/**
	 * Returns a Collection of the localization Locales found on the first DataSource
	 * of this BusinessModel.
	 * @return a Collection of available locales
	 */
	public Collection<Locale> getLocales()
		{
		// A linked set keeps the first locale found first and drops duplicates.
		Set<Locale> allLocales = new LinkedHashSet();
		try
		{
			List<LocalizableModelObject> localizableModelObjects = getLocalizableModelObjects(); 
			if (localizableModelObjects != null && !localizableModelObjects.isEmpty())
			{
				for(Iterator localizableIter=localizableModelObjects.iterator();localizableIter.hasNext();){
					LocalizableModelObject localizableModelObject = (LocalizableModelObject)localizableIter.next();
					// can check any of the DataSources
					if (localizableModelObject  instanceof DataSource)
					{
						// Only the first DataSource in the localizable objects is read; its label
						// and description locales are assumed to represent the model.
						LocalizableString labels = localizableModelObject.getLabels();
						getLocales(allLocales, labels);
						LocalizableString descs = localizableModelObject.getDescriptions();
						getLocales(allLocales, descs);
						break;
					}
				}
			}
			return allLocales;
		}
		catch(MetadataException e)
		{
			throw new UnexpectedLocalizationException(e);
		}
	}
	
	/* add Locales from this (label or description) LocalizableString to an existing Collection */
	private void getLocales(Collection<Locale> locales, LocalizableString localizableString){
		if (localizableString != null)
		{
			// The default locale is added before the other locales of the string; a null string
			// adds nothing.
			Locale defaultLocale = localizableString.getDefaultLocale();
			if (defaultLocale != null)
				locales.add(defaultLocale);
			List<Locale> labelLocales = localizableString.getLocales();
			if (labelLocales != null && labelLocales.size() > 0)
				locales.addAll(labelLocales);
		}		
	}

	/**
	 * Does nothing.
	 * @throws UnexpectedLocalizationException in case of any errors
	 */
	public void beginLocalization() throws UnexpectedLocalizationException
		{
	}

	/**
	 * Does nothing.
	 * @throws UnexpectedLocalizationException in case of any errors
	 */
	public void endLocalization() throws UnexpectedLocalizationException
		{
	}

	/**
	 * returns the root map folder
	 * @return the root map folder
	 * 
	 * @throws MetadataException 
	 */
	public MapFolder getRootMapFolder() throws MetadataException
	{
		// the model has a single root folder
		return rootMapFolder;
	}
	
	// internal methods to manage map folders
	// these methods are not qualified as part of the public API
	
	void addMapFolder(MapFolder newFolder)
	{
		// Registering a folder that is already present replaces its item list with an empty one,
		// while items still pointing at it in items stay there.
		folders.put(newFolder, new ArrayList<BusinessItem>());
	}

	List<BusinessItem> getMapFolderItems(MapFolder folder)
	{
		return folders.get(folder);
	}

	void addBusinessItemToMapFolder(BusinessItem item, MapFolder folder)
		{
		// An item already in a folder is taken out of that folder's list first, so each item sits
		// in exactly one folder; the target folder must already be registered with addMapFolder.
		if(items.containsKey(item)) {
			Object bif = items.get(item);
			List<BusinessItem> fil = folders.get(bif);
			fil.remove(item);
		}
		items.put(item, folder);
		List<BusinessItem> folderItems = folders.get(folder);
		folderItems.add(item);
	}
	
	void removeMapFolder(MapFolder folder)
		{
		if (folder != null) {
			// note that any items in this folder will be orphaned
			folders.remove(folder);
		}
	}
	
	void removeBusinessItem(BusinessItem item, MapFolder folder)
	{
		// Both maps are updated so the item no longer appears in items or in the folder's list;
		// nothing happens if either argument is null.
		if (item != null && folder != null) {
			items.remove(item);
			List<BusinessItem> fil = folders.get(folder);
			fil.remove(item);
		}
	}

	List<BusinessItem> removeAllBusinessItems(MapFolder folder)
	{
		List<BusinessItem> removedItems = new ArrayList<BusinessItem>();
		if(folder != null)
		{
			// Empties the folder's own list through its iterator, clears each item's entry in
			// items, and returns the removed items in folder order.
			Iterator itemsIter = getMapFolderItems(folder).iterator();
			while(itemsIter.hasNext())
			{
				BusinessItem item = 
					(BusinessItem)itemsIter.next();
				items.remove(item);
				removedItems.add(item);
				itemsIter.remove();
			}
		}
		return removedItems;
	}
	
	void removeFromFolders(List<BusinessItem> itemsToRemove)
	{
		if (itemsToRemove != null)
		{
			for(BusinessItem item:itemsToRemove)
			{
				removeFromFolder(item);
			}
		}
	}
	
	private void removeFromFolder(BusinessItem item)
	{
		// Removing from items first tells which folder to clean up; an item in no folder is a
		// no-op.
		MapFolder f = items.remove(item);
		if (f != null)
		{
			List<BusinessItem> fil = folders.get(f);
			fil.remove(item);
		}
	}
	
	Set<MapFolder> getAllFolders()
		{
		// Returns the live key set of folders, so removing from it unregisters folders and the set
		// reflects later additions.
		return folders.keySet();
		}

	public MapFolder getMapFolderContaining(BusinessItem item)
	throws MetadataException{
		// Null when the item has not been placed in any folder.
		return items.get(item);
	}

	/**
	 * returns all of the BusinessItems that are not assigned to a MapFolder
	 * @return the BusinessItems of this model without a MapFolder
	 */
	public List<BusinessItem> getBusinessItemsNotInMapFolders()
	throws MetadataException{
		List resultList = ListUtils.newList();
		// Only this model's items are checked, in list order, against the folder index.
		List itemsInTheModel = getObjects(false, BusinessItem.class);
		int count = itemsInTheModel.size();
		for(int index = 0; index < count; index++){
			BusinessItem item = (BusinessItem)itemsInTheModel.get(index);
			if(!items.containsKey(item)){
				resultList.add(item);
			}
		}
		return resultList;
	}
}
