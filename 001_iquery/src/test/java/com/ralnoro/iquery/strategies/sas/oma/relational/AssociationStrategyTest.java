package com.ralnoro.iquery.strategies.sas.oma.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ralnoro.iquery.TestRepository.filter;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.AssociationRuleImpl;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.metadata.remote.PhysicalTable;
import java.util.List;
import org.junit.jupiter.api.Test;

class AssociationStrategyTest
{
	/** Adds a table (NAME char, the measure num) to the fixture's library, in metadata and on the workspace. */
	private static void addTable(TestRepository repo, String table, String measure, String values) throws Exception
	{
		PhysicalTable t = repo.addTable(table);
		for (String name : new String[] { "NAME", measure }) {
			// Only the measure column is numeric; NAME is always char.
			repo.addColumn(t, name, name.equals(measure));
		}
		// Metadata is updated before the table is created and filled on the workspace.
		repo.store().updatedMetadataAll();
		repo.workspace().LanguageService().Submit("proc sql; create table IQLIB." + table + " (NAME char(8), " + measure
				+ " num); insert into IQLIB." + table + " values " + values + "; quit;");
	}

	/** Adds a table of the library to the map with its data items, inner joined to CLASS by NAME. */
	private static DataSourceTable join(InformationMap map, IntelligentQueryMetadataServiceInterface service, TestRepository repo,
			DataSourceTable classSource, String tableName) throws Exception
	{
		// The first relational server and the first SASLibrary of "Foundation" are taken.
		RelationalServer server = (RelationalServer) service.getSoftwareServers(repo.session(), List.of(RelationalServer.class)).get(0);
		SASLibrary library = (SASLibrary) service.getSchemas(repo.session(), "Foundation", SASLibrary.class).get(0);
		Table table = null;
		// The last table whose SAS name matches is kept; if none matches, table stays null.
		for (Table t : library.getAccessibleTables()) {
			table = tableName.equals(t.getSasName()) ? t : table;
		}
		DataSourceTable source = map.newDataSourceTable(server, library, table);
		map.addDataSource(source);
		for (Object item : map.newDataItems(source)) {
			map.addBusinessItem((BusinessItem) item);
		}
		SimpleConditionalExpression_Comparison on = new SimpleConditionalExpression_Comparison();
		// Column 0 is NAME on both sides, as addTable creates NAME first.
		on.setLeftExpression((QualifiedColumn) classSource.getColumns().get(0));
		on.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
		on.setRightExpression((QualifiedColumn) source.getColumns().get(0));
		Join join = map.newJoin();
		join.setLeftDataSource(classSource);
		join.setRightDataSource(source);
		// An inner join drops names missing from either table, e.g. Bob in SCORES and Dan in FEES.
		join.setType(JoinType.INNER);
		join.setJoinCondition(on);
		map.addBusinessRule(join);
		return source;
	}

	@Test
	void measuresOfTwoFactTablesAreSummedEachOnItsOwnTable() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = twoFactTablesMap(repo);
			AssociationRule rule = map.getObjects(false, AssociationRule.class).get(0);

			// items: 0 Name, 1 Sex, 2 Age (CLASS), 3 Name, 4 Points (SCORES), 5 Name, 6 Fee (FEES)
			List<DataItem> items = map.getObjects(false, DataItem.class);
			DataSelection query = DataSelectionFactory.newDataSelection(map);
			query.addResultItem(items.get(1), Role.COLUMN);
			query.addResultItem(items.get(4), Role.COLUMN);
			query.addResultItem(items.get(6), Role.COLUMN);
			assertEquals(AssociationStrategy.class.getName(), query.retrieveStrategyClassName());
			String sql = new QueryConnector().getPhysicalQuery(query);
			// SCORES is summed on its own and then joined to the result table, instead of being
			// joined with FEES first.
			assertTrue(sql.contains("from IQLIB.SCORES as table0\nInner join WORK.%RESULT_TABLE_NAME% as table1"), sql);
			assertTrue(sql.contains("\nunion all\n"), sql);
			assertTrue(sql.contains("SUM(table0.U1DII_7) AS DII_7"), sql);
			// only Alice is in all three tables: her 2 scores and 3 fees are each summed once
			assertEquals(List.of("F,30.0,6.0"), sortedRows(query));

