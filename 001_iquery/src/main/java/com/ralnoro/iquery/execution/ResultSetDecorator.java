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
        if (component == null) {
            throw new IllegalArgumentException("component"); //$NON-NLS-1$
        }
        _component = component;
    }

    /**
     * Returns the decorated result set.
     *
     * @return the component
     */
    public ResultSet getComponent() {
        return _component;
    }

    /** {@inheritDoc} */
    @Override
    public boolean next() throws SQLException {
        return _component.next();
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        _component.close();
    }

    /** {@inheritDoc} */
    @Override
    public boolean wasNull() throws SQLException {
        return _component.wasNull();
    }

    /** {@inheritDoc} */
    @Override
    public String getString(int arg0) throws SQLException {
        return _component.getString(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(int arg0) throws SQLException {
        return _component.getBoolean(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(int arg0) throws SQLException {
        return _component.getByte(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(int arg0) throws SQLException {
        return _component.getShort(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(int arg0) throws SQLException {
        return _component.getInt(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(int arg0) throws SQLException {
        return _component.getLong(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(int arg0) throws SQLException {
        return _component.getFloat(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(int arg0) throws SQLException {
        return _component.getDouble(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
        return _component.getBigDecimal(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(int arg0) throws SQLException {
        return _component.getBytes(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int arg0) throws SQLException {
        return _component.getDate(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int arg0) throws SQLException {
        return _component.getTime(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int arg0) throws SQLException {
        return _component.getTimestamp(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(int arg0) throws SQLException {
        return _component.getAsciiStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(int arg0) throws SQLException {
        return _component.getUnicodeStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(int arg0) throws SQLException {
        return _component.getBinaryStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getString(String arg0) throws SQLException {
        return _component.getString(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean getBoolean(String arg0) throws SQLException {
        return _component.getBoolean(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public byte getByte(String arg0) throws SQLException {
        return _component.getByte(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public short getShort(String arg0) throws SQLException {
        return _component.getShort(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getInt(String arg0) throws SQLException {
        return _component.getInt(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(String arg0) throws SQLException {
        return _component.getLong(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public float getFloat(String arg0) throws SQLException {
        return _component.getFloat(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public double getDouble(String arg0) throws SQLException {
        return _component.getDouble(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
        return _component.getBigDecimal(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(String arg0) throws SQLException {
        return _component.getBytes(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String arg0) throws SQLException {
        return _component.getDate(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String arg0) throws SQLException {
        return _component.getTime(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String arg0) throws SQLException {
        return _component.getTimestamp(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getAsciiStream(String arg0) throws SQLException {
        return _component.getAsciiStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getUnicodeStream(String arg0) throws SQLException {
        return _component.getUnicodeStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getBinaryStream(String arg0) throws SQLException {
        return _component.getBinaryStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return _component.getWarnings();
    }

    /** {@inheritDoc} */
    @Override
    public void clearWarnings() throws SQLException {
        _component.clearWarnings();
    }

    /** {@inheritDoc} */
    @Override
    public String getCursorName() throws SQLException {
        return _component.getCursorName();
    }

    /** {@inheritDoc} */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return _component.getMetaData();
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int arg0) throws SQLException {
        return _component.getObject(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String arg0) throws SQLException {
        return _component.getObject(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int findColumn(String arg0) throws SQLException {
        return _component.findColumn(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(int arg0) throws SQLException {
        return _component.getCharacterStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getCharacterStream(String arg0) throws SQLException {
        return _component.getCharacterStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(int arg0) throws SQLException {
        return _component.getBigDecimal(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public BigDecimal getBigDecimal(String arg0) throws SQLException {
        return _component.getBigDecimal(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBeforeFirst() throws SQLException {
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
        return _component.getRow();
    }

    /** {@inheritDoc} */
    @Override
    public boolean absolute(int arg0) throws SQLException {
        return _component.absolute(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean relative(int arg0) throws SQLException {
        return _component.relative(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean previous() throws SQLException {
        return _component.previous();
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        _component.setFetchDirection(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchDirection() throws SQLException {
        return _component.getFetchDirection();
    }

    /** {@inheritDoc} */
    @Override
    public void setFetchSize(int arg0) throws SQLException {
        _component.setFetchSize(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getFetchSize() throws SQLException {
        return _component.getFetchSize();
    }

    /** {@inheritDoc} */
    @Override
    public int getType() throws SQLException {
        return _component.getType();
    }

    /** {@inheritDoc} */
    @Override
    public int getConcurrency() throws SQLException {
        return _component.getConcurrency();
    }

    /** {@inheritDoc} */
    @Override
    public boolean rowUpdated() throws SQLException {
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
    public void updateNull(int arg0) throws SQLException {
        _component.updateNull(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(int arg0, boolean arg1) throws SQLException {
        _component.updateBoolean(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(int arg0, byte arg1) throws SQLException {
        _component.updateByte(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(int arg0, short arg1) throws SQLException {
        _component.updateShort(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(int arg0, int arg1) throws SQLException {
        _component.updateInt(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(int arg0, long arg1) throws SQLException {
        _component.updateLong(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(int arg0, float arg1) throws SQLException {
        _component.updateFloat(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(int arg0, double arg1) throws SQLException {
        _component.updateDouble(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
        _component.updateBigDecimal(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(int arg0, String arg1) throws SQLException {
        _component.updateString(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(int arg0, byte[] arg1) throws SQLException {
        _component.updateBytes(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(int arg0, Date arg1) throws SQLException {
        _component.updateDate(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(int arg0, Time arg1) throws SQLException {
        _component.updateTime(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {
        _component.updateTimestamp(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        _component.updateAsciiStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        _component.updateBinaryStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
        _component.updateCharacterStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {
        _component.updateObject(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(int arg0, Object arg1) throws SQLException {
        _component.updateObject(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNull(String arg0) throws SQLException {
        _component.updateNull(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBoolean(String arg0, boolean arg1) throws SQLException {
        _component.updateBoolean(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateByte(String arg0, byte arg1) throws SQLException {
        _component.updateByte(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateShort(String arg0, short arg1) throws SQLException {
        _component.updateShort(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateInt(String arg0, int arg1) throws SQLException {
        _component.updateInt(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateLong(String arg0, long arg1) throws SQLException {
        _component.updateLong(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateFloat(String arg0, float arg1) throws SQLException {
        _component.updateFloat(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDouble(String arg0, double arg1) throws SQLException {
        _component.updateDouble(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
        _component.updateBigDecimal(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateString(String arg0, String arg1) throws SQLException {
        _component.updateString(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBytes(String arg0, byte[] arg1) throws SQLException {
        _component.updateBytes(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateDate(String arg0, Date arg1) throws SQLException {
        _component.updateDate(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTime(String arg0, Time arg1) throws SQLException {
        _component.updateTime(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {
        _component.updateTimestamp(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        _component.updateAsciiStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        _component.updateBinaryStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
        _component.updateCharacterStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {
        _component.updateObject(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateObject(String arg0, Object arg1) throws SQLException {
        _component.updateObject(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void insertRow() throws SQLException {
        _component.insertRow();
    }

    /** {@inheritDoc} */
    @Override
    public void updateRow() throws SQLException {
        _component.updateRow();
    }

    /** {@inheritDoc} */
    @Override
    public void deleteRow() throws SQLException {
        _component.deleteRow();
    }

    /** {@inheritDoc} */
    @Override
    public void refreshRow() throws SQLException {
        _component.refreshRow();
    }

    /** {@inheritDoc} */
    @Override
    public void cancelRowUpdates() throws SQLException {
        _component.cancelRowUpdates();
    }

    /** {@inheritDoc} */
    @Override
    public void moveToInsertRow() throws SQLException {
        _component.moveToInsertRow();
    }

    /** {@inheritDoc} */
    @Override
    public void moveToCurrentRow() throws SQLException {
        _component.moveToCurrentRow();
    }

    /** {@inheritDoc} */
    @Override
    public Statement getStatement() throws SQLException {
        return _component.getStatement();
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException {
        return _component.getObject(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(int arg0) throws SQLException {
        return _component.getRef(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(int arg0) throws SQLException {
        return _component.getBlob(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(int arg0) throws SQLException {
        return _component.getClob(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(int arg0) throws SQLException {
        return _component.getArray(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException {
        return _component.getObject(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Ref getRef(String arg0) throws SQLException {
        return _component.getRef(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Blob getBlob(String arg0) throws SQLException {
        return _component.getBlob(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Clob getClob(String arg0) throws SQLException {
        return _component.getClob(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Array getArray(String arg0) throws SQLException {
        return _component.getArray(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(int arg0, Calendar arg1) throws SQLException {
        return _component.getDate(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Date getDate(String arg0, Calendar arg1) throws SQLException {
        return _component.getDate(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(int arg0, Calendar arg1) throws SQLException {
        return _component.getTime(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Time getTime(String arg0, Calendar arg1) throws SQLException {
        return _component.getTime(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
        return _component.getTimestamp(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException {
        return _component.getTimestamp(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(int arg0) throws SQLException {
        return _component.getURL(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public URL getURL(String arg0) throws SQLException {
        return _component.getURL(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(int arg0, Ref arg1) throws SQLException {
        _component.updateRef(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRef(String arg0, Ref arg1) throws SQLException {
        _component.updateRef(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int arg0, Blob arg1) throws SQLException {
        _component.updateBlob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String arg0, Blob arg1) throws SQLException {
        _component.updateBlob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int arg0, Clob arg1) throws SQLException {
        _component.updateClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String arg0, Clob arg1) throws SQLException {
        _component.updateClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(int arg0, Array arg1) throws SQLException {
        _component.updateArray(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateArray(String arg0, Array arg1) throws SQLException {
        _component.updateArray(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(int arg0) throws SQLException {
        return _component.getRowId(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public RowId getRowId(String arg0) throws SQLException {
        return _component.getRowId(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(int arg0, RowId arg1) throws SQLException {
        _component.updateRowId(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateRowId(String arg0, RowId arg1) throws SQLException {
        _component.updateRowId(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public int getHoldability() throws SQLException {
        return _component.getHoldability();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isClosed() throws SQLException {
        return _component.isClosed();
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(int arg0, String arg1) throws SQLException {
        _component.updateNString(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNString(String arg0, String arg1) throws SQLException {
        _component.updateNString(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int arg0, NClob arg1) throws SQLException {
        _component.updateNClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String arg0, NClob arg1) throws SQLException {
        _component.updateNClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(int arg0) throws SQLException {
        return _component.getNClob(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public NClob getNClob(String arg0) throws SQLException {
        return _component.getNClob(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(int arg0) throws SQLException {
        return _component.getSQLXML(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public SQLXML getSQLXML(String arg0) throws SQLException {
        return _component.getSQLXML(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {
        _component.updateSQLXML(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {
        _component.updateSQLXML(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(int arg0) throws SQLException {
        return _component.getNString(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getNString(String arg0) throws SQLException {
        return _component.getNString(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(int arg0) throws SQLException {
        return _component.getNCharacterStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public Reader getNCharacterStream(String arg0) throws SQLException {
        return _component.getNCharacterStream(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateNCharacterStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateNCharacterStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        _component.updateAsciiStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        _component.updateBinaryStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateCharacterStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        _component.updateAsciiStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        _component.updateBinaryStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateCharacterStream(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        _component.updateBlob(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
        _component.updateBlob(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateClob(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateClob(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateNClob(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {
        _component.updateNClob(arg0, arg1, arg2);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException {
        _component.updateNCharacterStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException {
        _component.updateNCharacterStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException {
        _component.updateAsciiStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException {
        _component.updateBinaryStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(int arg0, Reader arg1) throws SQLException {
        _component.updateCharacterStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {
        _component.updateAsciiStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException {
        _component.updateBinaryStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateCharacterStream(String arg0, Reader arg1) throws SQLException {
        _component.updateCharacterStream(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(int arg0, InputStream arg1) throws SQLException {
        _component.updateBlob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateBlob(String arg0, InputStream arg1) throws SQLException {
        _component.updateBlob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(int arg0, Reader arg1) throws SQLException {
        _component.updateClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateClob(String arg0, Reader arg1) throws SQLException {
        _component.updateClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(int arg0, Reader arg1) throws SQLException {
        _component.updateNClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public void updateNClob(String arg0, Reader arg1) throws SQLException {
        _component.updateNClob(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
        return _component.getObject(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
        return _component.getObject(arg0, arg1);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return _component.unwrap(iface);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || _component.isWrapperFor(iface);
    }
}
