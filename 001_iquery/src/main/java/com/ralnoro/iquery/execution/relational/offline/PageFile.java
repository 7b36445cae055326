package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * PageFile is in charge of managing the flow of data between a result set and the physical temporary file that is used
 * to track the result set's data. For offline result set capability PageFile performs the following tasks:
 * <ul>
 * <li>Reads data blocks from the result set and write them to the physical file
 * <li>Allows a physical file block to be moved to memory (memory blocks) for use when positioning on a row, both
 * forwards and backwards
 * </ul>
 *
 */
public class PageFile {
	/**
	 * Holds the processing instructions if the result set is to be re-populated; null otherwise.
	 */
	private List _instructions;

	/**
	 * Flags that the pagefile been closed.
	 */
	private boolean _isClosed = false;

	/**
	 * The retrieval policy to be used in the repopulation (where required)
	 */
	private RetrievalPolicy _retrievalPolicy;

	/**
	 * Indicates the load method was successful and the memory view of the page is up to date
	 */
	public static final int LOADOK = 1;

	/**
	 * Indicates the load method was not run or unsuccessful and the memory view of the page isn't up to date so a memory
	 * refresh is required
	 */
	public static final int MEMORYUPDATENEEDED = 2;

	/**
	 * The object used to read and write memory blocks to the page file and maintains an index of the physical file's
	 * contents to support this
	 */
	private PhysicalFileSupport _physicalFileSupport = null;

	/**
	 * The cache of the result set meta data. Done to avoid an extra cursor and JDBC round trip. Is populated when
	 * the page file is initialized
	 */
	private ResultSetMetaDataCache _metaData = null;

	/**
	 * Handle to the physical file
	 */
	private File _physicalFile = null;

	/**
	 * The row number of the current reading location (JDBC style: 1-based). Zero if result set hasn't been read yet
	 */
	private int _currentRow = 0;

	/**
	 * Whether the result set being tracked has more rows. Set to true when the page file is initialized
	 */
	private boolean _hasMoreData = false;

	/**
	 * The current block of rows in memory.
	 */
	private MemoryBuffer _currentMemoryBuffer = null;

	/**
	 * The file block currently loaded into memory
	 */
	private int _currentFileBlockIndex = -1; // indicates that there is currently no file block read into memory

	/**
	 * The memory block currently loaded into the current memory buffer
	 */
	private int _currentMemoryBlockIndex = -1; // indicates that there is currently no memory block loaded

	/**
	 * The last row number of the result set, or -1 if not known yet.
	 */
	private long _lastRow = -1L;

	/**
	 * Holds the logical position of the page file's result set (as set and retrieved by the methods of setPosition()
	 * and getPosition() on the page file).
	 */
	private int _position = -1; // Initial logical location is off the page (defined as -1);

	/**
	 * Holds the type of result set (JDBC ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE,
	 * ResultSet.TYPE_SCROLL_SENSITIVE) supported by the result set being tracked.
	 */
	private int _resultSetType = 0;

	/**
	 * The JDBC column index that the call to getValue() or getObject() last operated against. (It is used by
	 * wasNull().)
	 */
	private int _lastAccessedColumnIndex = 0;

	/**
	 * Holds a flag to indicate whether table DUAL is being read. If DUAL is being read additional columns of data are
	 * stored in the underlying memory buffer holding the original objects of the result set, next to their string
	 * values.
	 */
	private boolean _isDual;

	/** Number of destination columns (not counting DUAL if it is being read) */
	private int _columnCount;

	/** Number of additional columns used to store the results from DUAL */
	private int _columnOffset = 0;

	/**
	 * The logger object
	 */
	private static final Logger _logger = Logger.getLogger(PageFile.class);

	/**
	 * Default constructor.
	 *
	 * @param file
	 *            the physical file to persist the result set to
	 * @param retrievalPolicy
	 *            the retrieval policy to copy for re-execution
	 */
	public PageFile(File file, RetrievalPolicy retrievalPolicy) {
		setPhysicalFile(file);
		setRetrievalPolicy(retrievalPolicy);
		if (_logger.isDebugEnabled()) {
			_logger.debug(Integer.toHexString(hashCode()) + ": Created new page file " + file.getAbsolutePath());
		}
	}

