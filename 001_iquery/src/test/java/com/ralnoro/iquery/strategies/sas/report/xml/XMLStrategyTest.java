/*
 * Checks that query rows survive a trip through XML. Rows from an in-memory H2 table are embedded
 * in an XMLIntelligentQuery, written under a Report DOM element and serialized to text. The text
 * is parsed back into a fresh query, and XMLStrategy must read it as a tabular result set with the
 * same columns, types, values, nulls and result items. A second test checks that a query with no
 * embedded data is refused.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLStrategyTest
{
	@Test
	void embedsQueryRowsAsXmlAndReadsThemBack() throws Exception
	{
		String xml;
		// The connection closes at the end of this block, which drops the unnamed-delay H2 memory
		// database, so everything read later must come from the XML text alone.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:xmlstrategy"); Statement s = db.createStatement())
		{
			s.execute("create table sales (region varchar(20), amount double)");
			// The null amount and the "&" and "<" in a region test null handling and XML escaping
			// on the round trip.
			s.execute("insert into sales values ('East', 12.5), ('West', null), ('North & <South>', 3)");
			XMLIntelligentQuery original = new XMLIntelligentQuery();
			original.setID("Q1");
			XMLIntelligentQuery embedded = new XMLIntelligentQuery(original,
					new TabularResultSet(s.executeQuery("select region, amount from sales order by amount desc nulls last")));
			// The wrapping constructor keeps the ID of the query it is built from.
			assertEquals("Q1", embedded.getID());
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement("Report"));
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(embedded.write(doc.getDocumentElement())), new StreamResult(out));
			xml = out.toString();
		}

		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		XMLIntelligentQuery reread = new XMLIntelligentQuery();
		reread.setElement(element);
		XMLStrategy strategy = new XMLStrategy();
		assertEquals("Tabular", strategy.getResultSetStructure(reread, null));

		ResultSet rs = (ResultSet) strategy.retrieveResultSet(reread, null).getResultSet();
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(2, md.getColumnCount());
		// H2 upper-cases unquoted identifiers, so the columns come back as REGION and AMOUNT.
		assertEquals("REGION", md.getColumnName(1));
		assertEquals(Types.DOUBLE, md.getColumnType(2));
		List<String> rows = new ArrayList<String>();
		while (rs.next())
		{
			double amount = rs.getDouble(2);
			// getDouble returns 0.0 for SQL null, so wasNull is what tells West's missing amount
			// from a zero.
			String shown = rs.wasNull() ? "missing" : String.valueOf(amount);
			rows.add(rs.getString(1) + "=" + shown);
		}
		// The integer 3 was stored in a double column, so it reads back as 3.0.
		assertEquals(List.of("East=12.5", "North & <South>=3.0", "West=missing"), rows);

		List<String> items = new ArrayList<String>();
		for (Object item : reread.getResultItems())
			items.add(((DataItem) item).getLabel());
		// The result items take their labels from the embedded column names, in column order.
		assertEquals(List.of("REGION", "AMOUNT"), items);
	}

	@Test
	void refusesQueryWithoutEmbeddedData()
	{
		DataRetrievalException e = assertThrows(DataRetrievalException.class,
				() -> new XMLStrategy().retrieveResultSet(new XMLIntelligentQuery(), null));
		// The message is also passed as the failure text, so a mismatch shows what was actually
		// thrown.
		assertTrue(e.getMessage().contains("inconsistent"), e.getMessage());
	}
}
