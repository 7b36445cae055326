package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.CodeStringAdapterComponent;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcDataSets;

import java.util.List;

/**
 * Adds the statements around and between queries to a list of components: PROC SQL and QUIT,
 * the start and end of a SQL statement (wrapped in EXECUTE ( ) BY when the query is passed
 * through to SPDS), CREATE TABLE or VIEW ... AS, DROP TABLE or VIEW, PROC DELETE, table renames,
 * new lines and plain text.
 */
public final class SQLStatementFactory
{
    /** The name of the pass-through connection. */
    private static final String CONNECTION_NAME = "sasspds";

    /**
     * Holds static methods only.
     */
    private SQLStatementFactory()
    {
    }

    /**
     * Gets the options of the PROC SQL statement.
     *
     * @param useTsSql whether the step is written in threaded SQL.
     * @param dataSelection the data selection of the step, may be null.
     * @return the options, never null.
     */
    public static String getProcSqlOptions(boolean useTsSql, DataSelection dataSelection)
    {
        // Always starts with noprint, so the result is never empty. Threaded SQL with
        // EXCLUDE_EMPTY_DATA gives "noprint dquote=ansi nowarn".
        StringBuffer options = new StringBuffer("noprint");
        if (useTsSql)
        {
            // threaded SQL quotes identifiers the ANSI way
            options.append(" dquote=ansi");
        }
        if (dataSelection != null && dataSelection.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA))
        {
            options.append(" nowarn");
        }
        return options.toString();
    }

    /**
     * Adds plain code.
     *
     * @param code the list of components.
     * @param text the code.
     */
    public static void addText(List code, CharSequence text)
    {
        // Each piece becomes its own component, kept in the order it was added.
        code.add(new CodeStringAdapterComponent(text));
    }

    /**
     * Adds a new line.
     *
     * @param code the list of components.
     */
    public static void addNewLine(List code)
    {
        addText(code, "\n");
    }

    /**
     * Adds the PROC SQL statement, and the pass-through connection when the query is passed to
     * SPDS.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param allowTsSql whether the step may be written in threaded SQL.
     * @param options the PROC SQL options; null to work them out.
     * @throws GenerationException if the language cannot be decided.
     */
    public static void addStartProcSql(List code, DataSelectionProcessorAbstract dsp, boolean allowTsSql, String options)
        throws GenerationException
    {
        if (options == null)
        {
            // Options are worked out only when null. Threaded SQL needs both the caller's
            // permission and the processor's choice.
            options = getProcSqlOptions(allowTsSql && dsp.isTSSQL(), dsp.getDataSelection());
        }
        StringBuffer text = new StringBuffer("proc sql");
        // Blank options are left out, so the statement reads "proc sql;" with no trailing space.
        if (options.trim().length() > 0)
        {
            text.append(' ').append(options.trim());
        }
        text.append(";\n");
        // The connection opens right after PROC SQL so every EXECUTE block in the step can use it.
        // The statement is empty without explicit SPDS.
        if (dsp.isUseConnectionTo())
        {
            text.append(dsp.getSPDSConnectStatement());
        }
        addText(code, text);
    }

    /**
     * Adds the end of the PROC SQL step.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     */
    public static void addEndProcSql(List code, DataSelectionProcessorAbstract dsp)
    {
        StringBuffer text = new StringBuffer();
        // With a null processor, the step ends with quit alone.
        if (dsp != null && dsp.isUseConnectionTo())
        {
            text.append("disconnect from ").append(CONNECTION_NAME).append(";\n");
        }
        text.append("quit;\n");
        addText(code, text);
    }

    /**
     * Adds the start of a SQL statement.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     */
    public static void addStartSqlStatement(List code, DataSelectionProcessorAbstract dsp)
    {
        // Pairs with addEndSqlStatement, which closes "execute (" with ") by sasspds;". Call both
        // with the same processor or the parentheses do not match.
        addText(code, (dsp != null && dsp.isUseConnectionTo()) ? "execute (\n" : "\n");
    }

    /**
     * Adds the end of a SQL statement.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     */
    public static void addEndSqlStatement(List code, DataSelectionProcessorAbstract dsp)
    {
        // Gives "\n) by sasspds;\n" with pass-through, and ";\n" without it.
        addText(code, (dsp != null && dsp.isUseConnectionTo()) ? "\n) by " + CONNECTION_NAME + ";\n" : ";\n");
    }

    /**
     * Adds CREATE TABLE or CREATE VIEW ... AS.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param tableName the table or view created.
     * @param isView true for a view.
     * @throws GenerationException if the statement cannot be prepared.
     */
    public static void addCreateAs(List code, DataSelectionProcessorAbstract dsp, String tableName, boolean isView)
        throws GenerationException
    {
        CreateViewOrTableStatement create = new CreateViewOrTableStatement(tableName, isView);
        create.setDataSelectionProcessor(dsp);
        // a view turns threaded SQL off; when it was on, the processor says so by an exception so
        // the caller can generate the query again
        create.prepareSQL();
        // The statement is added only after prepareSQL succeeds, so an exception leaves the list
        // as it was.
        code.add(create);
    }

    /**
     * Adds CREATE TABLE ... AS.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param tableName the table created.
     * @throws GenerationException if the statement cannot be prepared.
     */
    public static void addCreateTableAs(List code, DataSelectionProcessorAbstract dsp, String tableName)
        throws GenerationException
    {
        addCreateAs(code, dsp, tableName, false);
    }

    /**
     * Adds CREATE VIEW ... AS.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param viewName the view created.
     * @throws GenerationException if the statement cannot be prepared.
     */
    public static void addCreateViewAs(List code, DataSelectionProcessorAbstract dsp, String viewName)
        throws GenerationException
    {
        addCreateAs(code, dsp, viewName, true);
    }

    /**
     * Adds DROP TABLE, inside a PROC SQL step.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param tableName the table dropped.
     */
    public static void addDropTableByName(List code, DataSelectionProcessorAbstract dsp, String tableName)
    {
        addDrop(code, dsp, "table", tableName);
    }

    /**
     * Adds DROP VIEW, inside a PROC SQL step.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param viewName the view dropped.
     */
    public static void addDropViewByName(List code, DataSelectionProcessorAbstract dsp, String viewName)
    {
        addDrop(code, dsp, "view", viewName);
    }

    private static void addDrop(List code, DataSelectionProcessorAbstract dsp, String kind, String name)
    {
        if (dsp != null && dsp.isUseConnectionTo())
        {
            // Under pass-through the drop runs inside SPDS through the connection.
            addText(code, "execute (drop " + kind + " " + name + ") by " + CONNECTION_NAME + ";\n");
        }
        else
        {
            addText(code, "drop " + kind + " " + name + ";\n");
        }
    }

    /**
     * Adds PROC DELETE of a table, outside a PROC SQL step.
     *
     * @param code the list of components.
     * @param dsp the data selection processor.
     * @param tableName the table deleted.
     */
    public static void addProcDeleteDataByName(List code, DataSelectionProcessorAbstract dsp, String tableName)
    {
        // PROC DELETE is a step of its own, so it must come after quit.
        addText(code, "proc delete data=" + tableName + ";\nrun;\n");
    }

    /**
     * Adds the renaming of a table, outside a PROC SQL step.
     *
     * @param code the list of components.
     * @param fromTableName the table renamed.
     * @param toTableName its new name.
     */
    public static void addProcDataSetsRename(List code, String fromTableName, String toTableName)
    {
        addText(code, ProcDataSets.generateRename(fromTableName, toTableName));
    }
}
