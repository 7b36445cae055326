package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ExecutionException;

import java.util.EventListener;

/**
 * Listens to operations on result sets, such as closing, that a
 * {@link ResultSetEventBroadcaster} reports.
 */
public interface ResultSetListener extends EventListener {

    /**
     * Called when an operation has occurred on a result set.
     *
     * @param evt the event describing the operation and the result set
     * @throws ExecutionException if the listener fails to handle the event
     */
    void notify(ResultSetEvent evt) throws ExecutionException;
}
