/*
 * Checks that a table marked for table security gets its rows and columns from a security service
 * reached through the event broker. setUp adds a HonorTableSecurity extension set to "Y" to the
 * fixture's table. It registers the session, user and broker services with the default
 * DiscoveryService and points the broker's request event at answer. It then builds a map with a
 * data source on the first accessible table. answer records each parsed request in requests and
 * maps the request's remote session to a user and a RULES entry. Some tests replace the handler
 * with a lambda or a fixed error reply.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.ralnoro.iquery.TestRepository.select;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.MetadataAttribute;
import com.ralnoro.services.events.EventInterface;
import com.ralnoro.services.events.broker.EventBrokerService;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.user.UserService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The fixture's table is marked to honor table security; the solutions security service (here:
 * a handler on the event broker stand-in, answering from {@link #RULES} for the user of the
 * remote session the request names) decides rows and columns.
 */
class SolutionsSecurityImplTest
{
	/** User -> table -> { row filter, authorized columns }; a table not listed is denied. */
	private static final Map<String, Map<String, String[]>> RULES = Map.of("sasdemo",
			Map.of("IQLIB.CLASS", new String[] { "SEX = 'F'", "NAME", "AGE" }));

	/**
	 * requests keeps every request answer parsed during the test, in arrival order; honor is kept
	 * so tests can switch the mark between "Y" and "N".
	 */
	private TestRepository repo;
	private final SessionService remoteSessions = new SessionService();
	private final UserService remoteUsers = new UserService();
	private final EventBrokerService broker = new EventBrokerService();
	private final List<TableInfoServiceRequest> requests = new ArrayList<TableInfoServiceRequest>();
	private Extension honor;
	private InformationMap map;
	private DataSourceTable source;

	@BeforeEach
	void setUp() throws Exception
	{
		repo = new TestRepository();
		// The extension is created in the repository's store and attached to the table;
		// updatedMetadataAll is called after the change so the table's metadata includes it.
		honor = (Extension) repo.metadataServer().getFactory().createComplexMetadataObject(repo.store(), null,
				"HonorTableSecurity", "Extension", repo.mdServer().getFoundationShortId());
		honor.setValue("Y");
		repo.table().getExtensions().add(honor);
		repo.store().updatedMetadataAll();

		// Both remote services are registered under the same metadata attribute, while the broker
		// is registered without attributes.
		ServiceAttributeInterface[] remote = { new MetadataAttribute(null, "Remote Services", "SoftwareComponent", null) };
		DiscoveryService.defaultInstance().addService(remoteSessions, remote);
		DiscoveryService.defaultInstance().addService(remoteUsers, remote);
		DiscoveryService.defaultInstance().addService(broker, null);
		broker.setHandler("SAS.Solutions.Service.Requested", this::answer);

		IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
		map = InformationMapFactory.getInstance().newInformationMap(repo.session(), service);
		// The first library of the Foundation repository and its first accessible table are used;
		// the tests expect that table to be IQLIB.CLASS.
		SASLibrary library = (SASLibrary) service.getSchemas(repo.session(), "Foundation", SASLibrary.class).get(0);
		source = map.newDataSourceTable((RelationalServer) service.getSoftwareServers(repo.session(),
				List.of(RelationalServer.class)).get(0), library, library.getAccessibleTables().get(0));
		map.addDataSource(source);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// The services were added to the process-wide default DiscoveryService, so they are
		// removed after each test before the next setUp registers new ones.
		DiscoveryService.defaultInstance().removeService(broker);
		DiscoveryService.defaultInstance().removeService(remoteUsers);
		DiscoveryService.defaultInstance().removeService(remoteSessions);
		repo.close();
	}

