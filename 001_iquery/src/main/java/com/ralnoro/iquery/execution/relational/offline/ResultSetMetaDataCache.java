/*
 * Copies a JDBC ResultSetMetaData column by column into one array per attribute, then answers
 * every ResultSetMetaData query from those arrays, so the copy can be serialized and read without
 * the source. populate must be called first: until it runs, _columnCount is 0, so index rejects
 * every column number and each per-column getter throws SQLException. Each getter turns the
 * 1-based JDBC column number into a 0-based array slot through index. unwrap and isWrapperFor only
 * recognize types this object itself implements.
 */
package com.ralnoro.iquery.execution.relational.offline;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A copy of the metadata of a result set, read once when the page file is set up, so that the
 * offline rows can describe their columns without another cursor on the server.
 */
public class ResultSetMetaDataCache implements ResultSetMetaData, Serializable {

    /**
     * Fixed version id for Java serialization of this object and its copied arrays.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Number of columns copied, and the upper bound that index checks against; it stays 0 until
     * populate finishes.
     */
    private int _columnCount;
    /**
     * Each array from here on holds one attribute for every column, with slot i for JDBC column i
     * + 1, and is named after the ResultSetMetaData method it answers.
     */
    private boolean[] _isAutoIncrement;
    private boolean[] _isCaseSensitive;
    private boolean[] _isSearchable;
    private boolean[] _isCurrency;
    /**
     * Holds the int codes returned by isNullable (columnNoNulls, columnNullable or
     * columnNullableUnknown) rather than a boolean.
     */
    private int[] _isNullable;
    private boolean[] _isSigned;
    private int[] _getColumnDisplaySize;
    private String[] _getColumnLabel;
    private String[] _getColumnName;
    private String[] _getSchemaName;
    private int[] _getPrecision;
    private int[] _getScale;
    private String[] _getTableName;
    private String[] _getCatalogName;
    private int[] _getColumnType;
    private String[] _getColumnTypeName;
    private boolean[] _isReadOnly;
    private boolean[] _isWritable;
    private boolean[] _isDefinitelyWritable;
    private String[] _getColumnClassName;

