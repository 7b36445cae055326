// Stand-in for the workspace server's assigned libref: one schema of a LocalWorkspace's database.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILibrefPackage.NoMember;
import com.ralnoro.iom.SASIOMDefs.DateTimeHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * An assigned libref of a {@link LocalWorkspace}; its data sets are the tables and views of the
 * libref's schema.
 */
class LocalLibref extends ObjectImpl implements ILibref {
	private final LocalWorkspace _workspace;
	private final LocalWorkspace.Library _library;

	LocalLibref(LocalWorkspace workspace, LocalWorkspace.Library library) {
		_workspace = workspace;
		_library = library;
	}

	@Override
	public String Name() {
		return _library.name;
	}

	@Override
	public void ListDataSets(StringSeqHolder names) throws GenericError {
		checkAssigned();
		try {
			List<String> tables = _workspace.tableNames(_library.name);
			names.value = tables.toArray(new String[tables.size()]);
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	/**
	 * Opens a table or view for reading; its rows are read when it is opened. The stand-in keeps
	 * no passwords, so any password is taken.
	 */
	@Override
	public IDataSet OpenDataSet(int flags, String name, String options, String[] passwords, StringHolder label,
			StringHolder type, DateTimeHolder created, DateTimeHolder modified, IntHolder recordLength,
			StringHolder compression, IntHolder bookmarkLength, IntHolder logicalRecordCount,
			IntHolder physicalRecordCount, IntHolder attributes) throws GenericError, InvalidPassword, NoMember,
			NoReplace {
		checkAssigned();
		if (name == null || name.trim().length() == 0) {
			throw new NoMember("No data set name was given.");
		}
		LocalDataSet dataSet;
		String tableType;
		try {
			String table = _workspace.findTable(_library.name, name);
			if (table == null) {
				throw new NoMember("Member " + _library.name + "." + name.trim().toUpperCase() + " does not exist.");
			}
			tableType = tableType(table);
			try (Statement s = _workspace.session().createStatement();
					ResultSet rs = s.executeQuery("SELECT * FROM \"" + _library.name + "\".\""
							+ table.replace("\"", "\"\"") + "\"")) {
				dataSet = new LocalDataSet(_workspace, rs, _library);
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
		// The label, both times and the attributes are fixed values here: the label is empty,
		// creation and change times are both the moment of opening (seconds since 1960) rather
		// than stored times, and the attributes are 0.
		label.value = "";
		type.value = "VIEW".equals(tableType) ? "VIEW" : "DATA";
		long now = java.time.temporal.ChronoUnit.SECONDS.between(java.time.LocalDate.of(1960, 1, 1).atStartOfDay(),
				java.time.LocalDateTime.now());
		created.value = now;
		modified.value = now;
		recordLength.value = dataSet.recordLength();
		compression.value = "";
		bookmarkLength.value = LocalDataSet.BOOKMARK_LENGTH;
		logicalRecordCount.value = dataSet.recordCount();
		physicalRecordCount.value = dataSet.recordCount();
		attributes.value = 0;
		return dataSet;
	}

	private String tableType(String table) throws SQLException {
		try (java.sql.PreparedStatement ps = _workspace.session().prepareStatement(
				"SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			ps.setString(1, _library.name);
			ps.setString(2, table);
			try (ResultSet rs = ps.executeQuery()) {
				// A table that is missing from INFORMATION_SCHEMA counts as a base table, so its
				// type comes out as DATA.
				return rs.next() ? rs.getString(1) : "BASE TABLE";
			}
		}
	}

	private void checkAssigned() throws GenericError {
		_workspace.checkAlive();
		if (_workspace.library(_library.name) != _library) {
			throw new GenericError("Libref " + _library.name + " is no longer assigned.");
		}
	}

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SAS/ILibref:1.0" };
	}

	@Override
	public void _release() {
	}
}