	/** The security service: answers for the user of the remote session named in the request. */
	private String answer(EventInterface event)
	{
		// Every failure below becomes an error response with inError set, so the handler returns a
		// reply instead of throwing into the broker.
		TableInfoServiceResponse response = new TableInfoServiceResponse();
		try {
			TableInfoServiceRequest request = new TableInfoServiceRequest(event.getBody());
			requests.add(request);
			response.setTableName(request.getTableName());
			SessionContextInterface session = remoteSessions.getSessionContext(request.getSessionContext());
			// A session id that the remote session service does not know is answered with an error
			// naming that id.
			if (session == null) {
				response.setError("No session " + request.getSessionContext());
				response.setInError(true);
				return response.toString();
			}
			// An unknown user gives an empty map, and an unlisted table gives null; either way
			// rule is null and the table is denied.
			String[] rule = RULES.getOrDefault(session.getUserContext().getName(), Map.of()).get(request.getTableName());
			for (Object action : request.getActions()) {
				switch ((Integer) action) {
				// For sasdemo on IQLIB.CLASS the rule answers authorized, filter "SEX = 'F'" and
				// columns NAME and AGE; with no rule it answers unauthorized, filter "1=0" (no row
				// matches) and no columns.
				case TableInfoServiceRequest.IS_AUTHORIZED -> response.setAuthorized(rule != null);
				case TableInfoServiceRequest.GET_FILTER -> response.setFilter(rule == null ? "1=0" : rule[0]);
				case TableInfoServiceRequest.GET_COLUMNS -> {
					List<ColumnTO> columns = new ArrayList<ColumnTO>();
					for (int i = 1; rule != null && i < rule.length; i++) {
						columns.add(new ColumnTO(rule[i], rule[i], "", 8, "", ""));
					}
					response.setColumns(columns);
				}
				// An unknown action code throws, and the catch below turns it into an error
				// response.
				default -> throw new IllegalArgumentException("action " + action);
				}
			}
			// sessionAvailable is set only when every action was answered.
			response.setSessionAvailable(true);
		} catch (Exception e) {
			response.setError(e.toString());
			response.setInError(true);
		}
		return response.toString();
	}

	@Test
	void rowFilterAndColumnsOfTheUserComeFromTheSecurityService() throws Exception
	{
		// Building the data set options asks the service only for the filter and wraps it as
		// WHERE=(...).
		assertEquals("WHERE=(SEX = 'F')", source.getDataSetOptionsAsString());
		TableInfoServiceRequest request = requests.get(0);
		assertEquals("IQLIB.CLASS", request.getTableName());
		assertEquals(List.of(TableInfoServiceRequest.GET_FILTER), request.getActions());
		// The request names the Foundation repository and carries no password.
		assertEquals("Foundation", request.getRepository());
		assertNull(request.getPassword());

		// Sex is left out because the rule authorizes only NAME and AGE.
		assertEquals(List.of("Name", "Age"), accessibleLabels());
	}

	@Test
	void theSessionEndsCleanlyAfterTheSecurityServiceWasAsked() throws Exception
	{
		assertEquals("WHERE=(SEX = 'F')", source.getDataSetOptionsAsString());
		// Destroying the session after the security service was used must not throw.
		assertDoesNotThrow(() -> repo.session().destroy());
	}

	/** Adds the source's data items to the map and gives the labels of those the broker lets the user see. */
	private List<String> accessibleLabels() throws Exception
	{
		// A broker-backed DataSecurityInterface is created for the repository session, and each
		// new item is added to the map before it is checked.
		DataSecurityInterface security = DataSecurityFactory.getInstance().newBroker(repo.session());
		List<String> accessible = new ArrayList<String>();
		for (Object item : map.newDataItems(source)) {
			map.addBusinessItem((DataItem) item);
			if (security.isDataAccessible((DataItem) item)) {
				accessible.add(((DataItem) item).getLabel());
			}
		}
		return accessible;
	}

