package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the columns of a table made by threaded SQL the labels and formats that threaded SQL
 * cannot write, with PROC DATASETS MODIFY.
 */
public class ProcSQLDecorator extends AbstractSASStatement
{
    private List<SQLColumnAbstract> _sqlColumns = new ArrayList<SQLColumnAbstract>();

    /**
     * Creates the decorator of a table.
     *
     * @param dataSelection the data selection the table was made for.
     * @param tableName the table decorated.
     * @throws GenerationException if the data selection is missing.
     */
    public ProcSQLDecorator(DataSelection dataSelection, String tableName) throws GenerationException
    {
        super(dataSelection, tableName);
    }

    /**
     * Creates a column standing for a data item, to be decorated with its label and format.
     *
     * @param dataItem the data item.
     * @return the column.
     */
    public static SQLColumnAbstract newSQLDecoratorColumn(DataItem dataItem)
    {
        return new DecoratorColumn(dataItem);
    }

    /**
     * Sets the columns decorated.
     *
     * @param sqlColumns the columns; null means none.
     */
    public void setSQLColumns(List<SQLColumnAbstract> sqlColumns)
    {
        // The given list is kept as is, not copied, so later changes to it change what is
        // decorated.
        _sqlColumns = (sqlColumns == null) ? new ArrayList<SQLColumnAbstract>() : sqlColumns;
    }

    /**
     * Gets the columns decorated.
     *
     * @return the columns.
     */
    public List<SQLColumnAbstract> getSQLColumns()
    {
        return _sqlColumns;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        StringBuffer labels = new StringBuffer();
        StringBuffer formats = new StringBuffer();
        for (SQLColumnAbstract column : _sqlColumns)
        {
            // The alias names the variable of the table already written, so it must match the name
            // used when the table was made.
            String variable = dsp.generateDataStepVar(column.getAlias());
            String label = column.getLabel();
            // Empty labels are skipped, but any non-null format is written as given.
            if (label != null && label.length() > 0)
            {
                labels.append("\n      ").append(variable).append('=').append(GenerationUtil.generateQuotedLiteral(label));
            }
            String format = column.getFormat();
            if (format != null)
            {
                formats.append("\n      ").append(variable).append(' ').append(format);
            }
        }
        // Without a label or a format, no PROC DATASETS step is written.
        if (labels.length() == 0 && formats.length() == 0)
        {
            return;
        }
        // The library and member are split from the table name, because MODIFY takes a member of
        // the library given on PROC DATASETS.
        String library = ProcDataSets.getLibrary(_baseTableName);
        String member = ProcDataSets.getMember(_baseTableName);
        _stringBuff.append("proc datasets lib=").append(library).append(" nolist nowarn;\n");
        _stringBuff.append("   modify ").append(member).append(";\n");
        if (labels.length() > 0)
        {
            _stringBuff.append("   label").append(labels).append(";\n");
        }
        if (formats.length() > 0)
        {
            _stringBuff.append("   format").append(formats).append(";\n");
        }
        _stringBuff.append("run;\nquit;\n");
    }

    /**
     * A column standing for a data item of a table already made: it writes the column name.
     */
    private static class DecoratorColumn extends SQLColumnAbstract
    {
        DecoratorColumn(DataItem dataItem)
        {
            super(dataItem);
        }

        @Override
        public void prepareSQL() throws GenerationException
        {
            DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
            // The column SQL is only its identifier, with no expression, because the column
            // already exists. Without a processor, the raw alias is used.
            _columnSQL = (dsp == null) ? getAlias() : dsp.generateColumnIdentifier(getAlias());
        }
    }
}
