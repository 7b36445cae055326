/*
 * Keeps, for each session, a list of weak references to QueryConnectors in a static
 * session-dependent cache under one fixed key. Registration creates that list on first use and
 * adds each connector at most once. closeAll() forwards a close request to every connector still
 * alive and prunes cleared references. When the session ends, EndListener runs closeAll() with
 * every flag that unregisters the connectors. The cache lock guards looking up and creating the
 * list, and the list's own lock guards checking, adding and iterating.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.services.session.SessionContextInterface;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SASScope
public class SessionQueryConnectorsManager {
	
	private static final String QUERYCONNECTORS_ATTRIBUTE_KEY =
		"com.ralnoro.iquery.dataretrieval.QueryConnectorsForSession"; //$NON-NLS-1$
	
	private static final SessionContextDependentCache _sessionCache =
		SessionContextDependentCache.getNewInstance();
	
	private static final Logger _logger = Logger.getLogger(SessionQueryConnectorsManager.class);
	
	public static void registerQueryConnector(QueryConnector queryConnector,
			SessionContextInterface session) throws DataRetrievalException {		
		List queryConnectorReferences = fetchQueryConnectorReferenceList(session, true);
		
		// check and add under the list's lock so a connector is registered only once
		synchronized(queryConnectorReferences) {
			if(!containsReferenceTo(queryConnectorReferences, queryConnector)) {
				queryConnectorReferences.add(new WeakReference(queryConnector));
			}	
		}
	}
	
	/**
	 * Matches with the connector's equals() against each referent. Callers hold the list lock so
	 * that the check and the add stay together.
	 */
	private static boolean containsReferenceTo(List queryConnectorReferences,
			QueryConnector queryConnector) {
		Iterator iter = queryConnectorReferences.iterator();
		while(iter.hasNext()) {
			Reference ref = (Reference) iter.next();
			if(queryConnector.equals(ref.get())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With create false, a missing list yields null. The list is wrapped as synchronized and
	 * stored together with an EndListener for that session. A cache failure is rethrown as a
	 * DataRetrievalException.
	 */
	private static List fetchQueryConnectorReferenceList(SessionContextInterface session, boolean create) throws DataRetrievalException {
		List queryConnectors;
		// lookup and creation of the per-session list happen under the cache lock
		synchronized(_sessionCache) {
			queryConnectors = (List) _sessionCache.get(session, QUERYCONNECTORS_ATTRIBUTE_KEY);
			if(queryConnectors == null && create) {
				queryConnectors = Collections.synchronizedList(new ArrayList());
				try {
					_sessionCache.put(session, QUERYCONNECTORS_ATTRIBUTE_KEY, queryConnectors, new EndListener());
				} catch(SessionContextDependentCacheException e) {
					throw new DataRetrievalException(e, e.getMessage());
				}
			}
		}
		return queryConnectors;
	}
	
	
	/**
	 * Does nothing for a session that never registered a connector.
	 */
	public static void closeAll(SessionContextInterface session, int options)
		throws DataRetrievalException, ExecutionException {
		Collection queryConnectors = fetchQueryConnectorReferenceList(session, false);
		if(queryConnectors != null) {
			synchronized(queryConnectors) {
				Iterator iter = queryConnectors.iterator();
				while(iter.hasNext()) {
					WeakReference qcRef = (WeakReference) iter.next();
					QueryConnector queryConnector = (QueryConnector) qcRef.get();
					if(queryConnector != null) {
						// bit 0x100 is not passed on to the connectors
						queryConnector.closeResources(session, options & ~0x100);
						// A connector is unregistered after closing only when a bit in 0xf000 is
						// set. Otherwise it stays in the list for later calls.
						if((options & 0xf000) != 0) {
							iter.remove();
						}
					} else {
						// queryConnector object has been GC'd
						iter.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Use SessionContextEndListener to clean up all resources associated with the session
	 * when the session ENDs.<br>
	 */
	private static final class EndListener implements SessionContextDependentCache.SessionContextEndListener {
		
		/**
		 * 0xF00F has bits in 0xf000 set, so every live connector is closed and removed. Bit 0x100
		 * is clear, so the full value reaches the connectors.
		 */
		public void sessionEnd(SessionContextInterface session) {
			_logger.debug("In SessionContextEndListener sessionEnd "); //$NON-NLS-1$
			try {
				closeAll(session, 0xF00F);
			}
			catch (DataRetrievalException ex)  {
				if (_logger.isEnabledFor(Level.ERROR)) {
					String msg = IQDataServicesResourceBundle
							.getStringResource("SessionQueryConnectorsManager.EndListener.FailedToClose.txt"); //$NON-NLS-1$
					_logger.error(msg, ex);
				}
			}
			catch (ExecutionException ex)  {
				if (_logger.isEnabledFor(Level.ERROR)) {
					String msg = IQDataServicesResourceBundle
							.getStringResource("SessionQueryConnectorsManager.EndListener.FailedToClose.txt"); //$NON-NLS-1$
					_logger.error(msg, ex);
				}
			}
			
			// Runs even after a logged failure, because both exception types are caught above.
			_sessionCache.removeSessionContextEndListener(session, this, true);
		}
	}

}
