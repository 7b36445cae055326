package com.ralnoro.iquery.dataretrieval;

/**
 * Implemented by result sets that report operations on them (such as closing) to registered
 * {@link ResultSetListener}s.
 */
public interface ResultSetEventBroadcaster {

    /**
     * Registers a listener; a listener already registered is not added twice.
     *
     * @param listener the listener
     */
    void addResultSetListener(ResultSetListener listener);

    /**
     * Removes a listener; nothing happens if it is not registered.
     *
     * @param listener the listener
     */
    void removeResultSetListener(ResultSetListener listener);
}
