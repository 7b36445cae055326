/*
 * Builds a crosstab over a SHOP table with Region on the rows and Product plus summed Units on the
 * columns. It runs that crosstab through QueryConnector, checks fragments of the generated code,
 * and checks the multidimensional result. The crosstab helpers create the table and the query. run
 * fetches the query's result set by its ID, and grid flattens axis 0 (columns), axis 1 (rows) and
 * the row-major cell array into one comparable string. The tests cover totals, the NWAY case, cell
 * ranges and member paging, shares of a category subtotal with sorting, a distinct count over a
 * hidden item, and rank filters on the rows.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.TupleInterface;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A crosstab of a table SHOP (REGION, PRODUCT, UNITS) of its own: Region on the rows, Product and
 * the sum of Units on the columns, run end to end through the query connector; the workspace
 * stand-in runs the generated PROC SUMMARY, macro check, DATA, PROC SORT and PROC RANK steps,
 * and the project's builder reads the summary and axis tuple tables they leave.
 */
class SummaryROLAPGenerationTest
{
    /**
     * This is the placeholder table name; the expected code appends _DETAIL and _SUMMARY to it.
     */
    private static final String T = "WORK.%RESULT_TABLE_NAME%";

    /** Makes SHOP in metadata and on the workspace and returns the crosstab query on a map over it. */
    private static DataSelection crosstab(TestRepository repo) throws Exception
    {
        // With these rows, East has Apple 3+4=7, Pear 5 and Plum 2, and West has Apple 2 and Pear
        // 1+6=7. West has no Plum row, so that cell prints as ".".
        return crosstab(repo, "('East','Apple',3), ('East','Apple',4), ('East','Pear',5), ('East','Plum',2),"
                + " ('West','Apple',2), ('West','Pear',1), ('West','Pear',6)");
    }

    /** The same, with SHOP holding the given rows. */
    private static DataSelection crosstab(TestRepository repo, String rows) throws Exception
    {
        InformationMap map = repo.newTableMap("SHOP", new String[] { "REGION", "PRODUCT", "UNITS" }, rows);
        // The indexes 0, 1 and 2 below assume the items come back in the table's column order:
        // REGION, PRODUCT, UNITS.
        List<DataItem> items = map.getObjects(false, DataItem.class);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(items.get(0), Role.ROW);
        query.addResultItem(items.get(1), Role.COLUMN);
        query.addResultItem(items.get(2), Role.COLUMN);
        return query;
    }

    /** "column/..., row=cell/cell, ...", each tuple's labels joined by ':' */
    private static String grid(OLAPDataSetInterface data) throws Exception
    {
        // Axis 0 holds the column tuples and axis 1 the row tuples.
        AxisInterface columns = data.getResultSetMetadata().getAxis(0), rows = data.getResultSetMetadata().getAxis(1);
        // All cells are fetched at once, from index 0 to the last index inclusive.
        Object[] cells = data.getCells(0, data.getCellCount() - 1);
        StringBuilder out = new StringBuilder();
        for (int c = 0; c < columns.getTupleCount(); c++)
            out.append(c == 0 ? "" : "/").append(label(columns.getTuple(c)));
        for (int r = 0; r < rows.getTupleCount(); r++) {
            out.append(", ").append(label(rows.getTuple(r))).append('=');
            for (int c = 0; c < columns.getTupleCount(); c++)
                out.append(c == 0 ? "" : "/").append(cells[r * columns.getTupleCount() + c]);
        }
        return out.toString();
    }

    private static String label(TupleInterface tuple) throws Exception
    {
        StringBuilder label = new StringBuilder();
        for (int e = 0; e < tuple.getTupleDepth(); e++)
            label.append(e == 0 ? "" : ":").append(tuple.getElement(e).getLabel());
        return label.toString();
    }

    /** Runs the query through a query connector. */
    private static OLAPDataSetInterface run(QueryConnector connector, DataSelection query) throws Exception
    {
        // The connector returns a map keyed by query ID. The cast holds because the structure of
        // this query is reported as MultiDimensional.
        return (OLAPDataSetInterface) connector.retrieveQueryResultMap(List.of(query)).get(query.getID()).getResultSet();
    }

