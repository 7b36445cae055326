package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution.ResultSetDecorator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows a tabular result hands to its readers in place of the JDBC result set it was built
 * from, for example the rows kept in an offline page file. Reading goes to the wrapped rows;
 * the row set answers itself for {@link #unwrap(Class)} checks of its own type.
 */
public class SQLRowSet extends ResultSetDecorator {

    /**
     * Creates a row set over the given rows.
     *
     * @param rows the rows, never null
     */
    public SQLRowSet(ResultSet rows) {
        super(rows);
    }

    /**
     * Returns the number of the current row, 0 when there is none.
     *
     * @return the current row number
     * @throws SQLException if the rows cannot be read
     */
    @Override
    public int getRow() throws SQLException {
        // The number comes from the wrapped rows, for example those of a page file, not from the
        // JDBC result set the result was built from.
        return getComponent().getRow();
    }
}
