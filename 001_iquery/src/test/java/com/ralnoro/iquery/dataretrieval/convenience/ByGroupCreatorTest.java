package com.ralnoro.iquery.dataretrieval.convenience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** BY groups: one filter per by-group item on a query, its value set for each group before a run. */
class ByGroupCreatorTest
{
	/** A selection of some of the map's data items (0 Name, 1 Sex, 2 Age). */
	private static DataSelection select(InformationMap map, int... items) throws Exception
	{
		DataSelection query = DataSelectionFactory.newDataSelection(map);
		for (int i : items) {
			query.addResultItem(item(map, i), Role.COLUMN);
		}
		return query;
	}

	private static DataItem item(InformationMap map, int i) throws Exception
	{
		return (DataItem) map.getObjects(false, DataItem.class).get(i);
	}

	/** Runs a query and reads its rows, sorted, as "column 1,column 2,...". */
	private static List<String> run(DataSelection query) throws Exception
	{
		ResultSet rs = (ResultSet) new QueryConnector().retrieveQueryResultMap(List.of(query)).get(query.getID()).getResultSet();
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i > 1 ? "," : "").append(String.valueOf(rs.getObject(i)).trim());
			}
			rows.add(row.toString());
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	void runsAQueryOncePerGroupOfTheTable() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			DataItem sex = item(map, 1);
			DataSelection groups = select(map, 1);
			groups.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			DataSelection query = select(map, 0, 2);

			List filters = ByGroupCreator.addByGroupToBusinessQuery(query, List.of(sex));
			assertEquals(1, filters.size());
			assertEquals("ByGroupDataItem_" + sex.getID().replace('.', '_'), ((FilterItem) filters.get(0)).getIntraModelID());
			assertEquals(filters, query.getFilters());

			Map<String, List<String>> byGroup = new HashMap<String, List<String>>();
			for (String value : run(groups)) {
				ByGroupCreator.setByGroupValues(query, Map.of(sex, value));
				assertEquals(Map.of(sex, value), ByGroupCreator.getByGroupFilterMap(query));
				byGroup.put(value, run(query));
			}
			assertEquals(Map.of("F", List.of("Alice,13.0", "Carol,15.0"), "M", List.of("Bob,14.0", "Dan,12.0")), byGroup);
		}
	}

	@Test
	void groupsOnTwoItemsAreJoinedByAndAndANullValueIsRefused() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			DataItem sex = item(map, 1);
			DataItem name = item(map, 0);
			DataSelection query = select(map, 2);

			ByGroupCreator.addByGroupToBusinessQuery(query, List.of(sex));
			List filters = ByGroupCreator.addByGroupToBusinessQuery(query, List.of(name));
			assertEquals(1, filters.size());
			CompoundFilter and = (CompoundFilter) filters.get(0);
			assertTrue(and.getIntraModelID().startsWith("ByGroupDataItem_"), and.getIntraModelID());
			assertTrue(ByGroupCreator.isByGroupFilter(query, and));

			ByGroupCreator.setByGroupValues(query, Map.of(sex, "M", name.getID(), "Dan"));
			assertEquals(Map.of(sex, "M", name, "Dan"), ByGroupCreator.getByGroupFilterMap(query));
			assertEquals(List.of("12.0"), run(query));

			Map<Object, Object> noValue = new HashMap<Object, Object>();
			noValue.put(sex, null);
			MetadataException e = assertThrows(MetadataException.class, () -> ByGroupCreator.setByGroupValues(query, noValue));
			assertEquals("The by-group value of " + sex + " is null.", e.getMessage());
			e = assertThrows(MetadataException.class, () -> ByGroupCreator.createSingleOLAPByGroupElement(query, sex, "F"));
			assertEquals("By-group elements can only be created for OLAP data sources.", e.getMessage());
		}
	}
}
