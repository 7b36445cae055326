/*
 * Provides a metadata-repository facade found through the discovery service: the constructors
 * confirm the information service exists and then load a list of server property sets, from a
 * default source or a given file. The public methods check their arguments, log, and hand off.
 * Server listings resolve an authenticated metadata server, search for ServerContext objects and
 * turn each into relational or OLAP server objects. Schema listings map the requested class to a
 * repository type name before searching. Property lookups scan the loaded list, with per-server
 * results cached in a weak synchronized map. The writability check creates, updates and deletes a
 * throwaway object.
 */
package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.OMRTemplates;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerIdentification;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SASScope
public class IntelligentQueryMetadataService extends IQModelImplUtilities
  implements IntelligentQueryMetadataServiceInterface
{
  /**
   * Property sets loaded once by the constructor. Both getPropertiesForServer lookups scan it in
   * order, so the first matching entry wins over any later one.
   */
  private List _serverProperties = new ArrayList();
  /**
   * Maps a SoftwareServer to its matched properties. Weak keys let an entry disappear once the
   * server object is no longer referenced elsewhere. Only hits are stored, so a server with no
   * match is rescanned on every call.
   */
  private Map  _cachedServersWithProperties = Collections.synchronizedMap(new WeakHashMap());

  private static final Logger _logger = Logger.getLogger(IntelligentQueryMetadataService.class);
  /**
   * The debug and info checks throughout test this package-level logger, while the messages
   * themselves are written to _logger. Debug output therefore appears only when both loggers allow
   * it.
   */
  private static final Logger _mdLogger = Logger.getLogger("com.ralnoro.iquery.metadata");

  /**
   * initService runs first, so a missing information service fails construction with
   * MetadataException before any properties are read.
   */
  IntelligentQueryMetadataService()
    throws MetadataException
  {
    initService();
    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("Reading the default server properties file");
    }
    this._serverProperties = ServerProperties.readServerProperties();
  }

  /**
   * A null file is rejected with IllegalArgumentException before any service lookup. A missing
   * file is logged at error level and rethrown wrapped in MetadataException.
   */
  IntelligentQueryMetadataService(File serverPropertiesFile)
    throws MetadataException
  {
    if (serverPropertiesFile == null) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullServerPropFile.txt");

      throw new IllegalArgumentException(errorMsg);
    }
    try {
      initService();
      if (_mdLogger.isDebugEnabled()) {
        _logger.debug("Reading user specified server properties file");
      }
      this._serverProperties = ServerProperties.readServerProperties(new FileInputStream(serverPropertiesFile));
    }
    catch (FileNotFoundException e)
    {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.ServerPropFileNotFound.txt");

        _logger.error(errorMsg, e);
      }
      throw new MetadataException(null, e);
    }
  }

  /**
   * The service returned by findService is discarded; the call only proves that an information
   * service can be found. All four failure types become MetadataException. Only the unavailable
   * case carries a message key; the others carry just the cause.
   */
  private void initService()
    throws MetadataException
  {
    try
    {
      if (_mdLogger.isDebugEnabled()) {
        _logger.debug("Getting the information service");
      }
      findService(InformationServiceInterface.class);
    } catch (ServiceNotAvailableException e) {
      if (_mdLogger.isDebugEnabled()) {
        _logger.debug("Information Service unavailable ... and is required");
      }

      throw new MetadataException(getMessageFormatter("IntelligentQueryMetadataService.FailedToLoadInfoService.txt"), e);
    }
    catch (InitializationException e) {
      throw new MetadataException(null, e);
    } catch (RemoteException e) {
      throw new MetadataException(null, e);
    } catch (ServiceException e) {
      throw new MetadataException(null, e);
    }
  }

  /**
   * Connects to the named repository and returns its root folder named "BIP Tree". A
   * ServiceException is logged and yields null rather than an exception, so callers must handle a
   * null folder. A RemoteException is rethrown as MetadataException.
   */
  public FolderInterface getBIPTreeRootFolder(SessionContextInterface session, String reposName)
    throws MetadataException
  {
    if ((session == null) || (reposName == null)) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposName.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    FolderInterface outFolder = null;
    try {
      if (_mdLogger.isDebugEnabled()) {
        _logger.debug(">> getBIPTreeRootFolder(session, reposName): " + Utils.toString(session) + "," + reposName);
      }

      _logger.info("API: getBIPTreeRootFolder");
      RepositoryInterface repository = connectToRepos(session, reposName);

      outFolder = repository.getRootFolder("BIP Tree");
      if (_mdLogger.isDebugEnabled()) {
        _logger.debug("<< getBIPTreeRootFolder: " + Utils.toString(outFolder));
      }
    }
    catch (com.ralnoro.services.ServiceException se) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.FailedToGetBIPTree.txt");

        _logger.error(errorMsg, se);
      }
      outFolder = null;
    }
    catch (RemoteException re) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.FailedToGetBIPTree.txt");

        _logger.error(errorMsg, re);
      }
      throw new MetadataException(null, re);
    }

    return outFolder;
  }

  /**
   * Uses the JVM default locale, so results can differ between machines with different locale
   * settings.
   */
  public InformationMap newInformationMap(SessionContextInterface session)
    throws MetadataException
  {
    return newInformationMap(session, Locale.getDefault());
  }

  /**
   * Both arguments are checked before anything is logged. This service is passed into
   * InformationMapImpl along with the session and locale.
   */
  public InformationMap newInformationMap(SessionContextInterface session, Locale locale)
    throws MetadataException
  {
    if (session == null) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSession.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (locale == null) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("InformationMap.NullLocale.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_logger.isDebugEnabled()) {
      _logger.debug(">> newInformationMap(session): " + Utils.toString(session));
    }
    _logger.info("API: newInformationMap(session)");

    InformationMap outMap = InformationMapImpl.newInformationMap(this, session, locale);
    if (_logger.isDebugEnabled()) {
      _logger.debug("<< newInformationMap: " + Utils.toString(outMap));
    }

    return outMap;
  }

  /**
   * Does no argument checking of its own; the session, this service and the brief map go straight
   * to the factory singleton.
   */
  public InformationMap getInformationMap(SessionContextInterface session, BriefInformationMap briefMap)
    throws MetadataException
  {
    return InformationMapFactory.getInstance().newInformationMap(session, this, briefMap);
  }

  /**
   * Delegates directly to the inherited pathUrlToMetadataInterface with no checks or logging.
   */
  public MetadataInterface getMetadataInterface(SessionContextInterface session, PathUrl pathToMap)
    throws MetadataException
  {
    return pathUrlToMetadataInterface(session, pathToMap);
  }

  /**
   * Same as the brief-map overload, but the factory is given a path instead.
   */
  public InformationMap getInformationMap(SessionContextInterface session, PathUrl pathToMap)
    throws MetadataException
  {
    return InformationMapFactory.getInstance().newInformationMap(session, this, pathToMap);
  }

  /**
   * reposName is ignored; the servers come from the metadata server that the session authenticates
   * with.
   */
  public List getSoftwareServers(SessionContextInterface session, String reposName, List serverTypes)
    throws MetadataException
  {
    return getSoftwareServers(session, serverTypes);
  }

  /**
   * Immutable pair holding one value for the workspace (relational) case and one for the OLAP
   * case. The fields are public, so the accessors are optional.
   */
  private static final class WhichServer<T>
  {
    public final T workspaceServer;
    public final T olapServer;

    public WhichServer(T w, T o)
    {
      this.workspaceServer = w;
      this.olapServer = o;
    }

    public T returnWorkspaceServer() {
      return this.workspaceServer;
    }

    public T returnOlapServer() {
      return this.olapServer;
    }
  }

  /**
   * Each server context can yield up to two results: first a relational one, then an OLAP one,
   * depending on the flags. Null conversions are skipped. For example, with types
   * [OlapServer.class] and three contexts, at most three OLAP servers are returned, in context
   * order.
   */
  private List getIQSoftwareServers(List serverContextInterfaces, List serverTypes, SessionContextInterface session)
    throws MetadataException, ServiceException, MdException, RemoteException
  {
    List outServers = new ArrayList();

    WhichServer<Boolean> ws = determineServerTypesToReturn(serverTypes);

    Iterator itServers = serverContextInterfaces.iterator();

    while (itServers.hasNext()) {
      ServerContextInterface sci = (ServerContextInterface)itServers.next();

      if (ws.workspaceServer.booleanValue()) {
        OMASoftwareServer server = getIQServerObject(sci, true, session);

        if (server != null) {
          outServers.add(server);
        }
      }

      if (ws.olapServer.booleanValue()) {
        OMASoftwareServer server = getIQServerObject(sci, false, session);

        if (server != null) {
          outServers.add(server);
        }
      }
    }
    return outServers;
  }

  /**
   * Each class is tested with isAssignableFrom, so it matches if it is the interface or a subtype
   * of it. The branch order matters: a class assignable to both RelationalServer and OlapServer
   * sets only the workspace flag. A class matching only SoftwareServer sets both flags and ends
   * the loop, since nothing more can change. Non-matching classes are ignored, and an empty list
   * leaves both flags false. Example: [RelationalServer.class, OlapServer.class] sets workspace on
   * the first pass and OLAP on the second.
   */
  private WhichServer<Boolean> determineServerTypesToReturn(List serverTypes)
  {
    Boolean returnWorkspaceServers = Boolean.FALSE;
    Boolean returnOLAPServers = Boolean.FALSE;
    Iterator i = serverTypes.iterator();
    while (i.hasNext()) {
      Class c = (Class)i.next();

      if (RelationalServer.class.isAssignableFrom(c)) {
        returnWorkspaceServers = Boolean.TRUE;
      }
      else if (OlapServer.class.isAssignableFrom(c)) {
        returnOLAPServers = Boolean.TRUE;
      }
      else if (SoftwareServer.class.isAssignableFrom(c)) {
        returnWorkspaceServers = Boolean.TRUE;
        returnOLAPServers = Boolean.TRUE;

        break;
      }
    }return new WhichServer(returnWorkspaceServers, returnOLAPServers);
  }

  /**
   * Only contexts whose repository entity is a ServerContext are converted; any other entity
   * returns null, which the caller drops. relationalType chooses between the relational (true) and
   * OLAP (false) form built by OMAResourceFactory. The repository's server is cast to
   * MetadataServerInterface, and that cast fails if it is some other kind.
   */
  private OMASoftwareServer getIQServerObject(ServerContextInterface sci, boolean relationalType, SessionContextInterface session)
    throws MetadataException, ServiceException, MdException, RemoteException
  {
    OMASoftwareServer out = null;

    Object obj = sci.getRepositoryEntity();
    if ((obj instanceof ServerContext)) {
      ServerContext serverContext = (ServerContext)obj;

      MetadataServerInterface msi = (MetadataServerInterface)sci.getRepository().getServer();

      out = OMAResourceFactory.getOMAServerObject(serverContext, session, msi, relationalType);
    }

    return out;
  }

  /**
   * Both session and serverTypes must be non-null. A null metadata server is passed on, and
   * _getSoftwareServers resolves it from the session.
   */
  public List getSoftwareServers(SessionContextInterface session, List serverTypes)
    throws MetadataException
  {
    if ((session == null) || (serverTypes == null)) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposNameOrServerTypes.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> getSoftwareServers(SessionContextInterface, List of serverTypes): " + Utils.toString(session) + "," + Utils.toString(serverTypes));
    }

    List outServers = _getSoftwareServers(session, null, serverTypes);

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< getSoftwareServers: " + Utils.toString(outServers));
    }

    return outServers;
  }

  /**
   * All three arguments are required. Unlike the two-argument overload, the caller-supplied
   * metadata server is used instead of one resolved from the session.
   */
  public List getSoftwareServers(SessionContextInterface session, List serverTypes, MetadataServerInterface metadataServer)
    throws MetadataException
  {
    if ((session == null) || (serverTypes == null) || (metadataServer == null))
    {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposNameOrServerTypes.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> getSoftwareServers(SessionContextInterface, MetadataServerInterface, List of serverTypes): " + Utils.toString(session) + "," + Utils.toString(metadataServer) + "," + Utils.toString(serverTypes));
    }

    List outServers = _getSoftwareServers(session, metadataServer, serverTypes);

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< getSoftwareServers: " + Utils.toString(outServers));
    }

    return outServers;
  }

  /**
   * When metadataServer is null it is resolved from the session. This happens before the size
   * check, so authentication takes place even for an empty type list. The three checked failures
   * are all reported with the same message naming "ServerContext". The thrown MetadataException
   * carries only the formatted message; the cause appears only in the error log.
   */
  private List _getSoftwareServers(SessionContextInterface session, MetadataServerInterface metadataServer, List serverTypes)
    throws MetadataException
  {
    List outServers;
    try
    {
      if (metadataServer == null) {
        metadataServer = getMetadataServerAuthenticatedWith(session);
      }
      // An empty type list returns a new empty list without searching.
      if (serverTypes.size() > 0) {
        String getServersTemplate = OMRTemplates.getGetServersTemplate();

        List serverContextSmartObjects = generalSearch(metadataServer, 
          0, getServersTemplate, 
          "ServerContext", null);

        outServers = getIQSoftwareServers(serverContextSmartObjects, serverTypes, session);
      }
      else
      {
        outServers = new ArrayList();
      }
    }
    catch (ServiceException e)
    {
      Object[] args = new Object[1];
      args[0] = "ServerContext";

      MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", args);

      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(formatter.toString(), e);
      }
      throw new MetadataException(formatter);
    }
    catch (MdException e) {
      Object[] args = new Object[1];
      args[0] = "ServerContext";

      MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", args);

      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(formatter.toString(), e);
      }
      throw new MetadataException(formatter);
    }
    catch (RemoteException e) {
      Object[] args = new Object[1];
      args[0] = "ServerContext";

      MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", args);

      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(formatter.toString(), e);
      }
      throw new MetadataException(formatter);
    }

    return outServers;
  }

  /**
   * Only the session is checked. reposName is used only in the debug message, and a null
   * schemaType is allowed; _getSchemas treats it as a request for the generic Schema type.
   */
  public List getSchemas(SessionContextInterface session, String reposName, Class schemaType)
    throws MetadataException
  {
    if (session == null) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposNameOrServerTypes.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> getSchemas(session, reposName, type): " + Utils.toString(session) + "," + Utils.toString(reposName) + "," + Utils.toString(schemaType));
    }

    if (_mdLogger.isInfoEnabled()) {
      _logger.info("API: getSchemas(session, reposName, type)");
    }

    List outSchemas = _getSchemas(session, schemaType, null);

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< getSchemas: " + Utils.toString(outSchemas));
    }

    return outSchemas;
  }

  /**
   * Maps the requested class to a repository type name. Null or any unlisted class falls back to
   * "DeployedDataPackage", and schemaType is reset to Schema.class so the factory receives the
   * generic type. SASOlapSchema and OlapSchema both query "OLAPSchema" but keep their own class
   * for conversion. Search results are unwrapped before OMAResourceFactory builds the schema
   * objects. On failure the log names the queried type, while the exception carries only the
   * cause.
   */
  private List _getSchemas(SessionContextInterface session, Class schemaType, MetadataServerInterface metadataServer)
    throws MetadataException
  {
    List outSchemas;
    String omrTypeToQueryFor = null;
    try
    {
      if (schemaType == null) {
        omrTypeToQueryFor = "DeployedDataPackage";
        schemaType = Schema.class;
      }
      else if (schemaType == Schema.class) {
        omrTypeToQueryFor = "DeployedDataPackage";
      }
      else if (schemaType == RelationalSchema.class) {
        omrTypeToQueryFor = "RelationalSchema";
      }
      else if (schemaType == DatabaseSchema.class) {
        omrTypeToQueryFor = "DatabaseSchema";
      }
      else if (schemaType == SASLibrary.class) {
        omrTypeToQueryFor = "SASLibrary";
      }
      else if ((schemaType == SASOlapSchema.class) || (schemaType == OlapSchema.class)) {
        omrTypeToQueryFor = "OLAPSchema";
      }
      else {
        omrTypeToQueryFor = "DeployedDataPackage";
        schemaType = Schema.class;
      }

      if (metadataServer == null) {
        metadataServer = getMetadataServerAuthenticatedWith(session);
      }

      List packages = generalSearch(metadataServer, 
        0, 
        null, 
        omrTypeToQueryFor, null);

      List omrSchemas = unwrapOMRSmartObjects(packages);

      outSchemas = OMAResourceFactory.getReposObjects(omrSchemas, schemaType, session, metadataServer);
    }
    catch (com.ralnoro.services.ServiceException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String[] args = { omrTypeToQueryFor };
        String errorMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", args);

        _logger.error(errorMsg, e);
      }
      throw new MetadataException(null, e);
    }
    catch (RemoteException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String[] args = { omrTypeToQueryFor };
        String errorMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt", args);

        _logger.error(errorMsg, e);
      }
      throw new MetadataException(null, e);
    }

    return outSchemas;
  }

  /**
   * Same as the repository-name overload, except that a caller-supplied metadata server is used.
   * If that server is null, it is resolved from the session inside _getSchemas.
   */
  public List getSchemas(SessionContextInterface session, Class schemaType, MetadataServerInterface metadataServer)
    throws MetadataException
  {
    if (session == null) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposNameOrServerTypes.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> getSchemas(session, type, metadataServer): " + Utils.toString(session) + "," + Utils.toString(schemaType) + "," + Utils.toString(metadataServer));
    }

    if (_mdLogger.isInfoEnabled()) {
      _logger.info("API: getSchemas(session, type, metadataServer)");
    }

    List outSchemas = _getSchemas(session, schemaType, metadataServer);

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< getSchemas: " + Utils.toString(outSchemas));
    }

    return outSchemas;
  }

  /**
   * Labels are compared with sameIgnoreCase, and the scan continues after the first hit so that a
   * second match can be detected. No match returns null. A second match throws MetadataException
   * with a single Reason built from the duplicate-schema key, the label and the repository name.
   * Null-session checks happen inside getSchemas.
   */
  public Schema getSchemaWithLabel(SessionContextInterface session, String reposName, Class schemaType, String schemaLabel)
    throws MetadataException
  {
    Schema outSchema = null;

    List schemas = getSchemas(session, reposName, schemaType);
    Iterator it = schemas.iterator();
    while (it.hasNext()) {
      Schema schema = (Schema)it.next();
      if (sameIgnoreCase(schema.getLabel(), schemaLabel))
      {
        if (outSchema != null) {
          String[] args = { schemaLabel, reposName };

          String msgKey = "IntelligentQueryMetadataService.DuplicateSchemaFound.fmt.txt";
          MessageFormatter errorMsg = getMessageFormatter(msgKey, args);

          Reason reason = new Reason(this, 6, 80, msgKey, args);

          MetadataException me = new MetadataException(errorMsg, Arrays.asList(new Reason[] { reason }));

          throw me;
        }
        outSchema = schema;
      }
    }
    return outSchema;
  }

  /**
   * The session is only validated; the lookup depends solely on the server and goes through the
   * cached private overload.
   */
  public ServerProperties getPropertiesForServer(SessionContextInterface session, SoftwareServer server)
    throws MetadataException
  {
    if ((session == null) || (server == null)) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrServer.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> getPropertiesForServer(session, server): " + Utils.toString(session) + "," + Utils.toString(server));
    }

    if (_mdLogger.isInfoEnabled()) {
      _logger.info("API: getPropertiesForServer");
    }

    ServerProperties outProperties = getPropertiesForServer(server);

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< getPropertiesForServer: " + Utils.toString(outProperties));
    }

    return outProperties;
  }

  /**
   * Linear scan using an exact, case-sensitive ID comparison that stops at the first match.
   * Results are not cached, and null is returned when no entry has that ID.
   */
  public ServerProperties getPropertiesForServer(SessionContextInterface session, String id)
    throws MetadataException
  {
    if ((session == null) || (id == null)) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrID.txt");

      throw new IllegalArgumentException(errorMsg);
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> getPropertiesForServer(session, id): " + Utils.toString(session) + "," + id);
    }

    if (_mdLogger.isInfoEnabled()) {
      _logger.info("API: getPropertiesForServer");
    }

    ServerProperties outProperties = null;

    Iterator itKeys = this._serverProperties.iterator();
    while ((itKeys.hasNext()) && (outProperties == null)) {
      ServerProperties sp = (ServerProperties)itKeys.next();

      if (sp.getID().equals(id)) {
        outProperties = sp;
      }

    }

    if ((outProperties == null) && (_mdLogger.isDebugEnabled())) {
      _logger.debug(" ServerProperties for id " + id + "does not exist");
    }

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< getPropertiesForServer: " + Utils.toString(outProperties));
    }

    return outProperties;
  }

  /**
   * Locking the synchronized map itself uses the same monitor as its own methods, so the get, scan
   * and put happen as one step and two threads cannot both scan for the same server. A match is
   * found through each entry's ServerIdentification.isPropertiesFor. Example: the first call for
   * server S scans and stores the result; a second call for an equal S returns it straight from
   * the map.
   */
  private ServerProperties getPropertiesForServer(SoftwareServer server)
    throws MetadataException
  {
    synchronized (this._cachedServersWithProperties)
    {
      ServerProperties outProperties = (ServerProperties)this._cachedServersWithProperties.get(server);

      if (outProperties == null)
      {
        Iterator itKeys = this._serverProperties.iterator();
        while ((itKeys.hasNext()) && (outProperties == null)) {
          ServerProperties sp = (ServerProperties)itKeys.next();
          ServerIdentification serverIdent = sp.getServerIdentification();
          if (serverIdent.isPropertiesFor(server)) {
            outProperties = sp;

            this._cachedServersWithProperties.put(server, outProperties);
          }
        }
      }
      return outProperties; }
    
  }

  /**
   * Asks the default discovery instance for a service matching a template built from the single
   * given interface class.
   */
  private Object findService(Class theClass)
    throws ServiceNotAvailableException, InitializationException, RemoteException, ServiceException
  {
    Object service = DiscoveryService.defaultInstance().findService(new ServiceTemplate(new Class[] { theClass }));

    return service;
  }

  /**
   * Probes writability by writing. It connects, creates a TextStore object, attempts update, and
   * then deletes the object. The result is true only if update succeeds; a ServiceException from
   * update means false, while a RemoteException anywhere becomes MetadataException.
   */
  public boolean isRepositoryWritable(SessionContextInterface session, String reposName)
    throws MetadataException
  {
    boolean isWritable = false;

    MetadataInterface smartObject = null;
    RepositoryInterface repository = null;

    if ((session == null) || (reposName == null)) {
      String errorMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposName.txt");

      throw new IllegalArgumentException(errorMsg);
    }
    if (_mdLogger.isDebugEnabled()) {
      _logger.debug(">> isRepositoryWritable(session, reposName): " + Utils.toString(session) + "," + reposName);
    }
    if (_mdLogger.isInfoEnabled()) {
      _logger.info("API: isRepositoryWritable");
    }

    try
    {
      repository = connectToRepos(session, reposName);

      // The new object is created in the repository identified by the base ID, after the prefix
      // described below is removed.
      String baseReposID = repository.getBase();

      String reposID = baseReposID;
      // 46 is the character code for '.'. Only the first dot splits the ID: "a.b.c" becomes "b.c",
      // and an ID without a dot is used unchanged.
      int idot = baseReposID.indexOf(46);
      if (idot != -1) {
        reposID = baseReposID.substring(idot + 1);
      }

      // The probe object's name comes from the runtime class name, so subclasses produce
      // differently named probes.
      String name = getClass().getName() + " isRW";
      String objectType = "TextStore";

      smartObject = repository.newMetadata(reposID, name, objectType);
    }
    catch (com.ralnoro.services.ServiceException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String[] args = { reposName };
        String errorMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", args);

        _logger.error(errorMsg, e);
      }
      throw new MetadataException(null, e);
    }
    catch (RemoteException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String[] args = { reposName };
        String errorMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", args);

        _logger.error(errorMsg, e);
      }
      throw new MetadataException(null, e);
    }

    // If newMetadata returns nothing there is nothing to write, so writability cannot be decided
    // and this is reported as an error.
    if (smartObject == null) {
      String[] args = { reposName };

      MessageFormatter errorMsg = getMessageFormatter("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", args);
      throw new MetadataException(errorMsg);
    }

    try {
      // Whether this repository write succeeds is what determines the result.
      smartObject.update();
      isWritable = true;
    }
    catch (com.ralnoro.services.ServiceException e)
    {
      // A failed write means the repository is not writable
    }
    catch (RemoteException e)
    {
      if (_logger.isEnabledFor(Level.ERROR)) {
        String[] args = { reposName };
        String errorMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt", args);

        _logger.error(errorMsg, e);
      }
      throw new MetadataException(null, e);
    }

    try
    {
      // Deletion runs whether or not the update succeeded. Its failures are swallowed, so a probe
      // object may remain in the repository.
      repository.deleteEntity(smartObject);
    }
    catch (com.ralnoro.services.ServiceException e)
    {
      // Failure to remove the test object is ignored
    }
    catch (RemoteException e)
    {
      // Failure to remove the test object is ignored
    }

    smartObject = null;

    if (_mdLogger.isDebugEnabled()) {
      _logger.debug("<< isRepositoryWritable: " + isWritable);
    }

    return isWritable;
  }
}