	/**
	 * Set the processing instructions needed to repopulate the results set after reopening. Make a copy of the
	 * instruction list as well.
	 */
	public void setInstructions(final List instructions) {
		// A copy is taken so that later changes to the caller's list do not change what a
		// re-execution runs.
		_instructions = new ArrayList();
		_instructions.addAll(instructions);
	}

	/**
	 * Store the result set's metadata and initialize the page file and memory buffer
	 *
	 * @param resultSet
	 * @throws IOException
	 * @throws SQLException
	 */
	public void initialize(ResultSet resultSet, boolean isDual) throws IOException, SQLException {
		// Store the metadata
		storeMetaData(resultSet);

		// Signal that there is more data
		_hasMoreData = true;

		// Signal whether to expect the DUAL's results in the result set
		_isDual = isDual;
		_columnCount = _metaData.getColumnCount();
		// For DUAL each row holds the string values in the first _columnCount slots and the raw
		// objects in the next _columnCount; for example, 3 columns give a width of 6 and an offset
		// of 3.
		int bufferSize = _isDual ? 2 * _columnCount : _columnCount;
		_columnOffset = _isDual ? _columnCount : 0;

		// Initialize the physical file support to manage random access to the physical file
		_physicalFileSupport = new PhysicalFileSupport(_physicalFile);

		// Allocate the current memory buffer. Use the size of the memory block, and number of columns
		_currentMemoryBuffer = new MemoryBuffer(getOfflineConfig().getMemoryBlockSize(), bufferSize);

		// Store the result set type (forward-only, insensitive, etc.)
		_resultSetType = resultSet.getType();
	}

	/**
	 * Does the result set being tracked have data that hasn't been paged to the physical file yet?
	 *
	 * @return true if more data is available and false if not
	 */
	public boolean hasMoreDataBlocks() {
		return _hasMoreData;
	}

	/**
	 * Get the physical file being used for persistence
	 *
	 * @return a file handle to the physical file
	 */
	public File getPhysicalFile() {
		return _physicalFile;
	}

	/**
	 * Set the physical file used for persistence
	 *
	 * @param file
	 *            the physical file
	 */
	public void setPhysicalFile(File file) {
		_physicalFile = file;
	}

	/**
	 * Get the number of memory blocks (MemoryBuffer instances written to the physical file)
	 *
	 * @return count of the memory blocks written
	 */
	public int getMemoryBlockCount() {
		return _physicalFileSupport.getMemoryBufferCount();
	}

	/**
	 * Store the metadata from the result set in a local meta data cache instance
	 *
	 * @param resultSet
	 * @throws SQLException
	 */
	private void storeMetaData(ResultSet resultSet) throws SQLException {
		// Get metadata from resultSet
		ResultSetMetaData metaData = resultSet.getMetaData();
		_metaData = new ResultSetMetaDataCache();
		_metaData.populate(metaData);
	}

	/**
	 * Close the PageFile.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		_isClosed = true;

		// Close the physical file
		_physicalFileSupport.close();
	}

	/**
	 * Get the current ResultSetMetaDataCache object
	 *
	 * @return metadata object
	 */
	public ResultSetMetaDataCache getMetaData() {
		return _metaData;
	}

