package com.ralnoro.iquery.strategies.sas.report.xml;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Provides metadata information.
 * 
 * See java.sql.ResultSetMetaData for method details.
 * 
 * This feature is not yet fully implemented:
 * 
 * <li> getPrecision() logs an error and returns 0 
 * <li> getScale() logs an error and returns 0 
 * <li> getSchemaName logs an error and returns an empty string 
 * <li> getTableName logs an error and returns an empty string
 * 
 */
public class XMLResultSetMetaData implements ResultSetMetaData {

	protected XMLResultSet m_resultSet;
	protected EmbeddedData m_embeddedData;
	
	private static final Logger _logger = Logger.getLogger(XMLResultSetMetaData.class);	

	/**
	 * Constructs a new XMLResultSetMetaData instance.
	 * 
	 * @param resultSet a <code>XMLResultSet</code> object, which provides metadata regarding itself.
	 * @param embeddedData a <code>EmbeddedData</code> 
	 */
	public XMLResultSetMetaData(XMLResultSet resultSet, EmbeddedData embeddedData) {
		super();
		m_resultSet = resultSet;
		m_embeddedData = embeddedData;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getCatalogName(int column) throws SQLException {
		// Logs a stack trace and goes on; callers get an empty string, never an exception.
		_unsupportedOperationException();
		return "";
	}
	
	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getColumnClassName(int column) throws SQLException {
		
		String returnValue = null;

		// Only VARCHAR and DOUBLE are mapped, which covers every type getColumnType can return
		// today; adding a type there needs a branch here too or this returns null.
		int type = getColumnType(column);
		if(type == java.sql.Types.VARCHAR) {
			returnValue = String.class.getName();
		} else {
			if(type == java.sql.Types.DOUBLE) {
				returnValue = Double.class.getName();
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public int getColumnCount() throws SQLException {
		// The count comes from the result set, while the labels and types come from EmbeddedData;
		// both must describe the same columns.
		return m_resultSet.getColumnCount();
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		// The width is made up from the position alone: column 1 gives 20 and column 3 gives 40,
		// whatever the data holds.
		return 10 * (column+1);
	}
	
	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getColumnLabel(int column) throws SQLException {
		// JDBC column numbers start at 1 while EmbeddedData is indexed from 0, so column 1 reads
		// entry 0 here.
		return m_embeddedData.getColumnLabel(column-1);
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getColumnName(int column) throws SQLException {
		// Same 1-based to 0-based shift as getColumnLabel; column 0 would ask EmbeddedData for
		// index -1.
		return m_embeddedData.getColumnName(column-1);
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public int getColumnType(int column) throws SQLException {
		
		// VARCHAR is the fallback, so a null type or one other than "String" or "Numeric" is
		// reported as text.
		int returnType = java.sql.Types.VARCHAR;
		
		String strType = m_embeddedData.getColumnType(column-1);
		if("String".equalsIgnoreCase(strType)) {
			returnType = java.sql.Types.VARCHAR;
		} else {
			if("Numeric".equalsIgnoreCase(strType)) {
				returnType = java.sql.Types.DOUBLE;
			}
		}
		
		return returnType;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getColumnTypeName(int column) throws SQLException {
		return "";
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public int getPrecision(int column) throws SQLException {
		_unsupportedOperationException();
		return 0;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public int getScale(int column) throws SQLException {
		_unsupportedOperationException();
		return 0;
	}
	
	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getSchemaName(int column) throws SQLException {
		_unsupportedOperationException();
		return "";
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public String getTableName(int column) throws SQLException {
		_unsupportedOperationException();
		return "";
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		_unsupportedOperationException();
		// The value is returned after the error is logged, so callers still receive true.
		return true;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isCurrency(int column) throws SQLException {
		_unsupportedOperationException();
		return false;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public int isNullable(int column) throws SQLException {
		// Every column is reported as nullable, since the embedded data carries no nullability.
		return ResultSetMetaData.columnNullable;
	}
	
	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isSearchable(int column) throws SQLException {
		return false;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isSigned(int column) throws SQLException {
		_unsupportedOperationException();
		return false;
	}

	/**
	 * Method details specified in java.sql.ResultSetMetaData.
	 */
	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Log an exception for any method that isn't implemented.
	 */
	protected void _unsupportedOperationException() {
		// Throw then immediately catch the exception to generate the
		// call stack.
		try{
		// The exception is thrown and caught only so that the logged error carries the caller's
		// stack; it never reaches the caller.
		throw new UnsupportedOperationException();
		} catch(Exception e){
			_logger.error("This method is not implemented in the embeddedData driver.", e);
		}		
	}

	
	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns null for any interface instead of throwing, which matches isWrapperFor always
		// answering false.
		return null;
	}
	
}
