/*
 * Builds selections on the cube from TestCube.PerTest, checks the MDX text from getPhysicalQuery
 * after collapsing its whitespace, and runs selections with TestCube.run to compare cells. The
 * grid helper turns a result with two axes into one line of text. The tests cover the default row
 * set, sorting rows by a measure, member filters, copies of filters, member property steps,
 * statements the server refuses, and subtotals over four row hierarchies on a cube added during
 * the test.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Running an OLAP query: a map on the cube, a selection of a hierarchy and a measure, MDX, cells. */
class MDXGenerationTest extends TestCube.PerTest
{
    /** The rows of a two-axis result: "row label=cell/cell, ..." in axis order. */
    static String grid(OLAPDataSetInterface data) throws Exception
    {
        // Axis 1 gives the rows and axis 0 the columns; cells are read in one call and laid out
        // row by row, so with one column the row r cell is cells[r].
        AxisInterface rows = data.getResultSetMetadata().getAxis(1);
        int columns = data.getResultSetMetadata().getAxis(0).getTupleCount();
        // When there are no cells, an empty array is used instead of calling getCells with an end
        // index of -1.
        Object[] cells = data.getCellCount() == 0 ? new Object[0] : data.getCells(0, data.getCellCount() - 1);
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < rows.getTupleCount(); r++) {
            // Only the label of each row tuple's first element is printed.
            out.append(r == 0 ? "" : ", ").append(rows.getTuple(r).getElement(0).getLabel()).append('=');
            for (int c = 0; c < columns; c++)
                out.append(c == 0 ? "" : "/").append(cells[r * columns + c]);
        }
        return out.toString();
    }

    @Test
    void runsQueryOnCube() throws Exception
    {
        DataSelection ds = TestCube.select(_cube.newMap(), "Geography", "Sales");
        String mdx = new QueryConnector().getPhysicalQuery(ds).replaceAll("\\s+", " ");
        // The row set is named with the &1 prefix and defaults to the members of the Country
        // level.
        assertTrue(mdx.contains("SET [&1Geography] AS '[Geography].[Country].MEMBERS'"), mdx);
        assertTrue(mdx.contains("MEMBER [Measures].[&1Sales] AS '[Measures].[Sales]'"), mdx);
        assertTrue(mdx.contains("FROM [SALES]"), mdx);
        // The run returns one Sales cell per country: USA 35 and Canada 7.
        assertEquals("USA=35.0, Canada=7.0", grid(TestCube.run(ds)));
    }

    @Test
    void querySortByMeasureHoldsWhenEveryRowItemIsSortedToo() throws Exception
    {
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        // Time is added as a second row item, and every row item is sorted hierarchically
        // ascending before the rows are sorted on Sales.
        DataItem time = ds.newDataItemReference(TestCube.item(map, "Time"));
        ds.addBusinessItem(time);
        ds.addResultItem(time, Role.ROW);
        for (Object row : ds.getResultItems(Role.ROW))
            ((DataItem) row).setSortDirection(DataItemActionType.SORT_HIERARCHICAL_ASCENDING);
        ds.setSortCriteria(List.of(TestCube.item(ds, "Sales")), Role.ROW);
        ds.setSortDirection(BusinessQueryActionType.SORT_DESCENDING, Role.ROW);
        String mdx = new QueryConnector().getPhysicalQuery(ds).replaceAll("\\s+", " ");
        // The descending sort on the measure becomes an ORDER over the row set with BDESC.
        assertTrue(mdx.contains("SET [&&SORTEDROW&] as 'ORDER({[&&ROW&]},([Measures].[Sales]), BDESC)'"), mdx);
    }

    /** A selection of Geography and Sales filtered to the given Geography members. */
    private DataSelection filtered(String... members) throws Exception
    {
        // Each call builds a new map and selection, so filters from one test do not reach another.
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        List<ConstantExpression> names = new ArrayList<ConstantExpression>();
        for (String member : members)
            names.add(new ConstantExpression(member, 3));
        MemberFilterExpression expr = new MemberFilterExpression();
        expr.setWhatToCompare(TestCube.item(map, "Geography"));
        expr.setMemberNames(names);
        FilterItem filter = ds.newFilterItem();
        filter.setExpression(expr);
        ds.addBusinessItem(filter);
        ds.setFilters(List.of(filter));
        return ds;
    }

    @Test
    void memberFilterNarrowsRows() throws Exception
    {
        // Boston, a member below USA, and Canada are kept, so USA's row is replaced by Boston with
        // its own value 30.
        DataSelection ds = filtered("[Geography].[All Geography].[USA].[Boston]", "[Geography].[All Geography].[Canada]");
        assertEquals("Boston=30.0, Canada=7.0", grid(TestCube.run(ds)));
    }

    @Test
    void aMemberChosenTwiceAfterALowerOneIsTakenWithoutItsDescendantsTheSecondTime() throws Exception
    {
        DataItem geography = TestCube.item(_cube.newMap(), "Geography");
        String usa = "[Geography].[All Geography].[USA]";
        MemberFilterExpression expr = new MemberFilterExpression();
        expr.setWhatToCompare(geography);
        // USA is listed twice after its descendant Boston; the third entry is checked.
        expr.setMemberNames(List.of(new ConstantExpression(usa + ".[Boston]", 3), new ConstantExpression(usa, 3),
                new ConstantExpression(usa, 3)), geography);
        MemberTuple second = (MemberTuple) expr.getFilterTupleList().get(2);
        // That entry is marked as a filter parent and does not take in all descendants.
        assertTrue(second.isFilterParent());
        assertFalse(second.isIncludeAllDescendents());
    }

    @Test
    void aCopiedMemberFilterLeavesTheOriginalsMembers() throws Exception
    {
        DataSelection ds = filtered("[Geography].[All Geography].[USA].[Boston]");
        // Changing the copy's member constant to Canada leaves the original filter on Boston, as
        // the run shows.
        MemberFilterExpression copy = (MemberFilterExpression) ((FilterItem) ds.getFilters().get(0)).getExpression().clone();
        ((ConstantExpression) copy.getMemberNames().get(0)).setValue("[Geography].[All Geography].[Canada]");
        assertEquals("Boston=30.0", grid(TestCube.run(ds)));
    }

    @Test
    void memberPropertyStepIsApplied() throws Exception
    {
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        DataItem row = (DataItem) ds.getResultItems(Role.ROW).get(0);
        // A member property step on CAPTION wraps the row set in a FILTER.
        row.addStep(new DataItemMemberPropertiesFilter("CAPTION", ComparisonOperator.COMPARE_EQ, "USA"));
        String mdx = new QueryConnector().getPhysicalQuery(ds).replaceAll("\\s+", " ");
        assertTrue(mdx.contains("SET [&1Geography] AS ' FILTER({[Geography].[Country].MEMBERS}, "), mdx);
    }

    @Test
    void refusedStatementSurfacesAsDataRetrievalException() throws Exception
    {
        // Filtering on a Chicago member below USA makes the server refuse the statement.
        DataSelection ds = filtered("[Geography].[All Geography].[USA].[Chicago]");
        DataRetrievalException e = assertThrows(DataRetrievalException.class, () -> TestCube.run(ds));
        assertEquals("The MDX statement could not be run on the OLAP server.", e.getMessage());
        Throwable cause = e;
        // The cause chain is searched for the OLAPException, whose message holds the member name
        // and the FROM clause.
        while (cause != null && !(cause instanceof OLAPException))
            cause = cause.getCause();
        assertTrue(cause != null && cause.getMessage().contains("[USA].[Chicago]") && cause.getMessage().contains("FROM [SALES]"),
                String.valueOf(cause));
    }

    /** Three subtotals below the outer row hierarchy: each subtotal member is closed before the next starts. */
    @Test
    void subtotalsOfFourRowHierarchiesCloseEachMember() throws Exception
    {
        // A STOCK cube is added with one measure and four dimensions of one hierarchy each, and
        // describe is called before a map is built on it.
        CubeModel cube = _cube.server().addCube(TestCube.SCHEMA, "STOCK");
        cube.addMeasure("Units");
        for (String name : new String[] { "Region", "Product", "Channel", "Year" })
            cube.addDimension(name).addHierarchy(name, name + "s");
        _cube.describe(cube);
        InformationMap map = _cube.newMap("STOCK");
        DataSelection ds = TestCube.select(map, "Region", "Units");
        for (String name : new String[] { "Product", "Channel", "Year" }) {
            DataItem item = ds.newDataItemReference(TestCube.item(map, name));
            ds.addBusinessItem(item);
            ds.addResultItem(item, Role.ROW);
        }
        // Subtotals are asked for on the rows, and each nested CROSSJOIN is closed before the next
        // MEMBER definition begins.
        ds.setTotalType("SUBTOTAL", Role.ROW);
        String mdx = new QueryConnector().getPhysicalQuery(ds).replaceAll("\\s+", " ");
        assertTrue(mdx.contains("CROSSJOIN([&1Channel],[&1Year])))))' MEMBER "), mdx);
    }
}