			// without the rule one join multiplies each score by the fees and each fee by the scores
			map.removeBusinessRule(rule);
			// Alice's 2 scores times 3 fees give (10+20)*3 = 90 and (1+2+3)*2 = 12.
			assertEquals(List.of("F,90.0,12.0"), sortedRows(query));
		}
	}

	/** A map over CLASS with SCORES and FEES joined to it and an association rule, so its queries are split. */
	private static InformationMap twoFactTablesMap(TestRepository repo) throws Exception
	{
		addTable(repo, "SCORES", "POINTS", "('Alice',10), ('Alice',20), ('Bob',5)");
		addTable(repo, "FEES", "FEE", "('Alice',1), ('Alice',2), ('Alice',3), ('Dan',4)");
		IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
		InformationMap map = repo.newClassMap(service);
		DataSourceTable classSource = map.getObjects(false, DataSourceTable.class).get(0);
		join(map, service, repo, classSource, "SCORES");
		join(map, service, repo, classSource, "FEES");
		// The cast to the Impl type lets the association matrix be set on the rule.
		AssociationRuleImpl rule = (AssociationRuleImpl) map.newAssociationRule();
		rule.setAssociationMatrix(map.newAssociationMatrix());
		// The matrix is added to the map as a rule of its own, before the rule that uses it.
		map.addBusinessRule(rule.getAssociationMatrix());
		map.addBusinessRule(rule);
		return map;
	}

	@Test
	void havingFiltersAndACalculatedMeasureOfASplitQueryKeepTheirColumns() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = twoFactTablesMap(repo);
			// items: 1 Sex, 2 Age (CLASS), 4 Points (SCORES), 6 Fee (FEES); Alice's points sum to 30, her fees to 6
			List<DataItem> items = map.getObjects(false, DataItem.class);
			DataSelection query = DataSelectionFactory.newDataSelection(map);
			query.addResultItem(items.get(1), Role.COLUMN);
			query.addResultItem(items.get(4), Role.COLUMN);
			// two HAVING filters on measures that are not selected
			query.setFilters(List.of(filter(map, items.get(6), ComparisonOperator.COMPARE_GT, "5", 2),
					filter(map, items.get(2), ComparisonOperator.COMPARE_GT, "1", 2)));
			// Alice's fees sum to 6 > 5 and her age is above 1, so her F row with 30 points passes
			// both filters.
			assertEquals(List.of("F,30.0"), sortedRows(query));

			DataItem total = map.newDataItem();
			// Total is Points plus Fee: 30 + 6 = 36 for Alice's row.
			total.setExpression(new ResourceAwareStringExpression(map, "<<Points>>+<<Fee>>", 2));
			total.setLabel("Total");
			map.addBusinessItem(total);
			query = DataSelectionFactory.newDataSelection(map);
			for (DataItem item : List.of(items.get(1), total, items.get(4), items.get(6))) {
				query.addResultItem(item, Role.COLUMN);
			}
			// the calculated measure keeps its column, in the result and in a HAVING filter on it or on a later measure
			query.setFilters(List.of(filter(map, total, ComparisonOperator.COMPARE_GT, "31", 2)));
			assertEquals(List.of("F,36.0,30.0,6.0"), sortedRows(query));
			assertEquals(List.of(items.get(1), total, items.get(4), items.get(6)), query.getResultItems());
			// Alice's fees sum to 6, which is not above 10, so no row is left.
			query.setFilters(List.of(filter(map, items.get(6), ComparisonOperator.COMPARE_GT, "10", 2)));
			assertEquals(List.of(), sortedRows(query));
		}
	}
}