	/**
	 * Set position in the recordset (uses JDBC convention of rows being 1-based).
	 *
	 * @param rowIndex
	 *            the requested row number to load; values < 0 are interpreted in the context of the total recordcount
	 *            for the query (-1 would be the last row of the resultset)
	 * @return whether or not the requested position is valid (ie. within range of the results set)
	 */
	public boolean position(int rowIndex) throws ExecutionException, IntelligentQueryException, SQLException,
			IOException, ClassNotFoundException {

		if (_isClosed) {
			throw new SQLException(IQDataServicesResourceBundle.getStringResource("PageFile.isClosed.txt"));
		} else {

			if (_logger.isDebugEnabled()) {
				_logger.debug(Integer.toHexString(hashCode()) + ": position(" + rowIndex + ")");
			}

			boolean returnValue = true;

			// Row 0, or a result set known to be empty, is never a valid position; it is reported
			// as before the first row.
			if (rowIndex == 0 || _lastRow == 0) {
				// Cannot have a row number of 0
				rowIndex = 0;
				returnValue = false;
			}

			if ((rowIndex < 0) && (_lastRow < 0)) {
				// A negative index needs the total row count, which is found by re-running the
				// query and moving to its last row.
				calcLastRow(rowIndex);
			}

			if ((_lastRow > 0) && rowIndex < 0) {
				/*
				 * The remaining negative rowIndexes can now be accommodated (negative indexes are equivalent to
				 * position from the end of the result set, so if rowIndex is -1 and the last row is 1 then rowIndex
				 * becomes 1 - 1 + 1 = 1)
				 */
				rowIndex = (int) _lastRow - (rowIndex * -1) + 1;
				if (rowIndex <= 0) {
					// an invalid position
					rowIndex = 0;
					returnValue = false;
					_position = rowIndex;
				}
			}

			// Determine if we are currently able to read the required row, or if we are required to re-execute the
			// query for a new result set
			if (returnValue && ((_lastRow <= 0) || (rowIndex <= _lastRow) || hasMoreDataBlocks())) {
				// we will be able to read the requested row
				int fileBlockIndex = IndexCalculator
						.getFileBlockIndex(rowIndex, getOfflineConfig().getFileBlockSize());
				// The file block selects which stretch of rows to re-read from the database, and
				// the memory block selects which serialized buffer within that stretch to load.
				int memoryBlockIndex = IndexCalculator.getMemoryBlockIndex(rowIndex, getOfflineConfig()
						.getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());

				returnValue = getDataBlock(fileBlockIndex);
				if (returnValue && (memoryBlockIndex != _currentMemoryBlockIndex)) {
					getMemoryBlock(memoryBlockIndex);
				}

				// The block may have just revealed the last row, so the request is clamped to one
				// past the end.
				if (_lastRow != -1 && rowIndex > _lastRow) {
					// move is beyond the last valid row, set the request to just past the last valid row
					returnValue = false;
					rowIndex = (int) _lastRow + 1;
				}

			} else {
				// we are unable to read the requested row
				returnValue = false;

				if (rowIndex != 0) {
					// the request is to read past the end of the result set, lock the last access to be past the end
					rowIndex = (int) _lastRow + 1;
					_position = rowIndex;
				}
			}

			// A failed move still updates the position when the end of the data has been reached,
			// so the cursor rests after the last row.
			if ((returnValue || (!_hasMoreData))) {
				// set the new position
				_position = rowIndex;
			}

			return returnValue;
		}
	}

	/**
	 * Calc the last row index of the page file's result set.
	 *
	 * @param rowIndex
	 * @throws IntelligentQueryException
	 * @throws ExecutionException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void calcLastRow(int rowIndex) throws IntelligentQueryException, ExecutionException, SQLException,
			IOException, ClassNotFoundException {

		ResultSetInterface rsi = null;

		rsi = executeQuery();

		if (rsi != null) {
			try {
				ResultSet resultSet = (ResultSet) rsi.getResultSet();
				// Reading a column before getRow() makes the driver actually fetch the last row.
				resultSet.last();
				resultSet.getString(1);
				_lastRow = resultSet.getRow();
				// Rounds down to a whole file block; for example, with 10,000 rows and a block
				// size of 3,000 it gives 9,000.
				_currentRow = ((int) (_lastRow / getOfflineConfig().getFileBlockSize()))
						* getOfflineConfig().getFileBlockSize();
			} finally {
				rsi.close();
			}
		}
	}

	/**
	 * Get the object value at the specified row and column index (1-based)
	 *
	 * @param rowIndex
	 * @param columnIndex
	 * @return the stored value
	 */
	public Object getValue(int rowIndex, int columnIndex) {
		int memoryBlockRowNumber = IndexCalculator.getMemoryBufferIndex(rowIndex, getOfflineConfig()
				.getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());

		_lastAccessedColumnIndex = columnIndex;

		// Only rows of the currently loaded memory buffer can be read; the caller must position()
		// first or stale data is returned.
		return _currentMemoryBuffer.getData()[memoryBlockRowNumber - 1][columnIndex - 1];
	}

