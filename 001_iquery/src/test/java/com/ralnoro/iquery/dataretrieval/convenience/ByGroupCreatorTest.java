/*
 * Tests ByGroupCreator, which adds one filter for the by-group items of a query and later sets
 * that filter's values for each group. The first test reads the distinct values of item 1 from a
 * second query. It then reruns the same query once per value and collects the sorted rows of each
 * group. The second test adds by-group items in two calls and checks that they become one AND
 * filter. It also checks the errors for a null value and for an OLAP element on a relational map.
 */
package com.ralnoro.iquery.dataretrieval.convenience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ralnoro.iquery.TestRepository.item;
import static com.ralnoro.iquery.TestRepository.select;
import static com.ralnoro.iquery.TestRepository.sortedRows;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** BY groups: one filter per by-group item on a query, its value set for each group before a run. */
class ByGroupCreatorTest
{
	@Test
	void runsAQueryOncePerGroupOfTheTable() throws Exception
	{
		try (TestRepository repo = new TestRepository()) {
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			DataItem sex = item(map, 1);
			DataSelection groups = select(map, 1);
			// Distinct values make this query return each group value once, giving F and M.
			groups.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
			DataSelection query = select(map, 0, 2);

			// The returned list holds the new by-group filter.
			List filters = ByGroupCreator.addByGroupToBusinessQuery(query, List.of(sex));
			assertEquals(1, filters.size());
			// The filter's intra-model ID is built from the item's ID, with its dots replaced by
			// underscores.
			assertEquals("ByGroupDataItem_" + sex.getID().replace('.', '_'), ((FilterItem) filters.get(0)).getIntraModelID());
			// The same list becomes the query's filters.
			assertEquals(filters, query.getFilters());

			Map<String, List<String>> byGroup = new HashMap<String, List<String>>();
			for (String value : sortedRows(groups)) {
				// Each call replaces the filter's value on the same query before the next run.
				// Reading the map back confirms the value that the run uses.
				ByGroupCreator.setByGroupValues(query, Map.of(sex, value));
				assertEquals(Map.of(sex, value), ByGroupCreator.getByGroupFilterMap(query));
				byGroup.put(value, sortedRows(query));
			}
			// The rows are name and item 2 per group, sorted, for example F gives Alice 13 and
			// Carol 15.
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
			// A second by-group item joins the existing filter, so the query still has one filter:
			// an AND compound whose ID keeps the by-group prefix.
			List filters = ByGroupCreator.addByGroupToBusinessQuery(query, List.of(name));
			assertEquals(1, filters.size());
			CompoundFilter and = (CompoundFilter) filters.get(0);
			assertTrue(and.getIntraModelID().startsWith("ByGroupDataItem_"), and.getIntraModelID());
			assertTrue(ByGroupCreator.isByGroupFilter(query, and));

			// Values may be keyed by the data item or by its ID string. The filter map read back
			// is keyed by the items in both cases.
			ByGroupCreator.setByGroupValues(query, Map.of(sex, "M", name.getID(), "Dan"));
			assertEquals(Map.of(sex, "M", name, "Dan"), ByGroupCreator.getByGroupFilterMap(query));
			// Only Dan matches both M and Dan, so a single value remains.
			assertEquals(List.of("12.0"), sortedRows(query));

			// A HashMap is used because Map.of refuses null values.
			Map<Object, Object> noValue = new HashMap<Object, Object>();
			noValue.put(sex, null);
			MetadataException e = assertThrows(MetadataException.class, () -> ByGroupCreator.setByGroupValues(query, noValue));
			assertEquals("The by-group value of " + sex + " is null.", e.getMessage());
			// The map is relational, so an OLAP by-group element is refused.
			e = assertThrows(MetadataException.class, () -> ByGroupCreator.createSingleOLAPByGroupElement(query, sex, "F"));
			assertEquals("By-group elements can only be created for OLAP data sources.", e.getMessage());
		}
	}
}
