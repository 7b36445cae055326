/*
 * Tests the steps that run after the PROC SQL of a list query: rank filters, fraction of total,
 * sorts on hidden items, grand total rows, forced formats and distinct rows. Each test builds a
 * small table map in a fresh TestRepository, builds queries with select, then compares the rows
 * that rows returns as "value,value" strings. Steps, formats and aggregations are set on the map's
 * data items. Later queries that use the same item therefore see those changes. The rank test
 * relies on this by changing its one step in place between runs of the same query.
 */
package com.ralnoro.iquery.dataretrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.ralnoro.iquery.TestRepository.filter;
import static com.ralnoro.iquery.TestRepository.item;
import static com.ralnoro.iquery.TestRepository.rows;
import static com.ralnoro.iquery.TestRepository.select;
import static com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.BOTTOM;
import static com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.COUNT;
import static com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.PERCENT;
import static com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.SUM;
import static com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.TOP;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * List queries (no row items) on a table SALES (REP, REGION, AMOUNT) of their own, run through the
 * query connector: the workspace stand-in runs the rank, fraction of total, sort, total, forced
 * format and distinct steps written after their PROC SQL.
 */
class ListQueryPostProcessingTest
{
    /**
     * The six reps in table order with their summed amounts, space-separated, to match the detail
     * rows of a query on items 0 and 2. Their sum, 1250, is the expected grand total.
     */
    private static final String REPS = "Ann,100.0 Bob,300.0 Cid,250.0 Dee,50.0 Eve,400.0 Fay,150.0";

    /** The map over SALES; its items are 0 Rep, 1 Region, 2 Amount (summed). */
    private static InformationMap sales(TestRepository repo) throws Exception
    {
        return repo.newTableMap("SALES", new String[] { "REP", "REGION", "AMOUNT" }, "('Ann','East',100), ('Bob','East',300), "
                + "('Cid','West',250), ('Dee','West',50), ('Eve','North',400), ('Fay','North',150)");
    }

    /** Adds an item to a query in a role, sorted in a direction, first in the sort order. */
    private static DataSelection sortedBy(DataSelection query, DataItem item, Role role, DataItemActionType direction) throws Exception
    {
        // Adds the item as a result item in the given role, so a HIDDEN item can drive the sort
        // without showing a column.
        query.addResultItem(item, role);
        item.setSortDirection(direction);
        query.setSortOrderPrecedence(List.of(item));
        return query;
    }

