package com.ralnoro.iquery;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.LocalWorkspace;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.Directory;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.services.connection.ConnectionFactory;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.services.user.UserIdentity;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a client program has before it calls the library: a metadata server (stand-in) with one
 * repository holding a workspace server (server context, logical server, server component) and a
 * SAS library with one table CLASS (NAME, SEX, AGE); a user signed in to that server with a
 * session; a folder "BIP Tree/Shared Data" to save maps in; and the workspace itself (stand-in,
 * H2), reachable under the logical server's name, where the library is assigned and the table
 * holds {@link #ROWS}.
 */
public final class TestRepository implements AutoCloseable
{
    public static final String DOMAIN = "DefaultAuth";
    public static final String SERVER_CONTEXT = "SASApp";
    public static final String LOGICAL_SERVER = "SASApp - Logical Workspace Server";
    public static final String LIBREF = "IQLIB";
    public static final String TABLE = "CLASS";
    /** The path of the library. */
    public static final String PATH = "/data/iq";
    public static final String[] COLUMNS = { "NAME", "SEX", "AGE" };
    /** The rows of the table: name, sex, age. */
    public static final Object[][] ROWS = { { "Alice", "F", 13.0 }, { "Bob", "M", 14.0 }, { "Carol", "F", 15.0 },
            { "Dan", "M", 12.0 } };
    /** Class identifier of an unpooled workspace logical server, as the project looks for it. */
    private static final String WORKSPACE_CLASS_ID = "440196d4-90f0-11d0-9f41-00a024bb830c";

    private final InformationService _informationService = new InformationService();
    private final MdServer _mdServer = new MdServer();
    private final MetadataServer _metadataServer;
    private final UserContext _user;
    private final SessionContext _session;
    private final LocalWorkspace _workspace;
    private final MdObjectStore _store;
    private final ServerContext _serverContext;
    private final LogicalServer _logicalServer;
    private final SASLibrary _library;
    private final PhysicalTable _table;
    private final FolderInterface _folder;

    public TestRepository() throws Exception
    {
        // The metadata server goes into an information service, which is then added to the default
        // discovery service so the library can find it.
        _metadataServer = new MetadataServer(_mdServer, "META", "localhost", 8561, DOMAIN, "sasdemo", "pw");
        _informationService.addServer(_metadataServer);
        // The default discovery service is shared by the whole JVM, so close removes the service
        // again.
        DiscoveryService.defaultInstance().addService(_informationService, null);
        // The first repository is Foundation, the one that the fixture's objects and the folder
        // are created in.
        RepositoryInterface repository = (RepositoryInterface) _metadataServer.getRepositories().get(0);
        _user = new UserContext("sasdemo");
        _user.addIdentity(new UserIdentity(DOMAIN, "sasdemo", "pw"));
        // The user's identity is in the same domain as the metadata server, and that server is set
        // as its authentication server before the session is made on the user.
        _user.setAuthServer(_metadataServer);
        _user.setAuthRepository(repository);
        _session = new SessionContext(_user);

        MdFactory f = _metadataServer.getFactory();
        String repos = _mdServer.getFoundationShortId();
        // All fixture objects go into this one store, and each updatedMetadataAll saves them
        // together.
        _store = f.createObjectStore(null, "fixture");
        _serverContext = (ServerContext) f.createComplexMetadataObject(_store, null, SERVER_CONTEXT, "ServerContext", repos);
        _logicalServer = (LogicalServer) f.createComplexMetadataObject(_store, null, LOGICAL_SERVER, "LogicalServer", repos);
        _logicalServer.setClassIdentifier(WORKSPACE_CLASS_ID);
        ServerComponent component = (ServerComponent) f.createComplexMetadataObject(_store, null,
                "SASApp - Workspace Server", "ServerComponent", repos);
        component.setClassIdentifier(WORKSPACE_CLASS_ID);
        component.setSoftwareVersion("9.1");
        // Server context, logical server and component are linked, so a search for the context's
        // servers finds the workspace component.
        _serverContext.getUsingComponents().add(_logicalServer);
        _logicalServer.getUsingComponents().add(component);

        _library = (SASLibrary) f.createComplexMetadataObject(_store, null, "IQ Library", "SASLibrary", repos);
        _library.setEngine("BASE");
        _library.setLibref(LIBREF);
        _library.setIsDBMSLibname(0);
        _serverContext.getDataPackages().add(_library);
        Directory dir = (Directory) f.createComplexMetadataObject(_store, null, "IQ Data", "Directory", repos);
        dir.setDirectoryName(PATH);
        _library.getUsingPackages().add(dir);
        // The table and its columns are added before the store is saved, so the saved metadata
        // already lists them.
        _table = addTable(TABLE);
        for (String name : COLUMNS) {
            // Only AGE is numeric. NAME and SEX are char columns.
            addColumn(_table, name, name.equals("AGE"));
        }
        _store.updatedMetadataAll();
        // The folder is created after the store is saved.
        _folder = repository.newRootFolder("BIP Tree").newSubfolder("Shared Data");

        _workspace = new LocalWorkspace("test");
        // The libref points at the library's path, the same path the Directory object records in
        // metadata.
        _workspace.DataService().AssignLibref(LIBREF, "", PATH, "");
        // The table is created on the workspace with the same columns and types as in metadata.
        StringBuilder sql = new StringBuilder("proc sql; create table " + LIBREF + "." + TABLE
                + " (NAME char(8), SEX char(1), AGE num);");
        // Each row becomes its own insert. The first one ends with values (…,'F',13.0), because
        // the age is appended as a Double.
        for (Object[] row : ROWS) {
            sql.append(" insert into ").append(LIBREF).append('.').append(TABLE)
                    .append(" values ('").append(row[0]).append("','").append(row[1]).append("',").append(row[2]).append(");");
        }
        _workspace.LanguageService().Submit(sql.append(" quit;").toString());
        // the set-up's log is read off, so the log holds only what the library submits
        _workspace.LanguageService().FlushLogLines(Integer.MAX_VALUE, new CarriageControlSeqHolder(),
                new LineTypeSeqHolder(), new StringSeqHolder());
        // The workspace is registered last, after its library and table exist, under the logical
        // server's name that the metadata names.
        ConnectionFactory.registerServer(LOGICAL_SERVER, _workspace);
    }

    public SessionContext session()
    {
        return _session;
    }

    public UserContext user()
    {
        return _user;
    }

    public MetadataServer metadataServer()
    {
        return _metadataServer;
    }

    public MdServer mdServer()
    {
        return _mdServer;
    }

    /** The repository (Foundation). */
    public RepositoryInterface repository()
    {
        return (RepositoryInterface) _metadataServer.getRepositories().get(0);
    }

    /** The folder BIP Tree/Shared Data. */
    public FolderInterface folder()
    {
        return _folder;
    }

    public ServerContext serverContext()
    {
        return _serverContext;
    }

    public LogicalServer logicalServer()
    {
        return _logicalServer;
    }

    public SASLibrary library()
    {
        return _library;
    }

    public PhysicalTable table()
    {
        return _table;
    }

    public LocalWorkspace workspace()
    {
        return _workspace;
    }

    /** The store the fixture's objects were made in, to add more and save them. */
    public MdObjectStore store()
    {
        return _store;
    }

    /**
     * A new, unsaved information map over the table, with one data item for each column (labels
     * Name, Sex, Age), through the library's public API.
     */
    public InformationMap newClassMap(IntelligentQueryMetadataServiceInterface service) throws Exception
    {
        return newMap(service, TABLE);
    }

    /**
     * Makes a table of the library, in metadata and on the workspace, whose last column is numeric
     * and the others char(8), holding rows given as SQL values, and returns a new, unsaved
     * information map over it with one data item for each column.
     */
    public InformationMap newTableMap(String name, String[] columns, String values) throws Exception
    {
        PhysicalTable table = addTable(name);
        // For columns {"K","V"} and values "('a',1),('b',2)" the code submitted is "proc sql;
        // create table IQLIB.name (K char(8), V num); insert into IQLIB.name values
        // ('a',1),('b',2); quit;".
        StringBuilder sql = new StringBuilder("proc sql; create table " + LIBREF + "." + name + " (");
        for (int i = 0; i < columns.length; i++) {
            addColumn(table, columns[i], i == columns.length - 1);
            sql.append(i > 0 ? ", " : "").append(columns[i]).append(i == columns.length - 1 ? " num" : " char(8)");
        }
        _store.updatedMetadataAll();
        // The metadata is saved before the table is created on the workspace.
        _workspace.LanguageService().Submit(sql + "); insert into " + LIBREF + "." + name + " values " + values + "; quit;");
        return newMap(IntelligentQueryMetadataServiceFactory.newService(), name);
    }

    private InformationMap newMap(IntelligentQueryMetadataServiceInterface service, String tableName) throws Exception
    {
        RelationalServer server = (RelationalServer) service.getSoftwareServers(_session, List.of(RelationalServer.class)).get(0);
        com.ralnoro.iquery.metadata.physical.SASLibrary library = (com.ralnoro.iquery.metadata.physical.SASLibrary) service
                .getSchemas(_session, "Foundation", com.ralnoro.iquery.metadata.physical.SASLibrary.class).get(0);
        InformationMap map = InformationMapFactory.getInstance().newInformationMap(_session, service);
        com.ralnoro.iquery.metadata.physical.Table table = null;
        // The table whose name matches is kept. If several match, the last one wins.
        for (com.ralnoro.iquery.metadata.physical.Table t : library.getAccessibleTables()) {
            table = tableName.equals(t.getSasName()) ? t : table;
        }
        DataSourceTable source = map.newDataSourceTable(server, library, table);
        map.addDataSource(source);
        for (Object item : map.newDataItems(source)) {
            map.addBusinessItem((BusinessItem) item);
        }
        return map;
    }

    /** Adds a table, without columns yet, to the library in metadata; saved with the store. */
    public PhysicalTable addTable(String name) throws Exception
    {
        PhysicalTable t = (PhysicalTable) _metadataServer.getFactory().createComplexMetadataObject(_store, null, name,
                "PhysicalTable", _mdServer.getFoundationShortId());
        t.setSASTableName(name);
        t.setTableName(name);
        _library.getTables().add(t);
        return t;
    }

    /** Adds a column of length 8 (numeric or char) to a table in metadata; saved with the store. */
    public void addColumn(PhysicalTable table, String name, boolean numeric) throws Exception
    {
        Column c = (Column) _metadataServer.getFactory().createComplexMetadataObject(_store, null, name, "Column",
                _mdServer.getFoundationShortId());
        c.setSASColumnName(name);
        c.setColumnName(name);
        // The numeric flag also decides the column type code. Both kinds get length 8.
        c.setSASColumnType(numeric ? "N" : "C");
        c.setColumnType(numeric ? "6" : "12");
        c.setSASColumnLength(8);
        c.setColumnLength(8);
        table.getColumns().add(c);
    }

    /** The i-th data item of a map (of {@link #newClassMap}: 0 Name, 1 Sex, 2 Age). */
    public static DataItem item(InformationMap map, int i) throws Exception
    {
        return map.getObjects(false, DataItem.class).get(i);
    }

    /** A selection of some of the map's data items, by index, each in the COLUMN role. */
    public static DataSelection select(InformationMap map, int... items) throws Exception
    {
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        for (int i : items) {
            query.addResultItem(item(map, i), Role.COLUMN);
        }
        return query;
    }

    /** A filter added to the map: a data item compared with a constant of the given type. */
    public static FilterItem filter(InformationMap map, DataItem item, ComparisonOperator operator, String value, int type)
            throws Exception
    {
        SimpleConditionalExpression_Comparison comparison = new SimpleConditionalExpression_Comparison();
        comparison.setLeftExpression(item);
        comparison.setComparisonOperator(operator);
        comparison.setRightExpression(new ConstantExpression(value, type));
        FilterItem filter = map.newFilterItem();
        filter.setExpression(comparison);
        map.addBusinessItem(filter);
        return filter;
    }

    /** A new data item, added to the map, that is its numerator's fraction of a total. */
    public static DataItem newShare(InformationMap map, DataItem numerator, int denominatorType, DataItem denominator) throws Exception
    {
        FractionOfTotalExpression fraction = new FractionOfTotalExpression();
        fraction.setNumerator(numerator);
        fraction.setDenominatorType(denominatorType);
        fraction.setDenominator(denominator);
        DataItem share = map.newDataItem();
        share.setExpression(fraction);
        share.setLabel("Share");
        map.addBusinessItem(share);
        return share;
    }

    /** Sets the aggregation of a data item to the function of an id among those it supports. */
    public static void aggregate(DataItem item, FunctionNameID id) throws Exception
    {
        // An id the item does not support leaves the aggregation unchanged. If several functions
        // match, the last one wins.
        for (Object f : item.getSupportedAggregationTypesList()) {
            if (((Function) f).getFunctionNameID() == id) {
                item.setAggregationType((Function) f);
            }
        }
    }

    /** Runs a query through a query connector and reads its rows, in order, as "column 1,column 2,...". */
    public static List<String> rows(DataSelection query) throws Exception
    {
        return read(new QueryConnector().retrieveQueryResultMap(List.of(query)).get(query.getID()), false);
    }

    /** The rows of a query as {@link #rows(DataSelection)}, sorted, for queries whose row order is not defined. */
    public static List<String> sortedRows(DataSelection query) throws Exception
    {
        return read(new QueryConnector().retrieveQueryResultMap(List.of(query)).get(query.getID()), true);
    }

    /** The rows of a result, sorted, as "column 1,column 2,...". */
    public static List<String> sortedRows(ResultSetInterface result) throws Exception
    {
        return read(result, true);
    }

    private static List<String> read(ResultSetInterface result, boolean sorted) throws Exception
    {
        ResultSet rs = (ResultSet) result.getResultSet();
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // Char values are padded to their length, hence the trim. A SQL NULL reads as
                // "null", and numbers read as, for example, "13.0".
                row.append(i > 1 ? "," : "").append(String.valueOf(rs.getObject(i)).trim());
            }
            rows.add(row.toString());
        }
        if (sorted) {
            // The sort is by string, so "10" comes before "9".
            Collections.sort(rows);
        }
        return rows;
    }

    @Override
    public void close() throws Exception
    {
        // Registering null frees the logical server's name for the next repository.
        ConnectionFactory.registerServer(LOGICAL_SERVER, null);
        DiscoveryService.defaultInstance().removeService(_informationService);
        _workspace.Kill(0);
    }
}
