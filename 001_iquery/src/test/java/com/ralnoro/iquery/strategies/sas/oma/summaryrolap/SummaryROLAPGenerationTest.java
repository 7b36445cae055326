package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.TestRepository;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.SASSubmitInstruction;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A crosstab of the CLASS table: Sex on the rows, Name and the sum of Age on the columns. The
 * workspace stand-in runs only SQL, not the PROC SUMMARY, DATA and PROC SORT steps that make the
 * summary and axis tuple tables, so the tests check the generated code, then make those tables
 * with SQL (sums grouped as PROC SUMMARY's _TYPE_ levels) and run the project's builder on them.
 */
class SummaryROLAPGenerationTest
{
    private static final String T = "WORK.%RESULT_TABLE_NAME%";

    private static DataSelection crosstab(TestRepository repo) throws Exception
    {
        List<DataItem> items = repo.newClassMap(IntelligentQueryMetadataServiceFactory.newService()).getObjects(false, DataItem.class);
        DataSelection query = DataSelectionFactory.newDataSelection(items.get(0).getBusinessModel());
        query.addResultItem(items.get(1), Role.ROW);
        query.addResultItem(items.get(0), Role.COLUMN);
        query.addResultItem(items.get(2), Role.COLUMN);
        return query;
    }

    /** What the summary steps leave: the summary (_TYPE_ 3 Sex and Name, 2 Sex, 1 Name, 0 all) and the tuples of each axis. */
    private static String summaryTables(String rowTypes)
    {
        String sum = "sum(AGE) as DII_4 from IQLIB.CLASS";
        String none = "cast(null as varchar(8))";
        return "proc sql; create table " + T + "_SUMMARY as select SEX as DII_3, NAME as DII_2, 3 as _TYPE_, " + sum + " group by SEX, NAME"
                + " union all select " + none + ", NAME, 1, " + sum + " group by NAME union all select SEX, " + none + ", 2, " + sum
                + " group by SEX union all select " + none + ", " + none + ", 0, " + sum + ";"
                + " create table " + T + "_AXIS0Tuples as select DII_2, _TYPE_ from " + T + "_SUMMARY where _TYPE_ = 3 order by DII_2;"
                + " create table " + T + "_AXIS1Tuples as select distinct DII_3, _TYPE_ from " + T + "_SUMMARY where _TYPE_ in (" + rowTypes
                + ") order by _TYPE_ desc, DII_3; quit;";
    }

    /** Runs the project's ROLAP builder instruction after the given tables are made in its session. */
    private static OLAPDataSetInterface build(DataSelection query, String tables) throws Exception
    {
        ExecutionInstructionInterface[] generated = ((ExecutionBlock) new SummaryROLAPGeneration().generateInstructions(query, "Q")).getInstructions();
        ExecutionBlock block = new ExecutionBlock();
        block.addInstruction(new SASSubmitInstruction(((SASSubmitInstruction) generated[0]).getLogicalServer(), query, tables, null, "%RESULT_TABLE_NAME%"));
        block.addInstruction(generated[1]);
        block.setID("Q");
        ExecutionProcessor processor = new ExecutionProcessor(new RetrievalPolicy());
        processor.execute(List.of(block));
        return (OLAPDataSetInterface) processor.getResult("Q").getResultSet();
    }

    /** "column:measure/..., row=cell/cell, ..." */
    private static String grid(OLAPDataSetInterface data) throws Exception
    {
        AxisInterface columns = data.getResultSetMetadata().getAxis(0), rows = data.getResultSetMetadata().getAxis(1);
        Object[] cells = data.getCells(0, data.getCellCount() - 1);
        StringBuilder out = new StringBuilder();
        for (int c = 0; c < columns.getTupleCount(); c++)
            out.append(c == 0 ? "" : "/").append(columns.getTuple(c).getElement(0).getLabel()).append(':').append(columns.getTuple(c).getElement(1).getLabel());
        for (int r = 0; r < rows.getTupleCount(); r++) {
            out.append(", ").append(rows.getTuple(r).getElement(0).getLabel()).append('=');
            for (int c = 0; c < columns.getTupleCount(); c++)
                out.append(c == 0 ? "" : "/").append(cells[r * columns.getTupleCount() + c]);
        }
        return out.toString();
    }

    @Test
    void crosstabWithRowTotalsIsSummarizedAndBuiltIntoAxesAndCells() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            DataSelection query = crosstab(repo);
            query.setTotalType("ALLTOTAL", Role.ROW);
            query.setTotalLabel("All", Role.ROW, "ALLTOTAL");

            QueryConnector connector = new QueryConnector();
            assertEquals("MultiDimensional", connector.getResultSetStructure(query));
            String code = connector.getPhysicalQuery(query);
            assertTrue(code.contains("Create view " + T + "_DETAIL as\nselect \n\ttable0.SEX AS DII_3 LABEL='Sex',\n\ttable0.NAME AS DII_2 LABEL='Name',\n"
                    + "\ttable0.AGE AS DII_4 LABEL='Age'\nfrom IQLIB.CLASS as table0;"), code);
            assertTrue(code.contains("PROC SUMMARY data=" + T + "_DETAIL missing;\nclass DII_3 DII_2;\nvar DII_4;"), code);
            assertTrue(code.contains("if _type_ = '1.'b or _type_ = '0.'b;"), code);

            OLAPDataSetInterface data = build(query, summaryTables("1, 3"));
            assertEquals("Alice:Age/Bob:Age/Carol:Age/Dan:Age, F=13.0/./15.0/., M=./14.0/./12.0, All=13.0/14.0/15.0/12.0", grid(data));
            assertTrue(data.getQueryStatement().endsWith("_SUMMARY;\n"), data.getQueryStatement());
        }
    }

    @Test
    void withoutTotalsOnlyTheFullCrossingIsSummarizedAndRead() throws Exception
    {
        try (TestRepository repo = new TestRepository()) {
            DataSelection query = crosstab(repo);
            String code = new QueryConnector().getPhysicalQuery(query);
            assertTrue(code.contains("PROC SUMMARY data=" + T + "_DETAIL missing NWAY;"), code);
            assertTrue(code.contains("if _type_ = '1.'b;"), code);
            assertFalse(code.contains("'0.'b"), code);

            OLAPDataSetInterface data = build(query, summaryTables("3"));
            assertEquals("Alice:Age/Bob:Age/Carol:Age/Dan:Age, F=13.0/./15.0/., M=./14.0/./12.0", grid(data));
            assertTrue(data.getQueryStatement().endsWith("_SUMMARY WHERE _TYPE_ = 3;\n"), data.getQueryStatement());
        }
    }
}
