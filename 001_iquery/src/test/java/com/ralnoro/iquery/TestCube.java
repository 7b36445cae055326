/*
 * Builds a test fixture: a TestRepository plus an OLAP server whose cube SALES is filled from
 * FACTS and then described in the same metadata store. The metadata holds the logical server, its
 * component and connection, the schema, and the cube with its dimensions, hierarchies, levels and
 * measures. The server is registered with ConnectionFactory under the logical server's name only
 * after the metadata is saved. Static helpers build an information map on a cube, pick its data
 * items by label, place a row item and a measure in a selection, and run the selection through
 * QueryConnector to an OLAP data set. PerTest gives each JUnit test its own fixture and closes it
 * afterwards.
 */
package com.ralnoro.iquery;

import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iom.SASMDX.OLAPServer;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.Measure;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.services.connection.ConnectionFactory;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * {@link TestRepository} plus an OLAP server (stand-in) in the same server context, reachable
 * under its logical server's name, holding the cube SALES of schema {@link #SCHEMA}:
 * Geography (Country, City), Time (Year, a time dimension) and the measure Sales with the leaf
 * values of {@link #FACTS}. The cube is described in metadata as the project looks it up.
 */
public final class TestCube implements AutoCloseable
{
    public static final String LOGICAL_SERVER = "SASApp - Logical OLAP Server";
    public static final String SCHEMA = "SASApp - OLAP Schema";
    public static final String CUBE = "SALES";
    /** Leaf cells: country, city, year, sales. */
    public static final Object[][] FACTS = { { "USA", "Boston", "2023", 10.0 }, { "USA", "Boston", "2024", 20.0 },
            { "USA", "Austin", "2024", 5.0 }, { "Canada", "Toronto", "2023", 7.0 } };
    /**
     * Set as the class identifier of both the logical server and its server component in
     * describe().
     */
    private static final String OLAP_CLASS_ID = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";

    private final TestRepository _repo;
    private final OLAPServer _server = new OLAPServer();
    private final CubeModel _cube;
    /**
     * Assigned by describe() and read by describe(CubeModel), so the public describe(CubeModel)
     * works only after the constructor has run.
     */
    private OLAPSchema _schema;

    public TestCube() throws Exception
    {
        _repo = new TestRepository();
        // The cube model is filled before describe() runs, because describe reads its dimensions,
        // hierarchies, levels and measures.
        _cube = _server.addCube(SCHEMA, CUBE);
        _cube.setDrillThroughEnabled(true);
        // Geography gets one hierarchy with Country above City, so a city member is always added
        // under its country member.
        CubeModel.Hierarchy geo = _cube.addDimension("Geography").addHierarchy("Geography", "Country", "City");
        CubeModel.Dimension timeDim = _cube.addDimension("Time");
        timeDim.setType(CubeModel.TIME_DIMENSION);
        CubeModel.Hierarchy time = timeDim.addHierarchy("Time", "Year");
        ((CubeModel.Level) time.getLevels()[1]).setType(32);
        CubeModel.Measure sales = _cube.addMeasure("Sales");
        // Each fact row looks up its members by unique name before adding them, so repeated names
        // reuse one member. For example, the second row finds the existing USA member and its
        // Boston child, adds only the new year member, and sets a value.
        for (Object[] f : FACTS) {
            // find gives null for a member that does not exist yet, and the next line then adds it
            // at the top of the hierarchy.
            CubeModel.Member country = (CubeModel.Member) _cube.find("[Geography].[All Geography].[" + f[0] + "]");
            country = country != null ? country : geo.addMember(null, (String) f[0]);
            CubeModel.Member city = (CubeModel.Member) _cube.find(country.getUniqueName() + ".[" + f[1] + "]");
            city = city != null ? city : geo.addMember(country, (String) f[1]);
            CubeModel.Member year = (CubeModel.Member) _cube.find("[Time].[All Time].[" + f[2] + "]");
            year = year != null ? year : time.addMember(null, (String) f[2]);
            // Only leaf cells at city and year get values here; no totals are set.
            _cube.setValue(sales, (Double) f[3], city, year);
        }
        describe();
        // Registration comes last, after the cube and its metadata are complete.
        ConnectionFactory.registerServer(LOGICAL_SERVER, _server);
    }

    /** Writes the OLAP server, its schema and the cube into the metadata repository. */
    private void describe() throws Exception
    {
        // Each object is created in the repository's store and cast to the metadata type named by
        // the second argument.
        LogicalServer ls = (LogicalServer) create(LOGICAL_SERVER, "LogicalServer");
        ls.setClassIdentifier(OLAP_CLASS_ID);
        ServerComponent component = (ServerComponent) create("SASApp - OLAP Server", "ServerComponent");
        component.setClassIdentifier(OLAP_CLASS_ID);
        component.setSoftwareVersion("9.1");
        TCPIPConnection connection = (TCPIPConnection) create("Connection: SASApp - OLAP Server", "TCPIPConnection");
        connection.setHostName("localhost");
        connection.setPort(5451);
        connection.setCommunicationProtocol("TCP");
        connection.setApplicationProtocol("Bridge");
        component.getSourceConnections().add(connection);
        ls.getUsingComponents().add(component);
        // The OLAP logical server joins the server context made by TestRepository, so one context
        // leads to both the workspace and the OLAP server.
        _repo.serverContext().getUsingComponents().add(ls);

        _schema = (OLAPSchema) create(SCHEMA, "OLAPSchema");
        _repo.serverContext().getDataPackages().add(_schema);
        // This call needs _schema, which is set just above.
        describe(_cube);
    }

    /** Writes a cube of the OLAP server (its dimensions, levels and measures) into schema {@link #SCHEMA}. */
    public void describe(CubeModel model) throws Exception
    {
        // Each call adds a new Cube to the schema. A test can change cube() and call this again to
        // describe another cube.
        Cube cube = (Cube) create(model.getName(), "Cube");
        cube.setCubeName(model.getName());
        _schema.getCubes().add(cube);
        for (DimensionInterface d : model.getDimensions()) {
            Dimension dim = (Dimension) create(d.getName(), "Dimension");
            dim.setUniqueName(d.getUniqueName());
            // The dimension type becomes MEASURES for the measure dimension, TIME for a time
            // dimension, and STANDARD for any other.
            dim.setDimensionType(d.getType() == CubeModel.MEASURE_DIMENSION ? "MEASURES"
                    : d.getType() == CubeModel.TIME_DIMENSION ? "TIME" : "STANDARD");
            cube.getDimensions().add(dim);
            // The measure dimension gets no hierarchies. Each of the model's measures is linked to
            // both the dimension and the cube, always with the statistic SUM.
            if (d.getType() == CubeModel.MEASURE_DIMENSION) {
                for (MeasureInterface m : model.getMeasures()) {
                    Measure measure = (Measure) create(m.getName(), "Measure");
                    measure.setUniqueName(m.getUniqueName());
                    measure.setStatistic("SUM");
                    dim.getAssociation("Measures").add(measure);
                    cube.getMeasures().add(measure);
                }
                continue;
            }
            for (HierarchyInterface h : d.getHierarchies()) {
                Hierarchy hier = (Hierarchy) create(h.getName(), "Hierarchy");
                hier.setUniqueName(h.getUniqueName());
                // Both the all member and the default member are the hierarchy's top member.
                hier.setAllMember(h.getTopMember().getUniqueName());
                hier.setDefaultMember(h.getTopMember().getUniqueName());
                dim.getHierarchies().add(hier);
                for (LevelInterface l : h.getLevels()) {
                    // Levels of the all type are skipped, so Geography is described by its Country
                    // and City levels only.
                    if (l.getType() == LevelInterface.ALL_LEVEL_TYPE)
                        continue;
                    Level level = (Level) create(l.getName(), "Level");
                    level.setUniqueName(l.getUniqueName());
                    // The cardinality is filled with the level's depth, not with a member count.
                    level.setCardinality(l.getDepth());
                    // Each level is listed under both its dimension and its hierarchy.
                    dim.getLevels().add(level);
                    hier.getLevels().add(level);
                }
            }
        }
        // Saves every object created in the store so far, including those made before this call.
        _repo.store().updatedMetadataAll();
    }

    private CMetadata create(String name, String type) throws Exception
    {
        CMetadata obj = _repo.metadataServer().getFactory().createComplexMetadataObject(_repo.store(), null, name,
                type, _repo.mdServer().getFoundationShortId());
        // The description is set to the object's name.
        obj.setDesc(name);
        return obj;
    }

    /** A new information map on the cube with a data item for each hierarchy and measure. */
    public InformationMap newMap() throws Exception
    {
        return newMap(CUBE);
    }

    /** A new information map on the named cube of schema {@link #SCHEMA}, as {@link #newMap()}. */
    public InformationMap newMap(String cubeName) throws Exception
    {
        IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
        InformationMap map = InformationMapFactory.getInstance().newInformationMap(_repo.session(), service);
        // The data source is found by server context, schema and cube name, so it resolves through
        // the metadata written by describe.
        DataSourceCube source = map.newDataSourceCube(TestRepository.SERVER_CONTEXT, SCHEMA, cubeName);
        map.addDataSource(source);
        for (Object item : map.newDataItems(source))
            map.addBusinessItem((DataItem) item);
        return map;
    }

    /** The data item of a model with the given label. */
    public static DataItem item(BusinessModel model, String label) throws Exception
    {
        // The first data item with the given label wins; a label that matches nothing ends in the
        // error below.
        for (Object o : model.getObjects(false, DataItem.class))
            if (label.equals(((DataItem) o).getLabel()))
                return (DataItem) o;
        // The message lists the model's data items, so a wrong label can be seen in the test
        // output.
        throw new AssertionError("no data item " + label + " in " + model.getObjects(false, DataItem.class));
    }

    /** A selection of the map: the rows item on ROW, the measure on COLUMN. */
    public static DataSelection select(InformationMap map, String rows, String measure) throws Exception
    {
        DataSelection ds = DataSelectionFactory.newDataSelection(map);
        // Both picks become references inside the selection and are added to it as business items
        // before they get their roles.
        DataItem row = ds.newDataItemReference(item(map, rows));
        DataItem column = ds.newDataItemReference(item(map, measure));
        ds.addBusinessItem(row);
        ds.addBusinessItem(column);
        ds.addResultItem(row, Role.ROW);
        ds.addResultItem(column, Role.COLUMN);
        return ds;
    }

    /** Runs a selection through a query connector; the OLAP data set of its result. */
    public static OLAPDataSetInterface run(DataSelection ds) throws Exception
    {
        // The connector's result map is keyed by selection ID, so the selection's own ID picks its
        // result.
        ResultSetInterface rs = new QueryConnector().retrieveQueryResultMap(Collections.singletonList(ds)).get(ds.getID());
        // The cast holds only for a result that is backed by an OLAP data set.
        return (OLAPDataSetInterface) rs.getResultSet();
    }

    /** Base of OLAP test classes: a new cube in {@code _cube} for each test, closed after it. */
    public abstract static class PerTest
    {
        protected TestCube _cube;

        @BeforeEach
        public void setUp() throws Exception
        {
            // A new fixture for each test means changes one test makes to the cube or metadata do
            // not reach the next test.
            _cube = new TestCube();
        }

        @AfterEach
        public void tearDown() throws Exception
        {
            // Closing clears the server registration and closes the repository, so the next setUp
            // starts afresh.
            _cube.close();
        }
    }

    public TestRepository repository()
    {
        return _repo;
    }

    /** The OLAP server stand-in. */
    public OLAPServer server()
    {
        return _server;
    }

    /** The cube as the OLAP server holds it, to change it. */
    public CubeModel cube()
    {
        return _cube;
    }

    @Override
    public void close() throws Exception
    {
        // The OLAP registration is cleared before the repository closes its own workspace
        // registration and services.
        ConnectionFactory.registerServer(LOGICAL_SERVER, null);
        _repo.close();
    }
}
