/*
 * Tests the expression text parser and the string expression utility. Texts are parsed into nodes
 * and written back in a normal form that parses to itself, and aggregate and resource references
 * are found in text order. Expressions built against a map keep their parts, and filters built
 * from their text or their readable text select the same rows. Bad text is checked for the
 * position its error reports, counted in characters from zero. Tests that read data open a
 * TestRepository in try-with-resources, so it is closed after each test.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationError;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.services.user.UserContext;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ExpressionTextTest
{
	/**
	 * Every test parses predicates through here, so all texts share one set of parser flags.
	 */
	private static ParsedNode parse(String text)
	{
		return ParserUtil.parsePredicate(text, false, true, false, false);
	}

	/** An empty map with no data sources: enough to turn texts of constants into expressions. */
	private static InformationMap emptyMap() throws Exception
	{
		// The information service is registered with the default discovery service only while the
		// map is made. The finally block removes it even when making the map fails, so the
		// registration does not outlive this call.
		InformationService information = new InformationService();
		DiscoveryService.defaultInstance().addService(information, null);
		try
		{
			return InformationMapFactory.getInstance().newInformationMap(new SessionContext(new UserContext("u")),
					IntelligentQueryMetadataServiceFactory.newService());
		}
		finally
		{
			DiscoveryService.defaultInstance().removeService(information);
		}
	}

	@Test
	void parsesTextToNodesAndWritesItBackAndFindsAggregates()
	{
		// Each pair is a text and its expected written form. Spaces around arithmetic operators
		// go, and an in list gets a space inside each parenthesis and after each comma. A trailing
		// block comment is dropped. Doubled quotes in strings, date literals and references with
		// physical:: or prompt:: stay as written.
		String[][] written = {
				{ "<<Sales.Amount>> * 1.1 + 3", "<<Sales.Amount>>*1.1+3" },
				{ "SUM(<<root.Amount>>) > 100 and <<root.Region>> in ('East','West')",
						"SUM(<<root.Amount>>) > 100 and <<root.Region>> in ( 'East', 'West' )" },
				{ "CASE WHEN <<x>> NOT BETWEEN 1 AND 5 THEN 'it''s' ELSE \"hi\" END",
						"CASE WHEN <<x>> NOT BETWEEN 1 AND 5 THEN 'it''s' ELSE \"hi\" END" },
				{ "<<a>> IS NOT MISSING OR NOT <<b>> LIKE 'A%' /* note */", "<<a>> IS NOT MISSING OR NOT <<b>> LIKE 'A%'" },
				{ "'01JAN2020'd <= physical::<<LIB.T.COL>>", "'01JAN2020'd <= physical::<<LIB.T.COL>>" },
				{ "-(2 ** 3) || upcase(prompt::<<p1>>)", "-(2**3)||upcase(prompt::<<p1>>)" } };
		for (String[] pair : written)
		{
			String text = parse(pair[0]).toString();
			assertEquals(pair[1], text);
			// Parsing the written form again must give the same text, so one pass through the
			// parser already reaches the stable form.
			assertEquals(text, parse(text).toString());
		}

		ParsedNode count = parse("COUNT(DISTINCT <<Orders.Customer>>)");
		// A text that is a single aggregate call is an aggregate itself. A comparison that only
		// contains aggregates is not, though containsAggFunction still finds them.
		assertTrue(ParsedNodeUtil.isAggFunction(count));
		ParsedNode condition = parse("SUM(<<t.A>>) / count(*) > AVG(<<t.B>>) + <<t.C>>");
		assertFalse(ParsedNodeUtil.isAggFunction(condition));
		assertTrue(ParsedNodeUtil.containsAggFunction(condition));
		// Both maps return their references in the order they appear in the text. <<t.A>> and
		// <<t.B>> are counted as resources even though they sit inside aggregate calls.
		assertEquals(List.of("SUM(<<t.A>>)", "count(*)", "AVG(<<t.B>>)"),
				new ArrayList<Object>(ParsedNodeUtil.getAggregateReferences(condition).values()));
		assertEquals(List.of("<<t.A>>", "<<t.B>>", "<<t.C>>"),
				new ArrayList<Object>(ParsedNodeUtil.getResourceReferences(condition).values()));
		// SUM inside a reference name and inside a string literal is not a function call, so no
		// aggregate is found.
		assertFalse(ParsedNodeUtil.containsAggFunction(parse("upcase(<<t.SUM>>) = 'SUM'")));
		// A format such as dollar12.2 goes through the format parser and writes back unchanged.
		assertEquals("dollar12.2", ParserUtil.parseFormat("dollar12.2", false, true, false, false).toString());
	}

	@Test
	void betweenKeepsBothBounds() throws Exception
	{
		ExpressionInterface expr = ParserUtil.newExpressionInterface(parse("3 BETWEEN 1 AND 5"), emptyMap(),
				ResourceScope.BUSINESS_SCOPE);
		SimpleConditionalExpression_Between between = (SimpleConditionalExpression_Between) expr;
		StringExpressionUtil util = StringExpressionUtil.getInstance();
		// The between expression keeps the lower bound 1 as its left expression and the upper
		// bound 5 as its right one.
		assertEquals("1", util.getText(between.getLeftExpression()));
		assertEquals("5", util.getText(between.getRightExpression()));
	}

	@Test
	void anAggregateOfNoKnownFormKeepsItsName() throws Exception
	{
		try (TestRepository repo = new TestRepository())
		{
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			// COUNT with DISTINCT and two arguments fits no known aggregate form, so the built
			// expression writes back as the original text under its own name.
			ExpressionInterface expr = ParserUtil.newExpressionInterface(parse("COUNT(DISTINCT 1, 2)"), map,
					ResourceScope.BUSINESS_SCOPE);
			assertEquals("COUNT(DISTINCT 1, 2)", StringExpressionUtil.getInstance().getText(expr));
		}
	}

	@Test
	void aTimestampOnAClockChangeDayReadsAsItsWallClockTime() throws Exception
	{
		TimestampValueExpression noon = new TimestampValueExpression();
		// The value counts seconds from 1 January 1960: the days up to 14 March 2021 times 86400,
		// plus 43200 seconds for noon. New York moves its clocks forward that day, yet the
		// readable text must still show 12:00:00.
		noon.setExplicitDoubleValue(ChronoUnit.DAYS.between(LocalDate.of(1960, 1, 1), LocalDate.of(2021, 3, 14)) * 86400.0 + 12 * 3600);
		assertEquals("14MAR2021:12:00:00", StringExpressionUtil.getInstance()
				.getReadableText(noon, TimeZone.getTimeZone("America/New_York")).trim());
	}

	@Test
	void textFiltersWithQuotedValuesRunAndAComparisonsTextReadsBack() throws Exception
	{
		try (TestRepository repo = new TestRepository())
		{
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			// Each pair is a filter text and the sorted names it must select from the fixture's
			// class table.
			String[][] filtered = { { "<<Name>> = 'Carol'", "[Carol]" }, { "<<Sex>> in ('M')", "[Bob, Dan]" },
					{ "<<Sex>> = 'F' and <<Name>> in ('Bob', 'Carol')", "[Carol]" } };
			StringExpressionUtil util = StringExpressionUtil.getInstance();
			for (String[] pair : filtered)
			{
				// the filter as written, and as read back from its text and its readable text
				ExpressionInterface expr = ParserUtil.newExpressionInterface(parse(pair[0]), map, ResourceScope.BUSINESS_SCOPE);
				// Each filter runs three times: as written, as the built expression's text and as
				// its readable text. All three must select the same names, and the text is passed
				// as the failure message so a mismatch shows which form failed.
				for (String text : List.of(pair[0], util.getText(expr), util.getReadableText(expr)))
				{
					FilterItem filter = map.newFilterItem();
					filter.setExpression(ParserUtil.newExpressionInterface(parse(text), map, ResourceScope.BUSINESS_SCOPE));
					map.addBusinessItem(filter);
					// Only the first data item is selected, so each row is just a name.
					DataSelection query = TestRepository.select(map, 0);
					query.setFilters(List.of(filter));
					assertEquals(pair[1], TestRepository.sortedRows(query).toString(), text);
				}
			}

			SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison) ParserUtil
					.newExpressionInterface(parse("<<Age>> >= 14"), map, ResourceScope.BUSINESS_SCOPE);
			String text = StringExpressionUtil.getInstance().getText(comparison);
			// the text is in parentheses, which the parser keeps as a function around the comparison
			FunctionCall parenthesis = (FunctionCall) ParserUtil.newExpressionInterface(parse(text), map, ResourceScope.BUSINESS_SCOPE);
			SimpleConditionalExpression_Comparison back = (SimpleConditionalExpression_Comparison) parenthesis.getArguments().get(0);
			// The left side, operator and right side must survive the round trip through text
			// unchanged.
			assertEquals(List.of(comparison.getLeftExpression(), comparison.getComparisonOperator(), comparison.getRightExpression()),
					List.of(back.getLeftExpression(), back.getComparisonOperator(), back.getRightExpression()), text);
		}
	}

	@Test
	void aCopiedInListLeavesTheOriginalsValues() throws Exception
	{
		try (TestRepository repo = new TestRepository())
		{
			InformationMap map = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService());
			SimpleConditionalExpression_In males = (SimpleConditionalExpression_In) ParserUtil
					.newExpressionInterface(parse("<<Sex>> in ('M')"), map, ResourceScope.BUSINESS_SCOPE);
			// The clone takes the comparison list of a second in expression. The original must
			// still select only males, so setting the copy's list leaves the original's list as it
			// was.
			SimpleConditionalExpression_In copy = (SimpleConditionalExpression_In) males.clone();
			copy.setComparisonList(((SimpleConditionalExpression_In) ParserUtil
					.newExpressionInterface(parse("<<Sex>> in ('F')"), map, ResourceScope.BUSINESS_SCOPE)).getComparisonList());
			FilterItem filter = map.newFilterItem();
			filter.setExpression(males);
			map.addBusinessItem(filter);
			DataSelection query = TestRepository.select(map, 0);
			query.setFilters(List.of(filter));
			assertEquals("[Bob, Dan]", TestRepository.sortedRows(query).toString());
		}
	}

	@Test
	void reportsWhereBadTextGoesWrong() throws Exception
	{
		// Token errors point at the start of the bad token: the unclosed quote at 8, the unknown #
		// at 6 and the unclosed reference at 4.
		assertPosition(TokenError.class, 8, () -> parse("<<a>> = 'abc"));
		assertPosition(TokenError.class, 6, () -> parse("<<a>> # 3"));
		assertPosition(TokenError.class, 4, () -> parse("1 + <<open"));
		// Parse errors point where parsing stops. That is 14, the end of the text, for a missing
		// closing parenthesis, and 12 at OR where AND is needed. It is 9 at the 5 after IS, and 0
		// when the format parser is given arithmetic.
		assertPosition(ParseError.class, 14, () -> parse("<<a>> = (1 + 2"));
		assertPosition(ParseError.class, 12, () -> parse("x BETWEEN 1 OR 2"));
		assertPosition(ParseError.class, 9, () -> parse("<<a>> IS 5"));
		assertPosition(ParseError.class, 0, () -> ParserUtil.parseFormat("1 + 2", false, true, false, false));

		// the string expression parser keeps escapes and quoted text as written, and reports
		// references it cannot read or resolve by their positions
		InformationMap map = emptyMap();
		StringExpressionUtil util = StringExpressionUtil.getInstance();
		// The text holds << inside a single-quoted string, a reference inside a <!-- --> block and
		// a double-quoted string. All must come back exactly as written.
		String kept = "'a<<b' || <!-- keep <<this>> --> \"c\"";
		assertEquals(kept, util.getText(util.newExpression(map, kept, 11)));
		// Spans start inclusive and end exclusive. In x <<open the unclosed reference runs from 2
		// to the end of the eight-character text, and the unclosed <!-- block covers all nine
		// characters of its text.
		assertEquals(List.of("2-8"), errorSpans(map, "x <<open"));
		assertEquals(List.of("0-9"), errorSpans(map, "<!-- open"));
		// A reference with an empty part between dots spans all eleven characters. In the last
		// text there is one error per reference: <<root.Nope>> spans 4 to 17 and the quoted
		// reference spans 20 to 29.
		assertEquals(List.of("0-11"), errorSpans(map, "<<root..x>>"));
		assertEquals(List.of("4-17", "20-29"), errorSpans(map, "1 + <<root.Nope>> + <<\"a.b\">>"));
		// The error message uses the same numbers as the span, 4 to 17.
		ResourceIdentificationException e = assertThrows(ResourceIdentificationException.class,
				() -> util.newExpression(map, "1 + <<root.Nope>>", 2));
		assertEquals("The resource \"root.Nope\" at positions 4 to 17 cannot be found.",
				((ResourceIdentificationError) e.getErrors().get(0)).getErrorMessage().toString());
	}

	/**
	 * The type must be ParseError or TokenError, since only their positions are read. The
	 * exception's message becomes the failure text.
	 */
	private static void assertPosition(Class<? extends RuntimeException> type, int position, Executable parse)
	{
		RuntimeException e = assertThrows(type, parse);
		int found = (e instanceof ParseError) ? ((ParseError) e).getPosition() : ((TokenError) e).getPosition();
		assertEquals(position, found, e.getMessage());
	}

	/**
	 * Builds the expression expecting it to fail, and lists each error's span as start-end in the
	 * order the exception holds them.
	 */
	private static List<String> errorSpans(InformationMap map, String text)
	{
		ResourceIdentificationException e = assertThrows(ResourceIdentificationException.class,
				() -> StringExpressionUtil.getInstance().newExpression(map, text, 2));
		List<String> spans = new ArrayList<String>();
		for (Object error : e.getErrors())
			spans.add(((ResourceIdentificationError) error).getStartIndex() + "-" + ((ResourceIdentificationError) error).getEndIndex());
		return spans;
	}
}
