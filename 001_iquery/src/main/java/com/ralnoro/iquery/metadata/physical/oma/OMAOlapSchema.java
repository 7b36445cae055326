package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A limited implementation of the interface for an OLAP
 * Schema in the middle tier OMA driver.  It can perform a subset
 * of the OLAP schema methods. [It does provide a getCubes method].
 */
public class OMAOlapSchema extends OMASchema implements SASOlapSchema {
	private static final long serialVersionUID = 1L;
	/** Backing RepositoryObject */
	private OLAPSchema _omrOLAPSchema = null;
	/** CubeS to use when this schema can't be resolved*/
	private List _unresolvedCubesWhenUnresolved = new ArrayList();
	
	/** The single Server which accesses this schema when it can't be resolved [v2 case] */
	private OMASASOlapServer _serverWhenV2Unresolved;
	
	/** Whether initialization of connection and metadata objects has been done */
	private boolean _initDone = false;
	/** The connection for the slice server to the schema */
	private OMAConnection _connection;
	/** The metadata interface for the slice server */
	private MetadataInterface _metadata = null;
	
	private static final Logger _logger = Logger.getLogger(OMAOlapSchema.class);
	
	/** Default constructor */
	public OMAOlapSchema() {}
	/**
	 * Constructor
	 * @param omrOLAPSchema the metadata repository object being wrapped in this OMA driver object.
	 * @param session the current session context.
	 * @param metadataServer the current repository server being accessed.
	 * @throws MetadataException
	 */
	public OMAOlapSchema(OLAPSchema omrOLAPSchema,
							SessionContextInterface session,
							MetadataServerInterface metadataServer) throws MetadataException {
		super(omrOLAPSchema, session, metadataServer);
		_omrOLAPSchema = omrOLAPSchema;
	}
	
	protected String getDefinitionElementName() { // for consuming unresolved objects
		return "ReposOlapSchema"; //$NON-NLS-1$
	}
	
	protected Class getServerType() {
		return OMASASOlapServer.class;
	}
	
	/**
	 * Resolved schemas read cubes from the repository; unresolved ones return a copy of the cubes
	 * gathered from external references, so callers cannot alter the stored list. On a repository
	 * error the result depends on error(), and may be null.
	 */
	public List getCubes() throws MetadataException {
		List outCubes = null;
		if(!isUnresolved()) {
			try {
				outCubes = getReposObjects(_omrOLAPSchema.getCubes(true));
			} catch(MdException e) {
				error(e);
			} catch(RemoteException e) {
				error(e);
			}
		} else {
			outCubes = ListUtils.newList(_unresolvedCubesWhenUnresolved);
		}
		return outCubes;
	}	
	/**
	 * Labels are compared ignoring case. Returns null when no cube matches, and throws when two or
	 * more cubes share the label, so the result is never ambiguous.
	 */
	public Cube getCubeWithLabel(String cubeLabel) throws MetadataException {
		Cube outCube = null;
		List cubes = getCubes();
		for(Iterator it = cubes.iterator(); it.hasNext();) {
			Cube cube = (Cube)it.next();
			if(sameIgnoreCase(cube.getLabel(), cubeLabel)) {
				// A second match means the label is ambiguous; the reason carries the schema and
				// label for the message.
				if(outCube != null) {
					Object[] args = {cubeLabel, this};
					String msgKey = "OMAOlapSchema.DuplicateCubeFound.fmt.txt"; //$NON-NLS-1$
					MessageFormatter errorMsg = this.getMessageFormatter(msgKey,
																		 args);
					Reason reason = new Reason(this,
					6, 80, msgKey, args);
					MetadataException me =
									new MetadataException(errorMsg, Arrays.asList(new Reason[] {reason}));
					throw me;
				}
				outCube = cube;
			}
		}
		return outCube;		
	}


