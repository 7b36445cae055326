package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Instruction that runs the code generated for a relational query on the workspace server:
 * it connects to the query's logical server (unless its context already has a connection),
 * runs the stored processes the query asks for, submits the code, and reads the rows of the result table through the workspace's JDBC
 * connection. The code and the result table name may hold a table name template, which is
 * replaced by the context's temporary table name.
 */
public class SASSubmitInstruction extends AbstractExecutionInstruction {

    private static final Logger _logger = Logger.getLogger(SASSubmitInstruction.class);

    private final LogicalServerInterface _logicalServer;
    private final DataSelection _dataSelection;
    private final String _submitText;
    private final String _resultTableName;
    private final String _tableNameTemplate;

    /**
     * Creates the instruction.
     *
     * @param logicalServer the workspace server to run on
     * @param dataSelection the query the code was generated for
     * @param submitText the code to submit; null or empty when there is nothing to submit
     * @param resultTableName the table whose rows are the result (<code>libref.table</code> or
     *            a WORK table); null when the code gives no rows
     * @param tableNameTemplate the placeholder of the temporary table name in the code and the
     *            result table name; null when there is none
     */
    public SASSubmitInstruction(LogicalServerInterface logicalServer, DataSelection dataSelection, String submitText,
            String resultTableName, String tableNameTemplate) {
        _logicalServer = logicalServer;
        _dataSelection = dataSelection;
        _submitText = submitText;
        _resultTableName = resultTableName;
        _tableNameTemplate = tableNameTemplate;
    }

    /**
     * Returns the logical server the instruction runs on.
     *
     * @return the logical server
     */
    public LogicalServerInterface getLogicalServer() {
        return _logicalServer;
    }

    /**
     * Returns the query the code was generated for.
     *
     * @return the data selection
     */
    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    /**
     * Returns the table whose rows are the result, with the template replaced by the context's
     * temporary table name.
     *
     * @return the result table name, or null when the code gives no rows
     */
    public String getResultTableName() {
        return resolve(_resultTableName);
    }

    /**
     * Returns the code submitted, with the template replaced by the context's temporary table
     * name.
     *
     * @return the code
     */
    @Override
    public String getText() {
        return (_submitText == null) ? "" : resolve(_submitText); //$NON-NLS-1$
    }

    /**
     * Returns the text unchanged when there is no context, no or an empty template, or no
     * temporary table name yet, so before execute sets the name the placeholder still shows.
     * Pattern.quote makes the template match literally; a "." in it matches only a dot.
     */
    private String resolve(String text) {
        ExecutionContext context = getExecutionContext();
        String tableName = (context == null) ? null : context.getTemporaryTableName();
        if (text == null || _tableNameTemplate == null || _tableNameTemplate.length() == 0 || tableName == null) {
            return text;
        }
        return GenerationUtil.replaceTableName(text, java.util.regex.Pattern.quote(_tableNameTemplate), tableName);
    }

    /**
     * Connects, submits the code and reads the result table into the context's result.
     *
     * @throws ExecutionException if the connection, the submit or the reading fails
     */
    @Override
    public void execute() throws ExecutionException {
        ExecutionContext context = getExecutionContext();
        if (context == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.execute.NoContext.txt")); //$NON-NLS-1$
        }
        RetrievalPolicy policy = context.getRetrievalPolicy();
        ConnectionInterface openedConnection = null;
        try {
            // The temporary table name must be set before getText and getResultTableName are
            // called, or the placeholders stay in the code. It is set once per context and kept
            // for later instructions in that context; the query is needed to reach the session's
            // recycler.
            if (context.getTemporaryTableName() == null && _dataSelection != null) {
                context.setTemporaryTableName(ConnectionRecycler.getInstance(_dataSelection.getSession()).getNewTemporaryTableName());
            }
            // openedConnection is non-null only when this call made the connection; a connection
            // already in the context is never closed or handed over here.
            if (context.getConnection() == null) {
                openedConnection = connect(context);
            }
            // A workspace already in the context is reused; otherwise it is narrowed from the
            // context's connection.
            if (context.getWorkspace() == null) {
                context.setWorkspace(IWorkspaceHelper.narrow(context.getConnection().getObject()));
            }

            // Stored processes run before the query's code, and their log is kept apart from the
            // running log.
            String storedProcessLog = runStoredProcesses(context);

            String code = getText();
            // Blank code is not submitted, but a result table is still read if one is named.
            if (code.trim().length() > 0) {
                new SASSubmitHandler().execute(IQSystemProperties.isSasSubmitAsync(), context, code, false);
            }

            String resultTable = getResultTableName();
            // With no result table, the context's result is left unset.
            if (resultTable != null) {
                TabularResultSet result = readResult(context, policy, resultTable);
                result.setSASLog(context.getRunningLog());
                result.setStoredProcessLog(storedProcessLog);
                // With a connection lifetime of 0, the connection this call opened goes to the
                // result, which then owns it; clearing the local keeps the finally block from
                // closing it.
                if (openedConnection != null && policy.getConnectionConfiguration().getConnectionLifetime() == 0) {
                    result.setServerConnection(openedConnection);
                    openedConnection = null;
                }
                context.setResult(result);
            }
        } catch (RemoteException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.execute.RemoteException.txt")); //$NON-NLS-1$
        } finally {
            // Runs on failure too: a connection opened here with lifetime 0 and not handed to a
            // result is closed. Connections with other lifetimes are never closed here.
            if (openedConnection != null && policy.getConnectionConfiguration().getConnectionLifetime() == 0) {
                openedConnection.close();
            }
        }
    }

