package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataretrieval.ResultSetEvent;
import com.ralnoro.iquery.dataretrieval.ResultSetEventBroadcaster;
import com.ralnoro.iquery.dataretrieval.ResultSetListener;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.StpNames;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Base of the query results: keeps the date of the result, the computational locale and stored
 * process names of the query, the SAS and stored process logs, and the listeners to which
 * closing the result is reported.
 */
public abstract class AbstractResultSet implements ResultSetInterface, ResultSetEventBroadcaster, ResultSetUpdateInterface {

    private static final Logger _logger = Logger.getLogger(AbstractResultSet.class);

    /**
     * A copy-on-write list lets listeners add or remove themselves while events are fired.
     */
    private final List<ResultSetListener> _listeners = new CopyOnWriteArrayList<ResultSetListener>();

    /**
     * The date defaults to the creation time of the result.
     */
    private Date _resultSetDate = new Date();

    private Locale _computationalLocale;

    private StpNames _stpNames;

    private boolean _closed;

    private String _sasLog;

    private String _storedProcessLog;

    /**
     * Returns the date of the result: the time it was created unless another date was set.
     *
     * @return the date of the result
     */
    public Date getResultSetDate() {
        return _resultSetDate;
    }

    /**
     * Sets the date of the result, for example the date recorded with embedded data.
     *
     * @param resultSetDate the date; null keeps the current one
     */
    public void setResultSetDate(Date resultSetDate) {
        // A null date is ignored, so the date is never null.
        if (resultSetDate != null) {
            _resultSetDate = resultSetDate;
        }
    }

    /** {@inheritDoc} */
    public String getSASLog() {
        return _sasLog;
    }

    /**
     * Sets the SAS log of the code run to produce the result.
     *
     * @param sasLog the log
     */
    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
    }

    /** {@inheritDoc} */
    public String getStoredProcessLog() {
        return _storedProcessLog;
    }

    /**
     * Sets the log of the stored processes run for the query.
     *
     * @param storedProcessLog the log
     */
    public void setStoredProcessLog(String storedProcessLog) {
        _storedProcessLog = storedProcessLog;
    }

    /** {@inheritDoc} */
    public void setComputationalLocale(Locale computationalLocale) {
        _computationalLocale = computationalLocale;
    }

    /** {@inheritDoc} */
    public Locale getComputationalLocale() {
        return _computationalLocale;
    }

    /** {@inheritDoc} */
    public void setStpNames(StpNames stpNames) {
        _stpNames = stpNames;
    }

    /** {@inheritDoc} */
    public StpNames getStpNames() {
        return _stpNames;
    }

    /**
     * Checks the element that subclasses wrote their data into. Subclasses write first and call
     * this last.
     *
     * @param parentElement the element written into
     * @throws ExecutionException if there is no element to write into
     */
    public void write(Element parentElement) throws ExecutionException {
        // A null element fails with a localized message. Subclasses call this after writing their
        // own data.
        if (parentElement == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("AbstractResultSet.write.NoElement.txt")); //$NON-NLS-1$
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Wrote result set " + this + " into element " + parentElement.getTagName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** {@inheritDoc} */
    public void addResultSetListener(ResultSetListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told of an event once.
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /** {@inheritDoc} */
    public void removeResultSetListener(ResultSetListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Tells whether the result was closed.
     *
     * @return true once {@link #close()} has run
     */
    public boolean isClosed() {
        return _closed;
    }

    /**
     * Marks the result closed and reports it to the listeners. Subclasses release what they
     * hold and then call this.
     *
     * @throws ExecutionException if a listener fails
     */
    public void close() throws ExecutionException {
        // The result is marked closed before the listeners are told. A second close, including one
        // made by a listener, returns without firing again. A failing listener still leaves the
        // result closed.
        if (_closed) {
            return;
        }
        _closed = true;
        fireResultSetEvent(ResultSetEvent.EventType.CLOSE);
    }

    /**
     * Reports an operation on this result to every registered listener.
     *
     * @param eventType the operation
     * @throws ExecutionException the first failure of a listener, after all were told
     */
    protected void fireResultSetEvent(ResultSetEvent.EventType eventType) throws ExecutionException {
        // The result is both the source of the event and the result set it reports.
        ResultSetEvent event = new ResultSetEvent(this, eventType, this);
        ExecutionException failure = null;
        // The listeners are iterated over a snapshot, so changes made during notification take
        // effect from the next event on.
        for (ResultSetListener listener : new ArrayList<ResultSetListener>(_listeners)) {
            try {
                listener.notify(event);
            } catch (ExecutionException e) {
                _logger.error(e.getLocalizedMessage(), e);
                // Every listener is told even if an earlier one fails. Only the first failure is
                // rethrown; later ones are just logged.
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
