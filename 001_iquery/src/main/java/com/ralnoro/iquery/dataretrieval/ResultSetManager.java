/*
 * Tracks open result sets in three lists, one each for OLAP, basic tabular and offline tabular
 * results, and closes them in bulk or one at a time. remember() sorts a result set into its list
 * by getType() and, for CachedTabularResultSet, by class; getCollectionFor() repeats that same
 * sorting so that removals find the right list. When a result set broadcasts events, the manager
 * registers itself as listener, and notify() on a CLOSE event drops the result set from its list.
 * closeResult() and closeAll() remove entries through the same removeFromCache() path.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps track of open result sets by kind (OLAP, basic tabular, offline tabular)
 * and closes them on request.
 */
@SASScope
public class ResultSetManager implements ResultSetListener {

	// currently open result sets
	final List<MultiDimResultSet> _olapResults = new ArrayList<MultiDimResultSet>();

	// simple tabular
	final List<TabularResultSet> _basicTabularResults = new ArrayList<TabularResultSet>();

	// offline tabulars
	final List<TabularResultSet> _offlineTabularResults = new ArrayList<TabularResultSet>();

	private static final Logger _logger = Logger
			.getLogger(ResultSetManager.class);

	/**
	 * Each bit of options selects one list: 8 is OLAP, 1 is basic tabular and 2 is offline
	 * tabular. For example, options 9 closes the OLAP and basic sets and leaves the offline ones
	 * open. The lists are closed in that fixed order, and an exception from a close stops the
	 * lists that come after it.
	 */
	public void closeAll(int options) throws ExecutionException {
		if ((options & 8) != 0) {
			closeAllResults(_olapResults);
			_olapResults.clear();
			_logger.debug("Closed all OLAP result sets");
		}
		if ((options & 1) != 0) {
			closeAllResults(_basicTabularResults);
			_basicTabularResults.clear();
			_logger.debug("Closed all basic tabular result sets");
		}
		if ((options & 2) != 0) {
			closeAllResults(_offlineTabularResults);
			_offlineTabularResults.clear();
			_logger.debug("Closed all offline tabular result sets");
		}
	}

