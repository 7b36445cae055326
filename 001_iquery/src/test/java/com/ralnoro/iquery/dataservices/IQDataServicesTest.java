/*
 * Tests the data services a client calls on the CLASS map: possible filter values with their
 * formatted text, verification of items and text expressions, and member lists of cube
 * hierarchies. setUp makes a fresh repository and one metadata service, and passes that same
 * service to the map and to IQDataServicesFactory. item(i) switches on value lookup for a map item
 * before it is handed to the services. The cube tests open their own TestCube in
 * try-with-resources, apart from the CLASS repository.
 */
package com.ralnoro.iquery.dataservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.TupleElementInterface;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data services a client calls on a map over the CLASS table (items 0 Name, 1 Sex, 2 Age). */
class IQDataServicesTest
{
	/**
	 * These fields are rebuilt by setUp before every test, so no test sees another test's map or
	 * items.
	 */
	private TestRepository repo;
	private InformationMap map;
	private IQDataServices services;

	@BeforeEach
	void setUp() throws Exception
	{
		repo = new TestRepository();
		IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
		map = repo.newClassMap(service);
		// The services are created from the same metadata service instance that built the map.
		services = IQDataServicesFactory.newService(service);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// AfterEach runs even after a failed test, so the workspace and repository are closed
		// every time.
		repo.close();
	}

	/** A data item of the map whose values may be looked up. */
	private DataItem item(int i) throws Exception
	{
		// Items come in map order, and the lookup type is set on the map's own item, so every call
		// resets that item to value lookup; a test that turns lookup off has to do so after its
		// last call to item.
		DataItem item = map.getObjects(false, DataItem.class).get(i);
		item.setLookupType(LookupByDataItem.VALUE);
		return item;
	}

	/** The values as "unformatted|formatted", trimmed (character values are padded), sorted. */
	private static List<String> values(List<?> possible) throws Exception
	{
		List<String> out = new ArrayList<String>();
		for (Object o : possible) {
			PossibleFilterValue v = (PossibleFilterValue) o;
			// Each entry must be a PossibleFilterValue whose unformatted part is a
			// ConstantExpression, or the cast throws; the two parts are joined by "|".
			out.add(((ConstantExpression) v.getUnformatted()).getValue().trim() + "|" + v.getFormatted().trim());
		}
		// Sorting with a null comparator uses the strings' natural order, so the assertions do not
		// depend on the order the service returns.
		out.sort(null);
		return out;
	}

	@Test
	void possibleFilterValuesAreTheItemsDistinctValuesWithTheirFormattedText() throws Exception
	{
		StringBuffer log = new StringBuffer();
		// The trailing StringBuffer receives the query text the service ran, so the test can check
		// that it asked for distinct values.
		List<?> sex = services.getPossibleFilterValues(item(1), null, false, false, IQDataServices.FORMATTED_UNFORMATTED, log);
		assertEquals(List.of("F|F", "M|M"), values(sex));
		assertTrue(log.toString().contains("select distinct"), log.toString());

		log.setLength(0);
		List<?> age = services.getPossibleFilterValues(item(2), null, false, false, IQDataServices.FORMATTED_UNFORMATTED, log);
		// Age is numeric: the unformatted value prints as a double ("12.0"), while the formatted
		// one comes from PUT with BEST12. and drops the ".0" ("12").
		assertEquals(List.of("12.0|12", "13.0|13", "14.0|14", "15.0|15"), values(age));
		assertTrue(log.toString().contains("PUT(table0.AGE, BEST12.)"), log.toString());
		// With UNFORMATTED both halves of each pair hold the unformatted value.
		assertEquals(List.of("12.0|12.0", "13.0|13.0", "14.0|14.0", "15.0|15.0"),
				values(services.getPossibleFilterValues(item(2), null, false, false, IQDataServices.UNFORMATTED)));
	}

	@Test
	void possibleFilterValuesHonorTheQueryFiltersOnlyWhenAskedAndNeedALookup() throws Exception
	{
		// The filter Sex = 'F' is built, added to the map, and set on a new selection that holds a
		// reference to Name.
		SimpleConditionalExpression_Comparison sexIsF = new SimpleConditionalExpression_Comparison();
		sexIsF.setLeftExpression(item(1));
		sexIsF.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
		sexIsF.setRightExpression(new ConstantExpression("F", 3));
		FilterItem filter = map.newFilterItem();
		filter.setExpression(sexIsF);
		map.addBusinessItem(filter);
		DataSelection query = DataSelectionFactory.newDataSelection(map);
		query.setFilters(List.of(filter));
		DataItem name = query.newDataItemReference(item(0));
		query.addBusinessItem(name);

		// Passing true applies the selection's filters to the lookup, so only the two F names are
		// returned; with false all four names come back.
		assertEquals(List.of("Alice|Alice", "Carol|Carol"), values(services.getPossibleFilterValues(name, null, true)));
		assertEquals(4, services.getPossibleFilterValues(name, null, false).size());

		// With lookups not allowed on the underlying item, the one-argument overload returns an
		// empty list.
		item(0).setLookupType(LookupNotAllowed.VALUE);
		assertEquals(List.of(), services.getPossibleFilterValues(name));
		// 0 is none of the three data-kind constants, so the call throws with the message that
		// lists them.
		DataServicesException e = assertThrows(DataServicesException.class,
				() -> services.getPossibleFilterValues(name, null, false, false, 0));
		assertEquals("The data to return must be FORMATTED, UNFORMATTED or FORMATTED_UNFORMATTED.", e.getMessage());
	}