    @Test
    void rankFiltersKeepTheTopOrBottomRowsByCountPercentOrSumAndTies() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            InformationMap map = sales(repo);
            // Keeps the top 2 rows by count of the summed amount. The rank step is added to item 2
            // and changed in place below, and every rows call runs the query with the step's
            // current settings.
            DataItemRankFilter rank = new DataItemRankFilter(TOP, 2, COUNT, false);
            item(map, 2).addStep(rank);
            DataSelection query = select(map, 0, 1, 2);
            assertEquals(List.of("Eve,North,400.0", "Bob,East,300.0"), rows(query));
            rank.setRankOrder(BOTTOM);
            assertEquals(List.of("Dee,West,50.0", "Ann,East,100.0"), rows(query));
            rank.setRankOrder(TOP);
            // With PERCENT, 50 means half of the 6 rows, so three rows remain: Eve 400, Bob 300
            // and Cid 250.
            rank.setValue(50);
            rank.setRankType(PERCENT);
            assertEquals(List.of("Eve,North,400.0", "Bob,East,300.0", "Cid,West,250.0"), rows(query));
            // With SUM, rows are kept from the top until they reach half of 1250, which is 625.
            // Eve alone gives 400, and Bob brings the total to 700, so two rows remain.
            rank.setRankType(SUM);
            assertEquals(List.of("Eve,North,400.0", "Bob,East,300.0"), rows(query));
            rank.setRankType(COUNT);
            rank.setValue(1);
            rank.setIncludeTies(true);
            // Grouped by region the sums are East 400, West 300 and North 550. The top 1 is North,
            // and no other region ties with it.
            assertEquals(List.of("North,550.0"), rows(select(map, 1, 2)));
        }
    }

    @Test
    void sharesOfTheGrandTotalAndSortsOnAHiddenMeasure() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            InformationMap map = sales(repo);
            // Each share is the amount over the grand total of 1250; for example, Ann has 100 /
            // 1250 = 0.08.
            DataItem share = TestRepository.newShare(map, item(map, 2), FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL, null);
            DataSelection shares = select(map, 0);
            shares.addResultItem(share, Role.COLUMN);
            assertEquals(List.of("Ann,0.08", "Bob,0.24", "Cid,0.2", "Dee,0.04", "Eve,0.32", "Fay,0.12"), rows(shares));
            // Sorting on the hidden summed amount puts Fay (0.12) before Ann (0.08), which the
            // unsorted run shows in table order.
            sortedBy(shares, item(map, 2), Role.HIDDEN, DataItemActionType.SORT_DESCENDING);
            assertEquals(List.of("Eve,0.32", "Bob,0.24", "Cid,0.2", "Fay,0.12", "Ann,0.08", "Dee,0.04"), rows(shares));
            // Region sums are North 550, East 400 and West 300, so the descending hidden sort
            // orders the regions even though the amount is not shown.
            DataSelection regions = sortedBy(select(map, 1), item(map, 2), Role.HIDDEN, DataItemActionType.SORT_DESCENDING);
            assertEquals(List.of("North", "East", "West"), rows(regions));
        }
    }

    @Test
    void grandTotalRowsGoBelowOrAboveTheRowsAndAreAveragedOrFormattedWithThem() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            InformationMap map = sales(repo);
            DataSelection reps = select(map, 0, 2);
            reps.setTotalType("GRANDTOTAL", Role.COLUMN);
            assertEquals(REPS + " Total,1250.0", String.join(" ", rows(reps)));
            // Moving the total to the top puts the Total row before the detail rows, without
            // changing its value.
            reps.setTotalLocation(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT);
            assertEquals("Total,1250.0 " + REPS, String.join(" ", rows(reps)));

            // With no measure in the query, the total row still appears, holding only the label
            // Total.
            DataSelection names = select(map, 0);
            names.setTotalType("GRANDTOTAL", Role.COLUMN);
            assertEquals(List.of("Ann", "Bob", "Cid", "Dee", "Eve", "Fay", "Total"), rows(names));

            DataSelection formatted = select(map, 0, 2);
            formatted.setTotalType("GRANDTOTAL", Role.COLUMN);
            // The format is set on the shared map item, so it stays on for later queries until
            // forcing is turned off below.
            item(map, 2).setFormat("DOLLAR8.");
            item(map, 2).setFormattingForced(true);
            // The forced DOLLAR8. format applies to the total row as well, giving $1,250 with a
            // thousands separator.
            assertEquals(List.of("Ann,$100", "Bob,$300", "Cid,$250", "Dee,$50", "Eve,$400", "Fay,$150", "Total,$1,250"), rows(formatted));

            item(map, 2).setFormattingForced(false);
            // Switches the item's aggregation to average. The format remains, but it no longer
            // changes the output once forcing is off.
            TestRepository.aggregate(item(map, 2), FunctionNameID.AVG);
            DataSelection averages = select(map, 1, 2);
            averages.setTotalType("GRANDTOTAL", Role.COLUMN);
            // Region averages are East (100+300)/2, North (400+150)/2 and West (250+50)/2. The
            // total averages all six detail rows, 1250 / 6, and not the three region averages,
            // which would give 625 / 3.
            assertEquals(List.of("East,200.0", "North,275.0", "West,150.0", "Total," + 1250.0 / 6), rows(averages));
        }
    }

    @Test
    void anAveragesTotalCountsTheRowsOfTheGroupsAHavingFilterKeepsAndNoOthers() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            // each rep and each region of the groups kept also has a group that the filter drops
            InformationMap map = repo.newTableMap("DEALS", new String[] { "REP", "REGION", "AMOUNT" }, "('Ann','East',100), "
                    + "('Ann','West',10), ('Bob','East',20), ('Bob','West',300), ('Cy',null,500)");
            // Each rep and region pair holds one row, so each group's average equals its amount.
            TestRepository.aggregate(item(map, 2), FunctionNameID.AVG);
            DataSelection averages = select(map, 0, 1, 2);
            averages.setTotalType("GRANDTOTAL", Role.COLUMN);
            // The filter compares the averaged amount with 50, dropping Ann/West at 10 and
            // Bob/East at 20.
            averages.setFilters(List.of(filter(map, item(map, 2), ComparisonOperator.COMPARE_GT, "50", 2)));
            // The total averages only the three kept groups: (100 + 300 + 500) / 3 = 300.
            // Averaging all five rows would give 930 / 5 = 186. The region column of the total row
            // is null.
            assertEquals(List.of("Ann,East,100.0", "Bob,West,300.0", "Cy,null,500.0", "Total,null,300.0"), rows(averages));
        }
    }

    @Test
    void distinctRowsSortedByAHiddenCategoryComeInTheOrderOfTheirFirstRows() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            InformationMap map = sales(repo);
            // Sorted by rep, the rows run Ann East, Bob East, Cid West, Dee West, Eve North, Fay
            // North. The distinct regions therefore keep the order in which each first appears:
            // East, West, North.
            DataSelection regions = sortedBy(select(map, 1), item(map, 0), Role.HIDDEN, DataItemActionType.SORT_ASCENDING);
            assertEquals(List.of("East", "West", "North"), rows(regions));
        }
    }
}