	/**
	 * Get the Object value at the specified row and column index (1-based). If DUAL is being accessed a second
	 * additional column is accessed.
	 *
	 * @param rowIndex
	 * @param columnIndex
	 * @return the stored object
	 */
	public Object getObject(int rowIndex, int columnIndex) {
		int memoryBlockRowNumber = IndexCalculator.getMemoryBufferIndex(rowIndex, getOfflineConfig()
				.getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());

		_lastAccessedColumnIndex = columnIndex;

		// For DUAL the raw object is read from the second half of the row, while getValue reads
		// the string.
		return _currentMemoryBuffer.getData()[memoryBlockRowNumber - 1][columnIndex - 1 + _columnOffset];
	}

	/**
	 * Read the initial data block from an SQL result set and write it to the page file.
	 *
	 * @param resultSet
	 *            in question
	 */
	public void getFirstDataBlock(ResultSet resultSet) throws SQLException, IOException, ClassNotFoundException {
		// Initialise the _currentRow
		_currentRow = 0;

		// Get a file block
		boolean wasDataRead = getDataBlock(resultSet);

		if (wasDataRead) {
			_currentFileBlockIndex = 0;
		}
	}

	/**
	 * Read the next data block from an SQL result set and write it to the page file
	 *
	 * @param resultSet
	 *            in question
	 */
	public void getNextDataBlock(ResultSet resultSet) throws SQLException, IOException, ClassNotFoundException {
		getDataBlock(resultSet);
	}

