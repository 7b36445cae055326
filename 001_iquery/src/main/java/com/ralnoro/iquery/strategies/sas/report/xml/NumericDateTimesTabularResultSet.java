/*
 * Wraps a JDBC result set so that DATE, TIME and TIMESTAMP columns are read back as doubles
 * instead of date values. The constructor scans the wrapped metadata once and records a flag for
 * each column. getString and getObject read flagged columns through getDouble and pass every other
 * column straight to the wrapped set. getMetaData returns a cached metadata wrapper that reports
 * the same columns as DOUBLE with class java.lang.Double, so the types callers see match the
 * values they get.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution.ResultSetDecorator;
import com.ralnoro.iquery.execution.ResultSetMetaDataDecorator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Proxy for tabular report XML result sets to return numeric dates and times.
 *
 *
 */
public class NumericDateTimesTabularResultSet extends ResultSetDecorator {

    /** Meta-data. */
    protected ResultSetMetaData _numericDateTimeMetadata;

    /**
     * States whether the column is a date-time column.
     */
    protected boolean _isDate[];

    public NumericDateTimesTabularResultSet(ResultSet component) throws SQLException {
        super(component);

        initIsDate();
    }

    private void initIsDate() throws SQLException {
        // super.getMetaData is needed because it reports the unwrapped types. The overridden
        // getMetaData would already show date columns as DOUBLE, which would leave every flag
        // false.
        ResultSetMetaData metaData = super.getMetaData();
        int columnCount = metaData.getColumnCount();
        
        // JDBC columns are numbered from 1, so each flag sits at the column index minus one. For
        // example, column 3 uses _isDate[2].
        _isDate = new boolean[columnCount];
        
        for (int columnIdx = 1; columnIdx <= columnCount; columnIdx++) {
            int columnType = metaData.getColumnType(columnIdx);
            if (columnType == Types.DATE || columnType == Types.TIME || columnType == Types.TIMESTAMP) {
                _isDate[columnIdx-1] = true;
            } else {
                _isDate[columnIdx-1] = false;
            }
        }
    }

    public String getString(int columnIdx) throws SQLException {
        // An index outside 1..columnCount throws ArrayIndexOutOfBoundsException before the wrapped
        // set is reached. getDouble returns 0 for SQL NULL, so wasNull is checked and a null date
        // comes back as null.
        if (_isDate[columnIdx-1]) {
            double value = super.getDouble(columnIdx);
            return super.wasNull() ? null : Double.toString(value);
        } else {
            return super.getString(columnIdx);
        }
    }

    public String getString(String columnName) throws SQLException {
        // Resolving the name to an index and calling the index overload gives date columns the
        // same numeric handling when they are read by name.
        int columnIdx = findColumn(columnName);

        return getString(columnIdx);
    }

    public Object getObject(int columnIdx) throws SQLException {
        if (_isDate[columnIdx-1]) {
            // As in getString, a null date comes back as null.
            double value = super.getDouble(columnIdx);
            return super.wasNull() ? null : new Double(value);
        } else {
            return super.getObject(columnIdx);
        }
    }
    
    public Object getObject(String columnName) throws SQLException {
        // Like getString(String), this goes through the index overload so date columns are
        // converted.
        int columnIdx = findColumn(columnName);

        return getObject(columnIdx);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // The wrapper is built on the first call and the same instance is returned after that.
        if (_numericDateTimeMetadata == null) {
            _numericDateTimeMetadata = new NumericDateTimesResultSetMetaData(super.getMetaData());
        }
        
        return _numericDateTimeMetadata;
    }
    
    /**
     * Proxy for tabular XML report result set meta data to make date columns
     * numeric.
     *
     *
     */
    public static class NumericDateTimesResultSetMetaData extends ResultSetMetaDataDecorator {
        public NumericDateTimesResultSetMetaData(ResultSetMetaData component) {
            super(component);
        }

        public int getColumnType(int columnIdx) throws SQLException {
            int out = super.getColumnType(columnIdx);
            
            // Only the type code changes. getColumnTypeName passes the wrapped set's type name
            // through unchanged.
            if (isDateTimeColumn(out)) {
                out = Types.DOUBLE;
            }
            
            return out;
        }

        private boolean isDateTimeColumn(int columnType) {
            return columnType == Types.DATE || columnType == Types.TIME || columnType == Types.TIMESTAMP;
        }

        public String getColumnTypeName(int columnIdx) throws SQLException {
            return super.getColumnTypeName(columnIdx);
        }

        public String getColumnClassName(int columnIdx) throws SQLException {
            // This reads the wrapped type directly, because this class's getColumnType would
            // already have turned date types into DOUBLE and the check would never match.
            int columnType = super.getColumnType(columnIdx);
            if (isDateTimeColumn(columnType)) {
                return "java.lang.Double";
            } else {
                return super.getColumnClassName(columnIdx);
            }
        }
    }
}