    /**
     * Copies every column attribute of the given metadata.
     *
     * @param metaData the metadata to copy
     * @throws SQLException if it cannot be read
     */
    public void populate(ResultSetMetaData metaData) throws SQLException {
        // Read once, and every array below is sized from it, so all arrays have the same length.
        int columnCount = metaData.getColumnCount();
        _isAutoIncrement = new boolean[columnCount];
        // Arrays are 0-based while JDBC columns are 1-based, hence i + 1; with 3 columns the
        // driver is asked about columns 1, 2 and 3 and the answers go to slots 0, 1 and 2.
        for (int i = 0; i < columnCount; i++) {
            _isAutoIncrement[i] = metaData.isAutoIncrement(i + 1);
        }
        _isCaseSensitive = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isCaseSensitive[i] = metaData.isCaseSensitive(i + 1);
        }
        _isSearchable = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isSearchable[i] = metaData.isSearchable(i + 1);
        }
        _isCurrency = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isCurrency[i] = metaData.isCurrency(i + 1);
        }
        _isNullable = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // Copies the driver's nullability code as is, so getters return exactly what the
            // source reported.
            _isNullable[i] = metaData.isNullable(i + 1);
        }
        _isSigned = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isSigned[i] = metaData.isSigned(i + 1);
        }
        _getColumnDisplaySize = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getColumnDisplaySize[i] = metaData.getColumnDisplaySize(i + 1);
        }
        _getColumnLabel = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getColumnLabel[i] = metaData.getColumnLabel(i + 1);
        }
        _getColumnName = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getColumnName[i] = metaData.getColumnName(i + 1);
        }
        _getSchemaName = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getSchemaName[i] = metaData.getSchemaName(i + 1);
        }
        _getPrecision = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getPrecision[i] = metaData.getPrecision(i + 1);
        }
        _getScale = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getScale[i] = metaData.getScale(i + 1);
        }
        _getTableName = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getTableName[i] = metaData.getTableName(i + 1);
        }
        _getCatalogName = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getCatalogName[i] = metaData.getCatalogName(i + 1);
        }
        _getColumnType = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getColumnType[i] = metaData.getColumnType(i + 1);
        }
        _getColumnTypeName = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getColumnTypeName[i] = metaData.getColumnTypeName(i + 1);
        }
        _isReadOnly = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isReadOnly[i] = metaData.isReadOnly(i + 1);
        }
        _isWritable = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isWritable[i] = metaData.isWritable(i + 1);
        }
        _isDefinitelyWritable = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _isDefinitelyWritable[i] = metaData.isDefinitelyWritable(i + 1);
        }
        _getColumnClassName = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            _getColumnClassName[i] = metaData.getColumnClassName(i + 1);
        }
        // Assigned only after every array is filled, so if a driver call throws during a first
        // populate, the count stays 0 and every getter still rejects its column.
        _columnCount = columnCount;
    }

    /**
     * Maps a 1-based column number to its array slot, or throws SQLException for anything outside
     * 1.._columnCount; with 4 columns, 4 gives slot 3 while 0 and 5 throw, so getters raise
     * SQLException instead of ArrayIndexOutOfBoundsException.
     */
    private int index(int column) throws SQLException {
        if (column < 1 || column > _columnCount) {
            throw new SQLException("Column index " + column + " is out of range 1.." + _columnCount); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return column - 1;
    }

    /** {@inheritDoc} */
    public int getColumnCount() throws SQLException {
        // Returns 0 when populate has not yet run.
        return _columnCount;
    }

    /** {@inheritDoc} */
    public boolean isAutoIncrement(int column) throws SQLException {
        // Like every getter below, validates the column through index before reading its array, so
        // a bad column number surfaces as SQLException, as JDBC callers expect.
        return _isAutoIncrement[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isCaseSensitive(int column) throws SQLException {
        return _isCaseSensitive[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isSearchable(int column) throws SQLException {
        return _isSearchable[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isCurrency(int column) throws SQLException {
        return _isCurrency[index(column)];
    }

    /** {@inheritDoc} */
    public int isNullable(int column) throws SQLException {
        // Returns the stored int nullability code, not a boolean.
        return _isNullable[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isSigned(int column) throws SQLException {
        return _isSigned[index(column)];
    }

    /** {@inheritDoc} */
    public int getColumnDisplaySize(int column) throws SQLException {
        return _getColumnDisplaySize[index(column)];
    }

    /** {@inheritDoc} */
    public String getColumnLabel(int column) throws SQLException {
        return _getColumnLabel[index(column)];
    }

    /** {@inheritDoc} */
    public String getColumnName(int column) throws SQLException {
        // Values are the ones the source reported during populate; later changes on the server are
        // not seen.
        return _getColumnName[index(column)];
    }

    /** {@inheritDoc} */
    public String getSchemaName(int column) throws SQLException {
        return _getSchemaName[index(column)];
    }

    /** {@inheritDoc} */
    public int getPrecision(int column) throws SQLException {
        return _getPrecision[index(column)];
    }

    /** {@inheritDoc} */
    public int getScale(int column) throws SQLException {
        return _getScale[index(column)];
    }

    /** {@inheritDoc} */
    public String getTableName(int column) throws SQLException {
        return _getTableName[index(column)];
    }

    /** {@inheritDoc} */
    public String getCatalogName(int column) throws SQLException {
        return _getCatalogName[index(column)];
    }

    /** {@inheritDoc} */
    public int getColumnType(int column) throws SQLException {
        // Holds the java.sql.Types code copied at populate time.
        return _getColumnType[index(column)];
    }

    /** {@inheritDoc} */
    public String getColumnTypeName(int column) throws SQLException {
        return _getColumnTypeName[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isReadOnly(int column) throws SQLException {
        return _isReadOnly[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isWritable(int column) throws SQLException {
        return _isWritable[index(column)];
    }

    /** {@inheritDoc} */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return _isDefinitelyWritable[index(column)];
    }

    /** {@inheritDoc} */
    public String getColumnClassName(int column) throws SQLException {
        // The class name string is returned exactly as the driver reported it.
        return _getColumnClassName[index(column)];
    }

    /** {@inheritDoc} */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Succeeds only when this cache is itself an instance of iface, such as ResultSetMetaData
        // or Serializable; it never reaches the source metadata, which is not kept.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other interface is refused with SQLException, as the JDBC Wrapper contract asks.
        throw new SQLException("Not a wrapper of " + iface.getName()); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Matches unwrap: true exactly when unwrap would return rather than throw.
        return iface.isInstance(this);
    }
}
