// Stand-in for the workspace server's data service: librefs and query connections of a LocalWorkspace.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine;
import com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse;
import com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
import com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.sql.SQLException;
import java.util.List;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The data service of a {@link LocalWorkspace}.
 */
class LocalDataService extends ObjectImpl implements IDataService {
	private final LocalWorkspace _workspace;

	LocalDataService(LocalWorkspace workspace) {
		_workspace = workspace;
	}

	@Override
	public void ListLibrefs(StringSeqHolder names) throws GenericError {
		_workspace.checkAlive();
		List<String> refs = _workspace.librefNames();
		names.value = refs.toArray(new String[refs.size()]);
	}

	@Override
	public ILibref AssignLibref(String name, String engine, String physicalName, String options)
			throws GenericError, InvalidLName, LNameNoAssign, InvalidPName, NoAccessMethod, InvalidEngine {
		if (physicalName != null && physicalName.indexOf('\0') >= 0) {
			throw new InvalidPName("The path of libref " + name + " holds a NUL character.");
		}
		return new LocalLibref(_workspace, _workspace.assign(name, engine, physicalName, options));
	}

	@Override
	public ILibref UseLibref(String name) throws GenericError, NoLibrary {
		_workspace.checkAlive();
		LocalWorkspace.Library library = _workspace.library(name);
		if (library == null) {
			throw new NoLibrary("Libref " + (name == null ? "" : name.trim().toUpperCase()) + " is not assigned.");
		}
		return new LocalLibref(_workspace, library);
	}

	@Override
	public void DeassignLibref(String name) throws GenericError, NoLibrary, NoWorkDeassign, LibraryInUse {
		_workspace.deassign(name);
	}

	/**
	 * Only the SQLVIEW engine is there: its queries reach the workspace's own librefs.
	 */
	@Override
	public IDBMSConnection ConnectToDBMS(String engine, String options, IntHolder warning, StringHolder warningMessage)
			throws GenericError {
		_workspace.checkAlive();
		if (engine == null || !engine.trim().equalsIgnoreCase("SQLVIEW")) {
			throw new GenericError("The engine " + engine + " cannot be reached from this workspace; "
					+ "only SQLVIEW can.");
		}
		// Warnings are always reported as none (0 and empty text), and the returned connection
		// runs each query on H2 through JDBC after SasSqlTranslator rewrites it, so query
		// behaviour follows H2 rather than the workspace server's own SQL.
		warning.value = 0;
		warningMessage.value = "";
		try {
			return new LocalDBMSConnection(_workspace, _workspace.openSqlConnection());
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SAS/IDataService:1.0" };
	}

	@Override
	public void _release() {
	}
}
