// Stand-in for the workspace server: one workspace session whose data lives in an in-memory H2 database.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine;
import com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse;
import com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
import com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign;
import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A workspace that runs in the calling process. It hands out a language service (runs submitted
 * code, keeps its log and listing) and a data service (assigns librefs, opens data sets, runs
 * queries). Its data lives in a private in-memory H2 database, one schema per libref: WORK is
 * always assigned, SASHELP holds the VMACRO view of the macro variables. Only SQL is run (the
 * statements of PROC SQL blocks and of query connections, with the workspace's PUT, BAND and
 * PRT functions) plus the LIBNAME and %LET statements and the steps of summary ROLAP code
 * ({@link SubmitRunner}); everything else submitted is answered with a note in the log.
 * <p>
 * A caller creates one with {@link #LocalWorkspace(String)}, fills librefs through
 * {@link #DataService()} or submitted code, and ends it with {@link #Kill(int)}.
 */
public class LocalWorkspace extends ObjectImpl implements IWorkspace, ISessionControl, IServerStatus {

	/** The version the stand-in server reports first in its status. */
	public static final String VERSION = "9.04 stand-in workspace";

	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static final Pattern LIBREF = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,7}");
	private static final Pattern ENGINE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,7}");
	private static final String HIDDEN_PREFIX = "_UNASSIGNED_";
	private static final int MACRO_CHUNK = 200;

	private final String _name;
	private final String _uniqueIdentifier;
	private final String _url;
	private final LocalDateTime _started = LocalDateTime.now();
	private final Connection _session;
	private final LocalLanguageService _languageService;
	private final LocalDataService _dataService;
	private final Map<String, Library> _librefs = new LinkedHashMap<String, Library>();
	private final Map<String, String> _globalMacros = new TreeMap<String, String>();
	private final Map<String, Map<String, SasSqlTranslator.ColumnAttributes>> _dictionary =
			new HashMap<String, Map<String, SasSqlTranslator.ColumnAttributes>>();
	private int _syscc;
	private int _syserr;
	private String _syslast = "_NULL_";
	private volatile boolean _ended;

	/** What an assigned libref was assigned with, and how many of its data sets are open. */
	static final class Library {
		final String name;
		String engine;
		String path;
		String options;
		int openMembers;

		Library(String name, String engine, String path, String options) {
			this.name = name;
			this.engine = engine;
			this.path = path;
			this.options = options;
		}
	}

	/** Creates a workspace with a generated name. */
	public LocalWorkspace() {
		this(null);
	}

	/**
	 * Creates a workspace with WORK and SASHELP assigned.
	 * @param name the workspace's name, or null for a generated one
	 */
	public LocalWorkspace(String name) {
		int number = COUNTER.incrementAndGet();
		_name = name != null ? name : "Workspace " + number;
		_uniqueIdentifier = java.util.UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
		_url = "jdbc:h2:mem:workspace_" + number + "_" + _uniqueIdentifier.replace("-", "")
				+ ";DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		try {
			_session = connect();
			try (Statement s = _session.createStatement()) {
				s.execute("CREATE SCHEMA IF NOT EXISTS \"WORK\"");
				s.execute("CREATE SCHEMA IF NOT EXISTS \"SASHELP\"");
				s.execute("CREATE TABLE \"SASHELP\".\"VMACRO\" (\"SCOPE\" VARCHAR(32), \"NAME\" VARCHAR(32), "
						+ "\"OFFSET\" DOUBLE PRECISION, \"VALUE\" VARCHAR(" + MACRO_CHUNK + "))");
				s.execute("SET SCHEMA \"WORK\"");
				s.execute("CREATE ALIAS \"WORK\".\"PUT\" FOR '" + SasSqlTranslator.class.getName() + ".put'");
				s.execute("CREATE ALIAS \"WORK\".\"BAND\" FOR '" + SummaryStepRunner.Functions.class.getName() + ".band'");
				s.execute("CREATE ALIAS \"WORK\".\"PRT\" FOR '" + SummaryStepRunner.Functions.class.getName() + ".prt'");
			}
		} catch (SQLException e) {
			throw new IllegalStateException("The workspace database cannot be created: " + e.getMessage(), e);
		}
		_librefs.put("WORK", new Library("WORK", "V9", "(temporary)", ""));
		_librefs.put("SASHELP", new Library("SASHELP", "V9", "(help)", ""));
		_languageService = new LocalLanguageService(this);
		_dataService = new LocalDataService(this);
		refreshMacroView();
	}

	// ----------------------------------------------------------------- IWorkspace

	@Override
	public ILanguageService LanguageService() {
		checkAlive();
		return _languageService;
	}

	@Override
	public IDataService DataService() {
		checkAlive();
		return _dataService;
	}

	@Override
	public String Name() {
		checkAlive();
		return _name;
	}

	@Override
	public String UniqueIdentifier() {
		checkAlive();
		return _uniqueIdentifier;
	}

	// ----------------------------------------------------------------- ISessionControl, IServerStatus

	/**
	 * Ends the workspace: its database is dropped and its objects stop answering.
	 * @param timeout not used; ending takes no time
	 */
	@Override
	public synchronized void Kill(int timeout) throws GenericError {
		if (_ended) {
			return;
		}
		_ended = true;
		try (Statement s = _session.createStatement()) {
			s.execute("SHUTDOWN");
		} catch (SQLException e) {
			throw new GenericError("The workspace could not be ended: " + e.getMessage());
		} finally {
			try {
				_session.close();
			} catch (SQLException e) {
				// already shut down
			}
		}
	}

	/**
	 * @param info receives the version, the workspace name, its unique identifier and its start
	 */
	@Override
	public void ServerStatusGetInfo(StringSeqHolder info) throws GenericError {
		checkAlive();
		info.value = new String[] { VERSION, _name, _uniqueIdentifier, _started.toString() };
	}

	// ----------------------------------------------------------------- org.omg.CORBA.Object

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SAS/IWorkspace:1.0", "IDL:SASIOMCommon/ISessionControl:1.0",
				"IDL:SASIOMCommon/IServerStatus:1.0" };
	}

	/** Drops the caller's reference; the workspace goes on until it is killed. */
	@Override
	public void _release() {
	}

	@Override
	public boolean _non_existent() {
		return _ended;
	}

	@Override
	public String toString() {
		return "LocalWorkspace[" + _name + ", " + _uniqueIdentifier + (_ended ? ", ended" : "") + "]";
	}

	// ----------------------------------------------------------------- for the stand-in's other classes

	/** @return whether the workspace has been killed */
	public boolean isEnded() {
		return _ended;
	}

	/**
	 * Opens a new connection to the workspace's database, with WORK as the default schema. The
	 * query connection (com.ralnoro.rio) and the data service's query connections use it.
	 * @return the connection; the caller closes it
	 * @throws SQLException if the workspace has ended
	 */
	public Connection openSqlConnection() throws SQLException {
		if (_ended) {
			throw new SQLException("The workspace " + _name + " has ended.");
		}
		Connection c = connect();
		try (Statement s = c.createStatement()) {
			s.execute("SET SCHEMA \"WORK\"");
		}
		return c;
	}

	/**
	 * The label and format a column was given by a column modifier when its table was created.
	 * @param libref the table's libref (schema)
	 * @param table the table
	 * @param column the column
	 * @return the attributes, or null when none were given
	 */
	public synchronized SasSqlTranslator.ColumnAttributes getColumnAttributes(String libref, String table,
			String column) {
		if (libref == null || table == null || column == null) {
			return null;
		}
		Map<String, SasSqlTranslator.ColumnAttributes> columns = _dictionary.get(key(libref, table));
		return columns == null ? null : columns.get(column.toUpperCase(Locale.ROOT));
	}

	synchronized void setColumnAttributes(String libref, String table,
			Map<String, SasSqlTranslator.ColumnAttributes> attributes) {
		if (attributes == null || attributes.isEmpty()) {
			_dictionary.remove(key(libref, table));
		} else {
			_dictionary.put(key(libref, table),
					new HashMap<String, SasSqlTranslator.ColumnAttributes>(attributes));
		}
	}

	private static String key(String libref, String table) {
		return (libref + "." + table).toUpperCase(Locale.ROOT);
	}

	/**
	 * @param value a value read from the workspace's database
	 * @return the value as the workspace keeps a number (dates and times as days or seconds since
	 *         1 January 1960), or null for a missing value
	 */
	public static Double toSasNumber(Object value) {
		return LocalDataSet.toNumber(value);
	}

	Connection session() {
		return _session;
	}

	void checkAlive() {
		if (_ended) {
			throw new OBJECT_NOT_EXIST("The workspace " + _name + " has ended.");
		}
	}

	private Connection connect() throws SQLException {
		Connection c = new org.h2.Driver().connect(_url, new Properties());
		if (c == null) {
			throw new SQLException("No database for " + _url);
		}
		return c;
	}

	// ----------------------------------------------------------------- librefs

	synchronized List<String> librefNames() {
		return new ArrayList<String>(_librefs.keySet());
	}

	synchronized Library library(String name) {
		return name == null ? null : _librefs.get(name.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * Assigns a libref: its schema is created, or brought back with the data it held when the
	 * libref was last assigned.
	 */
	synchronized Library assign(String name, String engine, String path, String options)
			throws GenericError, InvalidLName, LNameNoAssign, InvalidEngine {
		checkAlive();
		String ref = name == null ? "" : name.trim();
		if (!LIBREF.matcher(ref).matches()) {
			throw new InvalidLName("Libref " + ref + " is not a valid name: it must be 1 to 8 letters, "
					+ "digits or underscores and not start with a digit.");
		}
		ref = ref.toUpperCase(Locale.ROOT);
		if (ref.equals("WORK") || ref.equals("SASHELP")) {
			throw new LNameNoAssign("Libref " + ref + " is reserved and cannot be assigned.");
		}
		String eng = engine == null || engine.trim().length() == 0 ? "V9" : engine.trim();
		if (!ENGINE.matcher(eng).matches()) {
			throw new InvalidEngine("Engine " + eng + " is not a valid engine name.");
		}
		try {
			if (!schemaExists(ref)) {
				try (Statement s = _session.createStatement()) {
					if (schemaExists(HIDDEN_PREFIX + ref)) {
						s.execute("ALTER SCHEMA \"" + HIDDEN_PREFIX + ref + "\" RENAME TO \"" + ref + "\"");
					} else {
						s.execute("CREATE SCHEMA \"" + ref + "\"");
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericError("Libref " + ref + " could not be assigned: " + e.getMessage());
		}
		Library library = _librefs.get(ref);
		if (library == null) {
			library = new Library(ref, eng.toUpperCase(Locale.ROOT), path == null ? "" : path,
					options == null ? "" : options);
			_librefs.put(ref, library);
		} else {
			library.engine = eng.toUpperCase(Locale.ROOT);
			library.path = path == null ? "" : path;
			library.options = options == null ? "" : options;
		}
		return library;
	}

	/**
	 * Deassigns a libref. Its schema is set aside with its data, so the data is back when the
	 * libref is assigned again, and unreachable meanwhile.
	 */
	synchronized void deassign(String name) throws GenericError, NoLibrary, NoWorkDeassign, LibraryInUse {
		checkAlive();
		String ref = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
		if (ref.equals("WORK")) {
			throw new NoWorkDeassign("The WORK library cannot be deassigned.");
		}
		Library library = _librefs.get(ref);
		if (library == null) {
			throw new NoLibrary("Libref " + ref + " is not assigned.");
		}
		if (ref.equals("SASHELP")) {
			throw new GenericError("Libref SASHELP cannot be deassigned.");
		}
		if (library.openMembers > 0) {
			throw new LibraryInUse("Libref " + ref + " has " + library.openMembers + " open data set(s).");
		}
		try (Statement s = _session.createStatement()) {
			if (schemaExists(HIDDEN_PREFIX + ref)) {
				s.execute("DROP SCHEMA \"" + HIDDEN_PREFIX + ref + "\" CASCADE");
			}
			s.execute("ALTER SCHEMA \"" + ref + "\" RENAME TO \"" + HIDDEN_PREFIX + ref + "\"");
		} catch (SQLException e) {
			throw new GenericError("Libref " + ref + " could not be deassigned: " + e.getMessage());
		}
		_librefs.remove(ref);
	}

	synchronized void memberOpened(Library library) {
		library.openMembers++;
	}

	synchronized void memberClosed(Library library) {
		if (library.openMembers > 0) {
			library.openMembers--;
		}
	}

	private boolean schemaExists(String schema) throws SQLException {
		DatabaseMetaData md = _session.getMetaData();
		try (ResultSet rs = md.getSchemas(null, schema)) {
			return rs.next();
		}
	}

	/**
	 * @param libref an assigned libref
	 * @return the names of its tables and views, in name order
	 */
	List<String> tableNames(String libref) throws SQLException {
		List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = _session.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
				+ "WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME")) {
			ps.setString(1, libref.toUpperCase(Locale.ROOT));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		}
		return names;
	}

	/**
	 * @return the name of the table as stored (its case may differ), or null when there is none
	 */
	String findTable(String libref, String table) throws SQLException {
		try (PreparedStatement ps = _session.prepareStatement("SELECT TABLE_NAME, TABLE_TYPE FROM "
				+ "INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND UPPER(TABLE_NAME) = ?")) {
			ps.setString(1, libref.toUpperCase(Locale.ROOT));
			ps.setString(2, table.trim().toUpperCase(Locale.ROOT));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	// ----------------------------------------------------------------- macro variables

	/**
	 * Sets a global macro variable (the %LET statement); SYSCC sets the session's condition code.
	 */
	synchronized void setMacroVariable(String name, String value) {
		String n = name.trim().toUpperCase(Locale.ROOT);
		String v = value == null ? "" : value.trim();
		if (n.equals("SYSCC")) {
			try {
				_syscc = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				_syscc = 0;
			}
		} else {
			_globalMacros.put(n, v);
		}
		refreshMacroView();
	}

	/**
	 * Records the end of a step: its condition code (0 ok, 4 warnings, 8 errors) and the data
	 * set it created, if any.
	 */
	synchronized void stepEnded(int condition, String createdDataSet) {
		_syserr = condition;
		_syscc = Math.max(_syscc, condition);
		if (createdDataSet != null) {
			_syslast = createdDataSet;
		}
		refreshMacroView();
	}

	/** @return the macro variables: the automatic ones, then the global ones */
	synchronized Map<String, String[]> macroVariables() {
		Map<String, String[]> all = new LinkedHashMap<String, String[]>();
		all.put("SYSCC", new String[] { "AUTOMATIC", Integer.toString(_syscc) });
		all.put("SYSERR", new String[] { "AUTOMATIC", Integer.toString(_syserr) });
		all.put("SYSLAST", new String[] { "AUTOMATIC", _syslast });
		all.put("SYSDATE9", new String[] { "AUTOMATIC",
				_started.format(DateTimeFormatter.ofPattern("ddMMMuuuu", Locale.ENGLISH)).toUpperCase(Locale.ROOT) });
		all.put("SYSTIME", new String[] { "AUTOMATIC", _started.format(DateTimeFormatter.ofPattern("HH:mm")) });
		all.put("SYSVER", new String[] { "AUTOMATIC", VERSION.substring(0, VERSION.indexOf(' ')) });
		for (Map.Entry<String, String> e : _globalMacros.entrySet()) {
			all.put(e.getKey(), new String[] { "GLOBAL", e.getValue() });
		}
		return all;
	}

	/** Rewrites SASHELP.VMACRO from the macro variables, long values split into 200-character rows. */
	private void refreshMacroView() {
		if (_ended) {
			return;
		}
		try (Statement s = _session.createStatement();
				PreparedStatement ps = _session.prepareStatement(
						"INSERT INTO \"SASHELP\".\"VMACRO\" (\"SCOPE\", \"NAME\", \"OFFSET\", \"VALUE\") VALUES (?, ?, ?, ?)")) {
			s.execute("DELETE FROM \"SASHELP\".\"VMACRO\"");
			for (Map.Entry<String, String[]> e : macroVariables().entrySet()) {
				String value = e.getValue()[1];
				int offset = 0;
				do {
					ps.setString(1, e.getValue()[0]);
					ps.setString(2, e.getKey());
					ps.setDouble(3, offset);
					ps.setString(4, value.substring(offset, Math.min(value.length(), offset + MACRO_CHUNK)));
					ps.executeUpdate();
					offset += MACRO_CHUNK;
				} while (offset < value.length());
			}
		} catch (SQLException e) {
			throw new IllegalStateException("SASHELP.VMACRO cannot be written: " + e.getMessage(), e);
		}
	}
}