    @Test
    void crosstabWithRowTotalsReturnsTheSummedCellsAndTheTotalRow() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            DataSelection query = crosstab(repo);
            query.setTotalType("ALLTOTAL", Role.ROW);
            // The grand-total row is labelled All. Its cells sum each column: Apple 7+2=9, Pear
            // 5+7=12, Plum 2.
            query.setTotalLabel("All", Role.ROW, "ALLTOTAL");

            QueryConnector connector = new QueryConnector();
            assertEquals("MultiDimensional", connector.getResultSetStructure(query));
            String code = connector.getPhysicalQuery(query);
            assertTrue(code.contains("from IQLIB.SHOP as table0;"), code);
            assertTrue(code.contains("PROC SUMMARY data=" + T + "_DETAIL missing;\nclass "), code);
            // With row totals, the DATA step keeps both the full-crossing rows and the grand-total
            // rows of the summary.
            assertTrue(code.contains("if _type_ = '1.'b or _type_ = '0.'b;"), code);

            OLAPDataSetInterface data = run(connector, query);
            assertEquals("Apple:Units/Pear:Units/Plum:Units, East=7.0/5.0/2.0, West=2.0/7.0/., All=9.0/12.0/2.0", grid(data));
            // Because the total rows are part of the result, the summary table is read without a
            // _TYPE_ restriction.
            assertTrue(data.getQueryStatement().endsWith("_SUMMARY;\n"), data.getQueryStatement());
        }
    }

    @Test
    void withoutTotalsOnlyTheFullCrossingIsSummarizedAndRead() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            DataSelection query = crosstab(repo);
            QueryConnector connector = new QueryConnector();
            String code = connector.getPhysicalQuery(query);
            // Without totals, NWAY limits PROC SUMMARY to the full crossing of the class
            // variables.
            assertTrue(code.contains("PROC SUMMARY data=" + T + "_DETAIL missing NWAY;"), code);
            assertTrue(code.contains("if _type_ = '1.'b;"), code);
            assertFalse(code.contains("'0.'b"), code);

            OLAPDataSetInterface data = run(connector, query);
            assertEquals("Apple:Units/Pear:Units/Plum:Units, East=7.0/5.0/2.0, West=2.0/7.0/.", grid(data));
            // Only the full crossing of the two class variables is read, which PROC SUMMARY labels
            // _TYPE_ 3.
            assertTrue(data.getQueryStatement().endsWith("_SUMMARY WHERE _TYPE_ = 3;\n"), data.getQueryStatement());
        }
    }

    @Test
    void aCellRangeRunningIntoTheNextRowIsRead() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            // from the last column of East (Plum) to the first column of West (Apple)
            OLAPDataSetInterface data = run(new QueryConnector(), crosstab(repo));
            // Cell 2 is East:Plum = 2.0 and cell 3 is West:Apple = 2.0, so this range wraps from
            // the end of one row into the next.
            assertEquals(List.of(2.0, 2.0), List.of(data.getCells(2, 3)));
        }
    }

    @Test
    void aPageOfTheResultsMembersHoldsOnlyTheMembersAsked() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            MetadataInterface metadata = run(new QueryConnector(), crosstab(repo)).getDatabaseMetadata();
            // A count of -1 means all members from the start index onward, as the two assertions
            // below compare.
            List<MemberInterface> all = Arrays.asList(metadata.getMembers(new Filter(), 0, -1));
            assertEquals(all.subList(0, 2), Arrays.asList(metadata.getMembers(new Filter(), 0, 2)));
            assertEquals(all.subList(1, all.size()), Arrays.asList(metadata.getMembers(new Filter(), 1, -1)));
        }
    }

    @Test
    void sharesOfARegionSortedByUnitsAndDistinctCountsOverAHiddenProductAreComputed() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            // Region and Product on the rows, sorted by descending Units, each row's share of its region beside
            DataSelection shares = crosstab(repo);
            DataItem region = (DataItem) shares.getResultItems(Role.ROW).get(0);
            DataItem product = (DataItem) shares.getResultItems(Role.COLUMN).get(0), units = (DataItem) shares.getResultItems(Role.COLUMN).get(1);
            // Moving Product to the rows makes each row tuple Region:Product, leaving Units and
            // Share as the only columns.
            shares.setResultItemRole(product, Role.ROW);
            InformationMap map = (InformationMap) shares.getBaseModel();
            // The share's denominator is the Region subtotal. For example, East:Apple is 7/14 =
            // 0.5 and West:Pear is 7/9.
            DataItem share = TestRepository.newShare(map, units, FractionOfTotalExpression.DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM, region);
            shares.addResultItem(share, Role.COLUMN);
            shares.setTotalType("ALLTOTAL", Role.ROW);
            shares.setSortCriteria(List.of(units), Role.ROW);
            // Rows are sorted descending by Units within each region, so East runs Apple 7, Pear
            // 5, Plum 2 and West runs Pear 7, Apple 2. The grand total is 14+9 = 23.
            shares.setSortDirection(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING, Role.ROW);
            assertEquals("Units/Share, East:Apple=7.0/0.5, East:Pear=5.0/" + 5.0 / 14 + ", East:Plum=2.0/" + 2.0 / 14
                    + ", East:Subtotal=14.0/1.0, West:Pear=7.0/" + 7.0 / 9 + ", West:Apple=2.0/" + 2.0 / 9
                    + ", West:Subtotal=9.0/1.0, Total:Subtotal=23.0/1.0", grid(run(new QueryConnector(), shares)));

            // the distinct Units of each Region, over the hidden Product: a statistic PROC SUMMARY has not
            DataSelection counts = DataSelectionFactory.newDataSelection(map);
            counts.addResultItem(region, Role.ROW);
            // Product stays in the query as a hidden item, so it takes part in the detail data but
            // is not an axis of the result.
            counts.addResultItem(product, Role.HIDDEN);
            counts.addResultItem(units, Role.COLUMN);
            TestRepository.aggregate(units, FunctionNameID.COUNT_DISTINCT);
            counts.setTotalType("ALLTOTAL", Role.ROW);
            counts.setTotalLabel("All", Role.ROW, "ALLTOTAL");
            // East's Units values are 3, 4, 5 and 2, giving 4 distinct values. West has 2, 1 and
            // 6, giving 3. Over all rows the value 2 repeats, giving 6.
            assertEquals("Units, East=4.0, West=3.0, All=6.0", grid(run(new QueryConnector(), counts)));
        }
    }

    /** SHOP of the rank tests: East sells 5, North 6 and South 8 units. */
    private static final String RANKED = "('North','Tea',4), ('North','Cake',2), ('South','Tea',7), ('South','Tea',1), ('East','Cake',5)";

    @Test
    void aTopRankOnTheRowsKeepsOnlyTheTopRowTuples() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            DataSelection query = crosstab(repo, RANKED);
            DataItem units = (DataItem) query.getResultItems(Role.COLUMN).get(1);
            // Before any rank, all three regions show, with totals of East 5, North 2+4=6 and
            // South 7+1=8.
            assertEquals("Cake:Units/Tea:Units, East=5.0/., North=2.0/4.0, South=./8.0", grid(run(new QueryConnector(), query)));
            // A top-1 rank by Units over the row tuples keeps only South, the largest total at 8.
            query.addStep(new BusinessQueryRankFilter("Top", 1, List.of(units), "Count"), Role.ROW);
            assertEquals("Cake:Units/Tea:Units, South=./8.0", grid(run(new QueryConnector(), query)));
        }
    }

    @Test
    void aTopOrBottomRankOnARegionKeepsOnlyThoseRegions() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            DataSelection query = crosstab(repo, RANKED);
            DataItem region = (DataItem) query.getResultItems(Role.ROW).get(0), units = (DataItem) query.getResultItems(Role.COLUMN).get(1);
            DataItemRankFilter rank = new DataItemRankFilter(DataItemRankFilter.TOP, 1);
            rank.setRankQualifiers(List.of(units));
            // The rank step is attached to the Region item itself rather than to the query's rows.
            region.addStep(rank);
            assertEquals("Cake:Units/Tea:Units, South=./8.0", grid(run(new QueryConnector(), query)));
            // The same rank object is changed after it was added, and the next run uses the new
            // settings: bottom 2 keeps East 5 and North 6.
            rank.setRankOrder(DataItemRankFilter.BOTTOM);
            rank.setValue(2);
            assertEquals("Cake:Units/Tea:Units, East=5.0/., North=2.0/4.0", grid(run(new QueryConnector(), query)));
        }
    }
}
