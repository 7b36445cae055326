// Stand-in for the workspace server's query connection (SQLVIEW engine) of a LocalWorkspace.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Runs queries against the librefs of a {@link LocalWorkspace}, on H2, and hands the results back
 * as data sets. Released with _release().
 */
class LocalDBMSConnection extends ObjectImpl implements IDBMSConnection {
	private final LocalWorkspace _workspace;
	private final Connection _connection;

	LocalDBMSConnection(LocalWorkspace workspace, Connection connection) {
		_workspace = workspace;
		_connection = connection;
	}

	@Override
	public IDataSet ExecuteQuery(String query, boolean readOnly, IntHolder bookmarkLength, IntHolder warning,
			StringHolder warningMessage) throws GenericError {
		_workspace.checkAlive();
		try {
			if (_connection.isClosed()) {
				throw new GenericError("The connection has been released.");
			}
			try (Statement s = _connection.createStatement();
					ResultSet rs = s.executeQuery(SasSqlTranslator.translate(query))) {
				bookmarkLength.value = LocalDataSet.BOOKMARK_LENGTH;
				warning.value = 0;
				warningMessage.value = "";
				return new LocalDataSet(_workspace, rs, null);
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	/** Closes the connection. */
	@Override
	public void _release() {
		// Closes the JDBC connection instead of releasing an ORB delegate as ObjectImpl does;
		// later queries get a GenericError.
		try {
			_connection.close();
		} catch (SQLException e) {
			// nothing left to release
		}
	}

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SAS/IDBMSConnection:1.0" };
	}
}
