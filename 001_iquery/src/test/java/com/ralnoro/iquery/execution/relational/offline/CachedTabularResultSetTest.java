/*
 * Checks CachedTabularResultSet, which copies a JDBC result into blocks sized by a RetrievalPolicy
 * and returns a scrollable ResultSet from getResultSet. Each test fills a new in-memory H2 table t
 * with seven rows, where row 4 has a null amount. It wraps a scrollable query in the cache, calls
 * initialise, reads back through the cache and then closes it. When the first pass does not keep
 * every row, the cache runs the instructions from setInstructions to query again, and rerun counts
 * those runs.
 */
package com.ralnoro.iquery.execution.relational.offline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CachedTabularResultSetTest
{
	private String _url;

	@BeforeEach
	void fillTable() throws Exception
	{
		// nanoTime gives each test its own database; DB_CLOSE_DELAY=-1 keeps the in-memory data
		// alive after every connection is closed.
		_url = "jdbc:h2:mem:offline" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(_url); Statement s = db.createStatement())
		{
			s.execute("create table t (id int, name varchar(10), amount double)");
			// amount is i × 1.5 (row 7 is 10.5), except row 4, which is stored as SQL null.
			for (int i = 1; i <= 7; i++)
				s.execute("insert into t values (" + i + ", 'n" + i + "', " + (i == 4 ? "null" : i * 1.5) + ")");
		}
	}

	@AfterEach
	void closeDb() throws Exception
	{
		try (Connection db = DriverManager.getConnection(_url); Statement s = db.createStatement())
		{
			// shutdown is what drops the database, because the close delay keeps it alive
			// otherwise.
			s.execute("shutdown");
		}
	}

	/** Each query runs on its own connection, which closing its result closes. */
	private ResultSet query() throws Exception
	{
		return DriverManager.getConnection(_url).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				.executeQuery("select id, name, amount from t order by id");
	}

	/**
	 * A file block holds memoryBlockSize × fileBlockFactor rows: policy(2, 5) gives 10 rows, so
	 * all seven fit, and policy(2, 2) gives 4 rows.
	 */
	private static RetrievalPolicy policy(int memoryBlockSize, int fileBlockFactor)
	{
		RetrievalPolicy policy = new RetrievalPolicy();
		policy.getOfflineResultSetConfiguration().setOfflineResultSetsEnabled(true);
		policy.getOfflineResultSetConfiguration().setBlockSizes(memoryBlockSize, fileBlockFactor);
		return policy;
	}

	@Test
	void cachesRowsAndMetadataAndPositionsBackAndForth() throws Exception
	{
		ResultSet rows = query();
		CachedTabularResultSet cached = new CachedTabularResultSet(rows, policy(2, 5));
		cached.initialise(rows, false);
		// initialise reads the source to the end and leaves it closed.
		assertTrue(rows.isClosed());

		ResultSet rs = (ResultSet) cached.getResultSet();
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(3, md.getColumnCount());
		assertEquals("NAME", md.getColumnName(2));
		assertEquals(java.sql.Types.DOUBLE, md.getColumnType(3));

		List<String> read = new ArrayList<String>();
		// getString on the null amount of row 4 reads "0.0" here, as the expected list shows.
		while (rs.next())
			read.add(rs.getInt(1) + ":" + rs.getString("NAME") + ":" + rs.getString(3));
		assertEquals(List.of("1:n1:1.5", "2:n2:3.0", "3:n3:4.5", "4:n4:0.0", "5:n5:7.5", "6:n6:9.0", "7:n7:10.5"), read);
		assertTrue(rs.isAfterLast());

		assertTrue(rs.absolute(3));
		assertEquals("n3", rs.getString(2));
		assertTrue(rs.previous());
		assertEquals("n2", rs.getString(2));
		assertTrue(rs.last());
		// After last, getRow is 7, the total count.
		assertEquals(7, rs.getRow());
		assertEquals("n7", rs.getString(2));
		assertTrue(rs.first());
		assertEquals(1, rs.getInt(1));
		cached.close();
	}

	/** An instruction that runs the query again, counting its runs in executions[0]. */
	private AbstractExecutionInstruction rerun(final int[] executions)
	{
		// Each run replaces the execution context's result with a TabularResultSet over a new
		// query, and wraps any failure in an ExecutionException.
		return new AbstractExecutionInstruction()
		{
			public void execute() throws ExecutionException
			{
				executions[0]++;
				try
				{
					getExecutionContext().setResult(new TabularResultSet(query()));
				}
				catch (Exception e)
				{
					throw new ExecutionException(e, e.getMessage());
				}
			}

			public String getText()
			{
				return "select id, name, amount from t order by id";
			}
		};
	}

	@Test
	void pagesAcrossFileBlocksKeepsNullFlagsAndBoundsPositions() throws Exception
	{
		final int[] executions = { 0 };
		ResultSet rows = query();
		// memory blocks of 2 rows, file blocks of 4 rows: rows 5-7 need the query run again
		CachedTabularResultSet cached = new CachedTabularResultSet(rows, policy(2, 2));
		// Instructions are set before initialise, so the cache can query again for rows past the
		// first file block.
		cached.setInstructions(List.of(rerun(executions)));
		cached.initialise(rows, false);
		ResultSet rs = (ResultSet) cached.getResultSet();

		assertTrue(rs.absolute(4));
		// A null double reads as 0.0 with wasNull true; the next getString of a non-null value
		// resets wasNull to false.
		assertEquals(0.0, rs.getDouble(3));
		assertTrue(rs.wasNull());
		assertEquals("n4", rs.getString(2));
		assertFalse(rs.wasNull());
		// Rows 1 to 4 are in the first file block, so no new query has run yet.
		assertEquals(0, executions[0]);

		// Row 5 is in the second file block, which costs the first new query.
		assertTrue(rs.next());
		assertEquals(5, rs.getInt(1));
		assertEquals(1, executions[0]);
		assertTrue(rs.absolute(7));
		assertEquals(10.5, rs.getDouble(3));
		assertFalse(rs.next());
		assertTrue(rs.isAfterLast());
		// getRow is 0 once the cursor is after the last row.
		assertEquals(0, rs.getRow());

		// absolute(-3) counts from the end: 7 − 3 + 1 = row 5.
		assertTrue(rs.absolute(-3));
		assertEquals("n5", rs.getString(2));
		// Going back to row 2 leaves the second file block, so the query runs a second time.
		assertTrue(rs.absolute(2));
		assertEquals(3.0, rs.getDouble(3));
		assertEquals(2, executions[0]);
		// previous works from row 2 to row 1, then fails and leaves the cursor before the first
		// row.
		assertTrue(rs.previous());
		assertFalse(rs.previous());
		assertTrue(rs.isBeforeFirst());
		cached.close();
	}

	/** File blocks of one row: block 7 starts at row 7, the end of the data, while the row count is unknown. */
	@Test
	void aFailedMoveToABlockAtTheEndKeepsEarlierRowsReadable() throws Exception
	{
		ResultSet rows = query();
		CachedTabularResultSet cached = new CachedTabularResultSet(rows, policy(1, 1));
		cached.setInstructions(List.of(rerun(new int[1])));
		cached.initialise(rows, false);
		ResultSet rs = (ResultSet) cached.getResultSet();
		// Row 8 does not exist, so this move fails; moving back to row 1 must still work
		// afterwards.
		assertFalse(rs.absolute(8));
		assertTrue(rs.absolute(1));
		assertEquals("n1", rs.getString(2));
		cached.close();
	}

	@Test
	void aMoveFromTheEndToBeforeTheFirstRowFails() throws Exception
	{
		ResultSet rows = query();
		CachedTabularResultSet cached = new CachedTabularResultSet(rows, policy(2, 5));
		cached.initialise(rows, false);
		ResultSet rs = (ResultSet) cached.getResultSet();
		// absolute(-7) is row 1; absolute(-8) would be before it, so it returns false and leaves
		// the cursor before the first row.
		assertTrue(rs.absolute(-7));
		assertEquals("n1", rs.getString(2));
		assertFalse(rs.absolute(-8));
		assertTrue(rs.isBeforeFirst());
		cached.close();
	}

	@Test
	void dualKeepsStringsAndObjects() throws Exception
	{
		ResultSet rows = query();
		CachedTabularResultSet cached = new CachedTabularResultSet(rows, policy(3, 4));
		// true asks for both forms to be kept: getObject returns the typed Integer and Double,
		// getString returns the text, and a null stays null with wasNull set.
		cached.initialise(rows, true);
		ResultSet rs = (ResultSet) cached.getResultSet();
		assertTrue(rs.absolute(6));
		assertEquals(Double.valueOf(9.0), rs.getObject(3));
		assertEquals(Integer.valueOf(6), rs.getObject(1));
		assertEquals("9.0", rs.getString(3));
		assertTrue(rs.absolute(4));
		assertEquals(null, rs.getObject(3));
		assertTrue(rs.wasNull());
		cached.close();
	}
}