	public void consumeExternalReferenceRelatedItems(
							 RelatedObjectListsHolder rilsHolder)
																throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);
		// The consumed list replaces any earlier cubes, and each cube then gets its owner link
		// back to this schema.
		_unresolvedCubesWhenUnresolved = 
			rilsHolder.consumeObjects("Cubes", OMACube.class); //$NON-NLS-1$
		setCubeToSchemaLinks();
	}	
	
	private void setCubeToSchemaLinks() {
		for(Iterator it = _unresolvedCubesWhenUnresolved.iterator(); it.hasNext();) {
			OMACube unresolvedCube = (OMACube)it.next();
			unresolvedCube.setOwningOlapSchema(this);
		}
	}
	
	protected void addRelationshipsToUnresolvedResources(
		IdentityHashMap mapping) {
		noteRelationshipsWithOtherUnresolvedResources(mapping,
			"Cubes", //$NON-NLS-1$
			_unresolvedCubesWhenUnresolved);
	}	
	/**
	 * Sets this OLAPSchema's cubes, parent group, etc. from metadata. 
	 * This method is used only when reading from the external
	 * reference format (pre 9.2).	 
	 * @param thisElement the Element which represents the OLAPSchema in the
	 * 					  document
	 * @param readingContext the current reading context
	 *
	 */
	protected void readExternalReferenceV1(Element thisElement,
								   ReadingContext readingContext)
									   throws MetadataException {
		super.readExternalReferenceV1(thisElement, readingContext);

		// Get the cubes
		Class[] acceptedElementTypes = {OMACube.class};
		// As in the newer format, the read list replaces the earlier one and each cube is linked
		// back to this schema.
		_unresolvedCubesWhenUnresolved =
			pre92_readExternalReferenceListDirectlyUnderElement(
				thisElement, readingContext,
				"ReposCube", //$NON-NLS-1$
				acceptedElementTypes);	
		// set the OLAPSchema property for these new cubes
		for(Iterator it = _unresolvedCubesWhenUnresolved.iterator(); it.hasNext();) {
			OMACube unresolvedCube = (OMACube)it.next();
			unresolvedCube.setOwningOlapSchema(this);
		}			
	}
	public Connection getConnection() throws MetadataException {
		// Initialization is lazy and repeated on each call until it succeeds.
		if(!_initDone) {		
			init();
		}
		return _connection;
	}
	public MetadataInterface getMetadata() throws MetadataException {
		if(!_initDone) {		
			init();
		}
		return _metadata;	
	}
	public String getType() {
		return getMessage("Type.OLAPSchema.txt"); //$NON-NLS-1$
	}
	
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.OLAPSchema;
	}
	
	/**
	 * For unresolved schemas under the v2 rules the result is the single implied server, or an
	 * empty list if none was set; otherwise unresolvedCheck() handles the unresolved case and out
	 * stays null if it returns.
	 */
	public List getSoftwareServers() throws MetadataException {
		List out = null;
		if(isUnresolved()) {			
			if(getV2ResourceResolutionRelationshipsApply()) {
				out = new ArrayList();
				if(_serverWhenV2Unresolved != null) {
					out.add(_serverWhenV2Unresolved);
				}
			} else {
				unresolvedCheck();
			}
		} else {
			out = super.getSoftwareServers();
		}
		return out;
	}
	public void setAccessingServerWhenUnresolved(OMASASOlapServer impliedServer) {
		_serverWhenV2Unresolved = impliedServer;	
	}
	
	public OMASASOlapServer getAccessingServerWhenUnresolved() {
		return _serverWhenV2Unresolved;
	}	
	
	/**
	 * Cubes are the only child type, so the requested type is ignored.
	 */
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		return getCubes();
	}
	/**
	 * An unresolved schema's parent is the implied server; a resolved schema falls back to it only
	 * when the repository gives no parent.
	 */
	public PhysicalResource getParentResource() throws MetadataException {
		PhysicalResource returnValue = null;
		if ( isUnresolved() ) {
			returnValue = getAccessingServerWhenUnresolved();		
		} else {
			returnValue = super.getParentResource();
			if ( returnValue == null ) {
				returnValue = getAccessingServerWhenUnresolved();
			}
		}
		return returnValue;
	}
	
	public String getSearchString() throws MetadataException {
		StringBuffer search = new StringBuffer("*[@Name='"); //$NON-NLS-1$
		search.append(getLabel()).append("']"); //$NON-NLS-1$
		return search.toString();
	}
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		ExternalResourceType type = getResourceType();
		String associationName = usingType.getAssociationToTypeName(type);
		StringBuffer search = new StringBuffer(associationName);
		search.append("/*[@Name='"); //$NON-NLS-1$
		search.append(getLabel()).append("']"); //$NON-NLS-1$
		return search.toString();
	}	
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		if(childResource != null) {
			if(childResource instanceof OMACube) {
				OMACube cube = (OMACube)childResource;
				// Duplicates are skipped so a cube is listed and linked only once; non-cube
				// children are ignored.
				if(!_unresolvedCubesWhenUnresolved.contains(cube)) {
					_unresolvedCubesWhenUnresolved.add(cube);
					// setup cube->OlapSchema link.
					((OMACube)childResource).setOwningOlapSchema(this);
				}
			} 
		}
	}
	
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
		if(parentResource != null) {
			// Only an OLAP server is accepted as the parent; other types are ignored.
			if(parentResource instanceof OMASASOlapServer) {
				OMASASOlapServer server = (OMASASOlapServer)parentResource;	
				setAccessingServerWhenUnresolved(server);
			} 
		}					
	}	

	/**
	 * Initializes this object, setting up the connection to the
	 * slice server, and setting up the metadata interface 
	 * object to the cube, etc.  This method finds the slice server by 
	 * looking at the software servers of this schema, and then
	 * searching their supported connections for an OMAConnection.  
	 *
	 */
	private void init() throws MetadataException {
		List servers = getSoftwareServers();
		// With no servers init returns quietly, _initDone stays false and the getters return null;
		// a null list from getSoftwareServers would fail here instead.
		if(servers.size() == 0) {
			//no software servers
			return; 
		}
		OMAConnection connection = null;
		LogicalServerInterface logicalServer = null;
		// look for Connection Resource under one of the software servers which
		// provides access to this resource...
		for(Iterator it = servers.iterator(); it.hasNext() && connection == null;) {
			SoftwareServer server = (SoftwareServer)it.next();
	  		List connections = server.getConnections();
			for(Iterator connectionIt = connections.iterator(); 
				connectionIt.hasNext() && connection == null;) {
				Object conn = connectionIt.next();
				if(conn instanceof OMAConnection) {
					// We've found one...
					connection = (OMAConnection)conn;
					// We also need the software server's LogicalServerInterface
					logicalServer = server.getLogicalServerInterface();
				}
			}
		}
		// Both the connection and the logical server come from the same software server, so either
		// both are set or neither is.
		if(connection != null && logicalServer != null) {
			try {
				init(connection, logicalServer);
			} catch(ExecutionException e) {
				// Connection failures are only logged, leaving _initDone false; callers then get
				// null from getConnection or getMetadata instead of an exception.
				if(_logger.isEnabledFor(Level.WARN)) _logger.warn(e.getLocalizedMessage(), e);
			}catch(RemoteException e) {
				if(_logger.isEnabledFor(Level.WARN)) _logger.warn(e.getLocalizedMessage(), e);
			}catch(ServiceException e) {
				if(_logger.isEnabledFor(Level.WARN)) _logger.warn(e.getLocalizedMessage(), e);
			}catch(GenericError e) {
				if(_logger.isEnabledFor(Level.WARN)) _logger.warn(e.getLocalizedMessage(), e);
			} catch(ConnectionFactoryException e) {
				if(_logger.isEnabledFor(Level.WARN)) _logger.warn(e.getLocalizedMessage(), e);
			} catch(OLAPException e) {
				if(_logger.isEnabledFor(Level.WARN)) _logger.warn(e.getLocalizedMessage(), e);
			}
		}else {
			// Thrown when software servers exist but none offers an OMAConnection.
			MessageFormatter errorMsg = 
				IQMetadataResourceBundle.getMessageFormatter("OLAPServerUtilitiesUnableToConnect.txt"); //$NON-NLS-1$
			throw new MetadataException(errorMsg);		
		}
	}
	
	private void init(OMAConnection connection, LogicalServerInterface logicalServer)
			throws RemoteException, MetadataException, ConnectionFactoryException, ServiceException, ExecutionException, GenericError, OLAPException
			{
			String logicaldesc = logicalServer.getDescription();
			Locale connectionLocale = Locale.getDefault();

			// try to get connection from our connection "cache"
			ConnectionRecycler recycler = ConnectionRecycler.getInstance(session);

			IntelligentQueryMetadataServiceInterface iqService = IntelligentQueryMetadataServiceFactory.newService();
			DataSelection dataSelection = DataSelectionFactory.newDataSelection(session, iqService);
			RetrievalPolicy policy = new RetrievalPolicy();
			// Get connection from main recycler or rebuild it.
			policy.getConnectionConfiguration().setConnectionLifetime(1);
						
			try
			{
				ConnectionInterface userConnection = recycler.getConnection(dataSelection,logicalServer,policy,connectionLocale);
				OLAPConnectionResource olapConnectionResource = null;
				if(userConnection instanceof OLAPConnectionResource) {
					olapConnectionResource = (OLAPConnectionResource)userConnection;
				}
				else if(userConnection instanceof UserSessionConnectionDecorator) {
					UserSessionConnectionDecorator userSess = (UserSessionConnectionDecorator)userConnection;
					ConnectionInterface olapInterface = userSess.getComponent();
					if(olapInterface instanceof OLAPConnectionResource) {
						olapConnectionResource = (OLAPConnectionResource)olapInterface;
					}
				}
		
				// Neither a direct nor a wrapped OLAP connection resource was found, so the schema
				// session cannot be attached to it.
				if(olapConnectionResource == null) {
					Object[] msgArgs = {logicaldesc,IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesBadConnection.txt")}; //$NON-NLS-1$
					ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
					throw new MetadataException(msgFormatter);			
				}	

				boolean isOk = false;
				ConnectionInterface pfsConnection = null;
				MetadataInterface olapMetadata = null;
				ISession iSession = null;
				// using OMR metadata connect the OLAP DataServer of the OLAP Schema
				try {
					pfsConnection =
						OLAPConnectionInfoUtil.getConnection(logicalServer, session, connectionLocale);
					// Use the connection to create an MDX Datasource reference
					IMDXServer imdxserver = OLAPConnectionInfoUtil.getMdxServer(logicalServer, pfsConnection, connectionLocale);
					try {
						iSession = ConnectionResources.newISession(imdxserver, connectionLocale);
						olapMetadata = ConnectionResources.newIQMetadata(iSession);
						isOk = ((pfsConnection != null) && (iSession != null) && (olapMetadata != null));
					} finally {
						// The MDX server reference is only needed to open the session, so it is
						// released whether or not the session and metadata were created.
						if (imdxserver != null) {
							imdxserver._release();
						}
					}
				} finally {
					// On any failure, including an exception, the partially opened connection and
					// session are closed here so nothing leaks; on success they are kept and
					// handed to the connection resource below.
					if(!isOk) {
						if(pfsConnection != null)
							pfsConnection.close();
						if(iSession != null) {
							try {
								iSession.Close();
								iSession._release ();
							} catch(GenericError e) {
								// Unlikely this will occur
								_logger.warn("Could not close the iSession.", e); //$NON-NLS-1$
							}
						}								
					}
				}

				// Reached only when no exception was thrown but one of connection, session or
				// metadata came back null; the resources were already closed in the finally block
				// above.
				if(!isOk) {
					Object[] msgArgs = {logicaldesc,IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")}; //$NON-NLS-1$
					ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
					throw new MetadataException(msgFormatter);
				}
				// These fields and the init flag are set only after every piece succeeded, so a
				// failed attempt leaves init to be retried on the next getConnection or
				// getMetadata call.
				_connection = connection;
				_metadata = olapMetadata;
				// The connection resource takes over the session and data server connection from
				// here; they are not closed in this method on success.
				olapConnectionResource.setOLAPSchemaISession(iSession, pfsConnection);

				_initDone = true;
			}
			finally
			{
				// The data selection exists only to obtain a connection from the recycler, so it
				// is disposed on every path, including exceptions.
				if (dataSelection != null)
				{
					dataSelection.dispose();
				}
			}
		}
	protected boolean isRelational() {
		return false;
	}

}
