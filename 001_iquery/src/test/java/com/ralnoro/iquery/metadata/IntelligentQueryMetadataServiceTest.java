/*
 * Checks IntelligentQueryMetadataService against a TestRepository. It finds software servers by
 * type, reads a server's properties, lists the schemas of a repository and lists the tables each
 * library can reach. That includes a DBMS library that reaches its tables through a database
 * schema it uses. Each test opens the repository in try-with-resources, so it is closed even when
 * an assertion fails.
 */
package com.ralnoro.iquery.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.PhysicalTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class IntelligentQueryMetadataServiceTest
{
	@Test
	void findsTheWorkspaceServerItsPropertiesAndTheLibraryWithItsTable() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();

			// Asked for RelationalServer, the service returns the repository's single workspace
			// server; asked for OlapServer, it returns nothing.
			List servers = service.getSoftwareServers(repo.session(), List.of(RelationalServer.class));
			assertEquals(1, servers.size());
			SASWorkspaceServer server = (SASWorkspaceServer) servers.get(0);
			assertEquals(TestRepository.SERVER_CONTEXT, server.getLabel());
			// Properties are looked up from the server object, and their id is saswks90.
			assertEquals("saswks90", service.getPropertiesForServer(repo.session(), server).getID());
			assertEquals(0, service.getSoftwareServers(repo.session(), List.of(OlapServer.class)).size());

			List libraries = server.getSasLibraries();
			assertEquals(1, libraries.size());
			// Schemas of type SASLibrary in the Foundation repository come back as the one
			// library, whose accessible table is the test table.
			List schemas = service.getSchemas(repo.session(), "Foundation", SASLibrary.class);
			assertEquals(1, schemas.size());
			SASLibrary library = (SASLibrary) schemas.get(0);
			assertEquals(TestRepository.LIBREF, library.getLibref());
			List<Table> tables = library.getAccessibleTables();
			assertEquals(1, tables.size());
			assertEquals(TestRepository.TABLE, tables.get(0).getLabel());
		}
	}

	@Test
	void aDbmsLibraryListsTheTablesOfTheSchemaItUses() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			MdFactory f = repo.metadataServer().getFactory();
			String repos = repo.mdServer().getFoundationShortId();
			// A DBMS library SALES uses a DatabaseSchema SALES holding ORDERS; the library is
			// added to the server context's data packages, and updatedMetadataAll is called once
			// all changes are made, before the service reads them.
			com.ralnoro.metadata.remote.SASLibrary dbms = (com.ralnoro.metadata.remote.SASLibrary) f.createComplexMetadataObject(
					repo.store(), null, "Sales DB", "SASLibrary", repos);
			dbms.setLibref("SALES");
			dbms.setEngine("ORACLE");
			dbms.setIsDBMSLibname(1);
			DatabaseSchema schema = (DatabaseSchema) f.createComplexMetadataObject(repo.store(), null, "SALES", "DatabaseSchema", repos);
			PhysicalTable orders = (PhysicalTable) f.createComplexMetadataObject(repo.store(), null, "ORDERS", "PhysicalTable", repos);
			schema.getTables().add(orders);
			dbms.getUsingPackages().add(schema);
			repo.serverContext().getDataPackages().add(dbms);
			repo.store().updatedMetadataAll();

			// Asking for SoftwareServer also returns the workspace server.
			SASWorkspaceServer server = (SASWorkspaceServer) IntelligentQueryMetadataServiceFactory.newService()
					.getSoftwareServers(repo.session(), List.of(SoftwareServer.class)).get(0);
			List<String> tablesByLibref = new ArrayList<String>();
			for (Object library : server.getSasLibraries()) {
				for (Table table : ((SASLibrary) library).getAccessibleTables()) {
					tablesByLibref.add(((SASLibrary) library).getLibref() + "." + table.getLabel());
				}
			}
			// Sorting makes the result independent of library order: IQLIB.CLASS comes from the
			// repository's own library, and SALES.ORDERS comes through the schema.
			Collections.sort(tablesByLibref);
			assertEquals(List.of("IQLIB.CLASS", "SALES.ORDERS"), tablesByLibref);
		}
	}
}
