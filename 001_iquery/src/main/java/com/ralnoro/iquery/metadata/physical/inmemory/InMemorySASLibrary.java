/*
 * Models a SAS library defined at runtime: a libref (the label), path, engine, options, a
 * preassigned flag, one workspace server and a list of tables. It builds LIBNAME statements from
 * those values and writes them to XML attributes and a "Tables" related list, then reads them
 * back. Tables come from the explicit list, or, when usePlatformServices is set, from the shared
 * InMemoryFactory, which needs the session context and workspace server set first. The first
 * getAccessibleTables call with platform services replaces the list and marks it current, after
 * which table lookups and label listings read that list instead of the back end.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.LibraryResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * In-memory implementation of <code>SASLibrary</code> for libraries defined at runtime.
 */

public class InMemorySASLibrary extends InMemoryResourceImpl implements SASLibrary, LibraryResource {
    /**
     * Shared factory, consulted only on the platform-services paths for table lists, single
     * tables, data set names and validation.
     */
    InMemoryFactory _factory = InMemoryFactory.getInstance();
    private String _engine;
    private String _path;
    private String _options;
    private boolean _isPreassigned;
    /**
     * Set to true only by getAccessibleTables and never cleared in this class, so the back-end
     * table list is fetched at most once per instance.
     */
    private boolean _hasCurrentListOfTables = false;
    private boolean _usePlatformServices = false;
    private List<InMemoryTable> _tables = new ArrayList<InMemoryTable>();

    private SASWorkspaceServer _server;

    private SessionContextInterface _session;
    private IntelligentQueryMetadataServiceInterface _service;

    /**
     * Fields left null here are reported as "" by getEngine, getPath and getOptions.
     */
    public InMemorySASLibrary() {
        _engine = null;
        _path = null;
        _options = null;
    }

    /**
     * The copy gets a new list holding the same table objects; the session, service and
     * table-fetch flag are not copied, so the copy starts with null session and service and will
     * fetch tables again.
     */
    public InMemorySASLibrary(InMemorySASLibrary lib) {
        super(lib);
        _engine = lib._engine;
        _path = lib._path;
        _options = lib._options;
        _isPreassigned = lib._isPreassigned;
        _server = lib._server;
        _usePlatformServices = lib._usePlatformServices;
        _tables.addAll(lib._tables);
    }

    /**
     * Note the argument order: path comes before engine.
     */
    public InMemorySASLibrary(String libref, String path, String engine, String options) {
        setLabel(libref);
        _engine = engine;
        _path = path;
        _options = options;
    }

    @Override
    protected String getDefinitionElementName() {
        return "InMemoryLibrary";
    }

