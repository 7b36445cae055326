package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution.ResultSetDecorator;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A JDBC result set over relational embedded data: the rows are loaded into a cached row set,
 * numeric columns as doubles and the others as strings, and the meta data describes the columns
 * of the embedded data.
 */
public class XMLResultSet extends ResultSetDecorator
{
    private final EmbeddedData _embeddedData;

    /**
     * Creates the result set of some embedded data.
     *
     * @param embeddedData the embedded data.
     * @throws SQLException if the rows cannot be loaded.
     */
    public XMLResultSet(EmbeddedData embeddedData) throws SQLException
    {
        // The rows are loaded before the decorator is built. load is static because it runs before
        // the super call.
        super(load(embeddedData));
        _embeddedData = embeddedData;
    }

    private static CachedRowSet load(EmbeddedData embeddedData) throws SQLException
    {
        int count = embeddedData.getColumnCount();
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(count);
        for (int i = 1; i <= count; i++)
        {
            EmbeddedDataColumn column = embeddedData.getColumn(i - 1);
            metaData.setColumnName(i, column.getName());
            metaData.setColumnLabel(i, column.getLabel());
            // Numeric columns are typed DOUBLE whatever their SAS format; all other columns are
            // VARCHAR.
            metaData.setColumnType(i, column.isNumeric() ? Types.DOUBLE : Types.VARCHAR);
            // Every column is nullable because missing values are stored as SQL NULL.
            metaData.setNullable(i, ResultSetMetaData.columnNullable);
        }
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        rows.setMetaData(metaData);
        for (int r = 0; r < embeddedData.getRowCount(); r++)
        {
            rows.moveToInsertRow();
            for (int i = 1; i <= count; i++)
            {
                String value = embeddedData.getValue(r, i - 1);
                boolean numeric = embeddedData.getColumn(i - 1).isNumeric();
                // In a numeric column, blank text and a lone "." also count as missing, besides
                // null.
                if (value == null || (numeric && isMissingNumber(value)))
                {
                    rows.updateNull(i);
                }
                else if (numeric)
                {
                    // Text that does not parse fails the whole load with an SQLException.
                    rows.updateDouble(i, parseNumber(value));
                }
                else
                {
                    rows.updateString(i, value);
                }
            }
            rows.insertRow();
            rows.moveToCurrentRow();
            // an inserted row goes before the current one, so the cursor moves to the end
            rows.last();
        }
        // The cursor is reset before the first row, so reading starts from row one as with a new
        // result set.
        rows.beforeFirst();
        return rows;
    }

    private static boolean isMissingNumber(String value)
    {
        String text = value.trim();
        return text.length() == 0 || text.equals(".");
    }

    private static double parseNumber(String value) throws SQLException
    {
        try
        {
            // Surrounding spaces are trimmed. Double.parseDouble also accepts forms such as "1e3"
            // and "NaN".
            return Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("Not a number in numeric embedded data: " + value, e);
        }
    }

    /**
     * Gets the number of columns.
     *
     * @return the column count of the embedded data.
     */
    public int getColumnCount()
    {
        return _embeddedData.getColumnCount();
    }

    /**
     * Describes the columns of the embedded data.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // A new object is made for each call. It describes the embedded data columns, not the meta
        // data of the cached row set.
        return new XMLResultSetMetaData(this, _embeddedData);
    }
}
