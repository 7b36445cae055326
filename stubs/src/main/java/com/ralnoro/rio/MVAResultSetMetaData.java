// Stand-in for the workspace server JDBC driver's result metadata, which also gives column formats.
package com.ralnoro.rio;

import com.ralnoro.iom.SAS.LocalWorkspace;
import com.ralnoro.iom.SAS.SasSqlTranslator;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes a result of a {@link MVAConnection} in the workspace's terms: a column is numeric
 * (DOUBLE, length 8) or character (CHAR, its length); its label and format are those a column
 * modifier gave it when its table was created.
 */
public class MVAResultSetMetaData implements ResultSetMetaData {
	private static final int MAX_CHARACTER_LENGTH = 32767;
	private final ResultSetMetaData _h2;
	private final LocalWorkspace _workspace;

	MVAResultSetMetaData(ResultSetMetaData h2, LocalWorkspace workspace) {
		_h2 = h2;
		_workspace = workspace;
	}

	private SasSqlTranslator.ColumnAttributes attributes(int column) throws SQLException {
		return _workspace.getColumnAttributes(_h2.getSchemaName(column), _h2.getTableName(column),
				_h2.getColumnName(column));
	}

	private boolean isCharacter(int column) throws SQLException {
		switch (_h2.getColumnType(column)) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @param column the 1-based column
	 * @return the column's format, for example DOLLAR12.2, or an empty string when it has none
	 * @throws RIOException if the column does not exist
	 */
	public String getColumnFormatName(int column) throws RIOException {
		try {
			SasSqlTranslator.ColumnAttributes a = attributes(column);
			return a == null || a.format == null ? "" : a.format;
		} catch (SQLException e) {
			throw new RIOException(e.getMessage(), e);
		}
	}

	@Override
	public int getColumnCount() throws SQLException {
		return _h2.getColumnCount();
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return isCharacter(column);
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	@Override
	public int isNullable(int column) throws SQLException {
		return columnNullable;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return !isCharacter(column);
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return isCharacter(column) ? getPrecision(column) : 8;
	}

	/** @return the label a column modifier gave, else the column's name */
	@Override
	public String getColumnLabel(int column) throws SQLException {
		SasSqlTranslator.ColumnAttributes a = attributes(column);
		return a != null && a.label != null && a.label.length() > 0 ? a.label : _h2.getColumnLabel(column);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return _h2.getColumnLabel(column);
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return _h2.getSchemaName(column);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		if (!isCharacter(column)) {
			return 8;
		}
		int p = _h2.getPrecision(column);
		return p <= 0 ? 1 : Math.min(p, MAX_CHARACTER_LENGTH);
	}

	@Override
	public int getScale(int column) throws SQLException {
		return 0;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return _h2.getTableName(column);
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return isCharacter(column) ? Types.CHAR : Types.DOUBLE;
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return isCharacter(column) ? "CHAR" : "NUM";
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return _h2.isReadOnly(column);
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return _h2.isWritable(column);
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return _h2.isDefinitelyWritable(column);
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		return isCharacter(column) ? String.class.getName() : Double.class.getName();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return _h2.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || _h2.isWrapperFor(iface);
	}
}
