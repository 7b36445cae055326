/*
 * Tests pointing a saved map at another table of the same library. Each test adds a table both to
 * the library's metadata and on the workspace, and saves the fixture's class map. It then swaps
 * the map's table for the new one through the replacement manager, saves again and reads the map
 * back by path. Finally it checks the source table, the unresolved resources and the returned
 * rows.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ralnoro.iquery.TestRepository.select;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.services.information.metadata.PathUrl;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/** Pointing a saved map at another table of the library, then saving and reading it again. */
class InformationMapResourceReplacementManagerTest
{
	/** Adds a table with the given columns (AGE numeric, others char) to the library, in metadata and on the workspace. */
	private static void addTable(TestRepository repo, String name, String columns, String... rows) throws Exception
	{
		// Metadata for the table and its columns is added and then made current with
		// updatedMetadataAll. The SQL that creates and fills the table on the workspace is built
		// alongside.
		PhysicalTable t = repo.addTable(name);
		StringBuilder sql = new StringBuilder("proc sql; create table IQLIB." + name + " (");
		for (String col : columns.split(",")) {
			// Only a column named AGE is numeric; every other column is eight-character text.
			boolean numeric = col.equals("AGE");
			repo.addColumn(t, col, numeric);
			sql.append(col).append(numeric ? " num," : " char(8),");
		}
		repo.store().updatedMetadataAll();
		// The loop leaves a trailing comma, which becomes the closing parenthesis: NAME,SEX gives
		// create table IQLIB.X (NAME char(8),SEX char(8)).
		sql.setCharAt(sql.length() - 1, ')');
		for (String row : rows) {
			// Each row string goes inside values ( ) as written, so it must already be SQL
			// literals such as 'Erin','F',11.
			sql.append("; insert into IQLIB.").append(name).append(" values (").append(row).append(')');
		}
		repo.workspace().LanguageService().Submit(sql.append("; quit;").toString());
	}

	/**
	 * Saves the fixture's map over CLASS, and points its table at another one of the library, in
	 * the map read again from its brief map or in the map itself.
	 */
	private static InformationMapResourceReplacementManager replaceTable(TestRepository repo,
			IntelligentQueryMetadataServiceInterface service, String table, boolean readAgain) throws Exception
	{
		InformationMap map = repo.newClassMap(service);
		// The label and folder set here are the ones readMap later looks up by path.
		map.setLabel("Class Map");
		BriefInformationMap brief = map.save(repo.folder(), "first version");
		Logger logger = Logger.getLogger(InformationMapResourceReplacementManagerTest.class);
		// With readAgain the manager starts from the saved brief map and reads the map again.
		// Otherwise it works on the map object already in hand.
		InformationMapResourceReplacementManager manager = readAgain
				? new InformationMapResourceReplacementManager(brief, repo.session(), service, logger, false, true)
				: new InformationMapResourceReplacementManager(map, repo.session(), service, logger, false);
		// The first replacement chain whose lowest type is Table is taken, and its last mediator
		// is given the new table by name. replaceMapExternalDependencies then applies that choice
		// to the map.
		List chain = (List) manager.getResourceManager().getListOfReplacementHierarchyByLowestType(ExternalResourceType.Table).get(0);
		((BasicResourceReplacementMediator) chain.get(chain.size() - 1)).setReplacmentByName(table, null);
		manager.replaceMapExternalDependencies();
		return manager;
	}

	private static InformationMap readMap(TestRepository repo, IntelligentQueryMetadataServiceInterface service) throws Exception
	{
		// The path matches the label and folder used when saving, so this reads the version the
		// manager saved.
		PathUrl path = PathUrl.newPathUrlFromAbsolutePath(repo.metadataServer(), "/BIP Tree/Shared Data/Class Map(InformationMap)");
		return InformationMapFactory.getInstance().newInformationMap(repo.session(), service, path);
	}

	private static List<String> labels(List resources)
	{
		List<String> out = new ArrayList<String>();
		for (Object r : resources) {
			out.add(((PhysicalResource) r).getLabel());
		}
		return out;
	}

	@Test
	void pointsASavedMapAtAnotherTableWithTheSameColumns() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
			addTable(repo, "CLASS2", "NAME,SEX,AGE", "'Erin','F',11", "'Finn','M',16");
			InformationMapResourceReplacementManager manager = replaceTable(repo, service, "CLASS2", true);
			manager.save("moved to CLASS2");

			InformationMap read = readMap(repo, service);
			DataSourceTable source = read.getObjects(false, DataSourceTable.class).get(0);
			// The source now names CLASS2 and nothing is unresolved. The rows come from CLASS2,
			// with numbers read back as doubles such as 11.0.
			assertEquals("CLASS2", source.getTable().getLabel());
			assertEquals(List.of(), read.getUnresolvedResources());
			assertEquals(List.of("Erin,F,11.0", "Finn,M,16.0"), sortedRows(select(read, 0, 1, 2)));
		}
	}

	@Test
	void aColumnTheNewTableLacksIsLeftUnresolved() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
			addTable(repo, "CLASS3", "NAME,SEX", "'Gail','F'");
			InformationMapResourceReplacementManager manager = replaceTable(repo, service, "CLASS3", false);
			manager.save("moved to CLASS3");

			InformationMap read = readMap(repo, service);
			// CLASS3 has no AGE column, so AGE stays unresolved. Items 0 and 1 still return rows,
			// but selecting item 2 fails with an error naming the unusable Age item.
			assertEquals(List.of("AGE"), labels(read.getUnresolvedResources()));
			assertEquals(List.of("Gail,F"), sortedRows(select(read, 0, 1)));
			DataRetrievalException e = assertThrows(DataRetrievalException.class, () -> sortedRows(select(read, 0, 2)));
			assertTrue(e.getMessage().startsWith("References objects that are not usable: DataItem \"Age\""), e.getMessage());
		}
	}
}
