/*
 * Tests that QueryConnector turns a DataSelection into query text and rows. Each test opens a
 * TestRepository in try-with-resources, so the workspace and its CLASS table are released even
 * when an assertion fails. It builds a selection over the repository's CLASS map with select(map,
 * item indices). It checks fragments of the text from getPhysicalQuery, then runs the selection
 * through rows or sortedRows and compares the values. The last test compares query text built on
 * one thread with the text built by four threads at once, over several rounds.
 */
package com.ralnoro.iquery.dataretrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ralnoro.iquery.TestRepository.filter;
import static com.ralnoro.iquery.TestRepository.item;
import static com.ralnoro.iquery.TestRepository.rows;
import static com.ralnoro.iquery.TestRepository.select;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.services.connection.ConnectionFactory;
import com.ralnoro.services.connection.ConnectionFactoryException;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

class QueryConnectorTest
{
	@Test
	void runsASelectionOnTheWorkspaceAndReturnsItsRows() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			// Items 1 and 2 are Sex and Age, and Age is summed per group: F is Alice 13 + Carol 15
			// = 28 and M is Bob 14 + Dan 12 = 26, as the expected rows show.
			DataSelection query = select(repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()), 1, 2);

			String sql = new QueryConnector().getPhysicalQuery(query);
			assertTrue(sql.contains("LIBNAME IQLIB BASE \"/data/iq\";"), sql);
			assertTrue(sql.contains("SUM(table0.AGE)"), sql);
			assertTrue(sql.contains("from IQLIB.CLASS as table0"), sql);
			assertTrue(sql.contains("group by table0.SEX"), sql);
			// The query has no order by clause, so the rows are compared through sortedRows.
			assertEquals(List.of("F,28.0", "M,26.0"), sortedRows(query));
		}
	}

	@Test
	void filtersDropDetailRowsOrAggregatedGroups() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			DataSelection query = select(map, 0, 2);
			// Sex is a detail column, so the equality test on it goes into the where clause and
			// drops Bob's and Dan's rows before anything is returned.
			query.setFilters(List.of(filter(map, item(map, 1), ComparisonOperator.COMPARE_EQ, "F", 3)));
			String sql = new QueryConnector().getPhysicalQuery(query);
			assertTrue(sql.contains("where table0.SEX = 'F'"), sql);
			assertEquals(List.of("Alice,13.0", "Carol,15.0"), sortedRows(query));

			query = select(map, 1, 2);
			// Here the filter is on the summed Age, so it becomes a having clause on the groups: F
			// (28) passes, and M (26) fails the strict greater-than.
			query.setFilters(List.of(filter(map, item(map, 2), ComparisonOperator.COMPARE_GT, "26", 2)));
			sql = new QueryConnector().getPhysicalQuery(query);
			assertTrue(sql.contains("having SUM(table0.AGE) > 26"), sql);
			assertEquals(List.of("F,28.0"), rows(query));
		}
	}

	@Test
	void sortsAndReturnsDistinctValues() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			// With only Sex selected and distinct values asked for, the four rows collapse to two,
			// and the descending sort puts M before F.
			DataSelection query = select(map, 1);
			DataItem sex = map.getObjects(false, DataItem.class).get(1);
			sex.setSortDirection(DataItemActionType.SORT_DESCENDING);
			query.setSortOrderPrecedence(List.of(sex));
			query.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			String sql = new QueryConnector().getPhysicalQuery(query);
			assertTrue(sql.contains("select distinct"), sql);
			// The order by clause names the generated column alias, not table0.SEX.
			assertTrue(sql.contains("order by DII_3 DESC"), sql);
			assertEquals(List.of("M", "F"), rows(query));
		}
	}

	@Test
	void aChildInsertedAboveASelectionReturnsTheColumnsInTheSelectionsOrder() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			DataSelection query = select(repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()), 0, 1, 2);
			// The child is inserted with an empty list and still returns the parent's three
			// columns in Name, Sex, Age order; each name is its own group, so each Age sum equals
			// that person's age.
			DataSelection child = (DataSelection) query.insertNewChild(List.of());
			assertEquals(List.of("Alice,F,13.0", "Bob,M,14.0", "Carol,F,15.0", "Dan,M,12.0"), sortedRows(child));
		}
	}

	@Test
	void aReferenceKeepsTheLabelAndDescriptionSetForEachLocale() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			// The reference gets a label and a description in two locales; reading French after
			// German was set checks that each locale keeps its own text.
			DataItem name = DataSelectionFactory.newDataSelection(map).newDataItemReference(item(map, 0));
			name.setLabel("Nom", Locale.FRENCH);
			name.setLabel("Vorname", Locale.GERMAN);
			name.setDescription("Le nom", Locale.FRENCH);
			name.setDescription("Der Name", Locale.GERMAN);
			assertEquals("Nom", name.getLabel(Locale.FRENCH));
			assertEquals("Le nom", name.getDescription(Locale.FRENCH));
		}
	}

	@Test
	void aFailingSubmitSurfacesAsDataRetrievalExceptionWithTheLog() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			DataSelection query = select(repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()), 0, 2);
			// Dropping the table through the workspace's language service makes the next run of
			// the selection fail on the workspace.
			repo.workspace().LanguageService().Submit("proc sql; drop table IQLIB.CLASS; quit;");
			DataRetrievalException e = assertThrows(DataRetrievalException.class, () -> rows(query));
			// The message opens with a fixed sentence and then carries the workspace log, which
			// holds the table-not-found error line.
			assertTrue(e.getMessage().startsWith("The code submitted to the workspace server failed."), e.getMessage());
			assertTrue(e.getMessage().contains("ERROR: Table \"CLASS\" not found"), e.getMessage());
		}
	}

	@Test
	void closingReleasesTheResultAndTheSessionsConnection() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			DataSelection query = select(repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()), 1, 2);
			QueryConnector connector = new QueryConnector();
			// The result map is keyed by the selection's ID; the cast assumes the result wraps a
			// JDBC ResultSet.
			ResultSetInterface result = connector.retrieveQueryResultMap(List.of(query)).get(query.getID());
			ResultSet rs = (ResultSet) result.getResultSet();
			// closeResult closes the JDBC result set itself, which isClosed confirms.
			connector.closeResult(result);
			assertTrue(rs.isClosed());
			// the session keeps its connection: the next query runs without asking the factory
			ConnectionFactory.registerServer(TestRepository.LOGICAL_SERVER, null);
			assertEquals(List.of("F,28.0", "M,26.0"), sortedRows(query));
			// Closing the session's connection forces the next query to ask the factory, and the
			// factory now has null registered for the server, so the run fails; the
			// ConnectionFactoryException sits two causes below the DataRetrievalException.
			connector.close(repo.session());
			DataRetrievalException e = assertThrows(DataRetrievalException.class, () -> rows(query));
			assertEquals("The connection to the workspace server could not be made.", e.getMessage());
			assertEquals(ConnectionFactoryException.class, e.getCause().getCause().getClass());
		}
	}

	@Test
	void queriesWithDateConstantsGetTheSameTextOnManyThreadsAtOnce() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			List<DataSelection> queries = new ArrayList<DataSelection>();
			List<String> serial = new ArrayList<String>();
			// Four separate maps, each with an IN filter of 300 consecutive days starting on 1
			// January of 1990 + t, so each query's text differs from the others.
			for (int t = 0; t < 4; t++) {
				InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
				List<ConstantExpression> dates = new ArrayList<ConstantExpression>();
				for (int d = 0; d < 300; d++) {
					// LocalDate prints as yyyy-mm-dd, so the constants read DATE '1990-01-01',
					// DATE '1990-01-02', and so on.
					dates.add(new ConstantExpression("DATE '" + LocalDate.of(1990 + t, 1, 1).plusDays(d) + "'", 4));
				}
				SimpleConditionalExpression_In in = new SimpleConditionalExpression_In();
				in.setWhatToCompare(item(map, 2));
				in.setComparisonList(dates);
				FilterItem filter = map.newFilterItem();
				filter.setExpression(in);
				map.addBusinessItem(filter);
				DataSelection query = select(map, 0);
				query.setFilters(List.of(filter));
				queries.add(query);
				// The text built here one query at a time is the expected value for the concurrent
				// rounds.
				serial.add(new QueryConnector().getPhysicalQuery(query));
			}
			// Each round submits all four queries to four threads, and each task uses its own
			// QueryConnector; any difference from the text built on one thread means one thread's
			// output was changed by another's.
			ExecutorService pool = Executors.newFixedThreadPool(4);
			try {
				for (int round = 0; round < 5; round++) {
					List<Future<String>> texts = new ArrayList<Future<String>>();
					for (DataSelection query : queries) {
						texts.add(pool.submit(() -> new QueryConnector().getPhysicalQuery(query)));
					}
					for (int t = 0; t < 4; t++) {
						assertEquals(serial.get(t), texts.get(t).get());
					}
				}
			} finally {
				// shutdown runs in finally so the pool's threads end even when a comparison fails.
				pool.shutdown();
			}
			// The first query's first constant, 1990-01-01, appears in the generated text as the
			// '01JAN1990'D literal.
			assertTrue(serial.get(0).contains("'01JAN1990'D"), serial.get(0));
		}
	}
}
