/*
 * Wraps a JDBC result set's metadata and passes each call through unchanged, so a subclass
 * overrides only the answers it alters and inherits the rest. The component is fixed at
 * construction and never replaced. Wrapper lookups check the decorator before the component, so in
 * a chain of decorators the outermost match wins.
 */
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
        // Rejecting null here lets every delegating method below use the component without a
        // check, and the error shows up when the decorator is built rather than at the first
        // metadata call.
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
        // The same instance given to the constructor; calls made through it skip any overrides a
        // subclass adds.
        return _component;
    }

    /** {@inheritDoc} */
    @Override
    public int getColumnCount() throws SQLException {
        // The count is not adjusted, and the column indexes given to other methods reach the
        // component unchanged, so a subclass that hides or adds columns has to override this
        // together with the per-column calls.
        return _component.getColumnCount();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // JDBC column indexes start at 1; an index out of range fails with whatever SQLException
        // the component throws.
        return _component.isAutoIncrement(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return _component.isCaseSensitive(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSearchable(int column) throws SQLException {
        return _component.isSearchable(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCurrency(int column) throws SQLException {
        return _component.isCurrency(column);
    }

    /** {@inheritDoc} */
    @Override
    public int isNullable(int column) throws SQLException {
        // Returns the component's code as is, one of the ResultSetMetaData nullability constants.
        return _component.isNullable(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSigned(int column) throws SQLException {
        return _component.isSigned(column);
    }

    /** {@inheritDoc} */
    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return _component.getColumnDisplaySize(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnLabel(int column) throws SQLException {
        return _component.getColumnLabel(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnName(int column) throws SQLException {
        return _component.getColumnName(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getSchemaName(int column) throws SQLException {
        return _component.getSchemaName(column);
    }

    /** {@inheritDoc} */
    @Override
    public int getPrecision(int column) throws SQLException {
        return _component.getPrecision(column);
    }

    /** {@inheritDoc} */
    @Override
    public int getScale(int column) throws SQLException {
        return _component.getScale(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getTableName(int column) throws SQLException {
        return _component.getTableName(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getCatalogName(int column) throws SQLException {
        return _component.getCatalogName(column);
    }

    /** {@inheritDoc} */
    @Override
    public int getColumnType(int column) throws SQLException {
        // The value is the component's java.sql.Types code, not mapped here.
        return _component.getColumnType(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return _component.getColumnTypeName(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return _component.isReadOnly(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWritable(int column) throws SQLException {
        return _component.isWritable(column);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return _component.isDefinitelyWritable(column);
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnClassName(int column) throws SQLException {
        return _component.getColumnClassName(column);
    }

    /** {@inheritDoc} */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The decorator itself is tried first, so unwrap(ResultSetMetaData.class) returns this
        // decorator rather than the component, because the decorator implements that interface.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Otherwise the component decides, which lets an inner decorator or the driver's class be
        // reached; when nothing matches, the component's SQLException propagates.
        return _component.unwrap(iface);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Answers true for the same interfaces that unwrap would find, here or in the component.
        return iface.isInstance(this) || _component.isWrapperFor(iface);
    }
}
