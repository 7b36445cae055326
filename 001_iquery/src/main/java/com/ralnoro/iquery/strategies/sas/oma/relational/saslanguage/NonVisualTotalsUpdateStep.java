package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Replaces values of a grand total row with the non-visual totals computed from the detail rows,
 * and sets the fractions of non-additive totals to 1.
 */
public final class NonVisualTotalsUpdateStep
{
    private NonVisualTotalsUpdateStep()
    {
    }

    /**
     * Adds the UPDATE statement of the totals table.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param columnVarUpdateList the columns copied from the non-visual totals table.
     * @param columnVarSetOneList the columns set to 1; null means none.
     * @param nvtResultsTableName the non-visual totals table.
     * @param sumTableName the totals table updated.
     * @param comment a comment written before the statement.
     * @param inProcSQL whether a PROC SQL step is open.
     * @return whether a PROC SQL step is open after the code.
     * @throws GenerationException if a column name cannot be made.
     */
    public static boolean addCode(List code, DataSelectionProcessorAbstract dsp, List columnVarUpdateList,
        List columnVarSetOneList, String nvtResultsTableName, String sumTableName, String comment, boolean inProcSQL)
        throws GenerationException
    {
        // Null and empty lists both count as no work. With neither list, no code is added and the
        // PROC SQL state is returned unchanged.
        boolean hasUpdates = columnVarUpdateList != null && !columnVarUpdateList.isEmpty();
        boolean hasSetOnes = columnVarSetOneList != null && !columnVarSetOneList.isEmpty();
        if (!hasUpdates && !hasSetOnes)
        {
            return inProcSQL;
        }
        if (!inProcSQL)
        {
            SQLStatementFactory.addStartProcSql(code, dsp, true, null);
        }
        if (comment != null && comment.length() > 0)
        {
            SQLStatementFactory.addText(code, "/* non-visual totals update " + comment.replace("*/", "* /") + " */\n");
        }
        StringBuffer sql = new StringBuffer("update ").append(sumTableName).append(" set");
        boolean first = true;
        if (hasUpdates)
        {
            for (Iterator iter = columnVarUpdateList.iterator(); iter.hasNext();)
            {
                String column = dsp.generateColumnIdentifier((String) iter.next());
                // Each column takes the value of the same column in the non-visual totals table,
                // through a scalar subquery. This relies on that table holding one row.
                sql.append(first ? "\n\t" : ",\n\t").append(column).append(" = (select ").append(column)
                    .append(" from ").append(nvtResultsTableName).append(')');
                first = false;
            }
        }
        if (hasSetOnes)
        {
            for (Iterator iter = columnVarSetOneList.iterator(); iter.hasNext();)
            {
                String column = dsp.generateColumnIdentifier((String) iter.next());
                // Fraction columns of non-additive totals are set to 1, because a total is all of
                // itself.
                sql.append(first ? "\n\t" : ",\n\t").append(column).append(" = 1");
                first = false;
            }
        }
        SQLStatementFactory.addStartSqlStatement(code, dsp);
        SQLStatementFactory.addText(code, sql);
        SQLStatementFactory.addEndSqlStatement(code, dsp);
        // The step ends the UPDATE statement but leaves PROC SQL open. The caller must close it or
        // keep adding statements.
        return true;
    }
}
