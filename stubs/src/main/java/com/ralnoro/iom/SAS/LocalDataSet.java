// Stand-in for the workspace server's open data set: the rows of a table or query of a LocalWorkspace.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfDoubleHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfOctetHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A data set of a {@link LocalWorkspace}, read in full when opened. Columns are numeric (type 0,
 * length 8, dates and times as days or seconds since 1 January 1960) or character (type 1).
 */
class LocalDataSet extends ObjectImpl implements IDataSet {
	static final int BOOKMARK_LENGTH = 4;
	private static final int MAX_CHARACTER_LENGTH = 32767;
	private static final Pattern FORMAT = Pattern.compile("(\\$?[A-Za-z_]*?)(\\d*)\\.(\\d*)");
	private static final LocalDate EPOCH = LocalDate.of(1960, 1, 1);

	private final LocalWorkspace _workspace;
	private final LocalWorkspace.Library _library;
	private final List<Column> _columns = new ArrayList<Column>();
	private final List<Object[]> _rows = new ArrayList<Object[]>();
	private boolean _closed;

	/** One column as the data set describes it. */
	static final class Column {
		String name;
		boolean character;
		int length;
		String label = "";
		String format = "";
		String informat = "";
	}

	/**
	 * Reads the whole result.
	 * @param library the libref whose member this is (counted as open until closed), or null for
	 *            a query result
	 */
	LocalDataSet(LocalWorkspace workspace, ResultSet rs, LocalWorkspace.Library library) throws SQLException {
		_workspace = workspace;
		_library = library;
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		for (int i = 1; i <= n; i++) {
			_columns.add(describe(workspace, md, i));
		}
		while (rs.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++) {
				row[i] = rs.getObject(i + 1);
			}
			_rows.add(row);
		}
		if (_library != null) {
			_workspace.memberOpened(_library);
		}
	}

	/** Describes result column i in the workspace's terms. */
	static Column describe(LocalWorkspace workspace, ResultSetMetaData md, int i) throws SQLException {
		Column c = new Column();
		c.name = md.getColumnLabel(i);
		c.character = isCharacter(md.getColumnType(i));
		if (c.character) {
			int precision = md.getPrecision(i);
			// Character lengths come from the JDBC precision, clamped to 1..32767: an unsized
			// column (precision 0) gets 1 and a precision of 100000 gets 32767, while numeric
			// columns are always 8 bytes.
			c.length = precision <= 0 ? 1 : Math.min(precision, MAX_CHARACTER_LENGTH);
		} else {
			c.length = 8;
		}
		SasSqlTranslator.ColumnAttributes a = workspace.getColumnAttributes(md.getSchemaName(i), md.getTableName(i),
				md.getColumnName(i));
		if (a != null) {
			c.label = a.label == null ? "" : a.label;
			c.format = a.format == null ? "" : a.format;
			c.informat = a.informat == null ? "" : a.informat;
		}
		return c;
	}

	static boolean isCharacter(int sqlType) {
		switch (sqlType) {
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
	 * @param value a value read from the database
	 * @return the value as the workspace keeps a number, or null for a missing value
	 */
	static Double toNumber(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Boolean) {
			return Double.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		}
		if (value instanceof java.sql.Timestamp) {
			value = ((java.sql.Timestamp) value).toLocalDateTime();
		} else if (value instanceof java.sql.Date) {
			value = ((java.sql.Date) value).toLocalDate();
		} else if (value instanceof java.sql.Time) {
			value = ((java.sql.Time) value).toLocalTime();
		}
		if (value instanceof LocalDateTime) {
			// Only whole seconds survive here, because ChronoUnit.SECONDS.between drops the
			// fraction: 1960-01-01T00:00:01.5 gives 1, where a datetime value on the real server
			// keeps the half second. The LocalTime branch below drops fractions the same way.
			return Double.valueOf(ChronoUnit.SECONDS.between(EPOCH.atStartOfDay(), (LocalDateTime) value));
		}
		if (value instanceof LocalDate) {
			return Double.valueOf(ChronoUnit.DAYS.between(EPOCH, (LocalDate) value));
		}
		if (value instanceof LocalTime) {
			return Double.valueOf(((LocalTime) value).toSecondOfDay());
		}
		try {
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	int recordCount() {
		return _rows.size();
	}

	int recordLength() {
		int length = 0;
		for (Column c : _columns) {
			length += c.length;
		}
		return length;
	}

	@Override
	public void GetColumnDefs(boolean[] columnsWanted, IntHolder count, StringSeqHolder names, LongSeqHolder types,
			LongSeqHolder lengths, StringSeqHolder labels, StringSeqHolder formatNames, ShortSeqHolder formatWidths,
			ShortSeqHolder formatDecimals, ShortSeqHolder formatLengths, StringSeqHolder informatNames,
			ShortSeqHolder informatWidths, ShortSeqHolder informatDecimals, OctetSeqHolder sortedBy)
			throws GenericError {
		checkOpen();
		List<Column> wanted = new ArrayList<Column>();
		for (int i = 0; i < _columns.size(); i++) {
			if (columnsWanted == null || columnsWanted.length == 0 || (i < columnsWanted.length && columnsWanted[i])) {
				wanted.add(_columns.get(i));
			}
		}
		int n = wanted.size();
		count.value = n;
		names.value = new String[n];
		types.value = new int[n];
		lengths.value = new int[n];
		labels.value = new String[n];
		formatNames.value = new String[n];
		formatWidths.value = new short[n];
		formatDecimals.value = new short[n];
		formatLengths.value = new short[n];
		informatNames.value = new String[n];
		informatWidths.value = new short[n];
		informatDecimals.value = new short[n];
		sortedBy.value = new byte[n];
		for (int i = 0; i < n; i++) {
			Column c = wanted.get(i);
			names.value[i] = c.name;
			types.value[i] = c.character ? 1 : 0;
			lengths.value[i] = c.length;
			labels.value[i] = c.label;
			short[] f = splitFormat(c.format, formatNames.value, i);
			formatWidths.value[i] = f[0];
			formatDecimals.value[i] = f[1];
			formatLengths.value[i] = (short) formatNames.value[i].length();
			short[] inf = splitFormat(c.informat, informatNames.value, i);
			informatWidths.value[i] = inf[0];
			informatDecimals.value[i] = inf[1];
		}
	}

	/** Splits NAMEw.d into its name (stored at names[i]), width and decimals. */
	private static short[] splitFormat(String format, String[] names, int i) {
		Matcher m = FORMAT.matcher(format == null ? "" : format.trim());
		if (!m.matches()) {
			names[i] = format == null ? "" : format.trim();
			return new short[] { 0, 0 };
		}
		names[i] = m.group(1).toUpperCase();
		short w = m.group(2).isEmpty() ? 0 : Short.parseShort(m.group(2));
		short d = m.group(3).isEmpty() ? 0 : Short.parseShort(m.group(3));
		return new short[] { w, d };
	}

	@Override
	public void GetRecordCounts(IntHolder logicalRecordCount, IntHolder physicalRecordCount) throws GenericError {
		checkOpen();
		logicalRecordCount.value = _rows.size();
		physicalRecordCount.value = _rows.size();
	}

	/**
	 * Reads records from startRecord on; a bookmark (a 4-byte record number) given in place of
	 * the start record wins.
	 */
	@Override
	public void ReadRecords(int startRecord, int flags, byte[] bookmark, int numRecords, int columnFlags,
			VariableArray2dOfStringHolder characterValues, VariableArray2dOfDoubleHolder numericValues,
			VariableArray2dOfOctetHolder missingValues, OctetSeqHolder bookmarks, IntHolder status)
			throws GenericError {
		checkOpen();
		int start = startRecord;
		if (bookmark != null && bookmark.length == BOOKMARK_LENGTH) {
			// Records count from 0, and a bookmark here is just that number as 4 big-endian bytes,
			// so the bookmark {0,0,0,5} starts at the sixth row. A start past the end gives zero
			// records and status 0 instead of an error.
			start = java.nio.ByteBuffer.wrap(bookmark).getInt();
		}
		if (start < 0) {
			throw new GenericError("Record " + start + " does not exist.");
		}
		int end = Math.min(_rows.size(), start + Math.max(0, numRecords));
		int n = Math.max(0, end - start);
		int characters = 0;
		for (Column c : _columns) {
			if (c.character) {
				characters++;
			}
		}
		int numerics = _columns.size() - characters;
		characterValues.value = new String[n][characters];
		numericValues.value = new double[n][numerics];
		missingValues.value = new byte[n][numerics];
		java.nio.ByteBuffer marks = java.nio.ByteBuffer.allocate(n * BOOKMARK_LENGTH);
		for (int r = 0; r < n; r++) {
			Object[] row = _rows.get(start + r);
			int ci = 0;
			int ni = 0;
			for (int i = 0; i < _columns.size(); i++) {
				if (_columns.get(i).character) {
					characterValues.value[r][ci++] = row[i] == null ? "" : row[i].toString();
				} else {
					Double d = toNumber(row[i]);
					numericValues.value[r][ni] = d == null ? 0 : d.doubleValue();
					missingValues.value[r][ni] = (byte) (d == null ? 1 : 0);
					ni++;
				}
			}
			marks.putInt(start + r);
		}
		bookmarks.value = marks.array();
		status.value = n;
	}

	@Override
	public void Close() throws GenericError {
		if (_closed) {
			return;
		}
		_closed = true;
		if (_library != null) {
			_workspace.memberClosed(_library);
		}
	}

	private void checkOpen() throws GenericError {
		_workspace.checkAlive();
		if (_closed) {
			throw new GenericError("The data set is closed.");
		}
	}

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SAS/IDataSet:1.0" };
	}

	@Override
	public void _release() {
	}
}
