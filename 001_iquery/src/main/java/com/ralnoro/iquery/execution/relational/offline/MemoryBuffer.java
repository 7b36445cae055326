package com.ralnoro.iquery.execution.relational.offline;

import java.io.Serializable;

/**
 * A memory (in buffer) representation of a subset of a result set. Basically a 2-d array of objects with a flag for
 * null, as well as accessors to the data.
 *
 */
public class MemoryBuffer implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object[][] _data = (Object[][]) null;
	private boolean[][] _nulls = (boolean[][]) null;

	/**
	 * Create a new memory buffer, specifying the size of the data storage.
	 *
	 * @param rowCount
	 *            (height) of the buffer
	 * @param columnCount
	 *            (width) of the buffer
	 */
	public MemoryBuffer(int rowCount, int columnCount) {
		// Row and column counts fix the buffer size for its whole life; clear() resets the
		// contents but never resizes.
		_data = new Object[rowCount][columnCount];
		_nulls = new boolean[rowCount][columnCount];
	}

	/**
	 * Set the value of the specified row / column location
	 *
	 * @param rowIndex
	 *            (1-based) row number
	 * @param columnIndex
	 *            (1-based) column number
	 * @param value
	 *            to set at this location
	 * @param wasNull
	 *            whether the JDBC driver indicated the value was null.
	 */
	public void setValue(int rowIndex, int columnIndex, Object value, boolean wasNull) {
		// Indexes are JDBC style, so row 1 column 1 is stored at [0][0]; an index of 0 throws
		// ArrayIndexOutOfBoundsException.
		_data[rowIndex - 1][columnIndex - 1] = value;
		_nulls[rowIndex - 1][columnIndex - 1] = wasNull;
	}

	/**
	 * Convert the buffer values to a string for logging/debugging
	 *
	 * @return String representation of the buffer values.
	 */
	public String toString() {
		Object value;
		StringBuffer outBuffer = new StringBuffer();

		for (int row = 0; row < _data.length; row++) {
			for (int column = 0; column < _data[row].length; column++) {
				value = _data[row][column];

				// Every value is prefixed with a colon, so a 2x2 buffer prints as ":a; :b\n:c;
				// :d", and nulls print as "null".
				outBuffer.append(":");
				outBuffer.append(value);

				if (column + 1 < (_data[row].length)) {
					// this isn't the last column, so separate by a semi-colon
					outBuffer.append("; ");
				}
			}
			if (row + 1 < _data.length) {
				// this isn't the last row, so put a line feed
				outBuffer.append("\n");
			}
		}

		return outBuffer.toString();
	}

	/** Get the current data array. */
	public Object[][] getData() {
		// The live array is returned, not a copy, so callers see later changes and clear() calls.
		return _data;
	}

	/** Get the nulls array. (Mirrors the data array to indicate which JDBC cells were null) */
	public boolean[][] getNulls() {
		return _nulls;
	}

	/** Set all the values to null and reset all the null flags in this buffer. */
	public void clear() {
		for (int row = 0; row < _data.length; row++) {
			for (int column = 0; column < _data[row].length; column++) {
				_data[row][column] = null;
				// Clearing also resets the null flags, so a row that was not refilled never
				// reports wasNull as true.
				_nulls[row][column] = false;
			}
		}
	}

}
