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

    private final PageFile _pageFile;
    private boolean _closed;
    private int _fetchDirection = FETCH_FORWARD;
    private int _fetchSize;

    /**
     * Creates a result set over the rows of a page file that was initialised with its first
     * data block.
     *
     * @param pageFile the page file
     */
    public ResultSetCache(PageFile pageFile) {
        _pageFile = pageFile;
    }

    private void checkOpen() throws SQLException {
        if (_closed) {
            throw new SQLException("The result set is closed"); //$NON-NLS-1$
        }
    }

    private int currentRow() {
        return Math.max(_pageFile.getPosition(), 0);
    }

    private boolean isEmpty() {
        return _pageFile.getLastRow() == 0;
    }

    private int validRow() throws SQLException {
        checkOpen();
        int row = currentRow();
        long last = _pageFile.getLastRow();
        if (row < 1 || (last >= 0 && row > last)) {
            throw new SQLException("The cursor is not on a row"); //$NON-NLS-1$
        }
        return row;
    }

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
        if (row > 0) {
            return move(row);
        }
        checkOpen();
        _pageFile.setPosition(0);
        return false;
    }

    private static Number number(Object value, int column) throws SQLException {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Value of column " + column + " is not a number: " + value, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static SQLException readOnly(String operation) {
        return new SQLFeatureNotSupportedException("The offline result set is read-only: " + operation); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public boolean next() throws SQLException {
        return move(currentRow() + 1);
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        _closed = true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean wasNull() throws SQLException {
        return _pageFile.wasNull(validRow());
    }

    /** {@inheritDoc} */
    @Override
    public String getString(int arg0) throws SQLException {
        Object value = _pageFile.getValue(validRow(), arg0);
        return (value == null) ? null : value.toString();
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(int arg0) throws SQLException {
        Object value = getObject(arg0);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value != null && number(value, arg0).doubleValue() != 0;
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(int arg0) throws SQLException {
        Object value = getObject(arg0);
        return (value == null) ? 0 : number(value, arg0).byteValue();
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(int arg0) throws SQLException {
        Object value = getObject(arg0);
        return (value == null) ? 0 : number(value, arg0).shortValue();
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(int arg0) throws SQLException {
        Object value = getObject(arg0);
        return (value == null) ? 0 : number(value, arg0).intValue();
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(int arg0) throws SQLException {
        Object value = getObject(arg0);
        return (value == null) ? 0 : number(value, arg0).longValue();
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(int arg0) throws SQLException {
        Object value = getObject(arg0);
        return (value == null) ? 0 : number(value, arg0).floatValue();
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(int arg0) throws SQLException {
        Object value = getObject(arg0);
        return (value == null) ? 0 : number(value, arg0).doubleValue();
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
        BigDecimal value = getBigDecimal(arg0);
        return (value == null) ? null : value.setScale(arg1, java.math.RoundingMode.HALF_UP);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(int arg0) throws SQLException {
        Object value = getObject(arg0);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int arg0) throws SQLException {
        Object value = getObject(arg0);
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
    public Time getTime(int arg0) throws SQLException {
        Object value = getObject(arg0);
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
    public Timestamp getTimestamp(int arg0) throws SQLException {
        Object value = getObject(arg0);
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
    public InputStream getAsciiStream(int arg0) throws SQLException {
        byte[] value = getBytes(arg0);
        return (value == null) ? null : new java.io.ByteArrayInputStream(value);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(int arg0) throws SQLException {
        return getAsciiStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(int arg0) throws SQLException {
        return getAsciiStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getString(String arg0) throws SQLException {
        return getString(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(String arg0) throws SQLException {
        return getBoolean(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(String arg0) throws SQLException {
        return getByte(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(String arg0) throws SQLException {
        return getShort(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(String arg0) throws SQLException {
        return getInt(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(String arg0) throws SQLException {
        return getLong(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(String arg0) throws SQLException {
        return getFloat(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(String arg0) throws SQLException {
        return getDouble(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
        return getBigDecimal(findColumn(arg0), arg1);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(String arg0) throws SQLException {
        return getBytes(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String arg0) throws SQLException {
        return getDate(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String arg0) throws SQLException {
        return getTime(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String arg0) throws SQLException {
        return getTimestamp(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(String arg0) throws SQLException {
        return getAsciiStream(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(String arg0) throws SQLException {
        return getUnicodeStream(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(String arg0) throws SQLException {
        return getBinaryStream(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    /** {@inheritDoc} */
    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCursorName"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return _pageFile.getMetaData();
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int arg0) throws SQLException {
        return _pageFile.getObject(validRow(), arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String arg0) throws SQLException {
        return getObject(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public int findColumn(String arg0) throws SQLException {
        ResultSetMetaData md = _pageFile.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (arg0.equalsIgnoreCase(md.getColumnLabel(i)) || arg0.equalsIgnoreCase(md.getColumnName(i))) {
                return i;
            }
        }
        throw new SQLException("No column " + arg0); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(int arg0) throws SQLException {
        String value = getString(arg0);
        return (value == null) ? null : new java.io.StringReader(value);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(String arg0) throws SQLException {
        return getCharacterStream(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int arg0) throws SQLException {
        Object value = getObject(arg0);
        if (value == null) {
            return null;
        }
        return (value instanceof BigDecimal) ? (BigDecimal) value : new BigDecimal(number(value, arg0).toString());
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String arg0) throws SQLException {
        return getBigDecimal(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        return currentRow() == 0 && !isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAfterLast() throws SQLException {
        long last = _pageFile.getLastRow();
        return last > 0 && currentRow() > last;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFirst() throws SQLException {
        return currentRow() == 1 && !isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLast() throws SQLException {
        return currentRow() > 0 && currentRow() == _pageFile.getLastRow();
    }

    /** {@inheritDoc} */
    @Override
    public void beforeFirst() throws SQLException {
        checkOpen();
        _pageFile.setPosition(0);
    }

    /** {@inheritDoc} */
    @Override
    public void afterLast() throws SQLException {
        checkOpen();
        move(-1);
        _pageFile.setPosition(currentRow() + 1);
    }

    /** {@inheritDoc} */
    @Override
    public boolean first() throws SQLException {
        return move(1);
    }

    /** {@inheritDoc} */
    @Override
    public boolean last() throws SQLException {
        return move(-1);
    }

    /** {@inheritDoc} */
    @Override
    public int getRow() throws SQLException {
        int row = currentRow();
        long last = _pageFile.getLastRow();
        return (last >= 0 && row > last) ? 0 : row;
    }

    /** {@inheritDoc} */
    @Override
    public boolean absolute(int arg0) throws SQLException {
        return (arg0 == 0) ? toRow(0) : move(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean relative(int arg0) throws SQLException {
        return toRow(currentRow() + arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean previous() throws SQLException {
        return toRow(currentRow() - 1);
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        _fetchDirection = arg0;
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchDirection() throws SQLException {
        return _fetchDirection;
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchSize(int arg0) throws SQLException {
        _fetchSize = arg0;
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchSize() throws SQLException {
        return _fetchSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getType() throws SQLException {
        return _pageFile.getResultSetType() == TYPE_FORWARD_ONLY ? TYPE_FORWARD_ONLY : TYPE_SCROLL_INSENSITIVE;
    }

    /** {@inheritDoc} */
    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowUpdated() throws SQLException {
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
    public void updateNull(int arg0) throws SQLException {
        throw readOnly("updateNull"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(int arg0, boolean arg1) throws SQLException {
        throw readOnly("updateBoolean"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(int arg0, byte arg1) throws SQLException {
        throw readOnly("updateByte"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(int arg0, short arg1) throws SQLException {
        throw readOnly("updateShort"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(int arg0, int arg1) throws SQLException {
        throw readOnly("updateInt"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(int arg0, long arg1) throws SQLException {
        throw readOnly("updateLong"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(int arg0, float arg1) throws SQLException {
        throw readOnly("updateFloat"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(int arg0, double arg1) throws SQLException {
        throw readOnly("updateDouble"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
        throw readOnly("updateBigDecimal"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(int arg0, String arg1) throws SQLException {
        throw readOnly("updateString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(int arg0, byte[] arg1) throws SQLException {
        throw readOnly("updateBytes"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(int arg0, Date arg1) throws SQLException {
        throw readOnly("updateDate"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(int arg0, Time arg1) throws SQLException {
        throw readOnly("updateTime"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {
        throw readOnly("updateTimestamp"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int arg0, Object arg1) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNull(String arg0) throws SQLException {
        throw readOnly("updateNull"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(String arg0, boolean arg1) throws SQLException {
        throw readOnly("updateBoolean"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(String arg0, byte arg1) throws SQLException {
        throw readOnly("updateByte"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(String arg0, short arg1) throws SQLException {
        throw readOnly("updateShort"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(String arg0, int arg1) throws SQLException {
        throw readOnly("updateInt"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(String arg0, long arg1) throws SQLException {
        throw readOnly("updateLong"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(String arg0, float arg1) throws SQLException {
        throw readOnly("updateFloat"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(String arg0, double arg1) throws SQLException {
        throw readOnly("updateDouble"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
        throw readOnly("updateBigDecimal"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(String arg0, String arg1) throws SQLException {
        throw readOnly("updateString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(String arg0, byte[] arg1) throws SQLException {
        throw readOnly("updateBytes"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(String arg0, Date arg1) throws SQLException {
        throw readOnly("updateDate"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(String arg0, Time arg1) throws SQLException {
        throw readOnly("updateTime"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {
        throw readOnly("updateTimestamp"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String arg0, Object arg1) throws SQLException {
        throw readOnly("updateObject"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void insertRow() throws SQLException {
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
        checkOpen();
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException {
        return getObject(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException {
        return getObject(findColumn(arg0), arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int arg0, Calendar arg1) throws SQLException {
        return getDate(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String arg0, Calendar arg1) throws SQLException {
        return getDate(findColumn(arg0), arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int arg0, Calendar arg1) throws SQLException {
        return getTime(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String arg0, Calendar arg1) throws SQLException {
        return getTime(findColumn(arg0), arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
        return getTimestamp(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException {
        return getTimestamp(findColumn(arg0), arg1);
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(int arg0) throws SQLException {
        String value = getString(arg0);
        try {
            return (value == null) ? null : new URL(value);
        } catch (java.net.MalformedURLException e) {
            throw new SQLException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(String arg0) throws SQLException {
        return getURL(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(int arg0, Ref arg1) throws SQLException {
        throw readOnly("updateRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(String arg0, Ref arg1) throws SQLException {
        throw readOnly("updateRef"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int arg0, Blob arg1) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String arg0, Blob arg1) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int arg0, Clob arg1) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String arg0, Clob arg1) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(int arg0, Array arg1) throws SQLException {
        throw readOnly("updateArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(String arg0, Array arg1) throws SQLException {
        throw readOnly("updateArray"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(int arg0, RowId arg1) throws SQLException {
        throw readOnly("updateRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(String arg0, RowId arg1) throws SQLException {
        throw readOnly("updateRowId"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public int getHoldability() throws SQLException {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isClosed() throws SQLException {
        return _closed;
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(int arg0, String arg1) throws SQLException {
        throw readOnly("updateNString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(String arg0, String arg1) throws SQLException {
        throw readOnly("updateNString"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int arg0, NClob arg1) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String arg0, NClob arg1) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {
        throw readOnly("updateSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {
        throw readOnly("updateSQLXML"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(int arg0) throws SQLException {
        return getString(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(String arg0) throws SQLException {
        return getNString(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(int arg0) throws SQLException {
        return getCharacterStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(String arg0) throws SQLException {
        return getNCharacterStream(findColumn(arg0));
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw readOnly("updateNCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {
        throw readOnly("updateAsciiStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException {
        throw readOnly("updateBinaryStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw readOnly("updateCharacterStream"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int arg0, InputStream arg1) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String arg0, InputStream arg1) throws SQLException {
        throw readOnly("updateBlob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int arg0, Reader arg1) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String arg0, Reader arg1) throws SQLException {
        throw readOnly("updateClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int arg0, Reader arg1) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String arg0, Reader arg1) throws SQLException {
        throw readOnly("updateNClob"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
        Object value = getObject(arg0);
        if (value == null || arg1.isInstance(value)) {
            return arg1.cast(value);
        }
        if (arg1 == String.class) {
            return arg1.cast(getString(arg0));
        }
        throw new SQLException("Value of column " + arg0 + " is not a " + arg1.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
        return getObject(findColumn(arg0), arg1);
    }

    /** {@inheritDoc} */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName()); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