    @Override
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeExternalReference(thisElement, writingContext);
        // Boolean.getBoolean reads a system property and is true only when it equals "true"
        // ignoring case; when the property is absent, the model version is raised to 9.3.
        boolean suppressVersion93 = Boolean.getBoolean("SASQueryServices.suppressVersion93");
        if (!suppressVersion93) {
            writingContext.adjustModelVersion(ModelVersion.VERSION_93);
        }
        // Blank or whitespace-only values are passed as null, so a path of "  " is handled the
        // same as no path.
        setAttr(thisElement, "location", (_path == null || _path.trim().length() == 0) ? null : _path);
        setAttr(thisElement, "engine", (_engine == null || _engine.trim().length() == 0) ? null : _engine);
        setAttr(thisElement, "options", (_options == null || _options.trim().length() == 0) ? null : _options);
        // The default false here matches the default given to consumeBooleanAttr when the element
        // is read back.
        setBooleanAttr(thisElement, "preassigned", _isPreassigned, false);
        setBooleanAttr(thisElement, "usePlatformServices", _usePlatformServices, false);
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        // Keys mirror those written in writeExternalReference; a change to one side needs the same
        // change to the other.
        _path = attrsProvider.consumeAttr("location");
        _engine = attrsProvider.consumeAttr("engine");
        _options = attrsProvider.consumeAttr("options");
        _isPreassigned = attrsProvider.consumeBooleanAttr("preassigned", false);
        _usePlatformServices = attrsProvider.consumeBooleanAttr("usePlatformServices", false);
    }

    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // Read tables are appended to any already in the list rather than replacing them, and the
        // loop below then sets the back-link on every table in the list.
        _tables.addAll(rilsHolder.consumeObjects("Tables", InMemoryTable.class));
        // Set the accessing library in the tables so the unresolved properties can be set
        for (InMemoryTable table : _tables) {
            table.setAccessingSASLibraryWhenUnresolved(this);
        }
    }

    public String getLibref() throws MetadataException {
        return getLabel();
    }

    public String getEngine() throws MetadataException {
        // A null engine is reported as "", so callers such as getLibnameStatement never see null.
        String engine = (_engine != null) ? _engine : "";
        return (engine);
    }

    public boolean isPreassigned() throws MetadataException {
        return _isPreassigned;
    }

    /**
     * Get a LIBNAME statement which could be used to assign this library. The statement will be generated using the library
     * name, engine, path, and options. If the library is preassigned, e.g. has _isPreassigned set to true it will return an
     * empty string.
     * 
     * @return A libname statement
     * @throws MetadataException
     */
    public String getLibnameStatement() throws MetadataException {
        return getLibnameStatement(false);
    }

    /**
     * Get a libname statement which can be used to assign this library. If ignorePreassigned is true the preassigned value
     * will be ignored and the libname statement will always be returned.
     * 
     * @param ignorePreassigned
     * @return A libname statement
     * @throws MetadataException
     */
    public String getLibnameStatement(boolean ignorePreassigned) throws MetadataException {
        return getLibnameStatement(ignorePreassigned, false);
    }

    /**
     * Get a libname statment which can be used to assign this library.
     * 
     * @param ignorePreassigned If true the preassigned value will be ignored and the libname statement will always be generated.
     *            If false and the library is preassigned an empty string will be returned.
     * @param createAsReadonly If true the generated statement will make the library readonly.
     * @return A libname statement assigning this library.
     * @throws MetadataException
     */
    public String getLibnameStatement(boolean ignorePreassigned, boolean createAsReadonly) throws MetadataException {
        StringBuilder returnValue;
        // Example: a preassigned library with ignorePreassigned false returns "" even when a path
        // and engine are set.
        if (_isPreassigned && !ignorePreassigned) {
            returnValue = new StringBuilder();
        } else {
            // Example: label "mylib", engine "V9", path "/data", no options and createAsReadonly
            // false gives "LIBNAME mylib V9 '/data' ;". With createAsReadonly true it gives
            // "LIBNAME mylib V9 '/data'  ACCESS=READONLY;".
            returnValue = new StringBuilder();

            returnValue.append("LIBNAME ");

            String label = getLabel();
            // The label can be null after setLabel(null), and in that case it is skipped.
            if (label != null) {
                returnValue.append(getLabel() + " ");
            }

            // getEngine returns "" rather than null, so this branch always appends, and an empty
            // engine leaves an extra space.
            String engine = getEngine();
            if (engine != null) {
                returnValue.append(getEngine() + " ");
            }

            String path = getPath();
            // An empty path is left out entirely, including its quotes.
            if (path != null && path.length() > 0) {
                returnValue.append("'" + path + "' ");
            }

            String options = getOptions();
            // getOptions returns "" rather than null, so this branch always runs, and empty
            // options add nothing.
            if (options != null) {
                returnValue.append(options);
            }
            returnValue.append(createAsReadonly ? " ACCESS=READONLY;" : ";");
        }
        return returnValue.toString();
    }

    public String getConnectStatementForExplicitPassThru(String connectionName) throws MetadataException {
        // Always throws, because explicit pass-through connections are not offered for this
        // library type.
        throw new UnsupportedOperationException(
                IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.ConnectToStatement.txt"));
    }

    public List<SoftwareServer> getSoftwareServers() {
        // Returns at most one server, and both results are immutable collections, so callers
        // cannot add to them.
        List<SoftwareServer> servers = (_server == null) ? Collections.<SoftwareServer> emptyList() : Collections
                .singletonList((SoftwareServer) _server);
        return servers;
    }

    public List<InMemoryTable> getTables() throws MetadataException {
        // Returns the live list, so changes made by the caller alter this library;
        // getAccessibleTables returns a copy instead.
        return _tables;
    }

    public List<Table> getAccessibleTables() throws MetadataException {
        // When platform services are used, the current list of tables is fetched once from the server and replaces
        // the _tables list; otherwise the explicitly added tables are returned.
        if (usePlatformServices() && !_hasCurrentListOfTables) {
            // Requires the session context and workspace server to be set already; the factory
            // result replaces every explicitly added table.
            List<InMemoryTable> inMemoryTables = _factory.newTables(getSessionContext(), getSASWorkspaceServer(), this);
            _tables = inMemoryTables;
            _hasCurrentListOfTables = true;
        }
        // The copy keeps callers from changing _tables and widens the element type to Table.
        List<Table> tables = new ArrayList<Table>(_tables);
        return tables;
    }

    public List<Table> getContainedTables() throws MetadataException {
        return getAccessibleTables();
    }

    public Table getTableWithLabel(String tableLabel) throws MetadataException {
        Table outTable = null;
        if (usePlatformServices() && !_hasCurrentListOfTables) {
            // if the table is defined from platform services, get directly from the back-end
            InMemoryTable inMemoryTable = _factory.newTable(getSessionContext(), getSASWorkspaceServer(), this, tableLabel);
            outTable = inMemoryTable;
        } else {
            for (Table table : _tables) {
                // A second match under case-insensitive comparison throws a duplicate-table
                // MetadataException, so for example "Cars" and "CARS" together make the lookup
                // fail; with no match the result is null.
                if (sameIgnoreCase(table.getLabel(), tableLabel)) {
                    if (outTable != null) {
                        Object[] args = { tableLabel, this };
                        String msgKey = "OMARelationalSchema.DuplicateTableFound.fmt.txt";
                        MessageFormatter errorMsg = getMessageFormatter(msgKey, args);
                        Reason reason = new Reason(this, 6, 80, msgKey, args);
                        MetadataException me = new MetadataException(errorMsg, Arrays.asList(reason));
                        throw me;
                    }
                    outTable = table;
                }
            }
        }
        return outTable;
    }

    public void setTables(List<InMemoryTable> tables) {
        // Replaces the list by reference without touching the fetch flag, so with platform
        // services on and nothing fetched yet, the next getAccessibleTables call overwrites it.
        this._tables = tables;
    }

    /**
     * Only the first SASWorkspaceServer in the list is kept and other entries are ignored; a null
     * list or one with no server leaves the current server unchanged.
     */
    public void setSoftwareServers(List servers) {
        if (servers != null) {
            for (Object obj : servers) {
                if (obj instanceof SASWorkspaceServer) {
                    setSASWorkspaceServer((SASWorkspaceServer) obj);
                    break;
                }
            }
        }
    }

    public SASWorkspaceServer getSASWorkspaceServer() {
        return _server;
    }

    public void setSASWorkspaceServer(SASWorkspaceServer server) {
        _server = server;
    }

    public String getPath() {
        String path = (_path != null) ? _path : "";
        return (path);
    }

    public String getOptions() {
        String options = (_options != null) ? _options : "";
        return (options);
    }

    public void setIsPreassigned(boolean flag) {
        _isPreassigned = flag;
    }

    /**
     * If the usePlatformServices flag is set, schema calls will be made to the platform installed sas server, otherwise the
     * underlying tables will be used.
     * @return true if calls should be made to the platform installed sas server
     */
    public boolean usePlatformServices() {
        return _usePlatformServices;
    }

    /**
     * If the usePlatformServices flag is set, schema calls will be made to the platform installed sas server, otherwise the
     * underlying tables will be used.
     * @param usePlatformServices
     */
    public void setUsePlatformServices(boolean usePlatformServices) {
        _usePlatformServices = usePlatformServices;
    }

    // Methods from AbstractModelRepositoryResource

    @SuppressWarnings("unused")
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List addIntoThis) {
        // nothing to do
    }

    @SuppressWarnings("unused")
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List addIntoThis) {
        // nothing to do
    }

    /**
     * Only server and table references are swapped; other object types are ignored.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        if (oldObject instanceof SASWorkspaceServer) {
            _server = (SASWorkspaceServer) newObject;
        } else if (oldObject instanceof Table) {
            replaceInList(_tables, oldObject, newObject);
        }
    }

    public String getDBMSHost() throws MetadataException {
        // Host and port have no meaning for this library type, so both accessors always throw.
        throw new UnsupportedOperationException();
    }

    public String getDBMSPort() throws MetadataException {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        return getMessage("Type.SASLibrary.txt");
    }

    /**
     * A no-op; child tables are added through setTables or read from the "Tables" related list.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // Ignores the type and returns the live explicit list without asking the platform.
        return _tables;
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _server;
    }

    public String getSearchString() throws MetadataException {
        // Example: label "mylib" gives "*[@Name='mylib'][" followed by the server's used-by string
        // for the Library type and "]". This requires a non-null server whose class implements
        // ResourceRelationshipInterface.
        StringBuilder search = new StringBuilder("*[@Name='");
        search.append(getLabel());
        search.append("'][");
        ResourceRelationshipInterface parent = (ResourceRelationshipInterface) _server;
        ExternalResourceType ctype = getResourceType();
        search.append(parent.getUsedBySearchString(ctype));
        search.append("]");
        return (search.toString());
    }

    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
        ResourceRelationshipInterface parent = (ResourceRelationshipInterface) _server;
        ExternalResourceType type = getResourceType();
        String associationName = usingType.getAssociationToTypeName(type);
        StringBuilder search = new StringBuilder(associationName);
        search.append("/*[@Name='").append(getLabel()).append("']/").append(parent.getUsedBySearchString(type));
        return (search.toString());
    }

    /**
     * Both unresolved-state setters are no-ops, because this library keeps no state from them.
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
    }

    @Override
    public AbstractModelRepositoryResource getConstrainingResource() throws MetadataException {
        // Has no constraining resource; the relationship name below is returned without one.
        return null;
    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "SASLibraries";
    }

    public void setAccessingServerWhenUnresolved(SASWorkspaceServer server) {
        // Shares the field used by setSASWorkspaceServer, so both setters replace the same single
        // server.
        _server = server;
    }

    public SASWorkspaceServer getAccessingServerWhenUnresolved() {
        return _server;
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Library;
    }

    public SessionContextInterface getSessionContext() {
        return _session;
    }

    public void setSessionContext(SessionContextInterface session) {
        this._session = session;
    }

    public IntelligentQueryMetadataServiceInterface getService() {
        return _service;
    }

    public void setService(IntelligentQueryMetadataServiceInterface service) {
        _service = service;
    }

    public List<String> getTableLabels() throws MetadataException {
        List<String> tableLabels;

        // Before the full list is fetched, names are read from the back end on each call and not
        // cached; afterwards they come from the cached tables.
        if (usePlatformServices() && !_hasCurrentListOfTables) {
            tableLabels = _factory.getDataSetNames(getSessionContext(), getSASWorkspaceServer(), this);
        } else {
            tableLabels = new ArrayList<String>();

            for (Table table : _tables) {
                tableLabels.add(table.getLabel());
            }
        }

        return tableLabels;
    }

    public void validate() throws MetadataException {
        SASWorkspaceServer workspaceServer = getSASWorkspaceServer();
        SessionContextInterface sessionContext = getSessionContext();
        // Libraries that do not use platform services are rejected before the factory is called;
        // the server and session read above may still be null when passed on.
        if (!_usePlatformServices) {
            String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.ValidateNonPfsLibrary.txt");
            MetadataException me = new MetadataException(msg);
            throw me;
        }

        _factory.validate(sessionContext, workspaceServer, this);
    }
}
