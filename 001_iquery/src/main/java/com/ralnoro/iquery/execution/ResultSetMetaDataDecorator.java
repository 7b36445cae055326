package com.ralnoro.iquery.execution;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Decorator of JDBC {@link ResultSetMetaData}: every call goes to the wrapped metadata (the
 * component). Subclasses override the calls whose answers they change.
 */
public class ResultSetMetaDataDecorator implements ResultSetMetaData {

    /** The decorated metadata. */
    protected final ResultSetMetaData _component;

    /**
     * Creates a decorator of result set metadata.
     *
     * @param component the metadata to decorate, never null
     */
    public ResultSetMetaDataDecorator(ResultSetMetaData component) {
        if (component == null) {
            throw new IllegalArgumentException("component"); //$NON-NLS-1$
        }
        _component = component;
    }

    /**
     * Returns the decorated metadata.
     *
     * @return the component
     */
    public ResultSetMetaData getComponent() {
        return _component;
    }

    /** {@inheritDoc} */
    @Override
    public int getColumnCount() throws SQLException {
        return _component.getColumnCount();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAutoIncrement(int arg0) throws SQLException {
        return _component.isAutoIncrement(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCaseSensitive(int arg0) throws SQLException {
        return _component.isCaseSensitive(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSearchable(int arg0) throws SQLException {
        return _component.isSearchable(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCurrency(int arg0) throws SQLException {
        return _component.isCurrency(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int isNullable(int arg0) throws SQLException {
        return _component.isNullable(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSigned(int arg0) throws SQLException {
        return _component.isSigned(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getColumnDisplaySize(int arg0) throws SQLException {
        return _component.getColumnDisplaySize(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnLabel(int arg0) throws SQLException {
        return _component.getColumnLabel(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnName(int arg0) throws SQLException {
        return _component.getColumnName(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getSchemaName(int arg0) throws SQLException {
        return _component.getSchemaName(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getPrecision(int arg0) throws SQLException {
        return _component.getPrecision(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getScale(int arg0) throws SQLException {
        return _component.getScale(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getTableName(int arg0) throws SQLException {
        return _component.getTableName(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getCatalogName(int arg0) throws SQLException {
        return _component.getCatalogName(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public int getColumnType(int arg0) throws SQLException {
        return _component.getColumnType(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnTypeName(int arg0) throws SQLException {
        return _component.getColumnTypeName(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly(int arg0) throws SQLException {
        return _component.isReadOnly(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWritable(int arg0) throws SQLException {
        return _component.isWritable(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDefinitelyWritable(int arg0) throws SQLException {
        return _component.isDefinitelyWritable(arg0);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnClassName(int arg0) throws SQLException {
        return _component.getColumnClassName(arg0);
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