	/**
	 * Each pass removes a result set from its list before closing it. Any entries still in the
	 * managed collection after a pass are copied again and closed in the next pass. The loop ends
	 * only once the collection is empty.
	 */
	private void closeAllResults(Collection<? extends ResultSetInterface> resultSets)
			throws ExecutionException {
		// work on a copy and repeat until the managed collection is empty
		Set<ResultSetInterface> all = new LinkedHashSet<ResultSetInterface>(resultSets);
		while (all.size() > 0) {
			for (ResultSetInterface rsi : all) {
				removeFromCache(rsi, "closeAll()");

				rsi.close();
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("Closed result set " + rsi); //$NON-NLS-1$
				}
			}
			all.clear();
			all.addAll(resultSets);
		}

	}

	/**
	 * Nothing is tracked when the connection lifetime is 0, or when the query is not a
	 * BusinessModel. A null query is rejected only when the lifetime is nonzero.
	 */
	public void remember(BusinessQuery bquery, ResultSetInterface rsi,
			RetrievalPolicy retrievalPolicy) throws DataRetrievalException {
		
		if (retrievalPolicy.getConnectionConfiguration().getConnectionLifetime() == 0) {
			return;
		}
		if (bquery == null) {
			throw new IllegalArgumentException(
					IQDataServicesResourceBundle
							.getStringResource("ResultSetManager.remember.NullQuery.txt")); //$NON-NLS-1$
		}

		if (!(bquery instanceof BusinessModel)) {
			return; // only result sets of business model queries are tracked
		}

		try {
			if (rsi instanceof ResultSetEventBroadcaster) {
				((ResultSetEventBroadcaster) rsi).addResultSetListener(this);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Added resultset listener " + rsi); //$NON-NLS-1$
				}
			}
			// Type 0 goes to the OLAP list. Type 1 goes to the offline list for a
			// CachedTabularResultSet and to the basic list otherwise. Any other type is not
			// stored, although the listener has already been added.
			int type = rsi.getType();
			if (type == 0) {
				_olapResults.add((MultiDimResultSet) rsi);
			} else if (type == 1) {
				if (rsi instanceof CachedTabularResultSet) {
					_offlineTabularResults.add((TabularResultSet) rsi);
				} else {
					_basicTabularResults.add((TabularResultSet) rsi);
				}
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Remembered result set " + rsi); //$NON-NLS-1$
			}
		} catch (ExecutionException e) {
			DataRetrievalException e2 = new DataRetrievalException(e, e
					.getLocalizedMessage());
			e2.initCause(e);
			throw e2;
		}

	}

	/**
	 * Must classify exactly as remember() does. Returns null for types other than 0 and 1, and
	 * removeFromCache() then does nothing.
	 */
	private Collection<? extends ResultSetInterface> getCollectionFor(ResultSetInterface rsi)
			throws ExecutionException {
		int type = rsi.getType();
		Collection<? extends ResultSetInterface> collectionForType = null;
		if (type == 0) {
			collectionForType = _olapResults;
		} else if (type == 1) {
			if(rsi instanceof CachedTabularResultSet) {
				collectionForType = _offlineTabularResults;
			}
			else {
				collectionForType = _basicTabularResults;
			}
		}
		return collectionForType;
	}

	/**
	 * Builds a new list in the order OLAP, basic, offline. Adding to or removing from it does not
	 * touch the managed lists.
	 */
	public Collection<ResultSetInterface> allResultSets() {
		List<ResultSetInterface> allResults = new ArrayList<ResultSetInterface>();
		allResults.addAll(_olapResults);
		allResults.addAll(_basicTabularResults);
		allResults.addAll(_offlineTabularResults);
		
		return allResults;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("["); //$NON-NLS-1$
		sb.append("\n olap: "); //$NON-NLS-1$
		sb.append(_olapResults.toString());
		sb.append("\n basic tabular: "); //$NON-NLS-1$
		sb.append(_basicTabularResults.toString());
		sb.append("\n offline tabular: "); //$NON-NLS-1$
		sb.append(_offlineTabularResults.toString());
		sb.append("]"); //$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * The listener is detached before the close. The entry is then dropped from its list in the
	 * finally block, whether or not the close succeeded.
	 */
	public void closeResult(ResultSetInterface result)
			throws DataRetrievalException {
		if (result instanceof ResultSetEventBroadcaster) {
			((ResultSetEventBroadcaster) result).removeResultSetListener(this);
		}
		DataRetrievalException inError = null;
		try {
			result.close();
		}
		catch(ExecutionException e) {
			/* original exception wins */
			inError = new DataRetrievalException(e, e.getLocalizedMessage());
			// If removal also fails, the finally block rethrows this close error rather than the
			// removal error.
			throw inError;
		}
		finally {
			if(_logger.isDebugEnabled()) {
				_logger.debug("Preparing to remove resultset from cahce. "); //$NON-NLS-1$			
			}
			try {
				removeFromCache(result, "closeResult()"); //$NON-NLS-1$
			} catch(ExecutionException e) {
				if(inError != null) {
					/* re-throw original */
					throw inError;
				}
				// Reached only when the close succeeded but the lookup of the list failed.
				DataRetrievalException e2 = new DataRetrievalException(e, e.getLocalizedMessage());
				e2.initCause(e);
				throw e2;
			}
		}
	}

	/**
	 * The tag appears only in the debug message.
	 */
	private void removeFromCache(ResultSetInterface result, String tag) throws ExecutionException {
		Collection<? extends ResultSetInterface> managedResultSets = getCollectionFor(result);
		if (managedResultSets != null) {
			managedResultSets.remove(result);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Removed resultset from cache: " + tag); //$NON-NLS-1$
			}
		}		
	}

	/**
	 * Only CLOSE events are acted on, and a null result set is ignored. The listener is detached
	 * and the entry is dropped from its list.
	 */
	public void notify(ResultSetEvent evt) throws ExecutionException {
		ResultSetInterface result = evt.getResultSet();
		ResultSetEvent.EventType type = evt.getEventType();
		switch (type) {
		case CLOSE:
			if (result != null) {
				if (result instanceof ResultSetEventBroadcaster) {
					((ResultSetEventBroadcaster) result)
							.removeResultSetListener(this);
					if (_logger.isDebugEnabled()) {
						_logger.debug("Removed resultset listener. ");//$NON-NLS-1$
					}
				}
				removeFromCache(result, "notify(CLOSE)"); //$NON-NLS-1$
			}
			break;
		default:
			break;
		}
	}
}