	@Test
	void aLongFilterArrivesWholeAndLabelsMayHoldMarkupCharacters() throws Exception
	{
		// The filter is 9 + 500 × 12 = 6009 characters long, and the options must hold it
		// unchanged.
		String filter = "SEX = 'F'" + " AND AGE > 0".repeat(500);
		broker.setHandler("SAS.Solutions.Service.Requested", event -> {
			TableInfoServiceResponse response = new TableInfoServiceResponse();
			response.setAuthorized(true);
			response.setFilter(filter);
			// Only NAME is authorized, so Age is dropped; the returned label holds & and quotes,
			// yet the item keeps its map label "Name".
			response.setColumns(List.of(new ColumnTO("NAME", "Name & \"Nick\"", "", 8, "", "")));
			response.setSessionAvailable(true);
			return response.toString();
		});
		assertEquals("WHERE=(" + filter + ")", source.getDataSetOptionsAsString());

		assertEquals(List.of("Name"), accessibleLabels());
	}

	@Test
	void unmarkedTableIsNotAskedForAndAServiceErrorStopsTheQuery() throws Exception
	{
		// With the mark set to "N" no request is sent, and the options are empty.
		honor.setValue("N");
		assertEquals("", source.getDataSetOptionsAsString());
		assertTrue(requests.isEmpty());

		honor.setValue("Y");
		// A reply that holds only an Error element makes building the options throw, and the
		// message names the table, its data source id and the service's text.
		broker.setHandler("SAS.Solutions.Service.Requested", event -> "<TableInfoServiceResponse table=\"IQLIB.CLASS\">"
				+ "<Error>Security service down</Error></TableInfoServiceResponse>");
		MetadataException e = assertThrows(MetadataException.class, () -> source.getDataSetOptionsAsString());
		assertEquals("Error getting row level security: Table \"CLASS\", The security service refused the table info"
				+ " of CLASS (DST_1): Security service down", e.getMessage());
	}

	@Test
	void aQueryReturnsOnlyThePermittedRowsAndIsRefusedWhenTheServiceFails() throws Exception
	{
		DataSelection query = select(repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()), 0, 2);
		// The failing reply also stops a query, which reports the service's error text in the
		// DataRetrievalException.
		broker.setHandler("SAS.Solutions.Service.Requested", event -> "<TableInfoServiceResponse table=\"IQLIB.CLASS\">"
				+ "<Error>Security service down</Error></TableInfoServiceResponse>");
		DataRetrievalException e = assertThrows(DataRetrievalException.class, () -> sortedRows(query));
		assertTrue(e.getMessage().contains("Security service down"), e.getMessage());

		broker.setHandler("SAS.Solutions.Service.Requested", this::answer);
		// With answer back in place, the filter appears as a data set option after the table name
		// in the from clause, and only Alice and Carol are returned.
		assertTrue(new QueryConnector().getPhysicalQuery(query).contains("from IQLIB.CLASS (WHERE=(SEX = 'F')) as table0"));
		assertEquals(List.of("Alice,13.0", "Carol,15.0"), sortedRows(query));
	}

	@Test
	void theFilterIsMergedWithTheTablesOwnWhereOptionOrAddedToItsOptions() throws Exception
	{
		// The table gets its own WHERE option, (AGE > 13), stored as a Property with "=" as the
		// delimiter.
		Property option = (Property) repo.metadataServer().getFactory().createComplexMetadataObject(repo.store(), null,
				"Where", "Property", repo.mdServer().getFoundationShortId());
		option.setPropertyName("WHERE");
		option.setDelimiter("=");
		option.setDefaultValue("(AGE > 13)");
		repo.table().getProperties().add(option);
		repo.store().updatedMetadataAll();
		// The two conditions are joined with AND, the table's own one wrapped in another pair of
		// parentheses; of the F rows only Carol (15) passes, since Alice is not over 13.
		assertEquals("WHERE=(SEX = 'F' AND ((AGE > 13)))", source.getDataSetOptionsAsString().trim());
		DataSelection query = select(repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()), 0, 2);
		assertEquals(List.of("Carol,15.0"), sortedRows(query));

		// Once the option is not a WHERE, it is kept as it is and the service's WHERE option is
		// added after it; trim takes off spaces around the options string.
		option.setPropertyName("COMPRESS");
		option.setDefaultValue("YES");
		assertEquals("COMPRESS=YES WHERE=(SEX = 'F')", source.getDataSetOptionsAsString().trim());
	}
}