	/**
	 * Load the specified file block, re-executing the query if it isn't the current one.
	 *
	 * @return whether the block could be read
	 * @throws IntelligentQueryException
	 * @throws ExecutionException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private boolean getDataBlock(int blockIndex) throws IntelligentQueryException, SQLException, IOException,
			ClassNotFoundException, ExecutionException {

		boolean returnValue = true;

		// Moving to another file block always re-executes the query, because the physical file
		// holds only one file block at a time.
		if (blockIndex != _currentFileBlockIndex) {
			ResultSetInterface rsi = null;
			rsi = executeQuery();

			// Keep the original data block marker in case moving to a new block fails.
			int oldCurrentRow = _currentRow;

			if (rsi != null) {
				try {
					ResultSet resultSet = (ResultSet) rsi.getResultSet();
					// For example, block 2 with a block size of 500 starts reading after row 1000.
					_currentRow = blockIndex * getOfflineConfig().getFileBlockSize();
					returnValue = getDataBlock(resultSet);
				} finally {
					rsi.close();
				}
			}

			if (returnValue) {
				// set the current block index to the specified index
				_currentFileBlockIndex = blockIndex;
			} else {
				// a new block couldn't be read restore the original data block marker; the physical file
				// may have been cleared, so no file block is treated as loaded
				_currentFileBlockIndex = -1;
				if (_hasMoreData) {
					// The row marker is restored only while data remains; otherwise it keeps the
					// end that was reached.
					_currentRow = oldCurrentRow;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Retrieve a fresh result set for the original query, that will need to be re-read.
	 */
	protected ResultSetInterface executeQuery() throws DataRetrievalException, ExecutionException {
		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(hashCode()) + ": Executing query");
		}
		if (getInstructions() == null) {
			throw new IllegalStateException("PageFile instructions not set. Cannot re-execute.");
		}

		ExecutionBlock executionBlock = new ExecutionBlock();

		Iterator iter = getInstructions().iterator();
		while (iter.hasNext()) {
			ExecutionInstructionInterface instruction = (ExecutionInstructionInterface) iter.next();
			executionBlock.addInstruction(instruction);
		}

		String resultId = "OfflineRepopulatedRS";
		executionBlock.setID(resultId);
		ExecutionProcessor processor = new ExecutionProcessor(getRetrievalPolicy());
		processor.execute(Collections.singletonList(executionBlock));
		ResultSetInterface rsi = processor.getResult(resultId);
		return rsi;
	}

	/** Get the stored instructions handle */
	private List getInstructions() {
		return _instructions;
	}

	/**
	 * Write a data block from a result set to the (paired) physical file.
	 *
	 * @param resultSet
	 *            in question
	 * @return whether or not any data was read
	 */
	private boolean getDataBlock(ResultSet resultSet) throws SQLException, IOException, ClassNotFoundException {
		if (_logger.isDebugEnabled()) {
			_logger.debug(Integer.toHexString(hashCode()) + ": Reading data block from result set");
		}

		boolean returnValue = true;

		if (_currentRow == 0) {
			// absolute(0) has no JDBC meaning for row 0, so beforeFirst() is used instead.
			resultSet.beforeFirst();
		} else {
			// Seek the resultSet to the current head.
			returnValue = resultSet.absolute(_currentRow);
		}

		if (returnValue) {
			// On success clear any existing memory blocks from the page file and
			// clear down the internal memory buffer
			_physicalFileSupport.clear();
			_currentMemoryBuffer.clear();

			// This counter starts at 1, so fileRowCount - 1 is the number of rows read; for
			// example, 500 rows end it at 501.
			int fileRowCount = 1;
			int memoryRowCount = 0;
			returnValue = false;

			// The memory rows counter is separate from the number of rows read because a memory
			// block may hold fewer rows than a file block
			while (resultSet.next()) {
				// Set the return value. It is false by default to stop the case where an empty
				// result set is being read; i.e. the initial resultSet.next fails.
				returnValue = true;

				// Increment the memory row count
				memoryRowCount++;

				if (!_isDual) {
					for (int i = 1; i <= _columnCount; i++) {
						Object formattedValue = null;

						int columnType = _metaData.getColumnType(i);

						switch (columnType) {
						case Types.DOUBLE:
							// getDouble returns 0 for SQL NULL, so the null flag recorded below is
							// the only way to tell NULL from zero.
							formattedValue = new Double(resultSet.getDouble(i));
							break;
						case Types.VARCHAR:
							formattedValue = resultSet.getString(i);
							break;
						default:
							formattedValue = resultSet.getObject(i);
							break;
						}

						_currentMemoryBuffer.setValue(memoryRowCount, i, formattedValue, resultSet.wasNull());
					}
				} else {
					for (int i = 1; i <= _columnCount; i++) {
						// wasNull() reflects the getString call made just before it; the second
						// call repeats the check for the getObject value.
						_currentMemoryBuffer.setValue(memoryRowCount, i, resultSet.getString(i), resultSet.wasNull());
						_currentMemoryBuffer.setValue(memoryRowCount, i + _columnCount, resultSet.getObject(i),
								resultSet.wasNull());
					}
				}

				// Check where we are in the memory file block and if it has been filled write the
				// memory buffer to the physical file
				if (memoryRowCount == getOfflineConfig().getMemoryBlockSize()) {
					_physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
					memoryRowCount = 0;
					_currentMemoryBuffer.clear();
				}

				// Increment the file records read counter
				fileRowCount++;

				// Stopping here leaves the cursor on the last row read, so the next() read-ahead
				// below tells whether any rows remain.
				if (fileRowCount > getOfflineConfig().getFileBlockSize()) {
					// we have now read the required number of records for the file block so break
					// out of the while loop
					break;
				}
			}

			if (fileRowCount > 1) {
				// update the row marker, to reflect what was in the data block
				_currentRow += fileRowCount - 1;
			}

			// write any data to the physical file that was less than the memory buffer block size
			if (memoryRowCount > 0) {
				_physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
			}

			// read ahead one iteration so the more data flag will be updated
			_hasMoreData = resultSet.next();

			// When the resultset has been fully read into the file block then
			// there is no more data.
			if (!_hasMoreData) {
				// we now know how many rows are in the results set.
				_lastRow = _currentRow;
			}

			_currentMemoryBlockIndex = 0;
			// The first memory block of the new file block is loaded so that row lookups work
			// straight away.
			_currentMemoryBuffer = getMemoryBlock(_currentMemoryBlockIndex);
		}

		// The result set is closed here even when the caller also closes its wrapper.
		resultSet.close();
		return returnValue;
	}

	/**
	 * Read a memory block from the file into the current memory buffer
	 *
	 * @param blockIndex
	 *            of the memory block to read (could be a notional block)
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public MemoryBuffer getMemoryBlock(int blockIndex) throws IOException, ClassNotFoundException {
		// The number of blocks that are in the current file is used to determine if the block
		// being read is a valid physical block or a notional block
		int memoryBufferCount = _physicalFileSupport.getMemoryBufferCount();

		if (blockIndex < memoryBufferCount) {
			// read the memory buffer for the block index requested
			_currentMemoryBuffer = _physicalFileSupport.readMemoryBuffer(blockIndex);
			_currentMemoryBlockIndex = blockIndex;
		} else {
			// clear out the current memory buffer since the specified block index
			// is not valid
			_currentMemoryBuffer.clear();
			// An index of -1 forces the next position() call to reload, because it never equals a
			// real block index.
			_currentMemoryBlockIndex = -1;
		}

		return _currentMemoryBuffer;
	}

	/**
	 * Get the (last valid) row number for the results set that is being paged against. -1 means the end hasn't been
	 * reached yet (i.e. the results contain more rows than have been read).
	 *
	 * @return the last valid row number in the result set
	 */
	public long getLastRow() {
		return _lastRow;
	}

	/**
	 * Set the last valid row number in the result set, e.g. 0 if the result set is empty or -1 if unknown
	 *
	 * @param lastRow
	 *            last valid row
	 */
	public void setLastRow(long lastRow) {
		this._lastRow = lastRow;
	}

	/**
	 * Get the stored position of the tracked result set.<br>
	 * <br>
	 * The semantics of the return value equates to returning either:
	 * <ul>
	 * <li>-1 - initial location, nothing has been positioned yet
	 * <li>0 - location before first row of the result set
	 * <li>1 to n - valid location within the result set, where n is the last row
	 * <li>n+1 - location after the last row of the result set
	 * </ul>
	 *
	 * @return the position of the tracking as an int.
	 */
	public int getPosition() {
		return _position;
	}

	/**
	 * Set the position of the tracking.
	 */
	public void setPosition(int position) {
		this._position = position;
	}

	/**
	 * Get the result set type (mainly 'forward only' versus anything else)
	 *
	 * @return a java.sql.ResultSet.TYPE_ value.
	 */
	public int getResultSetType() {
		return _resultSetType;
	}

	/**
	 * Set the result set type (mainly forward-only versus everything else)
	 *
	 * @param resultSetType
	 *            a java.sql.ResultSet.TYPE_ value.
	 */
	public void setResultSetType(int resultSetType) {
		_resultSetType = resultSetType;
	}

	/**
	 * Get the wasNull value for the last accessed column index at the specified row
	 *
	 * @param rowIndex
	 * @return whether the value was null
	 */
	public boolean wasNull(int rowIndex) {
		int memoryBlockRowNumber = IndexCalculator.getMemoryBufferIndex(rowIndex, getOfflineConfig()
				.getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());

		// Answers for the column passed to the most recent getValue or getObject call, which
		// matches JDBC's wasNull semantics.
		return _currentMemoryBuffer.getNulls()[memoryBlockRowNumber - 1][_lastAccessedColumnIndex - 1];
	}

	/**
	 * Set the retrieval policy to be used in the underlying recordset retrieval. The retrieval policy is copied locally
	 * and offline resultsets are turned off in the local policy
	 *
	 * @param retrievalPolicy
	 *            to be used.
	 */
	private void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		_retrievalPolicy = new RetrievalPolicy(retrievalPolicy);
		// Since we want to disable re-entrancy, we set the policy for offline to be off.
		getOfflineConfig().setOfflineResultSetsEnabled(false);
		_retrievalPolicy.setPolicyValue(0);
	}

	/**
	 * Get the current retrieval policy assigned to be used with the result set.
	 *
	 * @return the current retrieval policy.
	 */
	private RetrievalPolicy getRetrievalPolicy() {
		return _retrievalPolicy;
	}

	/**
	 * Get the OfflineResultSetConfiguration that is being used as part of the retrieval policy.
	 *
	 * @return OfflineResultSetConfiguration.
	 */
	private OfflineResultSetConfiguration getOfflineConfig() {
		return getRetrievalPolicy().getOfflineResultSetConfiguration();
	}
}
