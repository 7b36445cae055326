package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.io.util.FileCleanup;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.SQLRowSet;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.util.ChainedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This implementation of TabularResultSet is used for offline result set handling.
 */
public class CachedTabularResultSet extends TabularResultSet {
	private PageFile _pageFile = null;
	private static final Logger _logger = Logger.getLogger(CachedTabularResultSet.class);

	/**
	 * Instantiates a new offline tabular result set.
	 *
	 * @param sqlResultSet
	 *            the SQL result set
	 * @param retrievalPolicy
	 *            the retrieval policy
	 * @throws ExecutionException
	 * @throws GenerationException
	 */
	public CachedTabularResultSet(ResultSet sqlResultSet, RetrievalPolicy retrievalPolicy) throws ExecutionException,
			GenerationException {
		super(sqlResultSet);
		// The page file is built in the constructor but stays unusable until initialise() runs,
		// because its metadata, buffer and physical file support are only created there.
		_pageFile = new PageFile(FileCleanup.getInstance().newTemporaryFile(), retrievalPolicy);
	}

	/** Initialize the page file from the SQL result set, read the first data block and set the row set. */
	public void initialise(final ResultSet sqlResultSet, final boolean isDual) throws ExecutionException {
		try {
			// The order matters: initialize() sizes the memory buffer from the metadata and opens
			// the file, and getFirstDataBlock() then writes into both.
			_pageFile.initialize(sqlResultSet, isDual);
			_pageFile.getFirstDataBlock(sqlResultSet);
		} catch (FileNotFoundException e) {
			throw new ExecutionException(e, IQDataServicesResourceBundle
					.getStringResource("CachedTabularResultSet.CachedTabularResultSet.NoFile.txt")); //$NON-NLS-1$
		} catch (IOException e) {
			throw new ExecutionException(e, IQDataServicesResourceBundle
					.getStringResource("CachedTabularResultSet.CachedTabularResultSet.IO.txt")); //$NON-NLS-1$
		} catch (SQLException e) {
			// Try to extract a root exception as the error message
			Throwable t = ChainedException.getRootException(e);
			// getRootException may return null; the SQLException itself is then logged as the
			// cause.
			if (t == null) {
				t = e;
			}
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(e.getMessage(), t);
			}
			throw new ExecutionException(e, IQDataServicesResourceBundle
					.getStringResource("CachedTabularResultSet.CachedTabularResultSet.SQL.txt")); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			throw new ExecutionException(e, IQDataServicesResourceBundle
					.getStringResource("CachedTabularResultSet.CachedTabularResultSet.NoClass.txt")); //$NON-NLS-1$
		}

		// The row set is set only after both steps succeed, so a failed initialisation leaves no
		// cached row set in place.
		setRowSet(new SQLRowSet(new ResultSetCache(_pageFile)));
	}

	/**
	 * Writes the data in the result set object to an Element object.<br>
	 * <br>
	 * Before calling superclass's write the SQL result set object has to be accessible and cannot use the version from
	 * the page file cache class, so create a new non-caching result set.
	 *
	 * @param parentElement
	 *            the Element object to write the result set data into
	 */
	public void write(Element parentElement) throws ExecutionException {
		// Create a new (non-caching) result set for the superclass to use
		ResultSet oldRS = _resultSet;
		// The superclass write needs a live result set it can iterate directly, so a fresh query
		// is executed instead of reading through the page cache.
		_resultSet = createNonCachingResultSet();

		try {
			// Run the superclass's write
			super.write(parentElement);
			// The fresh result set is closed only on success; when write throws, it is left open
			// and just replaced by the original in the finally block.
			_resultSet.close();
		} catch (SQLException e) {
			// Try to extract a root exception as the error message
			Throwable t = ChainedException.getRootException(e);
			if (t == null) {
				t = e;
			}
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(e.getMessage(), t);
			}
			throw new ExecutionException(e, IQDataServicesResourceBundle
					.getStringResource("CachedTabularResultSet.write.SQL.txt")); //$NON-NLS-1$
		} finally {
			// Return the original for any further use
			_resultSet = oldRS;
		}
	}

	/**
	 * Ask the page file to create a new non-caching results set
	 *
	 * @return the new result set
	 * @throws ExecutionException
	 */
	private ResultSet createNonCachingResultSet() throws ExecutionException {
		try {
			// Re-executes the stored instructions, so setInstructions() must have been called
			// first or executeQuery throws IllegalStateException.
			ResultSet nonCachingResultSet = (ResultSet) _pageFile.executeQuery().getResultSet();
			return nonCachingResultSet;
		} catch (DataRetrievalException e) {
			throw new ExecutionException(e, e.getLocalizedMessage());
		}
	}

	/**
	 * Close the temporary file handles.
	 *
	 * @throws ExecutionException
	 */
	public void close() throws ExecutionException {
		// The superclass is closed first; if it throws, the page file stays open.
		super.close();
		try {
			_pageFile.close();
		} catch (IOException e) {
			throw new ExecutionException(IQDataServicesResourceBundle
					.getMessageFormatter("CachedTabularResultSet.CouldNotClosePageFile.txt"), //$NON-NLS-1$
					e);
		}
	}

	/** {@inheritDoc} */
	protected void finalize() throws Throwable {
		super.finalize();
		// close() can throw if the page file was never initialised, because its physical file
		// support is only created in initialize().
		_pageFile.close();
	}

	/** Set the instruction list. Used during re-population. */
	public void setInstructions(final List instructions) {
		_pageFile.setInstructions(instructions);
	}
}
