package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.KeyRelationships;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.impl.cache.TextStoreMgr;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceObjectRelationshipUtility.PhysicalResourceResolutionTypeComparator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ResourceReplacementProxy;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.AuthResult;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.UsageVersion;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Besides the model itself, the class is the container that FilterSetImpl instances are created
 * against (see newFilterSet). Most mutators call changeableCheck() before touching state, and
 * save/removeBusinessItem are synchronized on the instance.
 */
public class InformationMapImpl extends AbstractBusinessModel implements InformationMap, FilterSetRulesContainer
{
	/**
	 * Length at which the repository's description is treated as possibly truncated; fetchMap
	 * compares both descriptions against it to decide which one the loaded map keeps.
	 */
	private static final int MAX_OMR_DESC_LENGTH = 200;

	/**
	 * Handle to the persisted entry for this map. It is null until the map has been saved or was
	 * read from the repository, and many methods branch on that: location, repository lookup,
	 * locales, permission checks and save(String).
	 */
	private BriefInformationMap briefMap;

	/**
	 * Raw list with no element type; isPersistable() rejects the map if any element is not a
	 * String. Getters and setters copy the list so callers never share it.
	 */
	private List keywords = new ArrayList();

	/**
	 * Key/value attributes. consumeRelatedObjects replaces the whole instance when a persisted one
	 * is present, and writeDefinition skips it when empty.
	 */
	private StringOnlyKeyValuesMapping _attributes = new StringOnlyKeyValuesMapping();

	/**
	 * Opaque entity persisted under the ExtendedAttributes subelement; it is stored and returned
	 * without inspection.
	 */
	private EntityInterface extendedAttributes;

	/**
	 * Filter set applied to every query; getCombinedFilterSetRuleList intersects its rule items
	 * with the permission-condition filters. It stays null when none is set or none was read.
	 */
	private FilterSet _generalFilterSet = null;

	// quoting used in audit log values
	private final static String SQ = "\"";

	/**
	 * Audit value used when the folder or its path is unavailable, already wrapped in the same
	 * quotes as SQ.
	 */
	private final static String NA = "\"N/A\"";

	/**
	 * Audit logger; each audit line is logged with an empty message, and its values travel in the
	 * log4j MDC entries put just before it.
	 */
	private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit"); //$NON-NLS-1$

	private static final Logger _logger = Logger.getLogger(InformationMapImpl.class);

	/**
	 * Timing logger for whole map reads; readInNewMap(BriefInformationMap) logs start and elapsed
	 * times only when its debug level is on.
	 */
	private static final Logger _perfMRLogger = Logger.getLogger("com.ralnoro.iquery.perf.MapReading");
	
	/**
	 * Summary-level read-flow tracing; the readInNewMap variants wrap their work in >> and <<
	 * entries with elapsed milliseconds when it is enabled.
	 */
	private static final Logger _persistRFSLogger = Logger
	.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");

	/**
	 * Detail-level read-flow tracing, checked by readSAXV2 before it times the SAX parse.
	 */
	private static final Logger _persistRFDLogger = Logger
	.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

	/**
	 * Session-service logger; permission and filter messages go here when it is enabled at the
	 * needed level, and to _logger otherwise.
	 */
	private static final Logger _sessionLogger = Logger.getLogger("com.ralnoro.services.session.SessionService"); //$NON-NLS-1$
	/**
	 * Logger under the AbstractModel category; the static fetchMap uses it because it has no
	 * instance context.
	 */
	private static final Logger _amLogger = Logger.getLogger(AbstractModel.class); //$NON-NLS-1$

	/**
	 * Numeric action identifier placed in the MDC under actionID for the save audit line.
	 */
	private static final int ACTION_SAVE = 3;

	/**
	 * Numeric action identifier placed in the MDC under actionID for the open audit line written
	 * by readInNewMap.
	 */
	private static final int ACTION_OPEN = 4;

	// Template used to refetch tables together with their keys and indexes
	private static final String READ_TEMPLATE_KEY_INDEXES = "<TEMPLATES><PhysicalTable>    <Columns/>    <Indexes/>    <UniqueKeys/>    <ForeignKeys/></PhysicalTable><Column>    <ForeignKeyAssociations/>    <Indexes/>    <Keys/>    <UniqueKeyAssociations/></Column><Index>    <Columns/></Index><ForeignKey>    <KeyAssociations/>    <PartnerUniqueKey/>    <KeyedColumns/></ForeignKey><UniqueKey>    <ForeignKeys/>    <KeyedColumns/></UniqueKey><KeyAssociation>    <ForeignKeyColumn/>    <OwningForeignKey/>    <UniqueKeyColumn/></KeyAssociation></TEMPLATES>";

	/**
	 * Leaves session, service and locale to the superclass defaults; callers in the package must
	 * set up anything else they need.
	 */
	InformationMapImpl()
	{}

	/**
	 * Factory for a new, unsaved map that uses the JVM default locale as its data locale.
	 */
	public static InformationMap newInformationMap(IntelligentQueryMetadataServiceInterface service, SessionContextInterface session)
	{
		return new InformationMapImpl(service, session);
	}

	/**
	 * Factory for a new, unsaved map with an explicit data locale; a null locale makes the
	 * constructor throw IllegalArgumentException.
	 */
	public static InformationMap newInformationMap(IntelligentQueryMetadataServiceInterface service,
		SessionContextInterface session, Locale dataLocale)
	{
		return new InformationMapImpl(service, session, dataLocale);
	}

	protected InformationMapImpl(IntelligentQueryMetadataServiceInterface service, SessionContextInterface session)
	{
		// Falls back to Locale.getDefault() so that the three-argument constructor always receives
		// a locale.
		this(service, session, Locale.getDefault());
	}

	protected InformationMapImpl(IntelligentQueryMetadataServiceInterface service, SessionContextInterface session, Locale locale)
	{
		// The superclass constructor runs before the null check below, because Java requires
		// super() first; the check therefore rejects the object after base initialization.
		super(session, service, locale);

		if(locale == null)
		{
			String errorMsg = getMessage("InformationMap.NullLocale.txt"); //$NON-NLS-1$

			throw new IllegalArgumentException(errorMsg);
		}

		extendedAttributes = null;
	}

	/**
	 * Returns the handle as stored and never fetches it; null means the map has no persisted entry
	 * yet.
	 */
	public BriefInformationMap getBriefMap() throws MetadataException
	{
		return (briefMap);
	}

	public void setBriefMap(BriefInformationMap bmap)
	{
		briefMap = bmap;
	}

	/**
	 * Gets an object that can be used as a reference in another model.
	 */
	@Override
	public AbstractModelReference getModelReference() throws MetadataException
	{
		return (AbstractModelReference) getReferenceInfo();
	}

	@Override
	public BusinessModelReferenceInfo getReferenceInfo()
	{
		// The location string comes from one of two places: the recorded location when the map is
		// unresolved, or the brief map's path URL when the map was saved. Service and remote
		// failures are swallowed, so location can end up null while the reference is still built.
		String businessModelID = this.getID();

		PathUrl path = null;

		String location = null;

		if(isUnresolved()) location = getLocationWhenUnresolved();

		else if(briefMap != null)
		{
			try
			{
				path = briefMap.getPathUrl();

				if(path != null) location = path.toString();
			}
			catch(ServiceException e)
			{}
			catch(RemoteException e)
			{}
		}

		// The last argument labels which kind of location string was stored, so consumers of the
		// reference can interpret it.
		return new BusinessModelReferenceInfoImpl(this, businessModelID, location, "InformationService PathUrl"); //$NON-NLS-1$
	}

	public void addKeyword(String keyword)
	{
		// No duplicate or null check; the same keyword can be added twice.
		keywords.add(keyword);
	}

	public List getKeywords()
	{
		// Returns a copy, so edits to the returned list do not affect the map.
		return ListUtils.newList(keywords);
	}

	public void setKeywords(List keywords)
	{
		// Copies the caller's list so that later changes to it do not leak in.
		this.keywords = ListUtils.newList(keywords);
	}

	public void removeKeyword(String keyword)
	{
		// List.remove(Object) removes only the first equal occurrence, so a keyword added twice
		// needs two calls.
		keywords.remove(keyword);
	}

