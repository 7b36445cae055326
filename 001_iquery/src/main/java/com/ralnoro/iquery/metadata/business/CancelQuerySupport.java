/*
 * Keeps a static registry that maps each query to a list of listener/connection pairs, so that a
 * running query can later be cancelled by query, by session or by connection. Only queries that
 * implement CancellableQuery and have cancel enabled are recorded. The map is a synchronized
 * WeakHashMap, and every `synchronized (registeredListeners)` block takes the same lock the
 * wrapper uses internally, so compound check-then-act steps are atomic with single map calls.
 * Cancelling works on snapshots of the registry and calls cancelQueryPerformed without holding
 * that lock. Pass after pass, it notifies listeners, then fetches the registry again and keeps
 * going while new listeners appear. Each pair also records the stack at registration, which
 * finalize prints for any query still registered.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

@SASScope
public class CancelQuerySupport
{
  private static final Logger _logger = Logger.getLogger(CancelQuerySupport.class);

  /**
   * Runs when the collector reclaims an instance. If the shared registry still holds queries, it
   * prints each query, its cancel flag, each pair's listener and connection, and the stack
   * captured when the pair was registered. The key set and each pair list are copied first, so the
   * printing loop does not walk the live structures.
   */
  protected void finalize() throws Throwable
  {
    synchronized (registeredListeners)
    {
      if (!registeredListeners.isEmpty())
      {
        System.err.println("Finalizing CancelQuerySupport, and it still has registered queries!");
        List<DataSelection> keyList = new ArrayList<DataSelection>(registeredListeners.keySet());
        for (Iterator iterQueries = keyList.iterator(); iterQueries.hasNext(); ) {
          DataSelection cancelQuery = (DataSelection)iterQueries.next();
          System.err.println("  query="+cancelQuery+" ["+cancelQuery.getID()+"]"+" "+cancelQuery.getClass().getName()+"@"+Integer.toHexString(cancelQuery.hashCode()));
          if (cancelQuery instanceof CancellableQuery) {
        	  System.err.println("  isCancelEnabled at finalization="+((CancellableQuery)cancelQuery).isCancelEnabled());
          }
          List pairs = (List)registeredListeners.get(cancelQuery);
          if (pairs != null) {
            System.err.println("    number of pairs = "+pairs.size());
            if (pairs.size() > 0) {
              List targets = new ArrayList(pairs);
              for (Iterator iterPairs = targets.iterator(); iterPairs.hasNext(); ) {
                ListenerConnectionPair pair = (ListenerConnectionPair)iterPairs.next();
                System.err.println("    pair="+pair);
                if (pair != null)
                {
                  CancelQueryListener listener = pair.getListener();
                  ConnectionInterface connection = pair.getConnection();
                  System.err.println("      listener="+listener.getClass().getName()+"@"+Integer.toHexString(listener.hashCode())+"\n"+
                                     "      connection="+connection);
                  pair.printStackTrace(System.err);
                }
              }
            }
          }
        }
      }
    }
    super.finalize();
  }

  /**
   * This instance exists so the non-static inner classes CancelQueryEvent and
   * ListenerConnectionPair can be created from static methods via `_instance.new`.
   */
  private static CancelQuerySupport _instance = new CancelQuerySupport();

  public static int RC_CANCELLEDQUERY = -86;

  // map of query -> list of listener/connection pairs
  private static Map registeredListeners = Collections.synchronizedMap(new WeakHashMap(1000));

  /**
   * Only stored and returned here; registration and cancelling check each query's own
   * isCancelEnabled, not this flag.
   */
  private static boolean _cancelQueryEnabledByDefault = false;

  public static boolean isCancelQueryEnabledByDefault()
  {
    return _cancelQueryEnabledByDefault;
  }

  public static void setCancelQueryEnabledByDefault(boolean cancelQueryEnabledByDefault)
  {
    _cancelQueryEnabledByDefault = cancelQueryEnabledByDefault;
  }

  /**
   * Cancel the query.
   *
   * @param cancelQuery
   *          query to be cancelled
   */
  public static void cancelRegisteredQuery(DataSelection cancelQuery) 
  {
    // Passing null makes the two-argument version build a fresh event whose source is the query.
    cancelRegisteredQuery(cancelQuery, null);
  }

  /**
   * Cancel the query.
   *
   * @param cancelQuery
   *          query to be cancelled
   * @param event
   *          CancelEvent, if null one will be created.
   */
  static void cancelRegisteredQuery(DataSelection cancelQuery, CancelQueryEvent event) 
  {
    // if query cancelling is not enabled, then don't do anything...
    if (!(cancelQuery instanceof CancellableQuery) || !((CancellableQuery)cancelQuery).isCancelEnabled()) {
      return;
    }

    // When cancelRegisteredQueries(session, event) supplies an event, every query in the session
    // receives that same event object instead of one sourced from itself.
    CancelQueryEvent evt = (event == null) ? _instance.new CancelQueryEvent(cancelQuery) : event;

    // Cancel the Query...
    if (_logger.isDebugEnabled())
      _logger.debug("cancelling query: "+cancelQuery+" ["+cancelQuery.getID()+"]"+" "+cancelQuery.getClass().getName()+"@"+Integer.toHexString(cancelQuery.hashCode()));
    // The loop runs in passes. It notifies the current listeners, records them as processed, then
    // reads the registry again and drops those already notified. Suppose listener A, while
    // cancelling, registers listener B for the same query: pass two notifies only B, and the loop
    // ends when a pass finds nothing new. Within one call, a listener is notified at most once.
    List listeners = getRegisteredQueryListeners(cancelQuery);
    Set processedListeners = new HashSet();
    while ((listeners != null) && !listeners.isEmpty()) {
      cancel(listeners, evt);
      processedListeners.addAll(listeners);
      listeners = getRegisteredQueryListeners(cancelQuery);
      listeners.removeAll(processedListeners);
    }
  }

  /**
   * Notify each of the listeners of the cancel event
   *
   * @param listeners
   *          listeners to be cancelled
   * @param evt
   *          the cancel event
   */
  private static void cancel(Collection<CancelQueryListener> listeners, CancelQueryEvent evt)
  {
    // A listener that throws stops the iteration, so later listeners in the same collection are
    // not notified and the exception reaches the caller.
    Iterator<CancelQueryListener> iterListeners = listeners.iterator();
    while (iterListeners.hasNext()) {
      CancelQueryListener listener = iterListeners.next();
      listener.cancelQueryPerformed(evt);
    }
  }

  /**
   * Builds a list of distinct non-null listeners from the query's pairs. A listener registered
   * with two different connections appears only once, because of the contains check. It uses the
   * same repeat-until-nothing-new loop as cancelling, over fresh copies from getRegisteredPairs.
   */
  public static List getRegisteredQueryListeners(DataSelection cancelQuery)
  {
    List listeners = new ArrayList();

    List pairs = getRegisteredPairs(cancelQuery);
    Set processedPairs = new HashSet();
    while ((pairs != null) && !pairs.isEmpty()) {
      for (Iterator iterPairs = pairs.iterator(); iterPairs.hasNext(); ) {
        ListenerConnectionPair pair = (ListenerConnectionPair)iterPairs.next();
        CancelQueryListener listener = pair.getListener();
        if ((listener != null) && !listeners.contains(listener)) {
          listeners.add(listener);
        }
      }
      processedPairs.addAll(pairs);
      pairs = getRegisteredPairs(cancelQuery);
      pairs.removeAll(processedPairs);
    }
    return listeners;
  }

  /**
   * Register a cancelable query.
   *
   * @param cancelQuery
   *          the query to register
   * @param registerListener
   *          listener to be notified when the query is cancelled
   */
  public static void registerQueryListener(DataSelection cancelQuery, CancelQueryListener registerListener)
  {
    // Registers with no connection. A later call with the same listener and a non-null connection
    // fills in the connection on that pair rather than adding a second one.
    registerQueryListener(cancelQuery, registerListener, null);
  }

  /**
   * Register a cancelable query.
   *
   * @param cancelQuery
   *          the query to register
   * @param registerListener
   *          listener to be notified when the query is cancelled
   * @param registerConnection
   *          Connection used for the query
   */
  public static void registerQueryListener(DataSelection cancelQuery, CancelQueryListener registerListener, ConnectionInterface registerConnection) 
  {
    // Same gate as cancelling: queries that are not CancellableQuery, or that have cancel
    // disabled, are never recorded, so later cancel calls find nothing for them.
    if (!(cancelQuery instanceof CancellableQuery) || !((CancellableQuery)cancelQuery).isCancelEnabled()) {
      return;
    }

    // The lookup, creation of the list and insertion all happen under the map's lock, so two
    // concurrent registrations for one query cannot each create a list.
    synchronized (registeredListeners) {
      List pairs = (List)registeredListeners.get(cancelQuery);
      if (pairs == null) {
        pairs = new ArrayList();
        registeredListeners.put(cancelQuery, pairs);
      }
      ListenerConnectionPair newPair = _instance.new ListenerConnectionPair(registerListener, registerConnection);
      // contains relies on ListenerConnectionPair.equals, which compares listener and connection
      // by identity, so registering the exact same listener and connection twice leaves a single
      // pair.
      if (pairs.contains(newPair)) {
        return;
      }
      boolean match = false;
      for (Iterator pairsIter = pairs.iterator(); pairsIter.hasNext() && !match; ) {
        ListenerConnectionPair pair = (ListenerConnectionPair)pairsIter.next();
        if (pair == null) {
          continue;
        }
        if (pair.equals(newPair)) {
          match = true;
          continue;
        }
        // Upgrade in place. For example, register(q, L) followed by register(q, L, C) leaves the
        // single pair (L, C), and its stack trace is replaced by the second call's. In the
        // opposite order, (L, C) then (L, null), no upgrade happens and a second pair is added.
        if ((pair.getListener() == registerListener) && 
            (pair.getConnection() == null) && 
            (registerConnection != null)) {
          if (_logger.isDebugEnabled())
            _logger.debug("Update Registration:\n"+
                          "  query="+cancelQuery+" ["+cancelQuery.getID()+"]"+" "+cancelQuery.getClass().getName()+"@"+Integer.toHexString(cancelQuery.hashCode())+"\n"+
                          "   listener="+registerListener.getClass().getName()+"@"+Integer.toHexString(registerListener.hashCode())+"\n"+
                          "   connection="+registerConnection);
          pair.setConnection(registerConnection);
          pair.setStackTrace(new Exception());
          match = true;
        }
      }
      if (!match) { 
        if (_logger.isDebugEnabled())
            _logger.debug("Register:\n"+
                          "  query="+cancelQuery+" ["+cancelQuery.getID()+"]"+" "+cancelQuery.getClass().getName()+"@"+Integer.toHexString(cancelQuery.hashCode())+"\n"+
                          "   listener="+registerListener.getClass().getName()+"@"+Integer.toHexString(registerListener.hashCode())+"\n"+
                          "   connection="+registerConnection);
        // New pairs are appended in registration order, and their stack is captured here for the
        // diagnostics printed by finalize.
        pairs.add(newPair);
        newPair.setStackTrace(new Exception());  
      }
    }
  }

  /**
   * Removes only the pairs whose listener is this exact object. The query key is dropped once its
   * list becomes empty.
   */
  public static void unRegisterQueryListener(DataSelection cancelQuery, CancelQueryListener unRegisterListener)
  {
    unRegisterQuery(cancelQuery, false, unRegisterListener);
  }

  /**
   * Removes every pair of the query and then the query key itself.
   */
  public static void unRegisterQuery(DataSelection unRegisterQuery)
  {
    unRegisterQuery(unRegisterQuery, true, null);
  }

  public static void cancelRegisteredQueries(SessionContextInterface session) 
  {
    cancelRegisteredQueries(session, null);
  }

  /**
   * With a null event, each query gets its own event sourced from that query. Queries registered
   * in the session while cancelling is under way are picked up by the next pass; queries already
   * handled are skipped.
   */
  static void cancelRegisteredQueries(SessionContextInterface session, CancelQueryEvent event) 
  {
    // This emptiness test is a single synchronized map call used as a quick exit; the real work
    // re-reads the map under its lock.
    if (registeredListeners.isEmpty()) {
      return;
    }

    List queries = getRegisteredQueries(session);
    Set processedQueries = new HashSet();
    while (queries.size() > 0) {
      for (Iterator iterQueries = queries.iterator(); iterQueries.hasNext(); ) {
        DataSelection cancelQuery = (DataSelection)iterQueries.next();
        cancelRegisteredQuery(cancelQuery, event);
      }
      processedQueries.addAll(queries);
      queries = getRegisteredQueries(session);
      queries.removeAll(processedQueries);
    }
  }

  /**
   * Follows the same pass loop as cancelRegisteredQueries(session), but removes each query's pairs
   * and key instead of notifying listeners.
   */
  public static void unRegisterSession(SessionContextInterface unRegisterSessionContext)
  {
    if (registeredListeners.isEmpty())
    {
      return;
    }

    List queries = getRegisteredQueries(unRegisterSessionContext);
    Set processedQueries = new HashSet();
    while (queries.size() > 0) {
      for (Iterator iterQueries = queries.iterator(); iterQueries.hasNext(); ) {
        DataSelection cancelQuery = (DataSelection)iterQueries.next();
        unRegisterQuery(cancelQuery);
      }
      processedQueries.addAll(queries);
      queries = getRegisteredQueries(unRegisterSessionContext);
      queries.removeAll(processedQueries);
    }
  }

  /**
   * Matches sessions by identity (`==`) against each query's getSession(). The result is a new
   * list, so callers can call removeAll on it without touching the registry.
   */
  public static List getRegisteredQueries(SessionContextInterface session)
  {
    List queries = new ArrayList();

    synchronized (registeredListeners) {
      if (!registeredListeners.isEmpty()) {
        for (Iterator iterQueries = registeredListeners.keySet().iterator(); iterQueries.hasNext(); ) {
          DataSelection cancelQuery = (DataSelection)iterQueries.next();
          if ((cancelQuery != null) && (cancelQuery.getSession() == session) && 
              !queries.contains(cancelQuery)) {
            queries.add(cancelQuery);
          }
        }
      }
    }
    return queries;
  }

  /**
   * Removes every pair whose connection is this exact object. Unlike getRegisteredListeners, it
   * does not look through UserSessionConnectionDecorator wrappers.
   */
  public static void unRegisterConnection(ConnectionInterface unRegisterConnection)
  {
    synchronized (registeredListeners) {
      if (registeredListeners.isEmpty())
      {
        return;
      }

      // check each query in the queue...
      List<DataSelection> keyList = new ArrayList<DataSelection>(registeredListeners.keySet());
      // The loop iterates a copy of the keys because unRegisterPair and unRegisterKey remove
      // entries from the map during the loop.
      for (Iterator iterQueries = keyList.iterator(); iterQueries.hasNext(); ) {
        DataSelection cancelQuery = (DataSelection)iterQueries.next();
        List pairs = (List)registeredListeners.get(cancelQuery);
        if (pairs == null) {
          continue;
        }
        if (pairs.size() > 0) {
          // The pairs are copied for the same reason: unRegisterPair removes them from the live
          // list.
          List targets = new ArrayList(pairs);
          for (Iterator iterPairs = targets.iterator(); iterPairs.hasNext(); ) {
            ListenerConnectionPair pair = (ListenerConnectionPair)iterPairs.next();
            ConnectionInterface connection = pair.getConnection();
            if (connection == unRegisterConnection) {
              unRegisterPair(cancelQuery, pair, "for connection");
            }
          }
        }
        // if nothing left in the pair set, then remove this query
        if (pairs.size() == 0) {
          // When the last pair goes, unRegisterPair has usually removed the key already;
          // unRegisterKey checks containsKey, so this call is then a no-op. It still removes
          // queries whose lists were empty to begin with.
          unRegisterKey(cancelQuery, "Query (empty listener list)");
        }
      }
    }
  }

  /**
   * Cancel the Connection.
   *
   * @param connection
   *          Connection involved in the queries
   */
  public static void cancelRegisteredQueries(ConnectionInterface connection)
  {
    // The event's source is the connection rather than a query. It is created before the emptiness
    // check, so it is built even when nothing is registered.
    CancelQueryEvent event = _instance.new CancelQueryEvent(connection);
    if (registeredListeners.isEmpty()) {
      return;
    }

    // Listeners are matched through connections across all queries. The set removes duplicates,
    // and the same pass loop as in cancelRegisteredQuery reaches listeners that register while
    // cancelling.
    Set<CancelQueryListener> listeners = getRegisteredListeners(connection);
    Set<CancelQueryListener> processedListeners = new HashSet<CancelQueryListener>();
    while (listeners.size() > 0) {
      cancel(listeners, event);
      processedListeners.addAll(listeners);
      listeners = getRegisteredListeners(connection);
      listeners.removeAll(processedListeners);
    }
  }

  /**
   * A pair matches when its connection C and the argument X are the same object, or when one is a
   * UserSessionConnectionDecorator wrapping the other, or when both are decorators wrapping the
   * same component. For example, a pair holding decorator D around C matches a call with C, and a
   * pair holding C matches a call with D.
   */
  private static Set<CancelQueryListener> getRegisteredListeners(ConnectionInterface cancelConnection)
  {
    Set<CancelQueryListener> listeners = new HashSet<CancelQueryListener>();
    synchronized (registeredListeners) {
      if (!registeredListeners.isEmpty()) {
        // each map value is the list of pairs registered for one query
        for (Iterator iterLists = registeredListeners.values().iterator(); iterLists.hasNext(); ) {
          List pairs = (List)iterLists.next();
          for (Iterator<ListenerConnectionPair> iterPairs = pairs.iterator();
               iterPairs.hasNext(); ) {
            ListenerConnectionPair pair = iterPairs.next();
            ConnectionInterface connection = pair.getConnection();
            CancelQueryListener listener = pair.getListener();
            if (connection == cancelConnection) {
              listeners.add(listener);
            }
            if ((connection instanceof UserSessionConnectionDecorator) && 
                ((UserSessionConnectionDecorator)connection).getComponent() == cancelConnection)
            {
              listeners.add(listener);
            }
            if ((cancelConnection instanceof UserSessionConnectionDecorator) &&
                ((UserSessionConnectionDecorator)cancelConnection).getComponent() == connection) {
              listeners.add(listener);
            }
            if ((connection instanceof UserSessionConnectionDecorator) && 
                (cancelConnection instanceof UserSessionConnectionDecorator) &&
                ((UserSessionConnectionDecorator)cancelConnection).getComponent() == 
                 ((UserSessionConnectionDecorator)connection).getComponent()) {
              listeners.add(listener);
            }
          }
        }
      }
    }
    return listeners;
  }

  private static void unRegisterQuery(DataSelection cancelQuery, boolean allListeners,
                                      CancelQueryListener unRegisterListener)
  {
    // Only the CancellableQuery type is checked here, not isCancelEnabled, so a query can be
    // unregistered after its cancel flag has been turned off.
    if (!(cancelQuery instanceof CancellableQuery)) {
      return;
    }
    synchronized (registeredListeners) {
      if (registeredListeners.isEmpty())
      {
        return;
      }

      List pairs = (List)registeredListeners.get(cancelQuery);
      if (pairs == null) {
        return;
      }
      if (!pairs.isEmpty()) {
        // check each registered pair of this query...
        List targets = new ArrayList(pairs);
        for (Iterator iterPairs = targets.iterator(); iterPairs.hasNext(); ) {
          ListenerConnectionPair pair = (ListenerConnectionPair)iterPairs.next();
          CancelQueryListener listener = pair.getListener();
          if (allListeners) {
            unRegisterPair(cancelQuery, pair, "for query");
          }
          else if (listener == unRegisterListener) {
            unRegisterPair(cancelQuery, pair, "for listener");
          }
        }
      }
      if (allListeners) {
        // Removes the key even if some pairs remained; when unRegisterPair already removed it,
        // containsKey makes this a no-op.
        unRegisterKey(cancelQuery, "Query (all listeners)");
      }
      else if (pairs.isEmpty()) {
        // Selective removal keeps the query registered while any other listener's pairs remain.
        unRegisterKey(cancelQuery, "Query (empty listener list)");
      }
    }
  }

  /**
   * Callers hold the map's lock, so the lookup and removal here are not interleaved with other
   * registry changes. remove uses equals, so it deletes the first pair with the same listener and
   * connection objects.
   */
  private static void unRegisterPair(DataSelection cancelQuery,
                                     ListenerConnectionPair unRegisterPair, String tag)
  {	
    CancelQueryListener listener = unRegisterPair.getListener();
    ConnectionInterface connection = unRegisterPair.getConnection();

      if (_logger.isDebugEnabled())
      _logger.debug("Unregister "+tag+":\n"+
                      "  query="+cancelQuery+" ["+cancelQuery.getID()+"]"+" "+cancelQuery.getClass().getName()+"@"+Integer.toHexString(cancelQuery.hashCode())+"\n"+
                      "   listener="+listener.getClass().getName()+"@"+Integer.toHexString(listener.hashCode())+"\n"+
                      "   connection="+connection);
    List pairs = (List)registeredListeners.get(cancelQuery);	
    if (pairs != null) {	
      if (pairs.size() > 0) {
        pairs.remove(unRegisterPair);
      }
      // if nothing left in the pair set, then remove this query
      if (pairs.size() == 0) {
        unRegisterKey(cancelQuery, "Query (last listener removed)");
      }
    }	
  }

  /**
   * The containsKey guard keeps repeated removals harmless and avoids logging for queries that are
   * no longer present.
   */
  private static void unRegisterKey(DataSelection unRegisterQuery, String tag)
  {
    if (registeredListeners.containsKey(unRegisterQuery)) {
      if (_logger.isDebugEnabled())
      _logger.debug("Unregister "+tag+":\n"+
                      "  query="+unRegisterQuery+" ["+unRegisterQuery.getID()+"]"+" "+unRegisterQuery.getClass().getName()+"@"+Integer.toHexString(unRegisterQuery.hashCode()));
      registeredListeners.remove(unRegisterQuery);
    }
  }

  /**
   * Returns a new list copied under the lock, or an empty list when the query has no entry.
   * Callers iterate it and call removeAll on it without affecting the registry.
   */
  private static List getRegisteredPairs(DataSelection cancelQuery)
  {
    List pairs = new ArrayList();
    synchronized (registeredListeners) {
      if (!registeredListeners.isEmpty() && registeredListeners.containsKey(cancelQuery)) {
	    	List cancelListeners = (List)registeredListeners.get(cancelQuery);
  	    if (cancelListeners != null) {
          pairs.addAll(cancelListeners);
	      }
	    }
    }
    return pairs;
  }

  /**
   * CancelQueryEvent
   */
  @SASScope
  public class CancelQueryEvent extends java.util.EventObject
  {
    private static final long serialVersionUID = 4584351796617986335L;

    /**
     * CancelQueryEvent
     * 
     * @param source
     */
    public CancelQueryEvent(Object source)
    {
      // The source is the cancelled query, or the connection when cancelling by connection.
      super(source);
    }
  }

  /**
   * Encapsulate registered QueryListener and Connection pairs
   */
  @SASScope
  class ListenerConnectionPair
  {
    CancelQueryListener _listener = null;

    ConnectionInterface _connection = null;

    ListenerConnectionPair(CancelQueryListener listener, ConnectionInterface connection)
    {
      _connection = connection;
      _listener = listener;
    }

    ConnectionInterface getConnection()
    {
      return _connection;
    }

    void setConnection(ConnectionInterface connection)
    {
      _connection = connection;
    }

    CancelQueryListener getListener()
    {
      return _listener;
    }

    void setListener(CancelQueryListener listener)
    {
      _listener = listener;
    }

    /**
     * Two pairs are equal only when both the listener and the connection are the same objects,
     * with a null connection matching only null. This is what lets contains and remove find a
     * registered pair.
     */
    public boolean equals(Object obj)
    {
      boolean result = false;
      if (obj != null && obj instanceof ListenerConnectionPair)
      {
        ListenerConnectionPair obj2 = (ListenerConnectionPair)obj;
        if ((obj2.getConnection() == getConnection()) && (obj2.getListener() == getListener()))
        {
          result = true;
        }
      }
      return result;
    }

    /**
     * Created at registration, this exception captures the registering caller's stack. It is only
     * used for diagnostic printing.
     */
    private Exception _stackTraceException = null;

    void setStackTrace(Exception e)
    {
      _stackTraceException = e;
    }

    /**
     * Returns null when setStackTrace has never been called on this pair.
     */
    StackTraceElement[] getStackTrace()
    {
      if (_stackTraceException != null) {
        return _stackTraceException.getStackTrace();
      }
      return null;
    }

    void printStackTrace()
    {
      printStackTrace(System.err);
    }

    void printStackTrace(PrintStream s)
    {
      // Synchronizing on the stream keeps one pair's lines together, but only against other code
      // that also locks the same stream.
      synchronized (s) {
        s.println("Registered: " + this);
        StackTraceElement[] trace = getStackTrace();
        for (int i=0; i<trace.length; i++) {
          s.println("\tat "+trace[i]);
        }
      }
    }
  }



  @SASScope
  public interface CancellableQuery
  {
	/**
	 * Checked by registration and by cancelling a single query; unregistering checks only that the
	 * query implements this interface.
	 */
	public boolean isCancelEnabled();
	
	public void setCancelEnabled(boolean enable);
  }

  /**
   * Implementations of CancelQueryListener can register for receiving cancel query events.
   */
  @SASScope
  public interface CancelQueryListener extends java.util.EventListener
  {
    void cancelQueryPerformed(CancelQueryEvent evt);
    public SessionContextInterface getSession();
  }
}
