/*
 * Builds information maps over the CLASS table of a TestRepository, wraps queries as data sources
 * of outer queries, and checks both the generated SQL text and the rows each query returns. Every
 * test opens its repository in a try-with-resources block, so the repository is closed even when
 * an assertion fails. Across the tests, items 1 and 2 of the map are SEX and the summed AGE, as
 * the expected SQL shows. Their sums are F 28 and M 26, and each expected row follows from those
 * two numbers.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ralnoro.iquery.TestRepository.filter;
import static com.ralnoro.iquery.TestRepository.item;
import static com.ralnoro.iquery.TestRepository.select;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SubqueryTest
{
	@Test
	void aQueryReadAsDataSourceRunsAsSubqueryAndIsFilteredOnItsAggregates() throws Exception
	{
		// The repository is closed on leaving this block, including when an assertion throws.
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			List<DataItem> items = map.getObjects(false, DataItem.class);
			DataSelection inner = DataSelectionFactory.newDataSelection(map);
			inner.addResultItem(items.get(1), Role.COLUMN);
			inner.addResultItem(items.get(2), Role.COLUMN);

			// the sums by sex become the data source of an outer query, filtered on the summed age
			DataSelection outer = DataSelectionUtilities.createDataSourceRelationalQuery(inner, new ArrayList());
			List<DataItem> columns = outer.getResultItems();
			// Only F's sum of 28 is above 27, so M's 26 is dropped and a single row is expected.
			outer.setFilters(List.of(filter(map, columns.get(1), ComparisonOperator.COMPARE_GT, "27", 2)));

			// The code is generated without running it. The inner query is written to a WORK table
			// under the placeholder name, grouped by SEX, read by the outer query with the WHERE
			// clause, and dropped afterwards.
			String sql = new QueryConnector().getPhysicalQuery(outer);
			assertTrue(sql.contains("Create table WORK.%RESULT_TABLE_NAME% as"), sql);
			assertTrue(sql.contains("group by table0.SEX;"), sql);
			assertTrue(sql.contains("from WORK.%RESULT_TABLE_NAME% as table0\nwhere table0.DII_4 > 27;"), sql);
			assertTrue(sql.contains("drop table WORK.%RESULT_TABLE_NAME%;"), sql);
			// The decorated query below must give the same single row as the undecorated one.
			assertEquals(List.of("F,28.0"), sortedRows(outer));
			// the same query, decorated for cancelling, runs the same
			assertEquals(List.of("F,28.0"), sortedRows(new PrefilteredDataSelectionDecorator(outer)));
		}
	}

	@Test
	void aFilterSetsPostFiltersOnTheTableFilterEveryQueryOfTheMap() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			List<DataItem> items = map.getObjects(false, DataItem.class);
			// The map itself creates the rule items and filter sets; these tests rely on it
			// implementing the rules container.
			FilterSetRulesContainer rules = (FilterSetRulesContainer) map;
			// post filters on CLASS, run on the aggregated rows: summed age above 30 or sex M
			FilterSetRuleItems union = rules.newFilterSetRuleItems(List.of(
					filter(map, items.get(2), ComparisonOperator.COMPARE_GT, "30", 2),
					filter(map, items.get(1), ComparisonOperator.COMPARE_EQ, "M", 3)), true);
			// Post filters are applied after aggregation, which is why the expected SQL carries
			// them in a HAVING clause and not in a WHERE clause.
			union.setPostFilters(true);
			FilterSet filterSet = rules.newFilterSet();
			// The rule is bound to the map's first data source table, so any query over that table
			// is filtered without adding the filter to the query itself.
			filterSet.setFilterSetRuleItems((FilterSetMember) map.getObjects(false, DataSourceTable.class).get(0), union);
			map.addBusinessRule(filterSet);

			DataSelection query = DataSelectionFactory.newDataSelection(map);
			query.addResultItem(items.get(1), Role.COLUMN);
			query.addResultItem(items.get(2), Role.COLUMN);
			String sql = new QueryConnector().getPhysicalQuery(query);
			assertTrue(sql.contains("having  (SUM(table0.AGE) > 30 OR table0.SEX = 'M')"), sql);
			// F's sum of 28 is not above 30 and F is not M, so its row is dropped. M's 26 is not
			// above 30 either, but it passes on SEX = 'M'.
			assertEquals(List.of("M,26.0"), sortedRows(query));
		}
	}

	@Test
	void aSubqueryReadByTwoQueriesIsKeptUntilBothHaveRun() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			DataSelection sums = select(map, 1, 2);
			// the sums by sex are read by both members of a union, which an outer query reads
			SetOperationDataSelection union = DataSelectionFactory.getInstance().newSetOperationDataSelection(map);
			union.setSetOperation(SetOperationType.UNION_ALL);
			// Both union members are built from the same sums query, so that one subquery is read
			// twice.
			union.setDataSelections(List.of(DataSelectionUtilities.createDataSourceRelationalQuery(sums),
					DataSelectionUtilities.createDataSourceRelationalQuery(sums)));
			union.setQueryProperty(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, true);
			DataSelection outer = DataSelectionUtilities.createDataSourceRelationalQuery(union);
			// UNION ALL keeps duplicates, so each sum row appears once per member. Four rows show
			// that both members read the shared sums.
			assertEquals(List.of("F,28.0", "F,28.0", "M,26.0", "M,26.0"), sortedRows(outer));
		}
	}

	@Test
	void aSubqueryAskedToBeAViewIsMadeATableWhenItsOutputIsFormatted() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			item(map, 2).setFormat("DOLLAR8.");
			// Forcing the DOLLAR8. format makes the inner query's output formatted text, not raw
			// numbers.
			item(map, 2).setFormattingForced(true);
			DataSelection inner = select(map, 1, 2);
			// The inner query asks to be materialized as a view; the test expects its formatted
			// values to come through regardless.
			inner.setQueryProperty(BusinessQueryProperty.TEMP_IS_VIEW, true);
			DataSelection outer = DataSelectionUtilities.createDataSourceRelationalQuery(inner);
			// The outer query sees the formatted strings $28 and $26, not 28.0 and 26.0.
			assertEquals(List.of("F,$28", "M,$26"), sortedRows(outer));
		}
	}

	@Test
	void aQueryDecoratedForCancellingKeepsThePostFiltersOfAFilterSet() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			FilterSetRulesContainer rules = (FilterSetRulesContainer) map;
			FilterSetRuleItems males = rules.newFilterSetRuleItems(
					List.of(filter(map, item(map, 1), ComparisonOperator.COMPARE_EQ, "M", 3)), true);
			// As post filters, these rules run on the aggregated rows as a HAVING condition.
			males.setPostFilters(true);
			FilterSet filterSet = rules.newFilterSet();
			filterSet.setFilterSetRuleItems((FilterSetMember) map.getObjects(false, DataSourceTable.class).get(0), males);
			map.addBusinessRule(filterSet);
			// The filter set is attached to the table and not to the query, so the decorator has
			// to carry it through. Only the M row with sum 26 is expected.
			assertEquals(List.of("M,26.0"), sortedRows(new PrefilteredDataSelectionDecorator(select(map, 1, 2))));
		}
	}

	@Test
	void aQueryRefusedAsDataSourceIsNotLeftWithTheDataSourceListeningToIt() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			DataSelection empty = DataSelectionFactory.newDataSelection(map);
			// This snapshot of the listeners is compared with the listeners after the refused
			// call.
			List listeners = empty.getListeners();
			// A selection with no result items is rejected as a data source.
			assertThrows(IllegalArgumentException.class, () -> map.newDataSourceRelationalQuery(empty));
			assertEquals(listeners, empty.getListeners());
		}
	}
}
