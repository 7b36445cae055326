package com.ralnoro.iquery.execution;

import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.omg.CORBA.StringHolder;

/**
 * A pooled server connection that lives as long as the user's session: it is handed to every
 * query of the session, so closing it through this decorator does not close the connection
 * (the {@link ConnectionRecycler} closes the component when the session ends). It also
 * remembers the stored processes already run on the connection, so that a stored process whose
 * prompt values have not changed is not run again in the same server session.
 */
public class UserSessionConnectionDecorator implements ConnectionInterface {

    private static final Logger _logger = Logger.getLogger(UserSessionConnectionDecorator.class);

    private final ConnectionInterface _component;

    /**
     * Keyed by stored process key. Registering the same key again replaces the entry but keeps its
     * position. Both accessors synchronize on this decorator because the map itself is not
     * thread-safe.
     */
    private final Map<String, Object> _executedStoredProcesses = new LinkedHashMap<String, Object>();

    /**
     * Decorates a connection.
     *
     * @param component the connection, never null
     */
    public UserSessionConnectionDecorator(ConnectionInterface component) {
        if (component == null) {
            throw new IllegalArgumentException("component"); //$NON-NLS-1$
        }
        _component = component;
    }

    /**
     * Returns the decorated connection.
     *
     * @return the component
     */
    public ConnectionInterface getComponent() {
        return _component;
    }

    /** {@inheritDoc} */
    public org.omg.CORBA.Object getObject() {
        return _component.getObject();
    }

    /** {@inheritDoc} */
    public void generatePassword(String factoryType, StringHolder userHolder, StringHolder passwordHolder)
            throws ConnectionFactoryException {
        _component.generatePassword(factoryType, userHolder, passwordHolder);
    }

    /**
     * Releases the connection for this use only: the decorated connection stays open for the
     * rest of the session.
     */
    public void close() {
        // The component is not closed here: it has to stay open for the later queries of the
        // session. The message is built only when debug logging is on.
        if (_logger.isDebugEnabled()) {
            _logger.debug("Released session connection " + _component + "; it stays open for the session"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Remembers that a stored process has run on this connection.
     *
     * @param storedProcessKey the key of the stored process
     * @param executionEntry what the caller keeps about the run
     */
    public synchronized void registerStoredProcessAsExecuted(String storedProcessKey, Object executionEntry) {
        // A null entry is stored like any other. It then reads back as null, which looks the same
        // as never having run.
        _executedStoredProcesses.put(storedProcessKey, executionEntry);
    }

    /**
     * Returns what was kept about a stored process run on this connection.
     *
     * @param storedProcessKey the key of the stored process
     * @return the kept entry, or null when it has not run on this connection
     */
    public synchronized Object hasStoredProcessBeenExecuted(String storedProcessKey) {
        // Returns the kept entry rather than a boolean; callers treat null as "not run yet".
        return _executedStoredProcesses.get(storedProcessKey);
    }

    @Override
    public String toString() {
        return "UserSessionConnectionDecorator[" + _component + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
