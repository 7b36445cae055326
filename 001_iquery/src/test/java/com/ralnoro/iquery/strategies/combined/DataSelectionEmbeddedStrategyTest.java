/*
 * Tests a combined data selection that carries the results of an earlier run embedded in it. The
 * first run's results are embedded, and then a row is deleted from the table. The test compares
 * what the fastest and freshest retrieval policies return before the query changes and after it
 * does.
 */
package com.ralnoro.iquery.strategies.combined;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;
import java.util.List;
import org.junit.jupiter.api.Test;

class DataSelectionEmbeddedStrategyTest
{
	/** Runs a query under a retrieval policy and returns its result. */
	private static ResultSetInterface run(DataSelection query, int policy) throws Exception
	{
		RetrievalPolicy retrievalPolicy = new RetrievalPolicy();
		retrievalPolicy.setPolicyValue(policy);
		return new QueryConnector().retrieveQueryResultMap(List.of(query), retrievalPolicy).get(query.getID());
	}

	@Test
	void answersFromTheEmbeddedResultsUntilTheQueryChanges() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			List<DataItem> items = map.getObjects(false, DataItem.class);
			DataSelectionWithEmbedded query = (DataSelectionWithEmbedded) CombinedDataSelectionFactory.newDataSelection(map);
			query.addResultItem(items.get(1), Role.COLUMN);
			query.addResultItem(items.get(2), Role.COLUMN);

			// the first run reads the table; its results are embedded in the query
			query.setXMLIntelligentQuery(new XMLIntelligentQuery(query, run(query, RetrievalPolicy.FRESHEST)));
			repo.workspace().LanguageService().Submit("proc sql; delete from IQLIB.CLASS where NAME = 'Bob'; quit;");

			// FASTEST answers from the embedded results, so M still counts Bob's 14 in 26.
			// FRESHEST reads the table again and finds only Dan's 12.
			assertEquals(List.of("F,28.0", "M,26.0"), sortedRows(run(query, RetrievalPolicy.FASTEST)));
			assertEquals(List.of("F,28.0", "M,12.0"), sortedRows(run(query, RetrievalPolicy.FRESHEST)));
			// a changed query no longer matches what is embedded: it runs on the table
			query.addResultItem(items.get(0), Role.COLUMN);
			// Once Name is added the query no longer matches the embedded results, so even FASTEST
			// reads the table and Bob is gone.
			assertEquals(List.of("F,13.0,Alice", "F,15.0,Carol", "M,12.0,Dan"), sortedRows(run(query, RetrievalPolicy.FASTEST)));
		}
	}
}
