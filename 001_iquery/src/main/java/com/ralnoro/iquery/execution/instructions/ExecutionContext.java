package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.services.connection.ConnectionInterface;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What an execution instruction runs with and leaves behind: the retrieval policy, the server
 * connection and workspace, the name of the temporary table its code writes, the computational
 * locale and stored process names, the SAS log read from the server (the last one and all of
 * them appended), and the result.
 */
public class ExecutionContext implements OverrideLocaleInterface, OverrideStpNamesInterface {

    private final RetrievalPolicy _retrievalPolicy;
    private ConnectionInterface _connection;
    private IWorkspace _workspace;
    private String _temporaryTableName;
    private Locale _computationalLocale;
    private StpNames _stpNames;
    /**
     * Starts empty rather than null, so getSASLog never returns null.
     */
    private String _sasLog = ""; //$NON-NLS-1$
    /**
     * Only grows; nothing here clears it, so a context reused for several runs keeps all of their
     * logs.
     */
    private final StringBuffer _runningLog = new StringBuffer();
    private ResultSetInterface _result;
    /**
     * Insertion-ordered. A second result under the same ID replaces the first but keeps the first
     * one's position.
     */
    private final Map<String, ResultSetInterface> _results = new LinkedHashMap<String, ResultSetInterface>();

    /**
     * Creates a context for the given retrieval policy.
     *
     * @param retrievalPolicy the policy; null gives a default (freshest) policy
     */
    public ExecutionContext(RetrievalPolicy retrievalPolicy) {
        // A null policy is replaced here, so getRetrievalPolicy never returns null.
        _retrievalPolicy = (retrievalPolicy == null) ? new RetrievalPolicy() : retrievalPolicy;
    }

    /**
     * Returns the retrieval policy.
     *
     * @return the policy
     */
    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    /**
     * Returns the connection to the server.
     *
     * @return the connection, or null when none is open yet
     */
    public ConnectionInterface getConnection() {
        return _connection;
    }

    /**
     * Sets the connection to the server.
     *
     * @param connection the connection
     */
    public void setConnection(ConnectionInterface connection) {
        _connection = connection;
    }

    /**
     * Returns the workspace that code is submitted to.
     *
     * @return the workspace, or null when none is set
     */
    public IWorkspace getWorkspace() {
        return _workspace;
    }

    /**
     * Sets the workspace that code is submitted to.
     *
     * @param workspace the workspace
     */
    public void setWorkspace(IWorkspace workspace) {
        _workspace = workspace;
    }

    /**
     * Returns the name of the temporary table the instructions' code writes.
     *
     * @return the table name, or null
     */
    public String getTemporaryTableName() {
        return _temporaryTableName;
    }

    /**
     * Sets the name of the temporary table the instructions' code writes.
     *
     * @param temporaryTableName the table name
     */
    public void setTemporaryTableName(String temporaryTableName) {
        _temporaryTableName = temporaryTableName;
    }

    /** {@inheritDoc} */
    public Locale getComputationalLocale() {
        return _computationalLocale;
    }

    /** {@inheritDoc} */
    public void setComputationalLocale(Locale overrideComputationalLocale) {
        _computationalLocale = overrideComputationalLocale;
    }

    /** {@inheritDoc} */
    public StpNames getStpNames() {
        return _stpNames;
    }

    /** {@inheritDoc} */
    public void setStpNames(StpNames stpNames) {
        _stpNames = stpNames;
    }

    /**
     * Returns the SAS log last read from the server.
     *
     * @return the log, empty when none was read
     */
    public String getSASLog() {
        return _sasLog;
    }

    /**
     * Sets the SAS log last read from the server; it is also appended to the running log.
     *
     * @param sasLog the log
     */
    public void setSASLog(String sasLog) {
        // Null becomes "". The log is appended each time, so setting the same log twice adds it to
        // the running log twice.
        _sasLog = (sasLog == null) ? "" : sasLog; //$NON-NLS-1$
        appendRunningLog(_sasLog);
    }

    /**
     * Appends text to the running log, the log of everything run in this context.
     *
     * @param text the text
     */
    public void appendRunningLog(String text) {
        if (text != null) {
            _runningLog.append(text);
        }
    }

    /**
     * Returns the log of everything run in this context.
     *
     * @return the running log
     */
    public String getRunningLog() {
        return _runningLog.toString();
    }

    /**
     * Returns the result last left in this context.
     *
     * @return the result, or null
     */
    public ResultSetInterface getResult() {
        return _result;
    }

    /**
     * Leaves a result in this context.
     *
     * @param result the result
     */
    public void setResult(ResultSetInterface result) {
        // Changes only the last result; results kept by ID stay as they are.
        _result = result;
    }

    /**
     * Keeps the result of an instruction under its ID and leaves it as the last result.
     *
     * @param id the ID of the instruction
     * @param result the result
     */
    public void setResult(String id, ResultSetInterface result) {
        // LinkedHashMap accepts a null key, so a null ID is kept like any other. The last result
        // changes in every case.
        _results.put(id, result);
        _result = result;
    }

    /**
     * Returns the result kept under an ID.
     *
     * @param id the ID of the instruction
     * @return the result, or null when none is kept
     */
    public ResultSetInterface getResult(String id) {
        return _results.get(id);
    }
}