    /**
     * Runs the stored processes the query's rules ask for, on the context's connection, before
     * the query's own code.
     *
     * @return their log, or null when none ran
     */
    private String runStoredProcesses(ExecutionContext context) throws ExecutionException {
        if (_dataSelection == null) {
            return null;
        }
        try {
            StoredProcessHandler handler = new StoredProcessHandler(_dataSelection);
            if (!handler.hasStoredProcess()) {
                return null;
            }
            handler.executeStoredProcesses(context);
            return handler.getLastLog();
        } catch (GenerationException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.execute.StoredProcessException.txt")); //$NON-NLS-1$
        }
    }

    private ConnectionInterface connect(ExecutionContext context) throws ExecutionException, RemoteException {
        if (_dataSelection == null || _logicalServer == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.execute.NoServer.txt")); //$NON-NLS-1$
        }
        Locale locale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
        try {
            ConnectionInterface connection = ConnectionRecycler.getInstance(_dataSelection.getSession()).getConnection(
                    _dataSelection, _logicalServer, context.getRetrievalPolicy(), locale);
            context.setConnection(connection);
            return connection;
        } catch (ConnectionFactoryException e) {
            if (e.getCause() instanceof ExecutionException) {
                throw (ExecutionException) e.getCause();
            }
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.execute.ConnectionFactoryException.txt")); //$NON-NLS-1$
        } catch (ServiceException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.execute.ServiceException.txt")); //$NON-NLS-1$
        }
    }

    private TabularResultSet readResult(ExecutionContext context, RetrievalPolicy policy, String resultTable) throws ExecutionException {
        boolean isDual = SubmitInstructionFactory.isDualResultSetEnabled(_dataSelection);
        boolean offline = policy.getOfflineResultSetConfiguration().isOfflineResultSetsEnabled();
        ExecutionOptions options = new ExecutionOptions();
        Connection sqlConnection = SASOperations.createConnection(context, options);
        try {
            Statement statement = SASOperations.createStatement(context, sqlConnection, options);
            ResultSet rows = SASOperations.createTable(context, statement, "select " + resultColumns() + " from " + resultTable); //$NON-NLS-1$
            TabularResultSet result;
            // Offline, the rows are copied into the cache, so the statement and JDBC connection
            // can be closed at once. Online, the result reads the live rows, so both stay open.
            if (offline) {
                CachedTabularResultSet cached = new CachedTabularResultSet(rows, policy);
                cached.setInstructions(Collections.singletonList(this));
                cached.initialise(rows, isDual);
                statement.close();
                sqlConnection.close();
                result = cached;
            } else {
                result = new TabularResultSet(rows);
            }
            // Without a query the context's own computational locale is used.
            Locale locale = (_dataSelection == null) ? context.getComputationalLocale()
                    : GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
            result.setComputationalLocale(locale);
            result.setStpNames(context.getStpNames());
            if (_logger.isDebugEnabled()) {
                _logger.debug("Read result table " + resultTable + " into " + result); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return result;
        } catch (SQLException e) {
            // No result owns the JDBC connection on failure, so it is closed here; closeQuietly
            // keeps a failing close from hiding the original error.
            closeQuietly(sqlConnection);
            String msg = IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.readResult.SQLException.txt"); //$NON-NLS-1$
            _logger.error(msg, e);
            ExecutionException e2 = new ExecutionException(e, msg);
            SASLogReader.prepException(e2, IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.readResult.SQLException.txt"), //$NON-NLS-1$
                    context, e.getLocalizedMessage());
            throw e2;
        } catch (GenerationException e) {
            closeQuietly(sqlConnection);
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.readResult.GenerationException.txt")); //$NON-NLS-1$
        } catch (ExecutionException e) {
            closeQuietly(sqlConnection);
            throw e;
        }
    }

    /**
     * The columns of the result: those of the query's output items, without the hidden items that
     * post processing keeps in the result table to sort on; all when the query has no output items.
     */
    private String resultColumns() {
        // A LinkedHashSet keeps the query's order and drops repeated IDs: items with IDs a, b, a
        // give "a, b".
        Set<String> columns = new LinkedHashSet<String>();
        for (SelectedItem selected : _dataSelection == null ? Collections.<SelectedItem>emptyList() : _dataSelection.getSelectedItems()) {
            if (Role.isOutputResultRole(_dataSelection, selected.getRole())) {
                columns.add(selected.getItem().getResultSetID());
            }
        }
        // With no output items every column is read, so the select stays valid.
        return columns.isEmpty() ? "*" : String.join(", ", columns); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A failing close is only logged, never thrown.
     */
    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            _logger.warn("Could not close the JDBC connection", e); //$NON-NLS-1$
        }
    }
}
