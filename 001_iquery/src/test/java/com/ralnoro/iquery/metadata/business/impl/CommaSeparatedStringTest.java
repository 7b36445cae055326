/*
 * Checks that combine quotes values holding a comma or a quote, doubles each inner quote and keeps
 * an empty last value as a trailing comma, and that split and splitAsList restore the values.
 */
package com.ralnoro.iquery.metadata.business.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class CommaSeparatedStringTest
{
	@Test
	void quotesValuesWithCommasOrQuotesAndSplitsThemBack() throws Exception
	{
		String[] values = { "a", "b,c", "say \"hi\"", "" };
		String combined = CommaSeparatedString.combine(values);
		assertEquals("a,\"b,c\",\"say \"\"hi\"\"\",", combined);
		assertArrayEquals(values, CommaSeparatedString.split(combined));
		assertEquals(List.of("x", "y"), CommaSeparatedString.splitAsList("x,y"));
	}
}
