/*
 * Adapts a PageFile to java.sql.ResultSet so that cached query rows can be read through the usual
 * JDBC cursor calls. The page file's position is the only cursor state: moves go either through
 * move, which calls PageFile.position and rewraps its exceptions as SQLException, or through
 * setPosition for the before-first and after-last cases. Value getters first confirm with validRow
 * that the cursor is on a row, then fetch the raw object from the page file and convert it, with
 * numbers going through number and dates and times going through their valueOf parsers.
 * Label-based getters resolve the label with findColumn and delegate to the index form. Every
 * update, insert and delete method throws SQLFeatureNotSupportedException, and close only sets the
 * flag that checkOpen tests.
 */
package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;

import java.io.IOException;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only, scrollable JDBC result set over the rows kept in a {@link PageFile}. Moving the
 * cursor positions the page file, which brings the row's block into memory (re-running the
 * query when the block is not in the file); values are read from that block.
 */
public class ResultSetCache implements ResultSet {

    /**
     * Holds the cursor: its position is the current 1-based row, position 0 stands before the
     * first row, and every value read asks it for that row.
     */
    private final PageFile _pageFile;
    /**
     * Set by close and never cleared; checkOpen tests it before cursor moves and value reads.
     */
    private boolean _closed;
    /**
     * Starts as FETCH_FORWARD and then holds whatever setFetchDirection last stored.
     */
    private int _fetchDirection = FETCH_FORWARD;
    /**
     * Starts at 0 and then holds whatever setFetchSize last stored.
     */
    private int _fetchSize;

    /**
     * Creates a result set over the rows of a page file that was initialised with its first
     * data block.
     *
     * @param pageFile the page file
     */
    public ResultSetCache(PageFile pageFile) {
        // No positioning happens here, so the cursor starts wherever the page file's position
        // already stands.
        _pageFile = pageFile;
    }

    /**
     * Called first by every cursor move and, through validRow, by every value read, so a closed
     * result set fails with SQLException before the page file is touched.
     */
    private void checkOpen() throws SQLException {
        if (_closed) {
            throw new SQLException("The result set is closed"); //$NON-NLS-1$
        }
    }

    /**
     * Clamps the page file's position at 0, so a negative position reads as before the first row:
     * a position of -1 gives 0, and next() then asks for row 1.
     */
    private int currentRow() {
        return Math.max(_pageFile.getPosition(), 0);
    }

    /**
     * Only a last row of exactly 0 counts as empty; a negative last row is not treated as empty
     * here.
     */
    private boolean isEmpty() {
        return _pageFile.getLastRow() == 0;
    }

    /**
     * Returns the current 1-based row, or throws when the cursor is before the first row or past a
     * known last row. A negative last row skips the upper bound, so with last -1 any row of 1 or
     * more passes. With 10 rows, positions 0 and 11 throw and rows 1 to 10 pass.
     */
    private int validRow() throws SQLException {
        checkOpen();
        int row = currentRow();
        long last = _pageFile.getLastRow();
        if (row < 1 || (last >= 0 && row > last)) {
            throw new SQLException("The cursor is not on a row"); //$NON-NLS-1$
        }
        return row;
    }