	/**
	 * Returns a map from keys to values.
	 *
	 * @return a map containing the attributes associated with this information map.
	 *
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public Map<String, String> getAttributes() throws MetadataException
	{
		return _attributes.get();
	}

	/**
	 * Stores the given attributes; a null map clears them.
	 *
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public void setAttributes(Map<String, String> attributeMap) throws MetadataException
	{
		// A null map stores an empty HashMap, so getAttributes never reflects a null input as
		// null.
		if(attributeMap != null) _attributes.set(attributeMap);

		else _attributes.set(new HashMap<String, String>());
	}

	// Labels may not contain control characters.
	@Override
	public void setLabel(String label) throws MetadataException
	{
		// Scans each character and rejects the first ISO control character, reporting a 1-based
		// position; for "ab\tc" the tab sits at index 2 and the message receives "3". A null label
		// skips the scan and goes straight to the superclass.
		if(label != null)
		{
			for(int i = 0; i < label.length(); i++)
			{
				if(Character.isISOControl(label.charAt(i)))
				{
					String[] msgArgs =
					{ Integer.toString(i + 1) };

					MessageFormatter reasonMsg = getMessageFormatter("InformationMapImpl.InvalidLabelChars.fmt.txt", msgArgs); //$NON-NLS-1$

					throw new MetadataException(reasonMsg);
				}
			}
		}

		super.setLabel(label);
	}

	public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException
	{
		extendedAttributes = attrEntity;
	}

	public EntityInterface getExtendedAttributes()
	{
		return extendedAttributes;
	}

	/**
	 * Works in two passes. The first pass gathers the repository ID of every resolved table and
	 * refetches all of them in one request, using the key/index template, so that their key
	 * associations are loaded. The second pass builds business unique and foreign keys for each
	 * table that is not unresolved and registers them in the result.
	 */
	public KeyRelationships getKeyRelationships() throws MetadataException
	{
		RepositoryInterface repository = null;

		String jomaType;

		// Default type for the refetch; each resolved table overwrites it, so the last resolved
		// table's type is the one passed to reGetObjectsWithTemplate.
		jomaType = "PHYSICALTABLE"; //$NON-NLS-1$

		List dataSourceTables = getObjects(true, DataSourceTable.class);

		boolean empty = true;

		MessageFormatter unresolvedMsg = null;

		try
		{
			// Container for one Id sub-component per resolved table, so that the refetch runs as a
			// single query instead of one per table.
			FilterComponent mainFilterComponent = new FilterComponent();

			mainFilterComponent.setAggregation(1);

			Iterator it = dataSourceTables.iterator();

			while(it.hasNext())
			{
				DataSourceTable dataSourceTable = (DataSourceTable) it.next();

				Table table = dataSourceTable.getTable();

				if(table instanceof OMATable)
				{
					OMATable omaTable = (OMATable) table;

					Root jomaObject = (Root) omaTable.getOMAObject();

					// ReGetting the object with foreign keys will fail if the resource has changed
					// in the configured metadata server and the table resource is unresolved
					if(jomaObject != null)
					{
						jomaType = jomaObject.getCMetadataType();

						FilterComponent subFilterComponent = new FilterComponent("Id", 0, jomaObject.getFQID()); //$NON-NLS-1$

						mainFilterComponent.addComponent(subFilterComponent);

						// Set once any table contributes an ID; it guards the refetch below so an
						// empty filter is never sent.
						empty = false;
					}
					else if(_logger.isEnabledFor(Level.WARN))
					{
						Object[] args =
						{ omaTable };

						// unresolvedMsg is only assigned when WARN logging is enabled, so the
						// throw further down that depends on it being non-null only happens under
						// that log setting.
						unresolvedMsg = getMessageFormatter("BusinessModelObjectImplObjectNotResolved.fmt.txt", args); //$NON-NLS-1$

						_logger.warn(unresolvedMsg.toString());
					}
				}
			}

			repository = this.getRepository();

			if(repository != null)
			{
				// The refetch runs only when at least one ID was gathered. When none was, and an
				// unresolved table was reported, the whole call fails with the same message that
				// was logged.
				if(!empty) reGetObjectsWithTemplate(repository, jomaType, READ_TEMPLATE_KEY_INDEXES, 0x82000, mainFilterComponent);

				else if(unresolvedMsg != null) throw new MetadataException(unresolvedMsg);
			}
			else if(_logger.isEnabledFor(Level.WARN))
			{
				String msg = getMessage("InformationMap.NullRepositoryType.txt"); //$NON-NLS-1$

				_logger.warn(msg);
			}
		}
		catch(RemoteException e)
		{
			if(_logger.isEnabledFor(Level.ERROR)) _logger.error(e.getLocalizedMessage(), e);

			// The cause is wrapped with a null message; the RemoteException or ServiceException
			// carries the detail.
			throw new MetadataException(null, e);
		}
		catch(ServiceException e)
		{
			if(_logger.isEnabledFor(Level.ERROR)) _logger.error(e.getLocalizedMessage(), e);

			throw new MetadataException(null, e);
		}

		// Built after the refetch so that the physical tables already carry their keys when the
		// business keys are derived from them.
		KeyRelationshipsImpl keyRelationships = new KeyRelationshipsImpl();

		Iterator it = dataSourceTables.iterator();

		while(it.hasNext())
		{
			DataSourceTable dataSourceTable = (DataSourceTable) it.next();

			Table table = dataSourceTable.getTable();

			// Unresolved tables are skipped entirely, so they never appear in the returned
			// relationships.
			if(!table.isUnresolved())
			{
				List businessUniqueKeys = createBusinessUniqueKeys(dataSourceTable);

				List businessForeignKeys = createBusinessForeignKeys(dataSourceTable);

				keyRelationships.addTableAndKeys(dataSourceTable, businessUniqueKeys, businessForeignKeys);
			}
		}

		return keyRelationships;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	@Override
	public synchronized List removeBusinessItem(BusinessItem businessItem) throws MetadataException
	{
		// remove this item and any dependencies
		List dependentItems = super.removeBusinessItem(businessItem);

		// remove from mapfolder
		MapFolder folder = getMapFolderContaining(businessItem);

		// The item is removed from whichever folder holds it; the superclass call above has
		// already detached it and its dependents from the model.
		removeBusinessItem(businessItem, folder);

		// Dependents returned by the superclass are removed from their own folders too, since each
		// may sit in a different folder from the item itself.
		Iterator it = dependentItems.iterator();

		while(it.hasNext())
		{
			BusinessItem item = (BusinessItem) it.next();

			folder = getMapFolderContaining(item);

			removeBusinessItem(item, folder);
		}

		return dependentItems;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public RootDataItem newDataItem(PhysicalResource physicalResource) throws MetadataException
	{
		// Fails before any object is created when the map is not changeable.
		changeableCheck();

		DataItemImpl item = new DataItemImpl(this);

		// This new object will be immediately based on the
		// incoming physical item; do not perform resource resolution.
		item.baseItemOnResource(physicalResource);

		// The caller receives a root data item already bound to the resource; nothing here adds it
		// to a folder.
		return (item);
	}

	/**
	 * Build a list of all the data items in a given source (either a table or a cube).
	 */
	public List newDataItems(DataSource dataSource) throws MetadataException
	{
		// Same as the two-argument form with no options.
		return newDataItems(dataSource, null);
	}

	public List newDataItems(DataSource dataSource, Properties options) throws MetadataException
	{
		// Every branch below creates data items, so the changeable check runs once at the start.
		changeableCheck();

		List returnList = new ArrayList();

		// we need this list to guarantee unique IntraModelIDs
		List idsInUse = getAllContainedIntraModelIDs();

		// A source that is neither a table nor a cube falls through both branches and yields an
		// empty list.
		if(dataSource instanceof DataSourceTable)
		{
			List columns = ((DataSourceTable) dataSource).getColumns();

			Iterator it = columns.iterator();

			while(it.hasNext())
			{
				Column column = (Column) it.next();

				DataItem item = newDataItem(column, options);

				// just in case we have duplicate names as input...
				setUniqueIntraModelID(idsInUse, item);

				returnList.add(item);
			}
		}
		else if(dataSource instanceof DataSourceCube)
		{
			DataItem item;

			DataSourceCube cube = (DataSourceCube) dataSource;

			List dims = cube.getDimensions();

			// A cube yields one item per hierarchy of each ordinary dimension. For each dimension
			// of type 1, it yields one item per measure of the cube.
			for(int d = 0; d < dims.size(); d++)
			{
				Dimension dim = (Dimension) dims.get(d);

				// dimension type 1 is the measure dimension
				if(dim.getDimensionType() == 1)
				{
					List meas = cube.getMeasures();

					for(int m = 0; m < meas.size(); m++)
					{
						item = newDataItem((Measure) meas.get(m), options);

						// just in case we have duplicate names as input...
						setUniqueIntraModelID(idsInUse, item);

						returnList.add(item);
					}
				}
				else
				{
					List hiers = dim.getHierarchies();

					for(int h = 0; h < hiers.size(); h++)
					{
						item = newDataItem((Hierarchy) hiers.get(h), options);

						// just in case we have duplicate names as input...
						setUniqueIntraModelID(idsInUse, item);

						returnList.add(item);
					}
				}
			}

		}

		return (returnList);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public DataSourceCube newDataSourceCube(String reposName, String serverName, String schemaName, String cubeName)
		throws MetadataException
	{
		changeableCheck();

		// Any null argument is rejected up front with one message that covers all four.
		if(reposName == null || serverName == null || schemaName == null || cubeName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForReposBasedCubeDataSource.txt"); //$NON-NLS-1$

			throw new IllegalArgumentException(errorMsg);
		}

		List serverTypes = new ArrayList();

		serverTypes.add(SASOlapServer.class);

		IntelligentQueryMetadataServiceInterface service = getMetadataService();

		List servers = service.getSoftwareServers(getSession(), reposName, serverTypes);

		return (findComponentsAndCreateDataSourceCube(servers, serverName, schemaName, cubeName));
	}

	/**
	 * Matches labels case-insensitively and takes the first match at each level; the breaks stop
	 * the search at the first matching server and schema even when the next level is not found
	 * there. Failures are reported in order: server, then schema, then cube. For example, with
	 * server "Olap1" matched but schema "Sales" missing, SchemaNotFound is thrown with ("Sales",
	 * "Olap1"), and later servers with the same label are never searched.
	 */
	private DataSourceCube findComponentsAndCreateDataSourceCube(List servers, String serverName, String schemaName, String cubeName)
		throws MetadataException
	{
		DataSourceCube dataSource = null;

		SASOlapServer foundServer = null;

		OlapSchema foundSchema = null;

		Iterator itServers = servers.iterator();

		while(itServers.hasNext())
		{
			SASOlapServer server = (SASOlapServer) itServers.next();

			if(sameIgnoreCase(server.getLabel(), serverName))
			{
				foundServer = server;

				List schemas = foundServer.getOlapSchemas();

				Iterator itSchemas = schemas.iterator();

				while(itSchemas.hasNext())
				{
					OlapSchema schema = (OlapSchema) itSchemas.next();

					if(sameIgnoreCase(schema.getLabel(), schemaName))
					{
						foundSchema = schema;

						List cubes = schema.getCubes();

						Iterator itCubes = cubes.iterator();

						while(itCubes.hasNext())
						{
							Cube cube = (Cube) itCubes.next();

							if(sameIgnoreCase(cube.getLabel(), cubeName))
							{
								dataSource = newDataSourceCube(foundServer, foundSchema, cube);

								// The label becomes the name the caller asked for, not the cube's
								// own label, which may differ in case.
								dataSource.setLabel(cubeName);

								break;
							}
						}

						break;
					}
				}

				break;
			}
		}

		if(foundServer == null)
		{
			String[] msgArgs =
			{ serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}
		if(foundSchema == null)
		{
			String[] msgArgs =
			{ schemaName, serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.SchemaNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}
		if(dataSource == null)
		{
			String[] msgArgs =
			{ cubeName, schemaName, serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.CubeNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}

		return (dataSource);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public DataSourceCube newDataSourceCube(String serverName, String schemaName, String cubeName) throws MetadataException
	{
		changeableCheck();

		if(serverName == null || schemaName == null || cubeName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForServerBasedCubeDataSource.txt"); //$NON-NLS-1$

			throw new IllegalArgumentException(errorMsg);
		}

		List serverTypes = new ArrayList();

		serverTypes.add(SASOlapServer.class);

		IntelligentQueryMetadataServiceInterface service = getMetadataService();

		List servers = service.getSoftwareServers(getSession(), serverTypes);

		return (findComponentsAndCreateDataSourceCube(servers, serverName, schemaName, cubeName));
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public DataSourceTable newDataSourceTable(String reposName, String serverName, String accessingSchemaName, String tableName)
		throws MetadataException
	{
		changeableCheck();

		if(reposName == null || serverName == null || accessingSchemaName == null || tableName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForReposBasedTableDataSource.txt"); //$NON-NLS-1$

			throw new IllegalArgumentException(errorMsg);
		}

		List serverTypes = new ArrayList();

		serverTypes.add(SASWorkspaceServer.class);

		IntelligentQueryMetadataServiceInterface service = getMetadataService();

		List servers = service.getSoftwareServers(getSession(), reposName, serverTypes);

		DataSourceTable dataSource = null;

		SASWorkspaceServer foundServer = null;

		SASLibrary foundLibrary = null;

		Iterator itServers = servers.iterator();

		while(itServers.hasNext())
		{
			SASWorkspaceServer server = (SASWorkspaceServer) itServers.next();

			if(sameIgnoreCase(server.getLabel(), serverName))
			{
				foundServer = server;

				List libs = server.getSasLibraries();

				Iterator itLibs = libs.iterator();

				while(itLibs.hasNext())
				{
					SASLibrary library = (SASLibrary) itLibs.next();

					if(sameIgnoreCase(library.getLabel(), accessingSchemaName))
					{
						foundLibrary = library;

						List tables = library.getAccessibleTables();

						Iterator itTables = tables.iterator();

						while(itTables.hasNext())
						{
							Table table = (Table) itTables.next();

							if(sameIgnoreCase(table.getLabel(), tableName))
							{
								dataSource = newDataSourceTable(foundServer, foundLibrary, table);

								// As with cubes, the data source is labelled with the requested
								// table name exactly as given.
								dataSource.setLabel(tableName);

								break;
							}
						}

						break;
					}
				}

				break;
			}
		}

		if(foundServer == null)
		{
			String[] msgArgs =
			{ serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}
		if(foundLibrary == null)
		{
			String[] msgArgs =
			{ accessingSchemaName, serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.SchemaNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}
		if(dataSource == null)
		{
			String[] msgArgs =
			{ tableName, accessingSchemaName, serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.TableNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}

		return (dataSource);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public DataSourceTable newDataSourceTable(@NonNull String serverName, @NonNull String accessingSchemaName, @NonNull String tableName)
		throws MetadataException
	{
		changeableCheck();

		if(serverName == null || accessingSchemaName == null || tableName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForServerBasedTableDataSource.txt"); //$NON-NLS-1$

			throw new IllegalArgumentException(errorMsg);
		}

		IntelligentQueryMetadataServiceInterface service = getMetadataService();

		// The result is cast to a typed list because the service returns a raw List; it is assumed
		// to hold only workspace servers, as requested.
		List<SASWorkspaceServer> servers = (List<SASWorkspaceServer>)service.getSoftwareServers(getSession(),
			Arrays.asList(new Class[] { SASWorkspaceServer.class }));

		SASWorkspaceServer server = null;
		for (SASWorkspaceServer s : servers)
		{
			if (sameIgnoreCase(s.getLabel(), serverName))
			{
				server = s;
				break;
			}
		}

		if (server == null)
		{
			String[] msgArgs =
			{ serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}

		SASLibrary library = null;
		if (server != null)
		{
			List<SASLibrary> libraries = server.getSasLibraries();

			Iterator itLibraries = libraries.iterator();

			while(itLibraries.hasNext())
			{
				SASLibrary candidate = (SASLibrary) itLibraries.next();
				if (sameIgnoreCase(candidate.getLabel(), accessingSchemaName))
				{
					library = candidate;
					break;
				}
			}
		}

		if(library == null)
		{
			String[] msgArgs =
			{ accessingSchemaName, serverName };

			MessageFormatter message = getMessageFormatter("InformationMapImpl.SchemaNotFound.fmt.txt", msgArgs); //$NON-NLS-1$

			throw new MetadataException(message);
		}

		DataSourceTable dst = null;

		// A null result means no table with that label exists in the library, which leads to
		// TableNotFound below.
		Table table = library.getTableWithLabel(tableName);
		if (table != null)
		{
			dst = newDataSourceTable(server, library, table);
			dst.setLabel(tableName);
			return dst;

		}

		String[] msgArgs =
		{ tableName, accessingSchemaName, serverName };
		
		MessageFormatter message = getMessageFormatter("InformationMapImpl.TableNotFound.fmt.txt", msgArgs); //$NON-NLS-1$
		
		throw new MetadataException(message);
	}

	/**
	 * Filter cascade rules are not supported.  This method always throws UnsupportedOperationException().
	 *
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	@Override
	public FilterCascadeRule newFilterCascadeRule() throws MetadataException
	{
		// The annotation of this method already states it always throws, so callers must not
		// depend on cascade rules here.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public synchronized Map save(FolderInterface folderToSaveInto, String changeHistoryDescription, Map saveOptions) throws MetadataException
	{
		// Options are validated first, so an unrecognized or non-boolean option fails with
		// IllegalArgumentException even before the folder or name are checked.
		InformationMapSaveOptions mapSaveOptions = new InformationMapSaveOptions(saveOptions);

		if(folderToSaveInto == null)
		{
			String errorMsg = getMessage("InformationMapImpl.NullSaveToFolder.txt"); //$NON-NLS-1$

			throw new IllegalArgumentException(errorMsg);
		}

		String mapName = getLabel();

		// The label becomes the persisted object name, so an empty or null label cannot be saved.
		if(mapName == null || mapName.length() == 0)
		{
			MessageFormatter formatter = getMessageFormatter("InformationMapImpl.CannotSaveWithNullOrEmptyName.txt"); //$NON-NLS-1$

			throw new MetadataException(formatter);
		}
		// Names longer than 60 characters are rejected; a 61-character label fails here with the
		// label quoted in the message.
		if(mapName.length() > 60)
		{
			MessageFormatter formatter = getMessageFormatter("InformationMapImpl.NameIsLongerThan60CharMax.fmt.txt", //$NON-NLS-1$
				new Object[]
				{ mapName });

			throw new MetadataException(formatter);
		}
		// The current brief map is passed as the object the map was read from. write uses it for
		// the compatibility check and to copy notes when creating a new entry.
		return (write(folderToSaveInto, changeHistoryDescription, briefMap, mapSaveOptions));
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public BriefInformationMap save(FolderInterface folderToSaveInto, String changeHistoryDescription) throws MetadataException
	{
		// The null Properties is turned into an empty option set by InformationMapSaveOptions. The
		// brief map returned is the one write stored after a successful save.
		save(folderToSaveInto, changeHistoryDescription, (Properties) null);

		return (getBriefMap());
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.InformationMap
	 */
	public synchronized BriefInformationMap save(String changeHistoryDescription) throws MetadataException
	{
		// Re-saves into the folder that already owns this map, so the map must have been saved or
		// read before; otherwise MapNotPreviouslySaved is thrown.
		try {
			FolderInterface folderToSaveInto = null;

			if(briefMap == null)
			{
				MessageFormatter errorMsg = getMessageFormatter("InformationMapImpl.MapNotPreviouslySaved.txt"); //$NON-NLS-1$

				throw new MetadataException(errorMsg);
			}

			folderToSaveInto = briefMap.getOwningFolder();

			return(save(folderToSaveInto, changeHistoryDescription));
		}
		catch (ServiceException e) {
			throw new MetadataException(null, e);
		}
		catch (RemoteException e) {
			throw new MetadataException(null, e);
		}
	}

	/**
	 * Order matters here: compatibility and repository checks run first, then the model is
	 * serialized, then create-or-replace is decided by label in the target folder, then
	 * authorization is checked. All repository mutations happen inside a lock per brief map and
	 * session. Until outBriefObject.update() succeeds, cleanupInfo stays set and the finally block
	 * undoes the failed write. Returns any result flags meant for the user, such as a version
	 * increase.
	 */
	private Map write(FolderInterface folderToSaveInto, String changeNote, MetadataInterface readFromSmartObject, InformationMapSaveOptions saveOptions)
		throws MetadataException
	{

		Map saveOperationResultsForUser = new HashMap();

		BriefInformationMap outBriefObject = null;

		// This object is used in the error recovery operations
		FailedWriteCleanupInfo cleanupInfo = null;

		try
		{
			List promptsFromReplacedMap = null;

			MetadataInterface briefObjectToReplace = null;

			// A map read from an entry this software is not compatible with may not be written
			// back, so an older client cannot overwrite a map saved in a newer format.
			if(readFromSmartObject != null && !readFromSmartObject.isCompatible()) {

				UsageVersion versionFromMapOriginallyRead = readFromSmartObject.getUsageVersion();

				Object[] args =
				{ getLabel(), versionFromMapOriginallyRead, OMRBriefInformationMap.CURRENT_VERSION };

				MessageFormatter formatter = getMessageFormatter("InformationMapImpl.WriteOverNotAllowedBecauseRunningOlderSoftware.fmt.txt", args); //$NON-NLS-1$

				throw new MetadataException(formatter);
			}

			RepositoryInterface ri = folderToSaveInto.getRepository();

			// Only metadata-server repositories are supported, because the map is stored as a
			// Transformation with a TextStore.
			if(!(ri instanceof OMIRepositoryInterface))
			{
				MessageFormatter formatter = getMessageFormatter("AbstractModel.NonMetadataServerRepositoryTypeNotSupported.txt"); //$NON-NLS-1$

				throw new MetadataException(formatter);
			}

			// Created only once validation has passed, so failures before this point need no
			// cleanup.
			cleanupInfo = new FailedWriteCleanupInfo();

			ChangeHistoryItem historyItem = newChangeHistoryItem(changeNote);

			// The history entry is appended before serialization so that it becomes part of the
			// saved XML; cleanupInfo is given the updated history list.
			_changeHistory.add(historyItem);

			cleanupInfo.setUpdatedChangeHistory(_changeHistory);

			ModelWritingInput input = new ModelWritingInput(true, false);

			OMIRepositoryInterface repos = (OMIRepositoryInterface) ri;

			input.setRepository(repos);

			cleanupInfo.setRepository(repos);

			input.setCleanupInfo(cleanupInfo);

			// Serializes the whole model and collects what was gathered while writing: the
			// element, localized properties, referenced repository resources and private prompts.
			ModelWritingResults writeResults = writeModelUnderAndFinalizeXML(input);

			Element modelElement = writeResults.getElement();

			StringBuffer mapXMLBuffer = new StringBuffer();

			// The stored text is the 8-character syntax prefix, then an XML declaration, then the
			// model element. The readers strip exactly 8 characters in getMapXML and parse those 8
			// characters as a number in fetchMap.
			mapXMLBuffer.append(getStoredTextPrefix()).append("<?xml version='1.0' encoding='UTF-8'?>").append(toString(modelElement)); //$NON-NLS-1$

			String mapXML = mapXMLBuffer.toString();

			List privatePromptsCreated = writeResults.getPrivateExternalPromptsNeedingAssociations();

			// Computed before the folder lookup from the resources the writer reported; they are
			// filtered for liveness later, inside the lock.
			List transformationSourcesToLinkTo = computeTransformationSources(writeResults.getMetadataRepositoryResources());

			// An existing map with the same label in the target folder is overwritten; none means
			// a new entry is created.
			briefObjectToReplace = (BriefInformationMap) folderToSaveInto.getItemByType(getLabel(), "InformationMap"); //$NON-NLS-1$

			// Authorization is checked before any repository object is created or modified.
			checkAuthorizationToWrite(briefObjectToReplace, folderToSaveInto, repos);

			boolean replacingObject = briefObjectToReplace != null;

			// The version to record is the higher of the model's XML version and the fixed
			// metadata format version.
			UsageVersion usageVersionToWrite = getUsageVersionToWrite(writeResults);

			Transformation transform = null;

			MetadataInterface smartObjectToSaveTo = null;

			if(!replacingObject)
			{
				// A new map gets a fresh Transformation carrying the information-map role and
				// public type; factoryProcess wraps it in the brief-map interface checked below.
				transform = (Transformation) newOmrObject("Transformation", repos, getLabel()); //$NON-NLS-1$

				transform.setTransformRole(getOMRTransformRole());

				transform.setPublicType(getPublicTypeToWrite());

				smartObjectToSaveTo = repos.factoryProcess(transform);

				// Copies the notes of the map originally read onto the new transformation.
				moveNotes(readFromSmartObject, transform);

				// The action type is picked up by the save audit line at the end of write.
				MDC.put("actionType", "New");
			}
			else
			{
				smartObjectToSaveTo = briefObjectToReplace;

				// Prompts of the entry being replaced are kept so that deletePromptsQuietly can
				// remove them after the new content is written.
				promptsFromReplacedMap = smartObjectToSaveTo.getPrompts();

				Root omrObject = (Root) smartObjectToSaveTo.getRepositoryEntity();

				if(!(omrObject instanceof Transformation))
				{
					staticPersistenceError(getMessageFormatter("OMRInformationMapPersistor.PersistingToNonTransformationObj.txt")); //$NON-NLS-1$
				}

				transform = (Transformation) omrObject;

				double previousVersionEncoded = transform.getUsageVersion();

				UsageVersion previousVersion = UsageVersion.decode(previousVersionEncoded);

				// May throw before anything is modified if saving would raise the stored version
				// without the matching save option.
				writetimeVersionIncreaseCheck(usageVersionToWrite, previousVersion, saveOptions, saveOperationResultsForUser);

				MDC.put("actionType", "Replace");
			}

			if(!(smartObjectToSaveTo instanceof BriefInformationMap))
			{
				Object[] args =
				{ smartObjectToSaveTo == null ? "null" : smartObjectToSaveTo.getClass().getName() }; //$NON-NLS-1$

				MessageFormatter formatter = getMessageFormatter("InformationMapImpl.FailedToCreateProperObjectType.fmt.txt", args); //$NON-NLS-1$

				throw new MetadataException(formatter);
			}

			outBriefObject = (BriefInformationMap) smartObjectToSaveTo;

			// Takes the same per-map, per-session lock that fetchMap uses, so a read and a write
			// of the same map in one session do not interleave.
			Object syncObject = getSynchronizationObject(outBriefObject, getSession());

			synchronized(syncObject)
			{
				// The following time-consuming (but defensive) code is skipped when the
				// object is being newly created.
				if(replacingObject)
				{
					// Refetches the transformation with its prompts, source code, keywords and the
					// localized-properties note for the default locale, so that the existing text
					// store is reused below.
					transform = (Transformation) readCompositeObjectFromOmr(transform, repos, MessageFormat.format(READ_TEMPLATE_LATE_BINDING, Locale.getDefault()));

					// Verify that the object being replaced is an information map transformation.
					String transformRole = transform.getTransformRole();
					if(transformRole == null || !transformRole.equals(getOMRTransformRole()))
					{
						staticPersistenceError(getMessageFormatter("OMRInformationMapPersistor.PersistingToNonInfoMapTransObj.txt")); //$NON-NLS-1$
					}

				}

				// Modify the properties of the transform objects
				transform.setName(getLabel());

				transform.setDesc(getDescription());

				// Stores the encoded usage version computed earlier; fetchMap later reads it back
				// through briefMap.getUsageVersion().
				transform.setUsageVersion(usageVersionToWrite.encode());

				transform.setPublicType(getPublicTypeToWrite());

				transform.setIsUserDefined(1);

				// If the transform is getting replaced, reuse the text object
				TextStore omrTextStore = null;
				Text sourceCode = transform.getSourceCode();
				// Reusing the existing source-code TextStore when there is one avoids creating a
				// second text object for a replaced map.
				if (sourceCode instanceof TextStore)
				{
					omrTextStore = (TextStore) sourceCode;
				}
				else
				{
					omrTextStore = (TextStore) newOmrObject("TextStore", repos, getLabel()); //$NON-NLS-1$
				}

				omrTextStore.setStoredText(mapXML);// Populate the object with the information map's model

				// The brief object now points at the private prompts created by this write; the
				// old ones are deleted after the lock is released.
				outBriefObject.setPrompts(privatePromptsCreated);

				transform.setSourceCode(omrTextStore);

				// Write the per-locale property text stores.
				writeLocalizedTextStore(transform, writeResults, repos);

				// Drop linked objects that no longer exist
				transformationSourcesToLinkTo = filterNonWriteAccessibleObjs(transformationSourcesToLinkTo,repos);

				AssociationList tSources = transform.getTransformationSources();

				// Sources are replaced wholesale, so resources the map no longer uses are
				// unlinked.
				tSources.clear();

				tSources.addAll(transformationSourcesToLinkTo);

				if(!replacingObject)
				{ // add the new map to the folder
					// Only new maps are added to the folder; a replaced map is already there.
					folderToSaveInto.addItem(outBriefObject);
				}

				outBriefObject.update();

				// Once update() has succeeded, clearing cleanupInfo stops the finally block from
				// rolling back.
				cleanupInfo = null;

				removeJomaObjectFromItsStores(omrTextStore);
			}

			// Runs outside the lock and only after a successful update; failures in deleting the
			// old prompts do not fail the save.
			deletePromptsQuietly(promptsFromReplacedMap, repos);
		}
		catch(RemoteException e)
		{
			_logger.error(null, e);

			throw new MetadataException(null, e);
		}
		catch(ServiceException e)
		{
			_logger.error(null, e);

			throw new MetadataException(null, e);
		}
		catch(MdException e)
		{
			_logger.error(null, e);

			throw new MetadataException(null, e);
		}
		finally
		{
			// Non-null only when an exception left the write unfinished after cleanupInfo was
			// created.
			if(cleanupInfo != null) cleanupInfo.cleanupFromFailedWrite();
		}

		// Reached only on success, because every catch above rethrows; from now on the map is
		// considered saved.
		briefMap = outBriefObject;

		// Audit logging
		try
		{
			String folderPath = null;

			folderPath = folderToSaveInto.getPath();

			// The folder path is quoted and given a leading slash when it lacks one. For example,
			// Shared/Maps becomes "/Shared/Maps" with quotes, and a null path becomes "N/A" in
			// quotes.
			if(folderPath != null)
			{
				// append double quotation
				folderPath = SQ + (folderPath.indexOf("/") == 0 ? folderPath : "/" + folderPath) + SQ; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				// folder path is not available
				folderPath = NA;
			}

			MDC.put("sessionID", getSession().getEntityKey()); //$NON-NLS-1$
			MDC.put("user", getSession().getUserContext().getResolvedUserId()); //$NON-NLS-1$
			MDC.put("map", SQ + briefMap.getName() + SQ); //$NON-NLS-1$
			MDC.put("transID", briefMap.getReposId()); //$NON-NLS-1$
			MDC.put("folder", folderPath); //$NON-NLS-1$
		}
		catch(java.rmi.RemoteException re)
		{
		}
		catch(ServiceException se)
		{
		}

		MDC.put("actionID", ACTION_SAVE); //$NON-NLS-1$
		MDC.put("action", "Save");
		// The empty message relies on the appender layout reading the MDC values set above.
		_auditLogger.info(""); //$NON-NLS-1$

		// send information back as results
		return saveOperationResultsForUser;
	}

	// Copies the notes of the map originally read onto a newly created transformation.
	private void moveNotes(MetadataInterface readFromSmartObject, Transformation newTransform) throws RemoteException, MdException {
		// Notes are copied only from a brief map that is an OMRBriefInformationMap; any other
		// source, or a null argument, leaves the new transformation without notes.
		if(readFromSmartObject==null || newTransform==null || !(readFromSmartObject instanceof OMRBriefInformationMap)) {
			return;
		}

		// A deleted or destroyed source entry has no notes to copy, so it is skipped.
		if (!readFromSmartObject.isDeleted() && !readFromSmartObject.isDestroyed())
		{ 
			Root omrObject = (Root) ((OMRBriefInformationMap) readFromSmartObject).getRepositoryEntity();

			if (omrObject instanceof Transformation)
			{
				Transformation transformation = (Transformation) omrObject;

				AssociationList oldNotes = transformation.getNotes(true);

				AssociationList copyOfNotes = AssociationListUtil.copy(newTransform, oldNotes);

				newTransform.setNotes(copyOfNotes, 16);
			}
		}
	}

	/**
	 * Keeps one TextStore note per locale that has a non-empty property list, named by the
	 * locale's toString() and tagged with the LocaleProperties role. For locales en_US and fr with
	 * an existing "en_US" note, the en_US note's text is updated and a new "fr" note is added.
	 * Empty property lists are skipped, so their existing notes keep their old text.
	 */
	private void writeLocalizedTextStore(Transformation transform, ModelWritingResults modelWritingResults, OMIRepositoryInterface repos) throws RemoteException, MdException, ServiceException {
		HashMap<Locale, PropertyList> propMap = modelWritingResults.getPropertyMap();
		if (propMap.isEmpty()) {
			return;
		}

		String textRole = "LocaleProperties";
		TextStore textStore=null;
		Set<Locale> localesToWrite = propMap.keySet();
		AssociationList notes = transform.getNotes(true);
		int size = notes.size();

		// With no notes at all there is nothing to match, so every non-empty locale gets a new
		// note.
		if (size==0) {
			for (Locale loc : localesToWrite) {
				PropertyList propList = propMap.get(loc);
				if (!propList.isEmpty()) {
					String txt = writerPropertyList(propList);
					textStore = (TextStore) newOmrObject("TextStore", repos, loc.toString());
					textStore.setTextRole(textRole);
					textStore.setStoredText(txt);
					notes.add(textStore);
				}
			}
		}
		else {
			for (Locale loc : localesToWrite) {
				PropertyList propList = propMap.get(loc);
				if (!propList.isEmpty()) {
					boolean found=false;
					String txt = writerPropertyList(propList);
					String locStr = loc.toString();
					// The loop is bounded by the size taken before any additions, so notes added
					// for earlier locales are not rescanned. It does not stop at a match, so every
					// note whose name matches ignoring case gets the new text.
					for(int i = 0; i < size; i++)
					{
						textStore = (TextStore) notes.get(i);
						if(locStr.equalsIgnoreCase(textStore.getName()))
						{
							textStore.setStoredText(txt);
							found=true;
						}
					}
					if (!found) {
						textStore = (TextStore) newOmrObject("TextStore", repos, loc.toString());
						textStore.setTextRole(textRole);
						textStore.setStoredText(txt);
						notes.add(textStore);
					}
				}
			}
		}
	}

	/**
	 * Wraps the saved properties in a CDATA section and removes carriage returns. For example,
	 * a=1\r\n becomes <![CDATA[a=1\n]]>. getPropertyList strips the wrapper by the lengths of
	 * CDATA_OPEN and CDATA_CLOSE. An IOException is ignored, which leaves just the markers.
	 */
	private String writerPropertyList(PropertyList propList) {
		StringWriter writer = new StringWriter(32);
		writer.append("<![CDATA[".intern());
		try {
			propList.save(writer);
		}
		catch (IOException e) {
		}
		writer.append("]]>".intern());
		StringBuffer txt = writer.getBuffer();
		txt.trimToSize();
		String propString = txt.toString();
		propString = propString.replaceAll("\r", "");
		return propString;
	}

	private void checkAuthorizationToWrite(MetadataInterface briefObjectToReplace, FolderInterface folderToSaveInto,
		OMIRepositoryInterface repos) throws MetadataException, ServiceException, RemoteException {

		// A new map needs WriteMemberMetadata on the folder; replacing a map needs WriteMetadata
		// on the existing entry.
		boolean newMap = briefObjectToReplace == null;

		if(newMap)
		{
			if(!folderToSaveInto.isAuthorized("WriteMemberMetadata")) //$NON-NLS-1$
			{
				throw new MetadataException(getMessageFormatter("InformationMapImpl.NotAuthorizedToCreate.txt")); //$NON-NLS-1$
			}
		}
		else if(!briefObjectToReplace.isAuthorized("WriteMetadata")) //$NON-NLS-1$
		{
			throw new MetadataException(getMessageFormatter("InformationMapImpl.NotAuthorizedToUpdate.txt")); //$NON-NLS-1$
		}

		// Repository-level WriteMetadata is also needed whenever the write will create new
		// objects, which is when the map is new or contains prompts.
		if(willCreateOMRObjectsWhenWriting(newMap) && !repos.isUserAuthorizedInRepository("WriteMetadata")) //$NON-NLS-1$
		{
			Object[] args =
			{ getLabel(), repos.getDefaultRepositoryName() };

			throw new MetadataException(getMessageFormatter("InformationMapImpl.CannotCreateNewObjectsInRepository.fmt.txt", args)); //$NON-NLS-1$
		}
	}

	private boolean willCreateOMRObjectsWhenWriting(boolean newMapIsBeingCreated)
	{
		// Any prompt in the map counts, because the write creates repository objects for prompts.
		return newMapIsBeingCreated || getObjects(false, Prompt.class).size() > 0;
	}

	/**
	 * Keeps Root objects whose smart object is still alive and warns about dead ones. Entries that
	 * are not Root objects, or for which factoryProcess returns null, are dropped without a
	 * message.
	 */
	private List filterNonWriteAccessibleObjs(List jomaObjects, OMIRepositoryInterface repos) throws ServiceException, RemoteException {
		List out = new ArrayList(jomaObjects.size());

		Iterator it = jomaObjects.iterator();

		while (it.hasNext()) {
			Object jomaObject = it.next();

			if (jomaObject instanceof Root) {
				MetadataInterface mi = repos.factoryProcess(jomaObject);

				if (mi != null)
				{
					if (!mi.isObjectAlive())
					{
						warnNoLongerExists(mi);
					}
					else
					{
						out.add(jomaObject);
					}
				}
			}
		}

		return out;
	}

	/**
	 * Each of type and name falls back to the Unknown message on its own, so the warning can still
	 * be logged when one remote call fails.
	 */
	private void warnNoLongerExists(MetadataInterface mi)
	{
		String type;
		try {
			type = mi.getType();
		}
		catch (RemoteException e) {
			type = getMessage("Unknown.txt");
		}

		String name;
		try {
			name = mi.getName();
		}
		catch (RemoteException e) {
			name = getMessage("Unknown.txt");
		}

		if (_logger.isEnabledFor(Level.WARN))
		{
			MessageFormatter formatter = getMessageFormatter("InformationMapImpl.ObjectNoLongerExists.fmt.txt", new Object[] {type, name});
			_logger.warn(formatter.toString());
		}
	}

	/**
	 * Applies only when the stored version is at least VERSION_92. A higher major version needs
	 * AllowMajorVersionIncrease set to true. With an equal major version, a higher minor version
	 * needs AllowMinorVersionIncrease. For example, moving from major 9 minor 2 to major 9 minor 3
	 * without that option throws a MetadataException carrying a Reason.
	 */
	private void writetimeVersionIncreaseCheck(UsageVersion usageVersionToWrite, UsageVersion previousVersion, InformationMapSaveOptions saveOptions, Map saveOperationResultsForUser) throws MetadataException
	{
		// Version increase checks apply only to maps previously written at version 9.2 or later
		if(previousVersion.compareTo(IQUsageVersions.VERSION_92) >= 0)
		{
			int majorVersionToWrite = usageVersionToWrite.getMajorVersion();

			int previousMajorVersion = previousVersion.getMajorVersion();

			if(majorVersionToWrite > previousMajorVersion)
			{
				if(!saveOptions.shouldWeAllowMajorVersionIncrease())
				{
					// Pre-emptively stop the write
					if(_logger.isDebugEnabled()) _logger.debug("SAVE of information map failed because it would upgrade the major version number from " + //$NON-NLS-1$
						previousVersion.toString() + " to " + usageVersionToWrite.toString() + " and save option allowing this was not set."); //$NON-NLS-1$ //$NON-NLS-2$

					Object args[] =
					{ this };

					MessageFormatter formatter = getMessageFormatter("InformationMapImpl.WriteOverNotAllowedBecauseItWouldUpgradeMajorVersion.fmt.txt", args); //$NON-NLS-1$

					Reason reason = new Reason(this, 1, 234, formatter);

					MetadataException e = new MetadataException(formatter, Arrays.asList(new Reason[]
					{ reason }));

					throw e;
				}
			}
			else if(majorVersionToWrite == previousMajorVersion)
			{
				int minorVersionToWrite = usageVersionToWrite.getMinorVersion();

				int previousMinorVersion = previousVersion.getMinorVersion();

				if(minorVersionToWrite > previousMinorVersion)
				{
					if(!saveOptions.shouldWeAllowMinorVersionIncrease())
					{
						// Pre-emptively stop the write
						if(_logger.isDebugEnabled()) _logger.debug("SAVE of information map failed because it would upgrade the minor version number from " + //$NON-NLS-1$
							previousVersion.toString() + " to " + usageVersionToWrite.toString() + " and save option allowing this was not set."); //$NON-NLS-1$ //$NON-NLS-2$

						Object args[] =
						{ this };

						MessageFormatter formatter = getMessageFormatter("InformationMapImpl.WriteOverNotAllowedBecauseItWouldUpgradeMinorVersion.fmt.txt", args); //$NON-NLS-1$

						Reason reason = new Reason(this, 1, 235, formatter);

						MetadataException e = new MetadataException(formatter, Arrays.asList(new Reason[]
						{ reason }));

						throw e;
					}
				}
			}

			// Any increase that was allowed is reported to the caller through the result map.
			if(previousVersion.compareTo(usageVersionToWrite) < 0)
			{
				saveOperationResultsForUser.put("SaveResultedInVersionIncrease", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Returns the absolute path of the saved entry, or null for a map that has never been saved.
	 */
	@Override
	protected String getLocationWhenNotUnresolved() throws MetadataException
	{
		String out = null;

		if(briefMap != null)
		{
			try
			{
				PathUrl path = briefMap.getPathUrl();

				if(path != null) out = path.getAbsolutePath();
			}
			catch(java.rmi.RemoteException re)
			{
				throw new MetadataException(null, re);
			}
			catch(ServiceException se)
			{
				throw new MetadataException(null, se);
			}
		}

		return out;
	}

	/**
	 * The persisted entry backs this model; null until saved or read.
	 */
	@Override
	protected MetadataInterface getSmartObject()
	{
		return briefMap;
	}

	/**
	 * A map counts as stored when the superclass says so or when it has a brief map.
	 */
	@Override
	protected boolean hasPersistedStorageLocation()
	{
		return super.hasPersistedStorageLocation() || briefMap != null;
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		// super's writes related items under direct children
		super.writeDefinition(thisElement, writingContext);

		// Written under its own subelement even when null; consumeRelatedObjects reads it back
		// under the same name.
		writeForeignObjectUnderNewSubelement(extendedAttributes, thisElement, writingContext, "ExtendedAttributes"); //$NON-NLS-1$

		// only write the key value attributes list when it has entries
		if(_attributes != null && _attributes.count() > 0) writeRelatedObject(_attributes, thisElement, writingContext, "KeyValueAttributes"); //$NON-NLS-1$

		writeRelatedObject(_generalFilterSet, thisElement, writingContext, "GeneralFilterSet"); //$NON-NLS-1$

		String jarVersion = getJarVersionToWrite();

		// Records which build wrote the map. consumeAttributes reads the attribute and discards
		// it, so it is informational only.
		setAttrWithEmptyDefault(thisElement, "iqSvcsJarVersion", jarVersion); //$NON-NLS-1$
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);

		attrsProvider.consumeAttrEmptyDefault("iqSvcsJarVersion"); //$NON-NLS-1$
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder rih) throws SAXException
	{
		super.consumeRelatedObjects(rih);

		// Each related object is consumed by the same name used in writeDefinition; a missing
		// GeneralFilterSet element leaves the field null.
		extendedAttributes = (EntityInterface) rih.consumeForeignObject("ExtendedAttributes"); //$NON-NLS-1$

		StringOnlyKeyValuesMapping attributes = (StringOnlyKeyValuesMapping) rih.consumeObject("KeyValueAttributes"); //$NON-NLS-1$

		if(attributes != null) _attributes = attributes;

		_generalFilterSet = (FilterSet) rih.consumeObject("GeneralFilterSet"); //$NON-NLS-1$
	}

	@Override
	protected void adjustTopSubelementsOrder(ArrayList<String> priorityElementNames)
	{
		// These subelements are written first and in this order.
		priorityElementNames.add("ContainedItems"); //$NON-NLS-1$

		priorityElementNames.add("RootFolder"); //$NON-NLS-1$

		priorityElementNames.add("DataLocale"); //$NON-NLS-1$

		priorityElementNames.add("KeyValueAttributes"); //$NON-NLS-1$

		priorityElementNames.add("ChangeHistory"); //$NON-NLS-1$

	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		// The superclass reads the common parts first; the extended attributes, the general filter
		// set and the remaining map-specific elements follow.
		super.readDefinitionV1(thisElement, readingContext);

		extendedAttributes = v1_readExtendedAttributes(thisElement);

		readGeneralFilterSetV1(thisElement, readingContext);

		List subelements = getSubelements(thisElement);

		int size = subelements.size();

		// Read the remaining objects
		for(int i = 0; i < size; i++)
		{
			Element subelement = (Element) subelements.get(i);

			String elementName = subelement.getTagName();

			if(elementName.equals("InformationMapAttributeList")) //$NON-NLS-1$
			{
				readInformationMapAttributesV1(subelement);
			}
			else if(elementName.equals("DataLocale")) //$NON-NLS-1$
			{
				readLocaleV1(subelement);
			}

		}
	}

	@Override
	protected void resolveExternalDependenciesV1(ReadingContext resolutionContext) throws MetadataException
	{
		// Binds the external resources named in the V1 XML; whether the repository is consulted
		// depends on the reading context's setting.
		InformationMapExternalResourceResolver handler = new InformationMapExternalResourceResolver(resolutionContext);

		// set the resolve logic to determine if InformationMapExternalResourceResolver
		// should check OMR during the resolution
		handler.setDoResolve(resolutionContext.isDoResolveExternalResources());

		handler.bindExternalResources();
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	public void read(Element elMapModel, Map availableResources) throws MetadataException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates a new information map from the input parameters.
	 */
	public static FactoryResultsImpl readInNewMap(BriefInformationMap briefMap, IntelligentQueryMetadataServiceInterface service,
		SessionContextInterface session) throws MetadataException
	{
		// Reads the full map and resolves its external resources.
		return readInNewMap(briefMap, service, session, false, true);
	}

	/**
	 * Fetches and parses the map, then writes an Open audit line. When both debug loggers are on,
	 * start is set twice, so the timings reported are measured from the second point.
	 */
	public static FactoryResultsImpl readInNewMap(BriefInformationMap briefMap, IntelligentQueryMetadataServiceInterface service,
		SessionContextInterface session, boolean externalOnly, boolean doResolveExternalResources) throws MetadataException
	{
		long start = 0;
		if(_persistRFSLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowSummary(">> InformationMapImpl.readNewMap(BriefInformationMap)");
			start = System.currentTimeMillis();
		}
		if(_perfMRLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogMapReadingPerformance("> Reading (fetching and parsing) infomap from briefMap: "+briefMap.toString());
			start = System.currentTimeMillis();
		}
		FactoryResultsImpl results = fetchMap(briefMap, service, session, externalOnly, doResolveExternalResources);

		// Audit logging
		try
		{
			String folderPath = null;

			// Folder path handling matches write(): quoted, prefixed with a slash, or "N/A" when
			// the folder or its path is missing.
			FolderInterface folder = briefMap.getParent();

			if(folder != null)
			{
				folderPath = folder.getPath();

				if(folderPath != null)
				{
					// append double quotation
					folderPath = SQ + (folderPath.indexOf("/") == 0 ? folderPath : "/" + folderPath) + SQ; //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					// folder path does not exist
					folderPath = NA;
				}
			}
			else
			{
				// folder object is null
				folderPath = NA;
			}

			MDC.put("sessionID", session.getEntityKey()); //$NON-NLS-1$
			MDC.put("user", session.getUserContext().getResolvedUserId()); //$NON-NLS-1$
			MDC.put("map", SQ + briefMap.getName() + SQ); //$NON-NLS-1$
			MDC.put("transID", briefMap.getReposId()); //$NON-NLS-1$
			MDC.put("folder", folderPath); //$NON-NLS-1$
		}
		catch(java.rmi.RemoteException re)
		{
		}
		catch(ServiceException se)
		{
		}

		MDC.put("actionID", ACTION_OPEN); //$NON-NLS-1$
		MDC.put("action", "Open");
		MDC.put("actionType", "Persisted");

		_auditLogger.info(""); //$NON-NLS-1$

		if(_persistRFSLogger.isDebugEnabled())
		{
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogReadFlowSummary("<< InformationMapImpl.readNewMap(BriefInformationMap): "+(end-start)+"ms");
		}
		if(_perfMRLogger.isDebugEnabled())
		{
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogMapReadingPerformance("< done reading ("+(end-start)+"ms)");
		}

		return results;
	}

	/**
	 * Parses an already-built DOM element; the model version comes from the element's ver
	 * attribute and decides the V2 or V1 flow. External resource modifications are not collected
	 * here.
	 */
	public static InformationMapImpl readInNewMap(Element mapElement, Map linkedResources,
		IntelligentQueryMetadataServiceInterface iqService, SessionContextInterface session) throws MetadataException
	{
		long timestamp = 0;
		if (_persistRFSLogger.isDebugEnabled())
		{
			timestamp = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogReadFlowSummary(">> InformationMapImpl.readNewMap(Element)");
		}

		ExtraLoggingContexts.debugLogReadFlowDetails("start instantiation of InformationMapImpl");
		InformationMapImpl outMap = new InformationMapImpl(iqService, session);
		ExtraLoggingContexts.debugLogReadFlowDetails("end   instantiation of InformationMapImpl");

		// Determine whether to parse using the V2 flow, based on the model version
		// recorded on the map element.
		ModelVersion version = getModelVersionAttr(mapElement, "ver"); //$NON-NLS-1$
		boolean v2XML = outMap.checkModelVersion(version);
		if (v2XML)
		{
			ExtraLoggingContexts.debugLogReadFlowSummary("  V2 XML recognized.  Using DOM V2 parsing flow -- DOM because API was given DOM.");

			ReadingContextV2 readingContext = new ReadingContextV2(outMap);
			outMap.readDOMV2(mapElement, readingContext);
		}
		else
		{
			ExtraLoggingContexts.debugLogReadFlowSummary("  V1 XML recognized.  Using old V1 parsing flow.");

			InformationMapReadingContext readingContext = new InformationMapReadingContext(outMap);
			outMap.readV1(mapElement, readingContext);
		}

		if (_persistRFSLogger.isDebugEnabled())
		{
			long elapsedTime = System.currentTimeMillis()-timestamp;

			ExtraLoggingContexts.debugLogReadFlowSummary("<< InformationMapImpl.readNewMap(Element): "+elapsedTime+"ms (does not include DOM parse time)");
		}

		return (outMap);
	}

	/**
	 * Main string entry point. When versionAlreadyChecked is true the quick version parse is
	 * skipped and V2 is assumed. Otherwise the text is parsed once for its version and again for
	 * the model. doProcessExternalResourcesOnly trims the XML to the external resources before
	 * parsing.
	 */
	public static FactoryResultsImpl readInNewMap(String mapText, IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session, boolean doResolveExternalResources, boolean doProcessExternalResourcesOnly, 
		List privatePromptSmartObjectsAttachedToModelInMetadataServer, boolean versionAlreadyChecked, MetadataServerInterface metadataServer) throws MetadataException
	{
		long timestamp = 0;
		if (_persistRFSLogger.isDebugEnabled())
		{
			timestamp = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogReadFlowSummary(">> InformationMapImpl.readNewMap(String)"
				+"    String size = "+mapText.length()
				);
		}

		ExtraLoggingContexts.debugLogReadFlowDetails("start instantiation of InformationMapImpl");
		InformationMapImpl outMap = new InformationMapImpl(iqService, session);
		ExtraLoggingContexts.debugLogReadFlowDetails("end   instantiation of InformationMapImpl");

		ExtraLoggingContexts.debugLogReadFlowDetails("start quick determination of model version");
		ModelVersion modelVersion = null;
		boolean v2XML;
		if (versionAlreadyChecked)
		{
			v2XML = true;
		}
		else
		{
			modelVersion = quickGetModelVersion(mapText);

			v2XML = outMap.checkModelVersion(modelVersion);
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("end   quick determination of model version");

		List dstModifications;
		if (v2XML)
		{
			ExtraLoggingContexts.debugLogReadFlowSummary("  V2 XML recognized.  Using new V2 parsing flow.");

			ReadingContextV2 readingContext = new ReadingContextV2(outMap, metadataServer);
			readingContext.setDoResolveExternalResources(doResolveExternalResources);

			String xmlToParse = mapText;

			if (doProcessExternalResourcesOnly)
			{
				xmlToParse = getMapExternalResourcesString(v2XML, mapText);
			}

			// Private prompts already attached in the repository are handed to the reader, so they
			// can be matched to prompts in the XML.
			readingContext.setAssociatedPromptSmartObjects(privatePromptSmartObjectsAttachedToModelInMetadataServer);
			
			outMap.readV2(xmlToParse, readingContext);

			dstModifications = readingContext.getDSTReadMods();
		}
		else
		{
			ExtraLoggingContexts.debugLogReadFlowSummary("  V1 XML recognized.  Using old V1 parsing flow.");

			String externalString = mapText;

			if (doProcessExternalResourcesOnly)
			{
				externalString = getMapExternalResourcesString(v2XML, mapText);
			}

			// Parse at the level of the top element, but start post processing with the definition element
			Document doc = newDocument(externalString);

			Element mapElement = doc.getDocumentElement();

			InformationMapReadingContext readingContext = new InformationMapReadingContext(outMap, metadataServer);
			
			readingContext.setDoResolveExternalResources(doResolveExternalResources);

			outMap.readV1(mapElement, readingContext);

			// The V1 flow never reports data source table modifications, so an empty list is
			// returned.
			dstModifications = ListUtils.newList(0);
		}

		if (_persistRFSLogger.isDebugEnabled())
		{
			long elapsedTime = System.currentTimeMillis()-timestamp;

			ExtraLoggingContexts.debugLogReadFlowSummary("<< InformationMapImpl.readNewMap(String): "+elapsedTime+"ms");
		}

		return (new FactoryResultsImpl(outMap, dstModifications));
	}

	/**
	 * Keeps only the map's start tag, the external resources element and everything from the map
	 * end tag onward. For example, <InformationMap
	 * v='2'><A/><ExternalResources>R</ExternalResources><B/></InformationMap> becomes
	 * <InformationMap v='2'><ExternalResources>R</ExternalResources></InformationMap>. Text before
	 * the start tag, such as a declaration, is kept. When no closing external-resources tag is
	 * found past index 0, the text is returned unchanged.
	 */
	private static String getMapExternalResourcesString(boolean v2XML, String mapText) throws MetadataException {

		int endOfInfoMapTag = -1;
		int startOfExternalResourcesTag = -1;
		int endOfExternalResourcesTag = -1;
		int startOfEndInfoMapTag = -1;
		int endOfInfoMap = -1;

		String infoMapElement = null;
		String externalResourcesElement = null;
		if (v2XML)
		{
			infoMapElement = "InformationMap"; //$NON-NLS-1$
			externalResourcesElement = "ExternalResources"; //$NON-NLS-1$
		}
		else
		{
			infoMapElement = "InformationMap"; //$NON-NLS-1$
			externalResourcesElement = "ExternalResourceList"; //$NON-NLS-1$
		}

		String startInfoMapElement = "<"+infoMapElement;
		String startExternalResources = "<"+externalResourcesElement ;
		String endExternalResources = "</"+externalResourcesElement+">";
		String endInfoMapElement = "</"+infoMapElement+">";

		int startIndex = mapText.indexOf(startInfoMapElement);
		/*
		 * Position to the end of the infomap start tag.
		 */
		endOfInfoMapTag = mapText.indexOf('>', startIndex + startInfoMapElement.length())+1;

		/*
		 * Locate the start of the external resource list after the infomap start tag.
		 */
		startOfExternalResourcesTag = mapText.indexOf(startExternalResources, endOfInfoMapTag);

		/*
		 * If there is no external resource list then return the whole text unchanged
		 */
		int endExternResIndex = mapText.indexOf(endExternalResources, startOfExternalResourcesTag);

		// Returning the whole text means a map without external resources is parsed in full.
		if ( endExternResIndex <= 0)
		{
			return mapText;
		}

		endOfExternalResourcesTag = endExternResIndex + endExternalResources.length();
		/*
		 * Locate the end infomap tag following the end of the external resource list
		 */
		startOfEndInfoMapTag = mapText.indexOf(endInfoMapElement, endOfExternalResourcesTag);

		endOfInfoMap = mapText.length();

		StringBuffer pS = new StringBuffer(mapText.length());

		/*
		 * Keep the infomap start tag, the external resource list and the rest from the infomap end tag.
		 */
		pS.append(mapText.substring(0, endOfInfoMapTag));
		pS.append(mapText.substring(startOfExternalResourcesTag, endOfExternalResourcesTag));
		pS.append(mapText.substring(startOfEndInfoMapTag, endOfInfoMap));

		String externalString = pS.toString();

		return externalString;
	}

	/**
	 * Parses with SAX by default. The system property checked in useDOMWhenReadingMap switches to
	 * building a DOM tree first and then pushing it through the same V2 handler.
	 */
	private void readV2(String mapText, ReadingContextV2 readingContext) throws MetadataException {

		try {

			ExtraLoggingContexts.debugLogReadFlowDetails("Begin creating InputSource to parse");
			InputSource inputSource = new InputSource(new StringReader(mapText));
			ExtraLoggingContexts.debugLogReadFlowDetails("end   creating InputSource to parse");

			if (useDOMWhenReadingMap()) {
				ExtraLoggingContexts.debugLogReadFlowSummary("  USER OVERRIDE to use DOM instead of SAX for parsing V2 XML.");

				ExtraLoggingContexts.debugLogReadFlowDetails("begin getting DOM parser");
				DocumentBuilder domParser = getDOMParser();
				ExtraLoggingContexts.debugLogReadFlowDetails("end   getting DOM parser");

				ExtraLoggingContexts.debugLogReadFlowDetails("before calling DOM parser");
				Document doc = domParser.parse(inputSource);
				ExtraLoggingContexts.debugLogReadFlowSummary("  Done creating DOM tree from XML string.");
				ExtraLoggingContexts.debugLogReadFlowDetails("after  calling DOM parser");

				ExtraLoggingContexts.debugLogReadFlowDetails("before dispensing DOM");
				readDOMV2(doc.getDocumentElement(), readingContext);
				ExtraLoggingContexts.debugLogReadFlowDetails("after  dispensing DOM");
			}
			else {
				ExtraLoggingContexts.debugLogReadFlowSummary("  Parsing model V2 XML using SAX.");
				readSAXV2(inputSource, readingContext);
			}
			return;
		}
		catch(ParserConfigurationException e)
		{
			throw new MetadataException(null, e);
		}
		catch(IOException e)
		{
			throw new MetadataException(null, e);
		}
		catch(SAXException e)
		{
			throw new MetadataException(null, e);
		}
	}

	private void readDOMV2(Element mapElement, ReadingContextV2 readingContext) throws MetadataException
	{
		XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext); 

		// Both the DOM and SAX paths share the handler and the post-processing, so the models they
		// produce match.
		pushXMLAndPostProcess(mapElement, xmlHandler, readingContext);
	}

	private void readSAXV2(InputSource inputSource, ReadingContextV2 readingContext) throws MetadataException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails("begin creating handler");
		XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext); 

		long time = 0;
		if (_persistRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails("end   creating handler");
			ExtraLoggingContexts.debugLogReadFlowDetails("begin SAX parsing & model creation");
			time = System.currentTimeMillis();
		}

		pushXMLAndPostProcess(inputSource, xmlHandler, readingContext);

		if (_persistRFDLogger.isDebugEnabled())
		{
			long elapsedTime = System.currentTimeMillis()-time;

			ExtraLoggingContexts.debugLogReadFlowDetails("end   SAX parsing & model creation: "+elapsedTime+"ms");
		}
	}

	/**
	 * The version handler can abort the parse with a SAXException once it has the version. That
	 * exception counts as success when a version was captured, and fails the read otherwise. A
	 * parse that ends normally returns null.
	 */
	private static ModelVersion quickGetModelVersion(String mapText) throws MetadataException
	{
		ModelVersion out = null;

		XMLV2VersionHandler handler = new XMLV2VersionHandler();

		InputSource inputSource = new InputSource(new StringReader(mapText));

		try
		{
			SAXParser parser = getSAXParser();
			parser.parse(inputSource, handler);
		}
		catch(ParserConfigurationException e)
		{
			throw new MetadataException(null, e);
		}
		catch(SAXException e)
		{
			// The handler may stop parsing early with a SAXException once the version is known.
			out = handler.getModelVersion();
			if (out == null) {
				throw new MetadataException(null, e);
			}
		}
		catch(IOException e)
		{
			throw new MetadataException(null, e);
		}

		return out;
	}

	/**
	 * Any value other than "0" forces DOM; for example "1" or "true" selects DOM, while "0" or an
	 * unset property keeps SAX.
	 */
	private static boolean useDOMWhenReadingMap()
	{
		String prop = System.getProperty("SAS.IQ.READ.MAPS.USING.DOM");

		boolean forceToUseDOM = prop != null && !prop.equals("0");

		return forceToUseDOM;
	}

	/**
	 * Builds the data locale from the persisted language, country and variant; a missing element
	 * falls back to the JVM default locale.
	 */
	private void readLocaleV1(Element dataLocaleElement)
	{
		Locale v1DataLocale = null;

		if(dataLocaleElement != null)
		{
			String language = getAttr(dataLocaleElement, "language"); //$NON-NLS-1$
			String country = getAttr(dataLocaleElement, "country"); //$NON-NLS-1$
			String variant = getAttr(dataLocaleElement, "variant"); //$NON-NLS-1$

			// Missing country or variant become empty strings, because the Locale constructor
			// rejects null parts.
			v1DataLocale = new Locale(language, country != null ? country : "", variant != null ? variant : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			// No locale info was persisted with this map; default to the server's locale.
			v1DataLocale = Locale.getDefault();
		}

		setComputationalLocale(v1DataLocale);
	}

	/**
	 * Insertion order is preserved; a key that repeats keeps the last value read.
	 */
	private void readInformationMapAttributesV1(Element elAttributesList) throws MetadataException
	{
		LinkedHashMap attributesRead = new LinkedHashMap();

		List subelements = getSubelements(elAttributesList);

		for(int i = 0, size = subelements.size(); i < size; i++)
		{
			Element subelement = (Element) subelements.get(i);

			String elementName = subelement.getTagName();

			if(elementName.equals("AttributeItem")) //$NON-NLS-1$
			{
				String key = getAttr(subelement, "key"); //$NON-NLS-1$

				String value = getAttr(subelement, "value"); //$NON-NLS-1$

				attributesRead.put(key, value);
			}
		}

		// Replaces all attributes at once, so attributes set before the read are discarded.
		_attributes.set(attributesRead);
	}

	@Override
	public boolean isPersistable()
	{
		_logger.debug(">> InformationMap isPersistable");

		// The superclass checks run first; keywords are checked only when those pass.
		boolean persistable = super.isPersistable();

		if(!persistable) return (false);

		// check keywords
		Iterator it = keywords.iterator();

		while(persistable && it.hasNext())
		{
			Object obj = it.next();

			// Keywords are stored in a raw list, so a non-String element can get in through
			// setKeywords and makes the map unpersistable.
			if(!(obj instanceof String)) persistable = false;
		}

		_logger.debug("<< InformationMap "); //$NON-NLS-1$

		return persistable;
	}

	@Override
	public String toString()
	{
		// This method is used in debugger windows.  Should be careful about having differences in behavior.
		return getLabel();
	}

	private static final String linesep = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Unlike toString, this includes the description and the root folder's contents. A failure to
	 * get the root folder prints "null" instead of throwing.
	 */
	@Override
	public String toDebugString()
	{
		MapFolder rootFolder;

		try
		{
			rootFolder = getRootMapFolder();
		}
		catch(MetadataException e)
		{
			rootFolder = null;
		}

		return
		// Note: InformationMapImpl.toString() returns the Label of the map. This method includes the description
		// along with the other fields of the map to make a more exhaustive debug print. 
		(linesep + "InformationMap name: " + this.getLabel() + ", desc: " + this.getDescription() + linesep + "InformationMap contents: " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			(rootFolder != null ? rootFolder.toString() : "null"));
	}

	// ===========================================================================================================
	// V2 Persistence ...
	// ===========================================================================================================

	@Override
	protected String getDefinitionElementName()
	{
		return "InformationMap"; //$NON-NLS-1$
	}

	/**
	 * Looks in order: the repository of the saved brief map, then the first data source whose
	 * table or cube lives in a metadata-server repository, then the user's auth repository. It
	 * returns null only when all of these fail.
	 */
	public RepositoryInterface getRepository() throws MetadataException
	{
		RepositoryInterface repository = null;

		try
		{
			// For saved maps get the repository the brief map is in
			BriefInformationMap briefMap = getBriefMap();

			if(briefMap != null)
			{
				repository = briefMap.getRepository();
			}
			// For unsaved maps assume the repository the tables are in
			else
			{
				List allTables = getObjects(2, DataSource.class);

				Iterator tablesIter = allTables.iterator();

				// Stops at the first data source that yields a metadata-server repository; other
				// repository types are ignored.
				while(tablesIter.hasNext() && repository == null)
				{
					DataSource ds = (DataSource) tablesIter.next();

					RepositoryInterface repos = getRepositoryForDataSource(ds);

					if(repos instanceof OMIRepositoryInterface) repository = repos;
				}
			}

			// If all else fails the default repository
			if(repository == null)
			{
				// Get the AuthRepository from the user context
				SessionContextInterface session = getSession();

				if(session != null)
				{
					UserContextInterface user = session.getUserContext();

					// A ServiceException from the auth repository lookup is logged and wrapped, so
					// it does not fall through as null.
					if(user != null) try {
						repository = user.getAuthRepository();
					}
					catch (ServiceException e)
					{
						if(_logger.isEnabledFor(Level.ERROR)) _logger.error(e.getLocalizedMessage(), e);

						throw new MetadataException(null, e);
					}
				}
			}

			return repository;
		}
		catch(RemoteException e)
		{
			if(_logger.isEnabledFor(Level.ERROR)) _logger.error(e.getLocalizedMessage(), e);

			throw new MetadataException(null, e);
		}
	}

	/**
	 * Only OMA-backed tables and cubes have an underlying metadata object; other data sources give
	 * null.
	 */
	private RepositoryInterface getRepositoryForDataSource(DataSource dataSource) throws MetadataException, RemoteException
	{
		RepositoryInterface repository = null;

		CMetadata cMeta = null;

		if(dataSource instanceof DataSourceTable)
		{
			DataSourceTable dst = (DataSourceTable) dataSource;

			Table table = dst.getTable();

			if(table != null && table instanceof OMATable)
			{
				OMATable omaTable = (OMATable) table;

				cMeta = omaTable.getOMAObject();
			}
		}

		else if(dataSource instanceof DataSourceCube)
		{
			DataSourceCube dsc = (DataSourceCube) dataSource;

			Cube cube = dsc.getCube();

			if(cube != null && cube instanceof OMACube)
			{
				OMACube omaCube = (OMACube) cube;

				cMeta = omaCube.getOMAObject();
			}
		}

		if(cMeta != null)
		{
			SessionContextInterface session = getSession();

			repository = getRepositoryFromObject(cMeta, session);
		}

		return repository;
	}

	/**
	 * Only OMA tables yield keys; other table types give an empty list.
	 */
	private List createBusinessUniqueKeys(DataSourceTable dataSourceTable) throws MetadataException
	{
		List businessUniqueKeys = ListUtils.newList();

		Table table = dataSourceTable.getTable();

		if(table instanceof OMATable)
		{
			List physicalUniqueKeys = table.getKeys(UniqueKey.class);

			Iterator it = physicalUniqueKeys.iterator();

			while(it.hasNext())
			{
				UniqueKey uniqueKey = (UniqueKey) it.next();

				com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = createBusinessUniqueKey(dataSourceTable, uniqueKey);

				// A unique key none of whose columns appear in the data source table gives null
				// and is left out.
				if(businessUniqueKey != null) businessUniqueKeys.add(businessUniqueKey);
			}
		}

		return businessUniqueKeys;
	}

	/**
	 * Finds which of the key's columns this data source table exposes. For each physical foreign
	 * key referencing the key, it finds every data source table in the map holding that foreign
	 * key and builds a business foreign key from the column pairs both sides expose. It then links
	 * each foreign key back to the new unique key.
	 */
	private com.ralnoro.iquery.metadata.business.UniqueKey createBusinessUniqueKey(DataSourceTable dataSourceTable, UniqueKey physicalUniqueKey)
		throws MetadataException
	{
		com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = null;

		List dataSourceTables = getObjects(true, DataSourceTable.class);

		List businessForeignKeys = ListUtils.newList();

		List qualifiedColumnsForUniqueKey = null;

		// First check that the key columns from the DataTableSource are not missing
		qualifiedColumnsForUniqueKey = getQualifiedColumnsForKey(dataSourceTable.getColumns(), physicalUniqueKey);

		if(!qualifiedColumnsForUniqueKey.isEmpty())
		{
			// get all possible foreign keys for this unique key
			List foreignKeys = physicalUniqueKey.getForeignKeys();

			Iterator it = foreignKeys.iterator();

			while(it.hasNext())
			{
				ForeignKey physicalForeignKey = (ForeignKey) it.next();

				// The same physical foreign key can belong to several data source tables when a
				// table is used more than once, and each of them gets its own business foreign
				// key.
				List foreignKeyTables = getKeyTables(dataSourceTables, physicalForeignKey);

				Iterator it2 = foreignKeyTables.iterator();

				while(it2.hasNext())
				{
					DataSourceTable foreignKeyTable = (DataSourceTable) it2.next();

					List qualifiedColumnsForForeignKey = ListUtils.newList();

					// Check that the key columns from the DataTableSource are not missing
					qualifiedColumnsForForeignKey = getQualifiedColumnsForKey(foreignKeyTable.getColumns(), physicalForeignKey);

					if(!qualifiedColumnsForForeignKey.isEmpty())
					{
						List columnPairs = getQualifiedColumnsForColumnPairs(physicalForeignKey, qualifiedColumnsForUniqueKey,
							qualifiedColumnsForForeignKey);

						// A foreign key with no complete pair on both sides is dropped.
						if(!columnPairs.isEmpty())
						{
							com.ralnoro.iquery.metadata.business.ForeignKey businessForeignKey = new ForeignKeyImpl(physicalForeignKey,
								foreignKeyTable, qualifiedColumnsForForeignKey, columnPairs);

							businessForeignKeys.add(businessForeignKey);
						}
					}
				}
			}

			boolean isPrimary = false;

			// A primary key is recognized by its OMA class alone.
			if(physicalUniqueKey instanceof OMAPrimaryKey) isPrimary = true;

			businessUniqueKey = new UniqueKeyImpl(physicalUniqueKey, dataSourceTable, qualifiedColumnsForUniqueKey, businessForeignKeys,
				isPrimary);

			// The back-link is set after construction because the unique key needs the foreign-key
			// list, and each foreign key needs the unique key.
			it = businessForeignKeys.iterator();

			while(it.hasNext())
			{
				com.ralnoro.iquery.metadata.business.ForeignKey businessForeignKey = (com.ralnoro.iquery.metadata.business.ForeignKey) it
					.next();

				businessForeignKey.setUniqueKey(businessUniqueKey);
			}
		}

		return (businessUniqueKey);
	}

	/**
	 * Returns every data source table whose physical table lists this key; foreign and unique keys
	 * are searched by their own key type.
	 */
	private List getKeyTables(List dataSourceTables, Key key) throws MetadataException
	{
		List returnTables = ListUtils.newList();

		Class keyType = key instanceof ForeignKey ? ForeignKey.class : UniqueKey.class;

		Iterator it = dataSourceTables.iterator();

		while(it.hasNext())
		{
			DataSourceTable dst = (DataSourceTable) it.next();

			Table table = dst.getTable();

			List keysFromTable = table.getKeys(keyType);

			if(keysFromTable.contains(key)) returnTables.add(dst);
		}

		return returnTables;
	}

	/**
	 * @param qualifiedColumnsForForeignKey
	 * @param qualifiedColumnsForUniqueKey
	 */
	private List getQualifiedColumnsForColumnPairs(ForeignKey foreignKey, List qualifiedColumnsForUniqueKey,
		List qualifiedColumnsForForeignKey) throws MetadataException
	{
		List columnPairs = ListUtils.newList();

		// First extract the physical columns from all the qualified columns
		List uniqueColumns = ListUtils.newList();

		List foreignColumns = ListUtils.newList();

		Iterator it = qualifiedColumnsForUniqueKey.iterator();

		while(it.hasNext())
		{
			QualifiedColumn qc = (QualifiedColumn) it.next();

			uniqueColumns.add(qc.getColumn());
		}

		it = qualifiedColumnsForForeignKey.iterator();

		while(it.hasNext())
		{
			QualifiedColumn qc = (QualifiedColumn) it.next();

			foreignColumns.add(qc.getColumn());
		}

		List physicalPairs = foreignKey.getColumnPairs();

		it = physicalPairs.iterator();

		while(it.hasNext())
		{
			Column[] columns = (Column[]) it.next();

			Column uniqueColumn = columns[0];

			Column foreignColumn = columns[1];

			if(uniqueColumn != null && foreignColumn != null)
			{
				int uniquePosition = uniqueColumns.indexOf(uniqueColumn);

				int foreignPostion = foreignColumns.indexOf(foreignColumn);

				if(uniquePosition >= 0 && foreignPostion >= 0)
				{
					QualifiedColumn[] qualifiedColumns =
					{ (QualifiedColumn) qualifiedColumnsForUniqueKey.get(uniquePosition),
						(QualifiedColumn) qualifiedColumnsForForeignKey.get(foreignPostion) };

					columnPairs.add(qualifiedColumns);
				}
			}
		}

		return (columnPairs);
	}

	/**
	 * @param qualifiedColumnsFromTable
	 * @param physicalKey
	 */
	private List getQualifiedColumnsForKey(List qualifiedColumnsFromTable, Key physicalKey) throws MetadataException
	{
		List qualifiedColumnsForKey = ListUtils.newList();

		List keyColumns = physicalKey.getColumns();

		Iterator it = keyColumns.iterator();

		while(it.hasNext())
		{
			Column keyColumn = (Column) it.next();

			Iterator it2 = qualifiedColumnsFromTable.iterator();

			while(it2.hasNext())
			{
				QualifiedColumn qc = (QualifiedColumn) it2.next();

				if(((QualifiedColumnImpl) qc).getColumn() == keyColumn)
				{
					qualifiedColumnsForKey.add(qc);

					break;
				}
			}
		}

		return (qualifiedColumnsForKey);
	}

	/**
	 * Creates business foreign keys for this table's OMA foreign keys. Each one is paired with the
	 * unique key on every data source table that holds the referenced physical unique key.
	 */
	private List createBusinessForeignKeys(DataSourceTable dataSourceTable) throws MetadataException
	{
		List businessForeignKeys = ListUtils.newList();

		List dataSourceTables = getObjects(true, DataSourceTable.class);

		Table table = dataSourceTable.getTable();

		if(table instanceof OMATable)
		{
			List physicalForeignKeys = table.getKeys(ForeignKey.class);

			Iterator it = physicalForeignKeys.iterator();

			while(it.hasNext())
			{
				ForeignKey physicalForeignKey = (ForeignKey) it.next();

				UniqueKey physicalUniqueKey = physicalForeignKey.getUniqueKey();

				// A foreign key whose unique key could not be resolved has none, and is skipped.
				if(physicalUniqueKey != null)
				{// it is possible for a key to be non joma if it could not be resolved
					List uniqueKeyTables = getKeyTables(dataSourceTables, physicalUniqueKey);

					Iterator it2 = uniqueKeyTables.iterator();

					while(it2.hasNext())
					{
						DataSourceTable uniqueKeyTable = (DataSourceTable) it2.next();

						com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = null;

						// A new unique-key object is built for every foreign key here, separate
						// from the ones returned by createBusinessUniqueKeys.
						businessUniqueKey = createBusinessUniqueKey(uniqueKeyTable, physicalUniqueKey);

						List qualifiedColumnsForUniqueKey = getQualifiedColumnsForKey(uniqueKeyTable.getColumns(), physicalUniqueKey);

						List qualifiedColumnsForForeignKey = getQualifiedColumnsForKey(dataSourceTable.getColumns(), physicalForeignKey);

						// Both sides must expose at least one key column before pairs are built.
						if(!qualifiedColumnsForUniqueKey.isEmpty() && !qualifiedColumnsForForeignKey.isEmpty())
						{
							List qualifiedColumnPairs = getQualifiedColumnsForColumnPairs(physicalForeignKey, qualifiedColumnsForUniqueKey,
								qualifiedColumnsForForeignKey);

							if(!qualifiedColumnPairs.isEmpty())
							{
								com.ralnoro.iquery.metadata.business.ForeignKey businessForeignKey = new ForeignKeyImpl(physicalForeignKey,
									dataSourceTable, qualifiedColumnsForForeignKey, qualifiedColumnPairs);

								businessForeignKey.setUniqueKey(businessUniqueKey);

								businessForeignKeys.add(businessForeignKey);
							}
						}
					}
				}
			}
		}

		return (businessForeignKeys);
	}

	static final String INFORMATION_MAP_TRANSFORM_ROLE = "InformationMap"; //$NON-NLS-1$

	/**
	 * Protected so that subclasses can store themselves under a different transform role; write
	 * and the replace check both use it.
	 */
	protected String getOMRTransformRole()
	{
		return INFORMATION_MAP_TRANSFORM_ROLE;
	}

	protected final static String READ_TEMPLATE_LATE_BINDING =
	"<TEMPLATES>" + "<Transformation>" + "<Prompts/>" + "<Notes search=\"@TextRole=''LocaleProperties'' and @Name=''{0}''\"/>" //$NON-NLS-1$
	// this Note will map locale with property file
		+ "<SourceCode/>" + "<Keywords/>" + "</Transformation>" + "</TEMPLATES>"; //$NON-NLS-1$

	/**
	 * Same as the late-binding template without SourceCode; fetchMap uses it when the map text
	 * came from the cache.
	 */
	private final static String READ_TEMPLATE_LATE_BINDING_NO_SOURCE =
		"<TEMPLATES>" + "<Transformation>" + "<Prompts/>" + "<Notes search=\"@TextRole=''LocaleProperties'' and @Name=''{0}''\"/>" //$NON-NLS-1$
		// this Note will map locale with property file
			+ "<Keywords/>" + "</Transformation>" + "</TEMPLATES>"; //$NON-NLS-1$

	// Prefix of the stored map text that identifies the persistence syntax version
	public static final String XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912 = "00000007"; //$NON-NLS-1$

	/**
	 * Written at the front of the stored text; fetchMap compares the first 8 characters of stored
	 * text numerically against this value.
	 */
	protected String getStoredTextPrefix()
	{
		return XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912;
	}

	// ===========================================================================================================
	// FILTERSETS ...
	// ===========================================================================================================

	public FilterSet getGeneralFilterSet() throws MetadataException
	{
		// May be null when no general filter set was set or read.
		return (_generalFilterSet);
	}

	public void setGeneralFilterSet(FilterSet filterSet) throws MetadataException
	{
		// The change event fires only after the field is updated, so listeners see the new filter
		// set.
		changeableCheck();

		_generalFilterSet = filterSet;
		fireChangeEvent("general filterset changed");
	}

	public FilterSet newFilterSet() throws MetadataException
	{
		changeableCheck();

		// The filter set is bound to this map but not registered as its general filter set; use
		// setGeneralFilterSet for that.
		FilterSetImpl filterset = new FilterSetImpl(this);

		return (filterset);
	}

	public FilterSetRuleItems newFilterSetRuleItems(List items, boolean isUnion) throws MetadataException
	{
		changeableCheck();

		// isUnion chooses whether the items are combined as a union or an intersection.
		return (new FilterSetRuleItemsImpl(items, isUnion));
	}

	private void readGeneralFilterSetV1(Element parentElement, ReadingContext readingContext) throws MetadataException
	{
		// Reads an optional GeneralFilterSet subelement that must hold a FilterSet.
		_generalFilterSet = (FilterSet) v1_readItemUnderSubelement(parentElement, readingContext, "GeneralFilterSet", //$NON-NLS-1$
			new Class[]
			{ FilterSet.class });
	}

	public FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember filterSetMember) throws MetadataException
	{
		// The permission check fills pcValues and throws when the user may not read the map, so
		// filters are only built for readable maps.
		List pcValues = new ArrayList();
		pcValues = getOmrPermissionConditions(pcValues);
		return getSessionFilterSetRuleList(filterSetMember, pcValues);
	}

	/**
	 * Adds the server's permission conditions to permConds and returns the same list. When the
	 * user lacks read permission, it logs a warning naming the user, map and path, then throws.
	 */
	public List getOmrPermissionConditions(List permConds) throws MetadataException
	{
		SessionContextInterface session = getSession();
		boolean allowedQueryReadAccess = _getOmrPermission(permConds);

		if(!allowedQueryReadAccess)
		{
			// For Logging purposes only (since we will be throwing an exception to the UI)
			// Determine the User on the current session, if available...
			UserContextInterface user = null;
			String userName = "";
			try {
				user = session.getUserContext();
				if(user != null) {
					userName = user.getName();
				}
			}
			catch(RemoteException e) {
				String[] logMsgArgs =
					new String[] { };
					MessageFormatter logMsg = getMessageFormatter(
						"InformationMapImpl.ErrorGettingUserContext.fmt.txt", //$NON-NLS-1$
						logMsgArgs);
					if(_logger.isDebugEnabled()) {
						if(_sessionLogger.isDebugEnabled()) {
							_sessionLogger.debug(logMsg.toString());
						} else {
							_logger.debug(logMsg.toString());
						}
					}
					throw new MetadataException(logMsg, e);
			}

			// The user has no read access to this map
			String[] logMsgArgs;
			// Any failure while building the path, including the NullPointerException from an
			// unsaved map with no brief map, falls back to an empty path.
			try {
				logMsgArgs = new String[] { userName, getLabel(), getBriefMap().getPathUrl().getAbsolutePath() };
			} catch (Exception ex)
			{
				logMsgArgs = new String[] { userName, getLabel(), "" };
			}
			MessageFormatter logMsg = getMessageFormatter(
				"InformationMapImpl.ErrorMissingReadFlag.fmt.txt", //$NON-NLS-1$
				logMsgArgs);
			if(_logger.isEnabledFor(Level.WARN)) {
				if(_sessionLogger.isEnabledFor(Level.WARN)) {
					_sessionLogger.warn(logMsg.toString());
				} else {
					_logger.warn(logMsg.toString());
				}
			}
			throw new MetadataException(logMsg);
		}

		return permConds;
	}

	/**
	 * Treats each non-empty condition as the ID of a business rule that must be a filter set. It
	 * gathers that filter set's rule items for the member and unions them. With conditions ["r1",
	 * "r2"] both producing items, the result is a union of the two. With one, that item is
	 * returned as is. With no conditions or no items, the result is null.
	 */
	public FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember filterSetMember, List pcValues) throws MetadataException
	{
		if(pcValues == null || pcValues.size() == 0) { return null; }

		// For Logging purposes only (next, since we will be throwing the exception)
		// Determine the User on the current session, if available...
		UserContextInterface user = null;

		String userName = ""; //$NON-NLS-1$

		try
		{
			user = getSession().getUserContext();

			if(user != null)
			{
				userName = user.getName();
			}
		}
		catch(RemoteException e)
		{
			String[] logMsgArgs =
			{ };

			MessageFormatter logMsg = getMessageFormatter("InformationMapImpl.ErrorGettingUserContext.fmt.txt", //$NON-NLS-1$
				logMsgArgs);

			if(_logger.isDebugEnabled())
			{
				if(_sessionLogger.isDebugEnabled())
				{
					_sessionLogger.debug(logMsg.toString());
				}
				else
				{
					_logger.debug(logMsg.toString());
				}
			}

			throw new MetadataException(logMsg, e);
		}
		// Process the list of Permission Condition strings
		// Note that we are preserving the order in which the
		// permission conditions were processed
		// i.e. Natural order of the list
		FilterSetRuleItems combinedFilters = null;

		List ruleItemsToCombine = new ArrayList();

		for(int i = 0; i < pcValues.size(); i++)
		{
			String pcValue = (String) pcValues.get(i);

			// Empty or null condition strings are ignored instead of being looked up.
			if(pcValue != null && pcValue.length() > 0)
			{
				// Translate from value to rule items
				FilterSetRuleItems pcRuleItems = getRuleItems(userName, pcValue, filterSetMember);

				if(pcRuleItems != null && pcRuleItems.size() > 0)
				{
					ruleItemsToCombine.add(pcRuleItems);
				}
			}
		}
		// Server/Session filterset lists are always a UNION
		// If only one, just return that FilterSetRuleItems
		// otherwise, build the collection as a UNION and return

		if(ruleItemsToCombine.size() == 1)
		{
			// just the first (and only) element
			combinedFilters = (FilterSetRuleItems) ruleItemsToCombine.get(0);
		}
		else if(ruleItemsToCombine.size() > 1)
		{
			// combine them (true here is the 'isUnion')
			combinedFilters = new FilterSetRuleItemsImpl(ruleItemsToCombine, true);
		}
		// return the filter set rule list
		return combinedFilters;
	}

	/**
	 * @param userName
	 * @param lookupID the ID of a business rule, taken from a permission condition
	 * @param filterSetMember
	 * @throws MetadataException
	 */
	private FilterSetRuleItems getRuleItems(String userName, String lookupID, FilterSetMember filterSetMember) throws MetadataException
	{
		// The lookupID will point to a BusinessRule object
		BusinessRule rule = getBusinessRuleByID(lookupID);

		FilterSetRuleItems filters = null;

		// throw exceptions for exception conditions (not found, wrong type)...

		if(rule != null)
		{
			if(rule instanceof FilterSet)
			{
				List list = _getEffectiveListOfRuleItems((FilterSet) rule, filterSetMember);

				// Now create a combined FilterSetRuleItems for the content of this filterset
				// If only one, leave the lone item as it is.
				if(list.size() == 1)
				{
					filters = (FilterSetRuleItems) list.get(0);
				}
				else
				{
					// The effective list has at most one entry, so this branch runs only when it
					// is empty; the size check below then returns null.
					filters = new FilterSetRuleItemsImpl(list, false);

					filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
				}

				if(filters == null || filters.size() == 0)
				{
					// no rules found for this member
					return null;
				}

				return filters;
			}
			else
			{
				String[] logMsgArgs =
				{ userName, lookupID, rule.getIdentityString() };

				MessageFormatter logMsg = getMessageFormatter(
					"InformationMapImpl.ErrorWrongTypeInPermissionCondition.fmt.txt", //$NON-NLS-1$
					logMsgArgs);
				if(_logger.isDebugEnabled())
				{
					if(_sessionLogger.isDebugEnabled())
					{
						_sessionLogger.debug(logMsg.toString());
					}
					else
					{
						_logger.debug(logMsg.toString());
					}
				}

				throw new MetadataException(logMsg);
			}
		}
		else
		{
			String[] logMsgArgs =
			{ userName, lookupID };

			MessageFormatter logMsg = getMessageFormatter(
				"InformationMapImpl.ErrorInvalidValueInPermissionCondition.fmt.txt", //$NON-NLS-1$
				logMsgArgs);
			if(_logger.isDebugEnabled())
			{
				if(_sessionLogger.isDebugEnabled())
				{
					_sessionLogger.debug(logMsg.toString());
				}
				else
				{
					_logger.debug(logMsg.toString());
				}
			}
			throw new MetadataException(logMsg);
		}
	}

	/**
	 * @param filterSet
	 * @param filterSetMember
	 * @return a list holding the filterset's rule items for the member, or an empty list
	 */
	private List _getEffectiveListOfRuleItems(FilterSet filterSet, FilterSetMember filterSetMember) throws MetadataException
	{
		List list = ListUtils.newList();

		// add the filterSet's rule items to this list (if it is not null)
		if(filterSet != null)
		{
			FilterSetRuleItems ruleItems = filterSet.getFilterSetRuleItems(filterSetMember);

			if(ruleItems != null && ruleItems.size() > 0)
			{
				list.add(ruleItems);
			}
		}
		return list;
	}

	/**
	 * Gets the combined general and permission-condition filter set rules for the given member.
	 *
	 * @param filterSetMember the member to get rules for.
	 */
	public FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember filterSetMember) throws MetadataException
	{
		List pcValues = new ArrayList();
		pcValues = getOmrPermissionConditions(pcValues);
		return getCombinedFilterSetRuleList(filterSetMember, pcValues);
	}

	/**
	 * Intersects the general filter set's items with the session filters; for general items G and
	 * session items S the result is G AND S. A single source is returned as is. When neither
	 * yields items, the empty list is still combined and flattened instead of returning null.
	 */
	public FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember filterSetMember, List pcValues) throws MetadataException
	{
		// - Gets the rule items of the general filterset...
		// - Combines them with the Server/Session filters for this map

		List list = _getEffectiveListOfRuleItems(_generalFilterSet, filterSetMember);

		FilterSetRuleItems sessionFilterRuleItems = getSessionFilterSetRuleList(filterSetMember, pcValues);

		if(sessionFilterRuleItems != null)
		{
			list.add(sessionFilterRuleItems);
		}

		// Now create a combined FilterSetRuleItems
		// If only one, leave the lone item as it is.
		FilterSetRuleItems filters = null;

		if(list.size() == 1)
		{
			filters = (FilterSetRuleItems) list.get(0);
		}
		else
		{
			filters = new FilterSetRuleItemsImpl(list, false);

			filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
		}
		// return final List of rule items
		return filters;
	}

	/**
	 * Returns a boolean indicating permission to read the contents of this map; any permission
	 * conditions found are added to permConds.
	 */
	public boolean getOmrPermissionForUser(SessionContextInterface session, UserContextInterface user, List permConds)
		throws MetadataException
	{
		return _getOmrPermission(permConds);		
	}

	/**
	 * Returns a boolean indicating permission to read the contents of this map.  Unsaved maps are
	 * always readable.  Permission conditions returned by the server are added to permConds.
	 */
	private boolean _getOmrPermission(List permConds) throws MetadataException
	{
    	getSession();
    	BriefInformationMap briefMap = getBriefMap();
    	// An unsaved map has no repository entity to check, so reading it is always allowed and no
    	// conditions are added.
    	if ((briefMap == null))
    		//No read-flag concept for new unsaved map (no associated OMR entity)
    	{
    		return true;
    	}
    	else
    	{
    		boolean isAllowed=false;
    		try
    		{
    			String reposId = briefMap.getReposId();
    			final String READ_PERMISSION = "Read";
    			final String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";
    			AuthResult answer;
    			if (_logger.isDebugEnabled())
    			{
    				String[] startingMsgArgs = new String[] {this.getLabel(),reposId};
    				String startingMsg = getMessage(
							"InformationMapImpl.ReadPerm.fmt.txt", //$NON-NLS-1$
    						startingMsgArgs);
    				if(_sessionLogger.isDebugEnabled()) {
    					_sessionLogger.debug(startingMsg);
    				} else {
    					_logger.debug(startingMsg);
    				}
    			}

    			OMIRepositoryInterface omrServer = (OMIRepositoryInterface) briefMap.getRepository();
    			// ask the server for the current user's read permission and its conditions
    			String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;
				answer = omrServer.isAuthorizedWithConditions("", resourceURI, READ_PERMISSION);

    			isAllowed = answer.isAuthorized();
    			String permCond = answer.getConditions();
    			if(isAllowed)
    			{
    				if (permCond != null && permCond.length() > 0)
    				{
    					if (_logger.isInfoEnabled())
    					{
    						String[] logMsgArgs =
    							new String[] { this.getLabel(), permCond };
    						String logMsg = getMessage("InformationMapImpl.PermCond.fmt.txt", //$NON-NLS-1$
    								logMsgArgs);
    						if(_sessionLogger.isDebugEnabled()) {
    							_sessionLogger.info(logMsg);
    						} else {
    							_logger.info(logMsg);
    						}
    					}
    					String MARKER = "<!--CONDITION-->";
    					String remainingConds = permCond;
    					String oneCond;
    					boolean done = false;
    					int markerPos;
    					while (!done)
    					{
    						// Each pass takes the text before the next marker; the text after the
    						// last marker is taken when no marker remains.
    						markerPos = remainingConds.indexOf(MARKER);
    						if (markerPos == -1)
    						{
    							oneCond = remainingConds;
    							done = true;
    						}
    						else
    						{
    							oneCond = remainingConds.substring(0,markerPos);
    							remainingConds =
    								remainingConds.substring(markerPos + MARKER.length());
    						}
    						oneCond = oneCond.trim();
    						if (oneCond.length() > 0)
    						{
    							permConds.add(oneCond);
    						}
    					}
    					if (_logger.isDebugEnabled())
    					{
    						String[] msgArgs =
    							new String[] { this.getLabel(), Integer.toString(permConds.size()) };
    						String msg = getMessage("InformationMapImpl.PermCondSize.fmt.txt", //$NON-NLS-1$
    								msgArgs);
    						if(_sessionLogger.isDebugEnabled()) {
    							_sessionLogger.debug(msg);
    						} else {
    							_logger.debug(msg);
    						}
    					}
    				}
    				else
    				{
    					if (_logger.isInfoEnabled())
    					{
    						String[] msgArgs = new String[] { this.getLabel() };
    						String msg = getMessage(
								"InformationMapImpl.AuthPermit.fmt.txt", //$NON-NLS-1$
    								msgArgs);
    						if(_sessionLogger.isInfoEnabled())
    							_sessionLogger.info(msg);
    						else
    							_logger.info(msg);
    					}
    				}
    			}
    			else
    			{
        			if (_logger.isDebugEnabled())
        			{
        				String[] msgArgs =
        					new String[] {this.getLabel(),reposId};
        				String msg = getMessage(
    							"InformationMapImpl.AuthDeny.fmt.txt", //$NON-NLS-1$
    							msgArgs);
        				if(_sessionLogger.isDebugEnabled()) {
        					_sessionLogger.debug(msg);
        				} else {
        					_logger.debug(msg);
        				}
        			}
    			}
    	    	return isAllowed;
    		}
    		catch (RemoteException ex)
    		{
    			String[] msgArgs = new String[] {this.getLabel()};
    			MessageFormatter msg =
    							getMessageFormatter(
									"InformationMapImpl.RMIFailAuthCheck.fmt.txt", //$NON-NLS-1$
									msgArgs);
    			if(_logger.isEnabledFor(Level.WARN)) {
    				if(_sessionLogger.isEnabledFor(Level.WARN)) {
    					_sessionLogger.warn(msg.toString(),ex);
    				} else {
    					_logger.warn(msg.toString(),ex);
    				}
    			}
    			// Remote and service failures are wrapped with a message naming the map, so
    			// callers cannot mistake them for a denial.
    			throw new MetadataException(msg,ex);
    		}
    		catch (ServiceException ex)
    		{
    			String[] msgArgs = new String[] {this.getLabel()};
    			MessageFormatter msg =
    				getMessageFormatter(
					"InformationMapImpl.ServiceFailAuthCheck.fmt.txt", //$NON-NLS-1$
					msgArgs);
    			if(_logger.isEnabledFor(Level.WARN)) {
    				if(_sessionLogger.isEnabledFor(Level.WARN)) {
    					_sessionLogger.warn(msg.toString(),ex);
    				} else {
    					_logger.warn(msg.toString(),ex);
    				}
    			}
    			throw new MetadataException(msg,ex);
    		}
    	}
	}
	
	/**
	 * Gets all Prompts of this map whose prompt definition is "IDENTITYDRIVEN".
	 * @return The list of identity driven Prompts
	 * @throws MetadataException
	 */
	public List getIdentityDrivenPropertyPrompts() throws MetadataException
	{
		List identityPrompts = new ArrayList();

		List allPrompts = getObjects(2, Prompt.class);

		Iterator allIter = allPrompts.iterator();

		while(allIter.hasNext())
		{
			Prompt p = (Prompt) allIter.next();

			PromptDefinitionInterface pd = p.getPromptDefinition();

			if(pd != null && pd.getUserInfo().contains("IDENTITYDRIVEN"))//$NON-NLS-1$
			{
				identityPrompts.add(p);
			}
		}

		return identityPrompts;
	}

	/**
	 * Records the chosen ID in idsInUse so that later items in the same batch avoid it, and
	 * changes the item only when the ID actually differs.
	 */
	private void setUniqueIntraModelID(List idsInUse, DataItem item) throws MetadataException
	{
		String id = item.getIntraModelID();

		String newId = getUniqueIntraModelID(id, idsInUse, 2);

		idsInUse.add(newId);

		if(!newId.equals(id)) item.setIntraModelID(newId);
	}

	/**
	 * Maps with OLAP structure are typed as OLAP; all others are relational.
	 */
	protected String getPublicTypeToWrite()
	{
		String out = "InformationMap.Relational"; //$NON-NLS-1$

		StructureOfData struct = getStructure();

		if(struct.isOLAP()) out = "InformationMap.OLAP"; //$NON-NLS-1$

		return out;
	}

	// The version written is the higher of the model's XML version and the metadata format version.
	private UsageVersion getUsageVersionToWrite(ModelWritingResults modelWritingResults)
	{
		ModelVersion modelVersion = modelWritingResults.getModelVersion();

		UsageVersion versionOfModelCapturedAsXML = modelVersion.getEquivalentUsageVersion();

		UsageVersion metadataFormatVersion = getMetadataFormatVersion();

		UsageVersion wholeInfoMapVersion = IQUsageVersions.max(versionOfModelCapturedAsXML, metadataFormatVersion);

		return wholeInfoMapVersion;
	}

	private UsageVersion getMetadataFormatVersion()
	{
		return(IQUsageVersions.VERSION_92);
	}

	/**
	 * Collects the underlying repository objects to link as transformation sources. Tables and
	 * cubes give their OMA object, and stored processes give their entity when it is a CMetadata.
	 * Other resource types and null objects are skipped.
	 */
	private static List computeTransformationSources(List flattenedOMAResources) throws RemoteException, MdException
	{
		List jomaObjectsToSetInTransformationSources = new ArrayList();

		int count = flattenedOMAResources.size();

		for(int i = 0; i < count; i++)
		{
			Object resource = flattenedOMAResources.get(i);

			if((resource instanceof OMATable || resource instanceof OMACube))
			{
				CMetadata underlyingOmrObject = ((OMAResourceImpl) resource).getOMAObject();

				if(underlyingOmrObject != null) jomaObjectsToSetInTransformationSources.add(underlyingOmrObject);
			} else if (resource instanceof JFSStoredProcess) {
				MetadataInterface smartObject = ((JFSStoredProcess) resource).getMetadataInterface();
				if (smartObject != null) {
					
					Object underlyingObject = smartObject.getRepositoryEntity();
					if (underlyingObject instanceof CMetadata) {
						jomaObjectsToSetInTransformationSources.add(underlyingObject);
					}
				}
			}
		}

		return jomaObjectsToSetInTransformationSources;
	}

	/**
	 * Stamps the current time and the session user's name; a missing session, user or name gives
	 * an empty user name, and a null note becomes "".
	 */
	private ChangeHistoryItem newChangeHistoryItem(String changeNote) throws RemoteException
	{
		if(changeNote == null) changeNote = "";

		ChangeHistoryItem historyItem = new ChangeHistoryItem(new Date());

		String userName = "";

		SessionContextInterface session = getSession();

		if(session != null)
		{
			UserContextInterface user = session.getUserContext();

			if(user != null)
			{
				userName = user.getName();

				if(userName == null) userName = "";
			}
		}

		historyItem.setUserName(userName);

		historyItem.setDescription(changeNote);

		return historyItem;
	}

	/**
	 * Reads Implementation-Version from the manifest of the jar holding this class. When the class
	 * is not loaded from a jar or has no such attribute, "NotAvailable" is written.
	 */
	private String getJarVersionToWrite()
	{
		String output = null;

		Manifest iqServicesJarManifest = loadManifestForClass(this.getClass());

		if(iqServicesJarManifest != null)
		{
			Attributes manifestAttrs = iqServicesJarManifest.getMainAttributes();

			if(manifestAttrs != null) output = manifestAttrs.getValue("Implementation-Version"); //$NON-NLS-1$
		}
		// default if not found
		if(output == null) output = "NotAvailable";

		return output;
	}

	/**
	 * Rejects maps saved by newer software, then, under the per-map lock, gets the stored text
	 * from the cache or the repository. It refetches the transformation and parses it through
	 * readInNewMap(String, ...). Afterwards, it overlays the brief map's name, description and
	 * keywords, and loads the default locale's properties.
	 */
	private static FactoryResultsImpl fetchMap(BriefInformationMap briefMap, IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session, boolean externalOnly, boolean doResolveExternal) throws MetadataException
	{
		FactoryResultsImpl results = null;

		InformationMapImpl map = null;

		try
		{
			// A map is readable when it is either fully compatible or read-compatible; only when
			// both fail is it rejected.
			if(!briefMap.isCompatible() && !briefMap.isReadCompatible())
			{
				// The map was saved with software more recent than this; it cannot be read.
				String mapName = "";

				try
				{
					mapName = briefMap.getName();
				}
				catch(java.rmi.RemoteException ignore)
				{}

				if(_amLogger.isDebugEnabled())
				{
					UsageVersion version = null;
					try {
						version = briefMap.getUsageVersion();
					}
					catch (java.rmi.RemoteException ignore) {}

					_amLogger.debug("Tried to read map named " + mapName + " but failed because it is version " + version + " and tried reading it with software that recognizes version " + OMRBriefInformationMap.CURRENT_VERSION);
				}

				Object[] args =
				{ mapName };

				throw new MetadataException(getMessageFormatter("OMRBriefInformationMap.SavedWithMoreRecentSoftware.fmt.txt", //$NON-NLS-1$
					args));
			}

			Transformation transformation = (Transformation) briefMap.getRepositoryEntity();

			OMIRepositoryInterface repos = (OMIRepositoryInterface) briefMap.getRepository();

			String storedText = null;

			Locale locale = Locale.getDefault();

			Object syncObject = getSynchronizationObject(briefMap, session);

			synchronized(syncObject)
			{
				// When the map text is cached, the refetch skips the source code.
				storedText = getStoredTextFromCache(briefMap, repos);

				// When the text came from the cache, the source code is left out of the refetch to
				// avoid transferring it again.
				String template = storedText == null ? READ_TEMPLATE_LATE_BINDING : READ_TEMPLATE_LATE_BINDING_NO_SOURCE;

				// fill in the locale to select the matching localized properties note
				template = MessageFormat.format(template, locale);

				transformation = (Transformation) readCompositeObjectFromOmr(transformation, repos, template);

				if(storedText == null)
				{
					_amLogger.debug("Done getting map's XML from OMR.");
				}
				else
				{
					_amLogger.debug("Done map, XML from cache, remainder from OMR.");
				}

				if(storedText == null)
				{
					// The text is cached only after it came from the repository, so later reads of
					// the same brief map can skip the source code.
					storedText = getMapText(transformation);

					setStoredTextInCache(briefMap, storedText);
				}

				String mapXML = getMapXML(storedText);

				List privatePrompts = briefMap.getPrompts();

				// A recorded usage version means the V2 parse flow can be used without
				// checking the model version again.
				UsageVersion version = briefMap.getUsageVersion();

				// A recorded usage version with a positive major number lets the reader skip the
				// quick version parse, unless the prefix check below says otherwise.
				boolean versionAlreadyChecked = version.getMajorVersion() > 0;

				// Check the stored text prefix for the persistence syntax version
				try {
					// The prefix is compared as an integer. For example, "00000006" is 6, which is
					// less than 7, so the version is parsed again. A non-numeric prefix such as
					// "<?xml ve" throws NumberFormatException, which has the same effect.
					String xmlVersion = storedText.substring(0, 8);
					
					if (Integer.valueOf(xmlVersion) < Integer.valueOf(XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912))
					{
						versionAlreadyChecked = false;
					}
				}
				catch (NumberFormatException nfe)
				{
					versionAlreadyChecked = false;
				}
				MetadataServerInterface metadataServer = (MetadataServerInterface) repos.getServer();

				results = readInNewMap(mapXML, iqService, session, doResolveExternal, externalOnly, privatePrompts, versionAlreadyChecked, metadataServer);
			}

			map = results._map;

			// Linking the brief map first marks the loaded map as saved, which the permission
			// check, location and save(String) rely on.
			map.setBriefMap(briefMap);

			// The brief map holds the current name and description.
			map.setLabel(briefMap.getName());

			// Legacy BriefInformationMap's return null instead of empty string for Description.
			String briefMapDescription = briefMap.getDescription();

			if(briefMapDescription == null) briefMapDescription = "";

			String fullMapDescription = map.getDescription();

			if(fullMapDescription == null) fullMapDescription = "";

			// Use the brief map's description unless the full one merely extends a truncated copy of it.
			if(!fullMapDescription.startsWith(briefMapDescription)
				|| (briefMapDescription.length() < MAX_OMR_DESC_LENGTH
				&& fullMapDescription.length() >= MAX_OMR_DESC_LENGTH))
			{
				map.setDescription(briefMapDescription);
			}

			List keywords = ListUtils.newList(briefMap.getKeywords());

			map.setKeywords(keywords);
			
			// Only the JVM default locale's properties are loaded here;
			// loadAllLocalizableProperties loads the rest.
			String propertyList = getPropertyList(transformation, locale);
			if (propertyList!= null) {
				StringReader reader = new StringReader(propertyList);
				PropertyMap pmap = new PropertyMap();
				try {
					pmap.load(reader);
					map.setLocalizableProperties(locale, pmap);
				}
				catch (IOException e) {
					//ignore
				}
				
			}

		}
		catch(ServiceException e)
		{
			_amLogger.error(null, e);

			throw new MetadataException(null, e);
		}
		catch(RemoteException e)
		{
			_amLogger.error(null, e);

			throw new MetadataException(null, e);
		}
		catch(MdException e)
		{
			_amLogger.error(null, e);

			throw new MetadataException(null, e);
		}

		return (results);
	}


	/**
	 * Returns the text of the first note whose name matches the locale string, ignoring case, with
	 * the CDATA wrapper cut off by length and then trimmed. A stored <![CDATA[a=1\n]]> yields
	 * "a=1". It returns null when no note matches.
	 */
	private static String getPropertyList(Transformation transformation, Locale locale) throws RemoteException,
		MdException, MetadataException, ServiceException {
		String result = null;
		List notes = AssociationListUtil.get(transformation.getNotes());

		int size = notes.size();

		if(size > 0)
		{
			String locStr = locale.toString();
			for(int i = 0; i < size && result == null; i++)
			{
				TextStore textStore = (TextStore) notes.get(i);
				if(locStr.equalsIgnoreCase(textStore.getName()))
				{
					result = textStore.getStoredText();
				}
			}
		}
		if (result != null) {
			result = result.substring(InformationMapImpl.CDATA_OPEN.length(), result.length() - InformationMapImpl.CDATA_CLOSE.length()).trim();
		}
		return result;
	}

	static final String CDATA_OPEN = "<![CDATA[".intern();

	static final String CDATA_CLOSE = "]]>".intern();

	/**
	 * Skips the fixed 8-character syntax prefix; sanityCheckStoredText guarantees at least one
	 * character follows.
	 */
	private static String getMapXML(String storedTextFromOMR)
	{
		// Snip off the version prefix
		return storedTextFromOMR.substring(8);
	}

	/**
	 * Gets the stored map text from the transformation's source code text store.
	 */
	private static String getMapText(Transformation transform) throws RemoteException, MdException, MetadataException
	{
		// Transformations not flagged as user-defined are rejected as unreadable older content
		// before the source code is touched.
		if(transform.getIsUserDefined() <= 0) { throw new MetadataException(getMessageFormatter("AbstractModel.PreRelese912VersionNotReadable.txt")); }

		TextStore omrTextStore = (TextStore) transform.getSourceCode();

		String storedText = null;

		if(omrTextStore != null)
		{
			storedText = omrTextStore.getStoredText();
		}
		else
		{
			// Unable to populate TextStore object from OMR.
			staticPersistenceError(getMessageFormatter(
				"OMRInformationMapPersistor.NoTextStoreObj.fmt.txt", new String[]
				{ transform.getName() }));
		}

		removeJomaObjectFromItsStores(omrTextStore);

		// Fails on null text or text too short for the prefix plus content.
		sanityCheckStoredText(storedText);

		return storedText;
	}

	/**
	 * Fails if the stored text is too short to hold the version prefix and some content.
	 */
	private static void sanityCheckStoredText(String storedText) throws MetadataException
	{
		// The minimum length is the prefix length plus one, so text that is only "00000007" is
		// rejected.
		if(storedText == null 
				|| storedText.length() < XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912.length() + 1)
		{
			throw new MetadataException(getMessageFormatter("OMRInformationMapPersistor.InvalidInfoMapHeader.txt"));
		}
	}

	/**
	 * @param briefInfoMap
	 * @param repos
	 */
	private static String getStoredTextFromCache(BriefInformationMap briefInfoMap, RepositoryInterface repos)
		throws ServiceException, RemoteException
	{
		String rval;

		// Returns null on a cache miss, which makes fetchMap read the text from the repository.
		TextStoreMgr cacheMgr = TextStoreMgr.instance();

		rval = cacheMgr.getMapText(briefInfoMap, repos);

		return rval;
	}

	private static void setStoredTextInCache(BriefInformationMap briefInfoMap, String storedText)
		throws IllegalStateException, ServiceException, RemoteException
	{
		TextStoreMgr cacheMgr = TextStoreMgr.instance();

		// Caches the full stored text, prefix included, keyed by the brief map.
		cacheMgr.storeMapText(briefInfoMap, storedText);
	}

	/**
	 * Strips array types to their component type and replaces primitives with an ordinary class,
	 * then looks up the class file as a resource. For com.x.Foo the path is /com/x/Foo.class. Only
	 * jar URLs yield a manifest; other protocols and I/O failures give null.
	 */
	private static Manifest loadManifestForClass(Class c)
	{
		Manifest outputManifest = null;

		if(c != null)
		{
			for(; c.isArray(); c = c.getComponentType())
			{
				;
			}

			if(c.isPrimitive()) c = Integer.class; // An arbitrary non-primitive class

			String className = c.getName();

			String path = "/" + className.replace('.', '/') + ".class";

			URL url = c.getResource(path);

			if(url != null && "jar".equals(url.getProtocol()))
			{
				try
				{
					Object o = url.openConnection();

					if(o instanceof JarURLConnection)
					{
						Manifest mf = ((JarURLConnection) o).getManifest();

						if(mf != null) outputManifest = mf;
					}
				}
				catch(IOException e)
				{}
			}
		}

		return outputManifest;
	}

	/**
	 * Walks the items used within the map, stopping descent at column managers and qualified
	 * columns. It keeps only items that carry resource relationships, removing the rest in place
	 * through the iterator.
	 */
	public List getReplaceableObjects()
	{
		Class[] barrierTypes =
		{ ColumnManagerImpl.class, QualifiedColumn.class };

		List mapItems = getItemsUsedWithinThisMap(barrierTypes);

		// Keep only items that have resource relationships
		ListIterator it = mapItems.listIterator();
		while(it.hasNext())
		{
			Object obj = it.next();
			if(!(obj instanceof ResourceRelationshipInterface))
			{
				it.remove();
			}
		}

		return mapItems;
	}

	/**
	 * Starts from the items the map references directly and adds everything each one references,
	 * down to the barrier types. Barrier items are included but not descended into. Items are
	 * collected by identity, so an item reached along several paths appears once.
	 */
	private List getItemsUsedWithinThisMap(Class[] inclusiveBarrierTypes)
	{
		List directlyRefdItems = new ArrayList();

		accumulateDirectlyReferencedItems(directlyRefdItems);

		// Several items may reference the same item; accumulate by identity.
		IdentityList accumulator = new IdentityList();

		Iterator it = directlyRefdItems.iterator();

		while(it.hasNext())
		{
			Object obj = it.next();
			// Non-model objects in the direct list are skipped entirely.
			if(!(obj instanceof AbstractModelItem)) continue;

			AbstractModelItem itemRefdByMap = (AbstractModelItem) obj;

			accumulator.add(itemRefdByMap);

			if(!itemIsBarrierType(itemRefdByMap, inclusiveBarrierTypes))
			{
				List items = itemRefdByMap.getRecursivelyReferencedItemsInDownwardDefinition(inclusiveBarrierTypes, this, null);

				accumulator.addAll(items);
			}
		}

		// drop any null entries
		accumulator.remove(null);

		return accumulator.toList();
	}

	private static boolean itemIsBarrierType(AbstractModelItem item, Class[] barriers)
	{
		boolean isBarrierType = false;

		if(barriers != null && item != null)
		{
			for(int i = 0; i < barriers.length && !isBarrierType; i++)
			{
				isBarrierType = (barriers[i].isInstance(item));
			}
		}

		return isBarrierType;
	}

	/*
	 * Replaces resources in resolution type order, first with proxies and then with the target resources.
	 */
	public void processResourceReplacementChanges(Map changes, Logger logger) throws MetadataException
	{
		List changedResources = new ArrayList();

		Iterator iter = changes.keySet().iterator();

		while(iter.hasNext())
		{
			Object oResource = iter.next();

			Object tResource = changes.get(oResource);

			// Entries with a null side, or mapping a resource to itself, are ignored.
			if((oResource != null) && (tResource != null) && (oResource != tResource))
			{
				changedResources.add(oResource);
			}
		}

		// Processed in resolution-type order; the same order is used for logging and for the first
		// replacement pass.
		Collections.sort(changedResources, new PhysicalResourceResolutionTypeComparator());

		if(logger != null && (logger.isInfoEnabled()))
		{
			Iterator iter1 = changedResources.iterator();

			while(iter1.hasNext())
			{
				Object oResource = iter1.next();

				Object tResource = changes.get(oResource);

				logger.info(getMessage("AbstractBusinessModel.ReplaceUnresolvedResource.fmt.txt", new Object[]
				{
					ExternalResourceType.getType((PhysicalResource) oResource), oResource, tResource
				}));
			}
		}

		List uniqueModelReferencedObjects = getObjectsForResourceReplacementWithin();

		if(!changedResources.isEmpty())
		{
			// Keyed by identity, so exactly one proxy is made per distinct target object, even
			// when several originals map to it.
			Map proxyResources = new IdentityHashMap();

			{
				// Replace the occurences with the proxies

				Iterator uiter = uniqueModelReferencedObjects.iterator();

				while(uiter.hasNext())
				{
					AbstractBase usingObject = (AbstractBase) uiter.next();

					Iterator iter1 = changedResources.iterator();

					while(iter1.hasNext())
					{
						Object oResource = iter1.next();

						Object tResource = changes.get(oResource);

						// Make sure one proxy is created for each unique resource.
						PhysicalResource proxyObject = (PhysicalResource) proxyResources.get(tResource);

						if(proxyObject == null)
						{
							proxyObject = (PhysicalResource) ResourceReplacementProxy.createProxy(tResource);

							proxyResources.put(tResource, proxyObject);
						}

						usingObject.replaceDirectReferencesDuringResourceReplacement(oResource, proxyObject);
					}
				}
			}

			{
				// Replace the proxies with the new resources

				Iterator uiter1 = uniqueModelReferencedObjects.iterator();

				while(uiter1.hasNext())
				{
					AbstractBase usingObject = (AbstractBase) uiter1.next();

					Iterator iter1 = proxyResources.keySet().iterator();

					while(iter1.hasNext())
					{
						Object t = iter1.next();

						Object proxyObject = proxyResources.get(t);

						// Every proxy is swapped for its real target in every using object, which
						// leaves no proxies behind.
						usingObject.replaceDirectReferencesDuringResourceReplacement(proxyObject, t);
					}
				}
			}
		}
	}

	/**
	 * Descent stops at data source tables, so objects inside them are not visited for resource
	 * replacement.
	 */
	private List getObjectsForResourceReplacementWithin()
	{
		Class[] inclusiveBarrierTypes =
		{ DataSourceTableImpl.class };
		return getItemsUsedWithinThisMap(inclusiveBarrierTypes);
	}

	/**
	 * Validates and reads the save option map. Keys must be one of the three recognized strings,
	 * and each value must be the string "true" or "false" in any case.
	 */
	private static class InformationMapSaveOptions
	{
		private static final String TRUE = "true";

		private static final String FALSE = "false";

		private HashMap _options;

		private InformationMapSaveOptions(Map map)
		{
			// Copies the caller's map, so later changes to it have no effect; null gives an empty
			// option set.
			_options = new HashMap(map == null ? new HashMap() : map);

			verifyOptions();
		}

		private void verifyOptions()
		{
			Iterator it = _options.keySet().iterator();

			while(it.hasNext())
			{
				Object option = it.next();

				if(!(option instanceof String))
				{
					Object[] args =
					{ option == null ? "null" : option.getClass().getName() };

					String msg = getMessage("InformationMapImpl.SaveOptionNotStringType.fmt.txt", args);

					throw new IllegalArgumentException(msg);
				}

				// AllowVersionIncrease is accepted as a valid key alongside the major and minor
				// options.
				if(!"AllowVersionIncrease".equals(option)
					&& !"AllowMajorVersionIncrease".equals(option)
					&& !"AllowMinorVersionIncrease".equals(option))
				{
					Object[] args =
					{ option };

					String msg = getMessage("InformationMapImpl.SaveOptionNotRecognized.fmt.txt", args);

					throw new IllegalArgumentException(msg);
				}

				// All of the save options are 'boolean-valued'.  Check that the value assigned is compatible.
				verifyBooleanOption((String) option);
			}
		}

		/**
		 * Values must be Strings. For example, "TRUE" is accepted, while "yes" and Boolean.TRUE
		 * are each rejected with a different message.
		 */
		private void verifyBooleanOption(String option)
		{
			Object optionValue = _options.get(option);

			if(optionValue instanceof String)
			{
				String optionValueString = (String) optionValue;

				if(!TRUE.equalsIgnoreCase(optionValueString) && !FALSE.equalsIgnoreCase(optionValueString))
				{
					Object[] args =
					{ option, optionValue };

					String msg = getMessage("InformationMapImpl.InvalidSaveOptionValue.fmt.txt", args);

					throw new IllegalArgumentException(msg);
				}
			}
			else
			{
				Object[] args =
				{ option };

				String msg = getMessage("InformationMapImpl.ValueForSaveOptionNotString.fmt.txt", args);

				throw new IllegalArgumentException(msg);
			}
		}

		private boolean shouldWeAllowMajorVersionIncrease()
		{
			String option = (String) _options.get("AllowMajorVersionIncrease");

			// A missing option is read as false, so a major version increase is refused by
			// default.
			return TRUE.equalsIgnoreCase(option);
		}

		private boolean shouldWeAllowMinorVersionIncrease()
		{
			String option = (String) _options.get("AllowMinorVersionIncrease");

			return TRUE.equalsIgnoreCase(option);
		}

	}

	/**
	 * Pairs the map that was read with the data source table modifications the V2 reader recorded.
	 */
	private static class FactoryResultsImpl implements InformationMapFactory.Results
	{
		private InformationMapImpl _map;

		private List _dstMods;

		private FactoryResultsImpl(InformationMapImpl map, List dstModificationsDuringRead)
		{
			_map = map;

			_dstMods = dstModificationsDuringRead;
		}

		public Collection getDataSourceTableMods()
		{
			// Returns a copy so callers cannot alter the stored list.
			return ListUtils.newList(_dstMods);
		}

		public InformationMap getMap()
		{
			return _map;
		}
	}

	// ==== LOCALIZATION ===========================================

	@Override
	public void endLocalization() throws UnexpectedLocalizationException {
		// Saving writes every locale's properties, so ending localization is a full save into the
		// map's current folder; an unsaved map makes this throw.
		try {
			/*
			 * Saving the map writes the localized properties of all locales.
			 */
			save("Saved with Multi Locale Properties ");
		}
		catch (MetadataException e) {
			throw new UnexpectedLocalizationException(e);
		}
	}
	/**
	 * For a saved map, each note name is turned into a locale by splitting on underscore or
	 * hyphen. For example, en_US becomes Locale("en","US"), and a name like zh-Hant-TW gives three
	 * parts. When there are no notes, or the fetch fails, it falls back to the superclass list.
	 */
	@Override
	public Collection<Locale> getLocales() {
		Collection<Locale> allLocales;
		// an unsaved map has no persisted locales
		if (briefMap==null) {
			allLocales = super.getLocales();
		}
		else {
			try {
				Transformation transformation = (Transformation) briefMap.getRepositoryEntity();

				List notes = AssociationListUtil.get(transformation.getNotes(true));
				int size = notes.size();

				if(size > 0) {
					// A LinkedHashSet keeps note order and drops locales that repeat, for example
					// when notes are named en_US and en-US.
					allLocales = new LinkedHashSet<Locale>();
					Locale locale;
					for(int i = 0; i < size; i++) {
						TextStore textStore = (TextStore) notes.get(i);
						String sLocale = textStore.getName();
						String[] values = sLocale.split("[_-]");
						int args = values.length;
						if (args >0) {
							locale = null;
							switch(args) {
							case 1: 
								locale = new Locale(values[0]);
								break;
							case 2: 
								locale = new Locale(values[0], values[1]);
								break;
							case 3: 
								locale = new Locale(values[0], values[1], values[2]);
								break;
							}
							allLocales.add(locale);
						}
					}
				}
				else {
					//fall back
					allLocales = super.getLocales();
				}

			}
			catch (RemoteException e) {
				_logger.debug("Exception getting all supported locales ", e);
				//fall back
				allLocales = super.getLocales();
			}
			catch(MdException e) {
				_logger.debug("Exception getting all supported locales ", e);
				//fall back
				allLocales = super.getLocales();
			}

		}

		return allLocales; 
	}
	@Override
	public String toXML(int spacesPerIndentation) throws MetadataException {
		// Loads every persisted locale's properties before the XML is produced, so the output is
		// not limited to the default locale.
		loadAllLocalizableProperties();
		return super.toXML(spacesPerIndentation);
	}

	/**
	 * Loads the properties note for each locale from getLocales() into the map; locales with no
	 * matching note are skipped. An unsaved map is left as it is.
	 */
	public void loadAllLocalizableProperties() throws MetadataException {
		// an unsaved map has no persisted localized properties
		if (briefMap!=null) {
			Collection<Locale> locales = getLocales();
			try {
				Transformation transformation = (Transformation) briefMap.getRepositoryEntity();
				String propertyList;
				for (Locale locale : locales) {
					propertyList = getPropertyList(transformation, locale);
					if (propertyList != null) {
						StringReader reader = new StringReader(propertyList);
						PropertyMap pmap = new PropertyMap();
						try {
							pmap.load(reader);
							setLocalizableProperties(locale, pmap);
						}
						catch (IOException e) {
							//ignore
						}

					}
				}
			}
			catch (ServiceException e) {
				throw new MetadataException(null, e);
			}
			catch (RemoteException e) {
				throw new MetadataException(null, e);
			}
			catch(MdException e) {
				throw new MetadataException(null, e);
			}
		}
	}
}
