/*
 * Wraps a JDBC ResultSet so that each ResultSet call made on the wrapper goes straight to the
 * wrapped component and returns its answer unchanged. The wrapper keeps no cursor, row or column
 * state of its own. Subclasses change behaviour by overriding single methods and can still reach
 * the original through the protected field or getComponent. Because every call is forwarded, the
 * call order JDBC requires (next before reading columns, moveToInsertRow before insertRow, and so
 * on) is enforced by the component, not here. Only unwrap and isWrapperFor check the wrapper
 * itself before asking the component.
 */
package com.ralnoro.iquery.execution;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Decorator of a JDBC {@link ResultSet}: every call goes to the wrapped result set (the
 * component). Subclasses override the calls whose answers they change, for example to present
 * date columns as numbers.
 */
public class ResultSetDecorator implements ResultSet {

    /** The decorated result set. */
    protected final ResultSet _component;

    /**
     * Creates a decorator of a result set.
     *
     * @param component the result set to decorate, never null
     */
    public ResultSetDecorator(ResultSet component) {
        // Rejecting null here lets every forwarding method below call the component without a null
        // check. With a null component, the first later call would fail with a
        // NullPointerException far from where the wrapper was built.
        if (component == null) {
            // The message is only the parameter name, so the stack trace is what points to the
            // caller that passed null.
            throw new IllegalArgumentException("component"); //$NON-NLS-1$
        }
        // The field is final, so a decorator wraps one result set for its whole life. To decorate
        // a different one, create a new decorator.
        _component = component;
    }

    /**
     * Returns the decorated result set.
     *
     * @return the component
     */
    public ResultSet getComponent() {
        // Gives callers and subclasses the undecorated result set. Reads made through it bypass
        // whatever a subclass of this wrapper overrides.
        return _component;
    }

    /** {@inheritDoc} */
    @Override
    public boolean next() throws SQLException {
        // The cursor lives only in the component, so moving it here also moves it for anyone who
        // holds the component directly. False means the cursor has gone past the last row, and
        // column getters then fail in the component.
        return _component.next();
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        // Closing the wrapper closes the component. There is no state of its own to release here,
        // and after this every forwarded call reaches a closed result set.
        _component.close();
    }

    /** {@inheritDoc} */
    @Override
    public boolean wasNull() throws SQLException {
        // wasNull reports on the last column the component read. A subclass getter that returns a
        // value without reading the component leaves this reporting an earlier read.
        return _component.wasNull();
    }

