/*
 * Checks ShowDetail on a Geography by Sales result from TestCube.run. getDetailData is given the
 * tuple elements of a cell and returns the detail rows as a JDBC ResultSet. isShowDetailValid and
 * getDetailData refuse an unknown format type and a data set that did not come from a business
 * query.
 */
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestCube;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Drill-through from a cell of an OLAP result to the detail rows below it. */
class ShowDetailTest extends TestCube.PerTest
{
    @Test
    void detailRowsOfCell() throws Exception
    {
        OLAPDataSetInterface data = TestCube.run(TestCube.select(_cube.newMap(), "Geography", "Sales"));
        // Row axis 1, first tuple: the first row member, whose detail rows are all USA rows.
        TupleElementInterface usa = data.getResultSetMetadata().getAxis(1).getTuple(0).getElement(0);
        // Column axis 0, first tuple: the Sales measure.
        TupleElementInterface sales = data.getResultSetMetadata().getAxis(0).getTuple(0).getElement(0);
        // The cell is given as the measure element followed by the member element.
        ResultSet rs = ShowDetail.getDetailData(data, new TupleElementInterface[] { sales, usa });
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            // JDBC columns are numbered from 1, so the separator is left out before the first
            // column.
            for (int i = 1; i <= n; i++)
                row.append(i == 1 ? "" : "|").append(rs.getString(i));
            rows.add(row.toString());
        }
        // Each row reads as country, city, year and value.
        assertEquals(List.of("USA|Boston|2023|10", "USA|Boston|2024|20", "USA|Austin|2024|5"), rows);
    }

    @Test
    void refusesWhatItCannotDrill() throws Exception
    {
        OLAPDataSetInterface data = TestCube.run(TestCube.select(_cube.newMap(), "Geography", "Sales"));
        TupleElementInterface[] cell = { data.getResultSetMetadata().getAxis(1).getTuple(0).getElement(0) };
        // A cell made of one member element is accepted.
        assertTrue(ShowDetail.isShowDetailValid(data, cell));
        // A format argument of 9 is rejected before any data is read.
        IllegalArgumentException format = assertThrows(IllegalArgumentException.class,
                () -> ShowDetail.getDetailData(data, cell, 9));
        assertEquals("The format type for show detail is not valid.", format.getMessage());

        // a data set a client ran itself knows no business query
        OLAPDataSet plain = new OLAPDataSet(_cube.server().OpenSession(null),
                "SELECT [Geography].[Country].MEMBERS ON COLUMNS FROM [SALES]");
        // This data set is built straight from a session and an MDX string, with no business query
        // behind it.
        TupleElementInterface[] plainCell = { plain.getResultSetMetadata().getAxis(0).getTuple(0).getElement(0) };
        // It is refused by both calls: the check returns false and getDetailData throws.
        assertFalse(ShowDetail.isShowDetailValid(plain, plainCell));
        IllegalStateException bad = assertThrows(IllegalStateException.class, () -> ShowDetail.getDetailData(plain, plainCell));
        assertEquals("Show detail needs an OLAP data set that comes from a business query.", bad.getMessage());
    }
}
