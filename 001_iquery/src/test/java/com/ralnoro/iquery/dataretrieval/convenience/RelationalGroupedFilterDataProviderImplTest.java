/*
 * Checks what a relational grouped-filter provider reports as included and excluded values. Its
 * query has two columns of the test class map and two prompt filters that share one elastic filter
 * group. setUp builds the map, the filters, the query, the group and the prompt values, and only
 * then the provider. The second test changes a prompt and calls refresh on that prompt's filter
 * before reading again. A new repository is opened for each test and closed in tearDown.
 */
package com.ralnoro.iquery.dataretrieval.convenience;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A query of Name and Sex of the CLASS table filtered by "Sex in PSEX" and "Name in PNAME", the two
 * filters grouped as an elastic filter group: the values each filter offers.
 */
class RelationalGroupedFilterDataProviderImplTest
{
	/**
	 * Kept as a field only so tearDown can close the repository that setUp opened.
	 */
	private TestRepository repo;
	private DataSelection query;
	private FilterItem sex;
	private FilterItem name;
	private RelationalGroupedFilterDataProviderImpl provider;

	@BeforeEach
	void setUp() throws Exception
	{
		repo = new TestRepository();
		InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
		List<DataItem> items = map.getObjects(false, DataItem.class);
		// Item 1 gets prompt PSEX and item 0 gets PNAME; the assertions expect item 1 to hold the
		// F/M values and item 0 the names.
		sex = promptFilter(map, items.get(1), "PSEX");
		name = promptFilter(map, items.get(0), "PNAME");
		query = DataSelectionFactory.newDataSelection(map);
		// The query holds a reference to each map item, not the item itself; each reference is
		// added as a business item and then made a result column.
		for (DataItem item : List.of(items.get(0), items.get(1))) {
			DataItem ref = query.newDataItemReference(item);
			query.addBusinessItem(ref);
			query.addResultItem(ref, Role.COLUMN);
		}
		// The same two filter objects go both into the query's filters and into the group that the
		// provider is built on.
		query.setFilters(List.of(sex, name));
		BusinessGroup group = query.newBusinessGroup(BusinessGroup.Type.ELASTIC_FILTER);
		group.setItems(List.<BusinessModelObject>of(sex, name));
		query.addBusinessGroup(group);
		// Each prompt starts with every value of its column, so nothing is excluded at first; the
		// first test relies on this when it expects no excluded names.
		setPrompt("PSEX", List.of("F", "M"));
		setPrompt("PNAME", List.of("Alice", "Bob", "Carol", "Dan"));
		// Built only after the group is added and both prompts hold values.
		provider = new RelationalGroupedFilterDataProviderImpl(query, group);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		repo.close();
	}

	/** A filter "item in (prompt)" on a data item of the map, with a text prompt of the given name. */
	private static FilterItem promptFilter(InformationMap map, DataItem item, String promptName) throws Exception
	{
		// The prompt is added to the map before the filter uses it as the only entry of its
		// in-list, giving "item in (values of prompt)".
		Prompt prompt = map.newPrompt();
		prompt.setPromptDefinition(new TextDefinition(promptName));
		map.addBusinessItem(prompt);
		SimpleConditionalExpression_In in = new SimpleConditionalExpression_In();
		in.setWhatToCompare(item);
		in.setComparisonList(List.of(prompt));
		FilterItem filter = map.newFilterItem();
		filter.setExpression(in);
		map.addBusinessItem(filter);
		return filter;
	}

	/**
	 * value can be a list, as in setUp, or a single string, as in the second test.
	 */
	private void setPrompt(String prompt, Object value) throws Exception
	{
		PromptValuesInterface values = query.getPromptValues();
		values.setPromptValue(values.getPromptDefinition(prompt, true), value);
	}

	/** The values of a map, trimmed (character values come padded to the column length), sorted. */
	private static Set<String> trimmed(Map<String, String> values)
	{
		// The keys of the map are dropped; the TreeSet removes duplicates once padding is trimmed.
		Set<String> out = new TreeSet<String>();
		values.values().forEach(v -> out.add(v.trim()));
		return out;
	}

	@Test
	void eachFilterOffersTheDistinctValuesOfItsColumn() throws Exception
	{
		// Before any refresh, each filter includes every distinct value of its column.
		assertEquals(Set.of("F", "M"), trimmed(provider.getIncludedValues(sex)));
		assertEquals(Set.of("Alice", "Bob", "Carol", "Dan"), trimmed(provider.getIncludedValues(name)));
		assertEquals(Map.of(), provider.getExcludedValues(name));
	}

	@Test
	void aValueChosenInOneFilterNarrowsTheOthersAndExcludesTheRest() throws Exception
	{
		// Narrowing PSEX to F and refreshing sex moves M to excluded for sex, and leaves Alice and
		// Carol as the names on F rows, with Bob and Dan excluded.
		setPrompt("PSEX", "F");
		provider.refresh(sex);
		assertEquals(Set.of("F"), trimmed(provider.getIncludedValues(sex)));
		assertEquals(Set.of("M"), trimmed(provider.getExcludedValues(sex)));
		assertEquals(Set.of("Alice", "Carol"), trimmed(provider.getIncludedValues(name)));
		assertEquals(Set.of("Bob", "Dan"), trimmed(provider.getExcludedValues(name)));
	}
}
