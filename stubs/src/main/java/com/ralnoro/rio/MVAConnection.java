// Stand-in for the workspace server's JDBC connection: runs its statements on the workspace's H2 database.
package com.ralnoro.rio;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.LocalWorkspace;
import com.ralnoro.iom.SAS.SasSqlTranslator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection to a workspace. Its statements are written for the workspace (librefs as
 * schemas, name literals, column modifiers...): they are rewritten by {@link SasSqlTranslator}
 * and run on the workspace's H2 database, so they reach the same librefs and tables as code
 * submitted to the workspace. Result metadata comes as {@link MVAResultSetMetaData}, and values
 * of numeric columns as Double. Only a stand-in workspace ({@link LocalWorkspace}) can be
 * reached.
 */
public class MVAConnection implements Connection {
	private final LocalWorkspace _workspace;
	private final Connection _h2;

	/**
	 * Connects to a workspace.
	 * @param workspace the workspace
	 * @param properties connection properties; none are needed
	 * @throws SQLException if the workspace cannot be reached
	 */
	public MVAConnection(IWorkspace workspace, Properties properties) throws SQLException {
		if (!(workspace instanceof LocalWorkspace)) {
			throw new RIOException("The workspace " + workspace + " cannot be reached by this connection.");
		}
		_workspace = (LocalWorkspace) workspace;
		_h2 = _workspace.openSqlConnection();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return wrap(Statement.class, _h2.createStatement());
	}

	@Override
	public Statement createStatement(int a0, int a1) throws SQLException {
		return wrap(Statement.class, _h2.createStatement(a0, a1));
	}

	@Override
	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return wrap(Statement.class, _h2.createStatement(a0, a1, a2));
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return wrap(PreparedStatement.class, _h2.prepareStatement(translate(sql)));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int a1, int a2) throws SQLException {
		return wrap(PreparedStatement.class, _h2.prepareStatement(translate(sql), a1, a2));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int a1, int a2, int a3) throws SQLException {
		return wrap(PreparedStatement.class, _h2.prepareStatement(translate(sql), a1, a2, a3));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int a1) throws SQLException {
		return wrap(PreparedStatement.class, _h2.prepareStatement(translate(sql), a1));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] a1) throws SQLException {
		return wrap(PreparedStatement.class, _h2.prepareStatement(translate(sql), a1));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] a1) throws SQLException {
		return wrap(PreparedStatement.class, _h2.prepareStatement(translate(sql), a1));
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return wrap(CallableStatement.class, _h2.prepareCall(translate(sql)));
	}

	@Override
	public CallableStatement prepareCall(String sql, int a1, int a2) throws SQLException {
		return wrap(CallableStatement.class, _h2.prepareCall(translate(sql), a1, a2));
	}

	@Override
	public CallableStatement prepareCall(String sql, int a1, int a2, int a3) throws SQLException {
		return wrap(CallableStatement.class, _h2.prepareCall(translate(sql), a1, a2, a3));
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return translate(sql);
	}

	/** Closes this connection; the workspace goes on. */
	@Override
	public void close() throws SQLException {
		_h2.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return _h2.isClosed() || _workspace.isEnded();
	}

	private String translate(String sql) throws SQLException {
		if (_workspace.isEnded()) {
			throw new RIOException("The workspace has ended.");
		}
		return SasSqlTranslator.translate(sql);
	}

	/**
	 * Wraps an H2 statement or result so that SQL handed to it is rewritten, its metadata is
	 * the workspace's and numeric values come as Double.
	 */
	private <T> T wrap(Class<T> type, final Object target) {
		return wrap(type, target, null);
	}

	private <T> T wrap(Class<T> type, final Object target, final Object statement) {
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (name.startsWith("execute") || name.equals("addBatch"))) {
					args[0] = translate((String) args[0]);
				}
				if (name.equals("getConnection") && (args == null || args.length == 0)) {
					return MVAConnection.this;
				}
				if (target instanceof ResultSet && name.equals("getObject") && args != null && args.length == 1) {
					return numericValue((ResultSet) target, method, args);
				}
				Object result;
				try {
					result = method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (result instanceof ResultSetMetaData) {
					return new MVAResultSetMetaData((ResultSetMetaData) result, _workspace);
				}
				if (result instanceof ResultSet && !(target instanceof ResultSet)) {
					return wrap(ResultSet.class, result, proxy);
				}
				if (name.equals("getStatement") && result != null) {
					return statement;
				}
				return result;
			}
		};
		return type.cast(Proxy.newProxyInstance(MVAConnection.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private Object numericValue(ResultSet rs, Method method, Object[] args) throws Throwable {
		Object value;
		try {
			value = method.invoke(rs, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		int column = args[0] instanceof Integer ? ((Integer) args[0]).intValue() : rs.findColumn((String) args[0]);
		MVAResultSetMetaData md = new MVAResultSetMetaData(rs.getMetaData(), _workspace);
		if (value == null || md.getColumnType(column) != java.sql.Types.DOUBLE) {
			return value;
		}
		return LocalWorkspace.toSasNumber(value);
	}

	@Override
	public void setAutoCommit(boolean a0) throws SQLException {
		_h2.setAutoCommit(a0);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return _h2.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		_h2.commit();
	}

	@Override
	public void rollback() throws SQLException {
		_h2.rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return _h2.getMetaData();
	}

	@Override
	public void setReadOnly(boolean a0) throws SQLException {
		_h2.setReadOnly(a0);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return _h2.isReadOnly();
	}

	@Override
	public void setCatalog(String a0) throws SQLException {
		_h2.setCatalog(a0);
	}

	@Override
	public String getCatalog() throws SQLException {
		return _h2.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int a0) throws SQLException {
		_h2.setTransactionIsolation(a0);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return _h2.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return _h2.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		_h2.clearWarnings();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return _h2.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		_h2.setTypeMap(a0);
	}

	@Override
	public void setHoldability(int a0) throws SQLException {
		_h2.setHoldability(a0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return _h2.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return _h2.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String a0) throws SQLException {
		return _h2.setSavepoint(a0);
	}

	@Override
	public void rollback(Savepoint a0) throws SQLException {
		_h2.rollback(a0);
	}

	@Override
	public void releaseSavepoint(Savepoint a0) throws SQLException {
		_h2.releaseSavepoint(a0);
	}

	@Override
	public Clob createClob() throws SQLException {
		return _h2.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return _h2.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return _h2.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return _h2.createSQLXML();
	}

	@Override
	public boolean isValid(int a0) throws SQLException {
		return _h2.isValid(a0);
	}

	@Override
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		_h2.setClientInfo(a0, a1);
	}

	@Override
	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		_h2.setClientInfo(a0);
	}

	@Override
	public String getClientInfo(String a0) throws SQLException {
		return _h2.getClientInfo(a0);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return _h2.getClientInfo();
	}

	@Override
	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return _h2.createArrayOf(a0, a1);
	}

	@Override
	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return _h2.createStruct(a0, a1);
	}

	@Override
	public void setSchema(String a0) throws SQLException {
		_h2.setSchema(a0);
	}

	@Override
	public String getSchema() throws SQLException {
		return _h2.getSchema();
	}

	@Override
	public void abort(Executor a0) throws SQLException {
		_h2.abort(a0);
	}

	@Override
	public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
		_h2.setNetworkTimeout(a0, a1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return _h2.getNetworkTimeout();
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