    /** {@inheritDoc} */
    @Override
    public String getString(int columnIndex) throws SQLException {
        // Column indexes are passed through as given, so they are 1-based as in JDBC. An index of
        // 0 or past the last column is rejected by the component, not here.
        return _component.getString(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // Primitive getters return the component's value for SQL NULL, which JDBC makes false or
        // 0. Call wasNull right after to tell NULL from a real false.
        return _component.getBoolean(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // No range check or narrowing happens here. A value too large for a byte is left for the
        // component to convert or reject.
        return _component.getByte(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(int columnIndex) throws SQLException {
        return _component.getShort(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(int columnIndex) throws SQLException {
        // For example, a NULL integer column gives 0 here and wasNull then returns true. A stored
        // 0 also gives 0 but wasNull returns false.
        return _component.getInt(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(int columnIndex) throws SQLException {
        // Like the other numeric getters, the conversion from the column's SQL type to long is
        // done entirely by the component.
        return _component.getLong(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return _component.getFloat(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // Floating-point columns come back exactly as the component converts them; the wrapper
        // does no rounding.
        return _component.getDouble(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The scale form is forwarded unchanged. JDBC marks it deprecated in favour of the
        // one-argument getBigDecimal further down, which is forwarded separately.
        return _component.getBigDecimal(columnIndex, scale);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return _component.getBytes(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // The class comment names date columns as a case subclasses change. This base form returns
        // the component's java.sql.Date, or null for SQL NULL.
        return _component.getDate(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return _component.getTime(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Timestamps are not converted to the local time zone here; any zone handling is the
        // component's, or a Calendar form below.
        return _component.getTimestamp(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // Streams come straight from the component. JDBC allows them to be read only until the
        // next getter call or cursor move, so read them fully first.
        return _component.getAsciiStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // getUnicodeStream is deprecated in JDBC. It is still forwarded so that the full interface
        // compiles and behaves as the component does.
        return _component.getUnicodeStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // The returned stream belongs to the component's current row; closing the result set also
        // ends it.
        return _component.getBinaryStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public String getString(String columnLabel) throws SQLException {
        // Labels are resolved by the component. When two columns share a label, and whether case
        // matters, is decided by the driver.
        return _component.getString(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return _component.getBoolean(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return _component.getByte(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(String columnLabel) throws SQLException {
        return _component.getShort(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(String columnLabel) throws SQLException {
        // The label forms do not route through the index forms. A subclass that overrides
        // getInt(int) must also override getInt(String), or reads by label return the component's
        // raw value.
        return _component.getInt(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(String columnLabel) throws SQLException {
        return _component.getLong(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return _component.getFloat(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(String columnLabel) throws SQLException {
        // Same rule as the other label getters: no lookup of the index form happens here.
        return _component.getDouble(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return _component.getBigDecimal(columnLabel, scale);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return _component.getBytes(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String columnLabel) throws SQLException {
        // A subclass that presents dates differently must override this label form too; otherwise
        // getDate("col") still returns the component's Date.
        return _component.getDate(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return _component.getTime(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        // Forwarded unchanged, like getTimestamp by index.
        return _component.getTimestamp(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return _component.getAsciiStream(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return _component.getUnicodeStream(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return _component.getBinaryStream(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Warnings come from the component's chain. Subclass conversions add none, so this shows
        // only what the driver reported.
        return _component.getWarnings();
    }

    /** {@inheritDoc} */
    @Override
    public void clearWarnings() throws SQLException {
        // Clears the component's chain, so a later getWarnings on either the wrapper or the
        // component returns null until the driver adds a new warning.
        _component.clearWarnings();
    }

    /** {@inheritDoc} */
    @Override
    public String getCursorName() throws SQLException {
        // The cursor name is the component's and is usable only when the driver supports
        // positioned updates.
        return _component.getCursorName();
    }

    /** {@inheritDoc} */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Metadata comes from the component unchanged. If a subclass changes a column's value
        // type, for example date to number, the reported column type still describes the
        // component's column.
        return _component.getMetaData();
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // getObject is forwarded separately from getDate, so a subclass that changes only getDate
        // still gets the component's object here for the same column.
        return _component.getObject(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String columnLabel) throws SQLException {
        // The same separation applies to the label form. Override both getObject forms to keep
        // generic readers consistent with typed getters.
        return _component.getObject(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Returns the component's 1-based index for a label. This matches the index forms here,
        // because the wrapper never reorders or hides columns.
        return _component.findColumn(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Character streams follow the same read-before-moving rule as the byte streams above.
        return _component.getCharacterStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return _component.getCharacterStream(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Unlike the deprecated scale form, this returns the column's full precision as the
        // component holds it.
        return _component.getBigDecimal(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return _component.getBigDecimal(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        // Position checks ask the component, so they reflect moves made through either the wrapper
        // or the component itself.
        return _component.isBeforeFirst();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAfterLast() throws SQLException {
        return _component.isAfterLast();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFirst() throws SQLException {
        // JDBC lets drivers leave these optional for TYPE_FORWARD_ONLY result sets; any
        // SQLException from the component passes through.
        return _component.isFirst();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLast() throws SQLException {
        return _component.isLast();
    }

    /** {@inheritDoc} */
    @Override
    public void beforeFirst() throws SQLException {
        // Scrolling calls need a component that is not TYPE_FORWARD_ONLY. On a forward-only one,
        // the component throws SQLException and it reaches the caller unchanged.
        _component.beforeFirst();
    }

    /** {@inheritDoc} */
    @Override
    public void afterLast() throws SQLException {
        _component.afterLast();
    }

    /** {@inheritDoc} */
    @Override
    public boolean first() throws SQLException {
        // True only when the component has at least one row; an empty result leaves the cursor
        // where the component puts it and returns false.
        return _component.first();
    }

    /** {@inheritDoc} */
    @Override
    public boolean last() throws SQLException {
        return _component.last();
    }

    /** {@inheritDoc} */
    @Override
    public int getRow() throws SQLException {
        // Row numbers are 1-based, and 0 means no current row. Both come from the component.
        return _component.getRow();
    }

    /** {@inheritDoc} */
    @Override
    public boolean absolute(int row) throws SQLException {
        // Negative rows count from the end. For example, absolute(-1) moves to the last row, and
        // absolute(0) to before the first row. The number is forwarded unchanged.
        return _component.absolute(row);
    }

    /** {@inheritDoc} */
    @Override
    public boolean relative(int rows) throws SQLException {
        // relative(0) is valid and keeps the cursor on the current row. relative(-2) from row 5
        // moves to row 3, all counted by the component.
        return _component.relative(rows);
    }

    /** {@inheritDoc} */
    @Override
    public boolean previous() throws SQLException {
        // Moves back one row and returns false when that lands before the first row.
        return _component.previous();
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // The direction is only a hint to the component. It takes FETCH_FORWARD, FETCH_REVERSE or
        // FETCH_UNKNOWN, and other values are refused there.
        _component.setFetchDirection(direction);
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchDirection() throws SQLException {
        return _component.getFetchDirection();
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Fetch size is a hint of how many rows the component buffers per trip. Zero leaves the
        // choice to the driver.
        _component.setFetchSize(rows);
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchSize() throws SQLException {
        return _component.getFetchSize();
    }

    /** {@inheritDoc} */
    @Override
    public int getType() throws SQLException {
        // The type reported here tells which of the cursor moves above the component will accept.
        return _component.getType();
    }

    /** {@inheritDoc} */
    @Override
    public int getConcurrency() throws SQLException {
        // The update methods below work only when this reports CONCUR_UPDATABLE. On a read-only
        // component they throw SQLException.
        return _component.getConcurrency();
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowUpdated() throws SQLException {
        // Whether an update is seen at all depends on the driver; both answers come from the
        // component.
        return _component.rowUpdated();
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowInserted() throws SQLException {
        return _component.rowInserted();
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowDeleted() throws SQLException {
        return _component.rowDeleted();
    }

    /** {@inheritDoc} */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Update calls change only the component's buffer for the current row or the insert row.
        // Nothing reaches the database until updateRow or insertRow.
        _component.updateNull(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        _component.updateBoolean(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        _component.updateByte(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        _component.updateShort(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        // Like every updater, the value is passed through without conversion, so type checks
        // happen in the component.
        _component.updateInt(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        _component.updateLong(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        _component.updateFloat(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        _component.updateDouble(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        // A null BigDecimal is passed through as given; JDBC updateNull is the explicit way to
        // store SQL NULL.
        _component.updateBigDecimal(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        _component.updateString(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        _component.updateBytes(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        // There is no reverse of any subclass date conversion here. A subclass that reads dates as
        // numbers and wants them writable must override this too.
        _component.updateDate(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        _component.updateTime(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        _component.updateTimestamp(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        // The int-length overloads are the older JDBC forms. The long-length and length-less forms
        // further down go to their own component methods, so each overload reaches its
        // counterpart.
        _component.updateAsciiStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        _component.updateBinaryStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        _component.updateCharacterStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        // scaleOrLength means decimal digits for numeric values and length for streams or readers,
        // as JDBC defines. The component interprets it.
        _component.updateObject(columnIndex, x, scaleOrLength);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        _component.updateObject(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
        // Label-based updaters resolve the column in the component, just like the label getters.
        _component.updateNull(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        _component.updateBoolean(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        _component.updateByte(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        _component.updateShort(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        _component.updateInt(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        _component.updateLong(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        _component.updateFloat(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        _component.updateDouble(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        _component.updateBigDecimal(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        // The label updaters are independent of the index updaters, so overriding one form does
        // not change the other.
        _component.updateString(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        _component.updateBytes(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        // This is the label form of updateDate and also receives no conversion.
        _component.updateDate(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        _component.updateTime(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        _component.updateTimestamp(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        _component.updateAsciiStream(columnLabel, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        _component.updateBinaryStream(columnLabel, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        _component.updateCharacterStream(columnLabel, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        _component.updateObject(columnLabel, x, scaleOrLength);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        _component.updateObject(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void insertRow() throws SQLException {
        // Valid only after moveToInsertRow, with the required columns set. Otherwise the component
        // throws, and the cursor stays on the insert row.
        _component.insertRow();
    }

    /** {@inheritDoc} */
    @Override
    public void updateRow() throws SQLException {
        // Writes the pending updates of the current row to the database. It cannot be called on
        // the insert row.
        _component.updateRow();
    }

    /** {@inheritDoc} */
    @Override
    public void deleteRow() throws SQLException {
        // Deletes the current row in the component and in the database. How the cursor is left
        // afterwards is the driver's rule.
        _component.deleteRow();
    }

    /** {@inheritDoc} */
    @Override
    public void refreshRow() throws SQLException {
        // Reloading the row discards updates not yet sent with updateRow.
        _component.refreshRow();
    }

    /** {@inheritDoc} */
    @Override
    public void cancelRowUpdates() throws SQLException {
        // Drops pending column updates. It must be called before updateRow to have any effect.
        _component.cancelRowUpdates();
    }

    /** {@inheritDoc} */
    @Override
    public void moveToInsertRow() throws SQLException {
        // The component remembers the current row, so that moveToCurrentRow can return to it.
        _component.moveToInsertRow();
    }

    /** {@inheritDoc} */
    @Override
    public void moveToCurrentRow() throws SQLException {
        // Returns from the insert row to the row the cursor was on before moveToInsertRow.
        // Elsewhere it has no effect.
        _component.moveToCurrentRow();
    }

    /** {@inheritDoc} */
    @Override
    public Statement getStatement() throws SQLException {
        // The statement is the component's; this wrapper does not replace it with one of its own.
        return _component.getStatement();
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map, which may be empty, is passed through. Custom type mapping is done by the
        // component.
        return _component.getObject(columnIndex, map);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return _component.getRef(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        // Blob and Clob handles come from the component and may stay valid only while the
        // component's transaction or row is current.
        return _component.getBlob(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return _component.getClob(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return _component.getArray(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        // Like the index form, the label form passes the caller's map through unchanged.
        return _component.getObject(columnLabel, map);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return _component.getRef(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return _component.getBlob(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return _component.getClob(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return _component.getArray(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The Calendar supplies the time zone the component uses when the column stores none. It
        // is passed on untouched, and a null Calendar leaves the choice to the component.
        return _component.getDate(columnIndex, cal);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return _component.getDate(columnLabel, cal);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        // Same Calendar rule for times: the zone shifts the value in the component, not here.
        return _component.getTime(columnIndex, cal);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return _component.getTime(columnLabel, cal);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        // For a column holding 12:00 with no zone, a UTC Calendar and a local one can give
        // different instants; the difference is computed by the component.
        return _component.getTimestamp(columnIndex, cal);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return _component.getTimestamp(columnLabel, cal);
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        // A malformed URL value makes the component throw SQLException, which passes through.
        return _component.getURL(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return _component.getURL(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        // Ref, Blob, Clob and Array updaters follow the same buffered-until-updateRow rule as the
        // simpler updaters.
        _component.updateRef(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        _component.updateRef(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        _component.updateBlob(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        _component.updateBlob(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        _component.updateClob(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        _component.updateClob(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        _component.updateArray(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        _component.updateArray(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        // RowId support varies by driver, and an unsupported call throws
        // SQLFeatureNotSupportedException from the component.
        return _component.getRowId(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return _component.getRowId(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        _component.updateRowId(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        _component.updateRowId(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public int getHoldability() throws SQLException {
        // Holdability says whether the component's cursor survives a commit; it is the component's
        // setting.
        return _component.getHoldability();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isClosed() throws SQLException {
        // Reports the component's state, which close above sets. The wrapper has no closed flag of
        // its own.
        return _component.isClosed();
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        // N-prefixed methods handle national character data; they are forwarded separately from
        // their plain counterparts.
        _component.updateNString(columnIndex, nString);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        _component.updateNString(columnLabel, nString);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        _component.updateNClob(columnIndex, nClob);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        _component.updateNClob(columnLabel, nClob);
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        // NClob handles come from the component, like the Clob getters above.
        return _component.getNClob(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return _component.getNClob(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        // An SQLXML object is readable once per the JDBC contract, and it comes straight from the
        // component.
        return _component.getSQLXML(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return _component.getSQLXML(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        _component.updateSQLXML(columnIndex, xmlObject);
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        _component.updateSQLXML(columnLabel, xmlObject);
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        // getNString and getString are separate paths, so a subclass changing string reads should
        // override both.
        return _component.getNString(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(String columnLabel) throws SQLException {
        return _component.getNString(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return _component.getNCharacterStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return _component.getNCharacterStream(columnLabel);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // Long-length overloads reach the component's long-length methods, not the int ones above.
        _component.updateNCharacterStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        _component.updateNCharacterStream(columnLabel, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        // Here length is a long and reaches the component's long-length overload.
        _component.updateAsciiStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        _component.updateBinaryStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        _component.updateCharacterStream(columnIndex, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        _component.updateAsciiStream(columnLabel, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        _component.updateBinaryStream(columnLabel, x, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        _component.updateCharacterStream(columnLabel, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        // The Blob stream form sets the new value from the stream up to length bytes, a task left
        // to the component.
        _component.updateBlob(columnIndex, inputStream, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        _component.updateBlob(columnLabel, inputStream, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        _component.updateClob(columnIndex, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        _component.updateClob(columnLabel, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        _component.updateNClob(columnIndex, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        _component.updateNClob(columnLabel, reader, length);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        // Length-less forms read the source to its end. Drivers may not support them, and they
        // then throw from the component.
        _component.updateNCharacterStream(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        _component.updateNCharacterStream(columnLabel, reader);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        _component.updateAsciiStream(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        _component.updateBinaryStream(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        _component.updateCharacterStream(columnIndex, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        _component.updateAsciiStream(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        _component.updateBinaryStream(columnLabel, x);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        _component.updateCharacterStream(columnLabel, reader);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        // Same length-less rule as above: the component reads the stream to its end.
        _component.updateBlob(columnIndex, inputStream);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        _component.updateBlob(columnLabel, inputStream);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        _component.updateClob(columnIndex, reader);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        _component.updateClob(columnLabel, reader);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        // This is the last length-less updater; it behaves like the others in this group.
        _component.updateNClob(columnIndex, reader);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        _component.updateNClob(columnLabel, reader);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Typed getObject is forwarded too. A subclass that changes how a column reads must
        // override these as well, or getObject(i, Long.class) returns the component's conversion.
        return _component.getObject(columnIndex, type);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return _component.getObject(columnLabel, type);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Checking the wrapper first lets unwrap return this object for the decorator's own type
        // or any interface it implements. For example, unwrap(ResultSet.class) returns this and
        // never reaches the component.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Otherwise the component decides. It may return itself or an object it wraps, or throw
        // SQLException when it cannot supply the type.
        return _component.unwrap(iface);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // This uses the same order as unwrap, so it is true when unwrap can answer from this
        // object or the component. Because the check short-circuits, the component is not asked
        // when this object already matches.
        return iface.isInstance(this) || _component.isWrapperFor(iface);
    }
}
