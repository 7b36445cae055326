package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Instruction that runs an MDX statement on the OLAP server of a query: it gets the query's
 * OLAP connection, makes a data set on the connection's session, runs the statement and leaves
 * the data set as a multidimensional result in the context.
 */
public class MDXInstruction extends AbstractExecutionInstruction {

    /** How data sets are made on the connection's sessions. */
    public static final String CONSTRUCTOR = "DEFAULT_CONSTRUCTOR_BEHAVIOR"; //$NON-NLS-1$

    private static final Logger _logger = Logger.getLogger(MDXInstruction.class);

    private final LogicalServerInterface _logicalServer;
    private final DataSelection _dataSelection;
    private final String _mdx;
    private final Integer _contextType;

    /**
     * Creates the instruction.
     *
     * @param logicalServer the OLAP server
     * @param dataSelection the query the statement was generated for
     * @param mdx the MDX statement
     * @param contextType the context type of the data set, or null for the default
     */
    public MDXInstruction(LogicalServerInterface logicalServer, DataSelection dataSelection, String mdx, Integer contextType) {
        _logicalServer = logicalServer;
        _dataSelection = dataSelection;
        _mdx = mdx;
        _contextType = contextType;
    }

    /**
     * Returns the MDX statement.
     *
     * @return the statement
     */
    @Override
    public String getText() {
        return _mdx;
    }

    /**
     * Runs the statement and leaves its data set as the context's result.
     *
     * @throws ExecutionException if the connection or the statement fails
     */
    @Override
    public void execute() throws ExecutionException {
        ExecutionContext context = getExecutionContext();
        // Without a context there is no retrieval policy to connect with and nowhere to put the
        // result, so stop before connecting.
        if (context == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("MDXInstruction.execute.NoContext.txt")); //$NON-NLS-1$
        }
        // The locale may be null; it is still used for the connection and the result, but only set
        // on the data set when not null.
        Locale locale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
        try {
            OLAPConnectionResource olapConnection = OLAPConnectionInfoUtil.getOLAPConnectionResource(_dataSelection, _logicalServer,
                    context.getRetrievalPolicy(), locale);
            // The connection goes on the context before the data set is made, so the context holds
            // it even when making the data set or running the statement throws.
            context.setConnection(olapConnection);
            IQOLAPDataSetInterface dataSet = olapConnection.createOLAPDataSet(_dataSelection, CONSTRUCTOR, olapConnection.getConnection());
            dataSet.setBusinessQuery(_dataSelection);
            if (_contextType != null) {
                dataSet.setContextType(_contextType.intValue());
            }
            if (locale != null) {
                dataSet.setLocale(locale);
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("Running MDX for " + getID() + ":\n" + _mdx); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The statement is logged before it runs, so a failing statement still shows in the
            // running log.
            context.appendRunningLog("/* MDX */ " + _mdx + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            dataSet.executeQuery(_mdx);
            // The result is only made and set once the statement has run; on failure the context's
            // result is left as it was.
            MultiDimResultSet result = new MultiDimResultSet(dataSet);
            result.setComputationalLocale(locale);
            result.setStpNames(context.getStpNames());
            context.setResult(result);
        } catch (GenerationException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("MDXInstruction.execute.GenerationException.txt")); //$NON-NLS-1$
        } catch (OLAPException e) {
            throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("MDXInstruction.execute.OLAPException.txt")); //$NON-NLS-1$
        }
    }
}