    /**
     * Positions the page file on the given row and returns position's boolean unchanged as the
     * JDBC result. A negative row is passed through as it is, which last() relies on with -1. Each
     * exception caught from position is rewrapped as SQLException with its localized message and
     * itself as the cause, because the ResultSet methods declare only SQLException.
     */
    private boolean move(int row) throws SQLException {
        checkOpen();
        try {
            return _pageFile.position(row);
        } catch (ExecutionException e) {
            throw new SQLException(e.getLocalizedMessage(), e);
        } catch (IntelligentQueryException e) {
            throw new SQLException(e.getLocalizedMessage(), e);
        } catch (IOException e) {
            throw new SQLException(e.getLocalizedMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new SQLException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Moves to a row counted from the first; a row before the first leaves the cursor before
     * the first row (the page file's negative rows count from the end instead).
     */
    private boolean toRow(int row) throws SQLException {
        // For example, relative(-5) on row 3 asks for row -2, and previous() on row 1 asks for row
        // 0. Both calls take the branch below, so neither ends up counting from the end.
        if (row > 0) {
            return move(row);
        }
        // The closed check is needed here because this branch skips move, and it would otherwise
        // reset a closed result set's position.
        checkOpen();
        _pageFile.setPosition(0);
        return false;
    }

    /**
     * Converts a raw column value for the numeric getters. A Number is returned as it is; anything
     * else has its text trimmed and parsed as a Double, so " 42 " gives 42.0, while "abc" throws
     * SQLException with the NumberFormatException as its cause. Callers never pass null: the
     * numeric getters test for null first, and getBoolean's && skips the call.
     */
    private static Number number(Object value, int column) throws SQLException {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Parsing through Double also accepts exponent forms, so "1e3" gives 1000.0 before the
            // caller applies its own narrowing.
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Value of column " + column + " is not a number: " + value, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The exception is built here rather than thrown, so each update method can end in an explicit
     * throw statement. SQLFeatureNotSupportedException extends SQLException, which matches the
     * declared return type.
     */
    private static SQLException readOnly(String operation) {
        return new SQLFeatureNotSupportedException("The offline result set is read-only: " + operation); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public boolean next() throws SQLException {
        // Steps one row on from the clamped position. Before the first row (position 0) it asks
        // for row 1, and on row 10 it asks for row 11.
        return move(currentRow() + 1);
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        // Only sets the flag: nothing is called on the page file, and a second close changes
        // nothing further.
        _closed = true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean wasNull() throws SQLException {
        // Asks the page file about the current row instead of tracking the last getter here.
        // Through validRow, the call throws when the cursor is not on a row.
        return _pageFile.wasNull(validRow());
    }

    /** {@inheritDoc} */
    @Override
    public String getString(int columnIndex) throws SQLException {
        // Reads through the page file's getValue, not getObject as the typed getters do, and turns
        // any non-null value into text with toString.
        Object value = _pageFile.getValue(validRow(), columnIndex);
        return (value == null) ? null : value.toString();
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // A Boolean is returned directly and null gives false. Any other value must be numeric,
        // and non-zero means true: 2 or "-1" give true, while 0 or "0.0" give false.
        Object value = getObject(columnIndex);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value != null && number(value, columnIndex).doubleValue() != 0;
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Null reads as 0. Otherwise byteValue keeps the low 8 bits and drops any fraction, so 300
        // becomes 44 and 3.9 becomes 3.
        Object value = getObject(columnIndex);
        return (value == null) ? 0 : number(value, columnIndex).byteValue();
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(int columnIndex) throws SQLException {
        // Null reads as 0. Otherwise shortValue keeps the low 16 bits, so 70000 becomes 4464.
        Object value = getObject(columnIndex);
        return (value == null) ? 0 : number(value, columnIndex).shortValue();
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(int columnIndex) throws SQLException {
        // Null reads as 0. Otherwise intValue truncates toward zero, so -2.7 gives -2, and a Long
        // of 4294967301 keeps only its low 32 bits, which gives 5.
        Object value = getObject(columnIndex);
        return (value == null) ? 0 : number(value, columnIndex).intValue();
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(int columnIndex) throws SQLException {
        // Null reads as 0. A Number uses its own longValue, while text is parsed as a Double
        // first, so "12.9" gives 12.
        Object value = getObject(columnIndex);
        return (value == null) ? 0 : number(value, columnIndex).longValue();
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // Null reads as 0. A double value is rounded to the nearest float by floatValue.
        Object value = getObject(columnIndex);
        return (value == null) ? 0 : number(value, columnIndex).floatValue();
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // Null reads as 0, the same result as a stored zero, so callers tell the two apart with
        // wasNull.
        Object value = getObject(columnIndex);
        return (value == null) ? 0 : number(value, columnIndex).doubleValue();
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // Rescales with HALF_UP, so 2.345 at scale 2 gives 2.35, 2.344 gives 2.34, and 2.3 at
        // scale 3 is padded to 2.300. A null column stays null.
        BigDecimal value = getBigDecimal(columnIndex);
        return (value == null) ? null : value.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // A byte[] value is returned as getObject gives it, and null stays null. Any other value
        // becomes the UTF-8 bytes of its text, so the number 12 yields the two bytes of "12".
        Object value = getObject(columnIndex);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // A java.sql.Date is returned as it is. Any other java.util.Date, Timestamp and Time
        // included, is rebuilt from its epoch milliseconds. Anything else is parsed by
        // Date.valueOf in yyyy-[m]m-[d]d form, which throws IllegalArgumentException for other
        // text. The java.sql.Date test must come first, or every such value would be copied
        // through the second branch.
        Object value = getObject(columnIndex);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof java.util.Date) {
            return new Date(((java.util.Date) value).getTime());
        }
        return Date.valueOf(value.toString());
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int columnIndex) throws SQLException {
        // Follows the same three steps as getDate. A Time is returned as it is, another
        // java.util.Date keeps its full millisecond value in the new Time, and text must be in
        // hh:mm:ss form for Time.valueOf.
        Object value = getObject(columnIndex);
        if (value == null || value instanceof Time) {
            return (Time) value;
        }
        if (value instanceof java.util.Date) {
            return new Time(((java.util.Date) value).getTime());
        }
        return Time.valueOf(value.toString());
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Timestamp is tested before java.util.Date because it is a subclass of it. Text must be
        // in yyyy-[m]m-[d]d hh:mm:ss[.f...] form for Timestamp.valueOf, so text holding only a
        // date is rejected by that parser.
        Object value = getObject(columnIndex);
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return Timestamp.valueOf(value.toString());
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // Wraps the getBytes result in a new ByteArrayInputStream, so a text value arrives as its
        // UTF-8 bytes and a null column gives a null stream.
        byte[] value = getBytes(columnIndex);
        return (value == null) ? null : new java.io.ByteArrayInputStream(value);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Shares getAsciiStream, so the ASCII, Unicode and binary stream getters all deliver the
        // same bytes.
        return getAsciiStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // A byte[] column comes back byte for byte; any other value comes back as its UTF-8 text.
        return getAsciiStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public String getString(String columnLabel) throws SQLException {
        // Each label getter resolves the label afresh with findColumn, a linear scan of the
        // metadata, and then calls the index form, so conversions and row checks are the same as
        // for the index form.
        return getString(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        // The label is looked up before the cursor is checked, so an unknown label reports the
        // missing column even when the cursor is off a row.
        return getBoolean(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        // The label is resolved first, and the index form then applies the HALF_UP rescaling.
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        // Like the index form, this gives a byte[] as stored, or else the UTF-8 text of the value.
        return getBytes(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so after the open check the result is always null.
        checkOpen();
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void clearWarnings() throws SQLException {
        // There is nothing to clear; the call only enforces the closed check.
        checkOpen();
    }

    /** {@inheritDoc} */
    @Override
    public String getCursorName() throws SQLException {
        // Always throws, and the message carries only the method name.
        throw new SQLFeatureNotSupportedException("getCursorName"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Delegated without checkOpen, so the metadata is still returned after close; findColumn
        // reads the same object for label lookups.
        return _pageFile.getMetaData();
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // The central read behind every typed getter: validRow both tests the closed flag and
        // supplies the row number that the page file needs.
        return _pageFile.getObject(validRow(), columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Scans columns 1 to getColumnCount in order and returns the first column whose label or
        // name equals the text, ignoring case, so "ID" matches a column labelled "id".
        ResultSetMetaData md = _pageFile.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Within one column the label is compared before the name, but a name match on an
            // earlier column still beats a label match on a later one, so the lowest qualifying
            // index always wins.
            if (columnLabel.equalsIgnoreCase(md.getColumnLabel(i)) || columnLabel.equalsIgnoreCase(md.getColumnName(i))) {
                return i;
            }
        }
        // No column matched. This line is also reached at once when the metadata reports zero
        // columns.
        throw new SQLException("No column " + columnLabel); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Built from getString, so it reads through the page file's getValue and gives null for a
        // null column.
        String value = getString(columnIndex);
        return (value == null) ? null : new java.io.StringReader(value);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Null stays null and a BigDecimal is returned unchanged. Other values pass through number
        // and are rebuilt from their decimal text, so a Double 0.1 becomes exactly 0.1 instead of
        // the long binary expansion that new BigDecimal(0.1) gives, and the text "1.50" goes
        // through Double to 1.5.
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        }
        return (value instanceof BigDecimal) ? (BigDecimal) value : new BigDecimal(number(value, columnIndex).toString());
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        // True only at position 0 (or a negative position, which currentRow clamps) when the
        // result is not known to be empty; an empty result has no before-first state.
        return currentRow() == 0 && !isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAfterLast() throws SQLException {
        // Needs a positive known last row: with last 10, position 11 is after the last row. An
        // empty result or a negative last row always answers false.
        long last = _pageFile.getLastRow();
        return last > 0 && currentRow() > last;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFirst() throws SQLException {
        // Position 1 counts as first only when the result is not known to be empty.
        return currentRow() == 1 && !isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLast() throws SQLException {
        // The row > 0 test keeps an empty result (last row 0) at position 0 from counting as last.
        // With a negative last row the comparison never matches, so the answer stays false.
        return currentRow() > 0 && currentRow() == _pageFile.getLastRow();
    }

    /** {@inheritDoc} */
    @Override
    public void beforeFirst() throws SQLException {
        checkOpen();
        // Sets position 0 directly instead of calling move, so the next call to next() asks for
        // row 1.
        _pageFile.setPosition(0);
    }

    /** {@inheritDoc} */
    @Override
    public void afterLast() throws SQLException {
        checkOpen();
        // Moving to row -1 places the cursor on the last row, so currentRow() gives its number.
        // The position is then set one past it: with 10 rows it ends at 11, where isAfterLast is
        // true and getRow returns 0.
        move(-1);
        _pageFile.setPosition(currentRow() + 1);
    }

    /** {@inheritDoc} */
    @Override
    public boolean first() throws SQLException {
        // Asks for row 1 directly instead of resetting and stepping, so the call acts the same
        // from any position.
        return move(1);
    }

    /** {@inheritDoc} */
    @Override
    public boolean last() throws SQLException {
        // Row -1 counts from the end in the page file, so the last row is reached without knowing
        // the row count.
        return move(-1);
    }

    /** {@inheritDoc} */
    @Override
    public int getRow() throws SQLException {
        // Reports 0 when the position is past a known last row, as after afterLast, and otherwise
        // the clamped position, which is already 0 before the first row. With last 10, positions
        // 11 and 0 both give 0.
        int row = currentRow();
        long last = _pageFile.getLastRow();
        return (last >= 0 && row > last) ? 0 : row;
    }

    /** {@inheritDoc} */
    @Override
    public boolean absolute(int row) throws SQLException {
        // Zero goes through toRow to park the cursor before the first row. Any other value,
        // negatives included, goes straight to the page file, so absolute(-1) lands on the last
        // row as last() does.
        return (row == 0) ? toRow(0) : move(row);
    }

    /** {@inheritDoc} */
    @Override
    public boolean relative(int rows) throws SQLException {
        // Adds the offset to the clamped current row and goes through toRow. So relative(0)
        // positions the cursor again on the same row and returns the page file's answer, while an
        // offset that lands on 0 or below parks the cursor before the first row.
        return toRow(currentRow() + rows);
    }

    /** {@inheritDoc} */
    @Override
    public boolean previous() throws SQLException {
        // Goes one row back through toRow, so from row 1 the cursor parks before the first row and
        // the call returns false.
        return toRow(currentRow() - 1);
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Stored as given, and getFetchDirection returns it.
        _fetchDirection = direction;
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchDirection() throws SQLException {
        return _fetchDirection;
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Stored as given, and getFetchSize returns it.
        _fetchSize = rows;
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchSize() throws SQLException {
        return _fetchSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() throws SQLException {
        // Forward-only is passed through unchanged; any other type reported by the page file is
        // presented as TYPE_SCROLL_INSENSITIVE.
        return _pageFile.getResultSetType() == TYPE_FORWARD_ONLY ? TYPE_FORWARD_ONLY : TYPE_SCROLL_INSENSITIVE;
    }

    /** {@inheritDoc} */
    @Override
    public int getConcurrency() throws SQLException {
        // Matches the update methods, each of which throws the readOnly exception.
        return CONCUR_READ_ONLY;
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowUpdated() throws SQLException {
        // No row can change through this result set, so rowUpdated, rowInserted and rowDeleted all
        // answer false.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Every update method from here on throws the readOnly exception carrying its own name,
        // whatever its arguments are, and without checking the closed flag.
        throw readOnly("updateNull"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw readOnly("updateBoolean"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw readOnly("updateByte"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw readOnly("updateShort"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw readOnly("updateInt"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw readOnly("updateLong"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw readOnly("updateFloat"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw readOnly("updateDouble"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw readOnly("updateBigDecimal"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw readOnly("updateString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw readOnly("updateBytes"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw readOnly("updateDate"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw readOnly("updateTime"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw readOnly("updateTimestamp"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw readOnly("updateNull"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw readOnly("updateBoolean"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw readOnly("updateByte"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw readOnly("updateShort"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw readOnly("updateInt"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw readOnly("updateLong"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw readOnly("updateFloat"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw readOnly("updateDouble"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw readOnly("updateBigDecimal"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw readOnly("updateString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw readOnly("updateBytes"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw readOnly("updateDate"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw readOnly("updateTime"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw readOnly("updateTimestamp"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void insertRow() throws SQLException {
        // Row-level changes share the same read-only failure, and so do moveToInsertRow and
        // moveToCurrentRow.
        throw readOnly("insertRow"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRow() throws SQLException {
        throw readOnly("updateRow"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void deleteRow() throws SQLException {
        throw readOnly("deleteRow"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void refreshRow() throws SQLException {
        throw readOnly("refreshRow"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void cancelRowUpdates() throws SQLException {
        throw readOnly("cancelRowUpdates"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void moveToInsertRow() throws SQLException {
        throw readOnly("moveToInsertRow"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void moveToCurrentRow() throws SQLException {
        throw readOnly("moveToCurrentRow"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Statement getStatement() throws SQLException {
        // No owning Statement is kept, so after the open check the result is null.
        checkOpen();
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map is not used; the value comes back as getObject(int) returns it.
        return getObject(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        // Ref, Blob, Clob and Array values are not offered; each of these getters throws
        // SQLFeatureNotSupportedException named after the method.
        throw new SQLFeatureNotSupportedException("getRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        // Resolves the label and then calls the map overload, which also ignores the map.
        return getObject(findColumn(columnLabel), map);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The Calendar is not used, so the result equals getDate(columnIndex).
        return getDate(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        // Resolves the label and keeps the Calendar overload, which then ignores the Calendar.
        return getDate(findColumn(columnLabel), cal);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        // The Calendar is not used, so the result equals getTime(columnIndex).
        return getTime(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        // The Calendar is not used, so the result equals getTimestamp(columnIndex).
        return getTimestamp(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        // The URL is built from the getString text. A null column stays null.
        String value = getString(columnIndex);
        try {
            return (value == null) ? null : new URL(value);
        } catch (java.net.MalformedURLException e) {
            // Text that is not a valid URL surfaces as SQLException, with the
            // MalformedURLException as its cause.
            throw new SQLException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw readOnly("updateRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw readOnly("updateRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw readOnly("updateArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw readOnly("updateArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        // Row identifiers are not offered, whether asked for by index or by label.
        throw new SQLFeatureNotSupportedException("getRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw readOnly("updateRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw readOnly("updateRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public int getHoldability() throws SQLException {
        // A constant answer; no transaction state is consulted.
        return HOLD_CURSORS_OVER_COMMIT;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isClosed() throws SQLException {
        // Reads the flag without checkOpen, so the call still answers after close.
        return _closed;
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw readOnly("updateNString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw readOnly("updateNString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        // NClob and SQLXML values are not offered, in either the index form or the label form.
        throw new SQLFeatureNotSupportedException("getNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw readOnly("updateSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw readOnly("updateSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        // Identical to getString; no separate national-character conversion is applied.
        return getString(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Returns the same StringReader that getCharacterStream builds from getString.
        return getCharacterStream(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Null or an instance of the requested type is cast and returned. String is served by
        // getString, and every other mismatch throws, so an Integer 7 requested as Long.class
        // fails instead of being widened.
        Object value = getObject(columnIndex);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            // Reached only when the stored value is not a String, so its toString form is
            // returned, for example "7" for an Integer.
            return type.cast(getString(columnIndex));
        }
        throw new SQLException("Value of column " + columnIndex + " is not a " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    /** {@inheritDoc} */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // There is no wrapped delegate, so only this object itself can be returned; asking for any
        // interface that ResultSetCache does not implement throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName()); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Agrees with unwrap: true exactly when unwrap would return this object.
        return iface.isInstance(this);
    }
}