	@Test
	void verifyRunsTheItemAndReportsWhatIsWrongWithIt() throws Exception
	{
		StringExpressionUtil text = StringExpressionUtil.getInstance();
		// verify returns normally for the Age item and for an expression that doubles Age.
		services.verify(item(2));
		services.verify(map, text.newExpression(map, "<<Age>> * 2", 2, ResourceScope.BUSINESS_SCOPE));

		DataServicesException e = assertThrows(DataServicesException.class,
				() -> services.verify(map, text.newExpression(map, "<<Age>>; drop table x", 2, ResourceScope.BUSINESS_SCOPE)));
		assertTrue(e.getMessage().startsWith("The expression holds a semicolon at position"), e.getMessage());
		e = assertThrows(DataServicesException.class,
				() -> services.verify(map, text.newExpression(map, "<<Name>>", 2, ResourceScope.BUSINESS_SCOPE)));
		assertTrue(e.getMessage().endsWith("is of type numeric, but its expression gives the type character."), e.getMessage());

		// After the table is dropped, verifying Age fails, and the message names the item's
		// physical expression, the data source id DST_1 and the column AGE.
		repo.workspace().LanguageService().Submit("proc sql; drop table IQLIB.CLASS; quit;");
		e = assertThrows(DataServicesException.class, () -> services.verify(item(2)));
		assertEquals("Unable to verify <<DST_1.AGE>>.", e.getMessage());
	}

	/** The unique names of the members that getMembers returns. */
	private static List<String> names(List<?> members) throws Exception
	{
		// Each member is cast to TupleElementInterface, and its unique name is kept in the
		// returned order, without sorting.
		List<String> out = new ArrayList<String>();
		for (Object o : members)
			out.add(((TupleElementInterface) o).getName());
		return out;
	}

	@Test
	void membersOfOneCubeItemAfterAnother() throws Exception
	{
		try (TestCube cube = new TestCube()) {
			InformationMap olap = cube.newMap();
			assertEquals(List.of("[Geography].[All Geography].[USA]", "[Geography].[All Geography].[Canada]"),
					names(services.getMembers(TestCube.item(olap, "Geography"))));
			assertEquals(List.of("[Time].[All Time].[2023]", "[Time].[All Time].[2024]"),
					names(services.getMembers(TestCube.item(olap, "Time"))));
		}
	}

	/** The stand-in cannot run GENERATE, so the statement is read from its refusal. */
	@Test
	void membersAtALevelKeepTheNavigatedSetAndCrossJoinTheSlicersOnce() throws Exception
	{
		try (TestCube cube = new TestCube()) {
			InformationMap olap = cube.newMap();
			DataSelection ds = TestCube.select(olap, "Geography", "Sales");
			DataItem geography = TestCube.item(ds, "Geography");
			// A parent navigation step from USA makes the navigated set start at USA.PARENT.
			geography.addStep(new DataItemNavigationFilter(DataItemNavigationFilter.PARENT_NAVIGATION_FILTER_TYPE,
					"[Geography].[All Geography].[USA]"));
			DataItem time = ds.newDataItemReference(TestCube.item(olap, "Time"));
			ds.addBusinessItem(time);
			List<FilterItem> filters = new ArrayList<FilterItem>();
			// One slicer filter per year on Time, both added to the selection.
			for (String year : List.of("2023", "2024")) {
				SlicerFilterExpression slicer = new SlicerFilterExpression();
				slicer.setWhatToCompare(time);
				slicer.setMemberNames(List.of(new ConstantExpression("[Time].[All Time].[" + year + "]", 3)));
				FilterItem filter = ds.newFilterItem();
				filter.setExpression(slicer);
				ds.addBusinessItem(filter);
				filters.add(filter);
			}
			ds.setFilters(filters);

			Throwable refusal = assertThrows(DataServicesException.class,
					() -> services.getMembers(geography, "City", BusinessQueryOLAPUtil.getMetadataInterface(ds), null));
			while (refusal.getCause() != null)
				refusal = refusal.getCause();
			// Whitespace is collapsed so the checks do not depend on how the statement is laid
			// out.
			String mdx = refusal.getMessage().replaceAll("\\s+", " ");
			assertTrue(mdx.contains("GENERATE( {[Geography].[All Geography].[USA].PARENT}, {DESCENDANTS("), mdx);
			// Both slicers appear once, in a single CROSSJOIN in the WHERE clause.
			assertTrue(mdx.endsWith("WHERE CROSSJOIN([Time].[All Time].[2023],[Time].[All Time].[2024])"), mdx);
		}
	}
}
