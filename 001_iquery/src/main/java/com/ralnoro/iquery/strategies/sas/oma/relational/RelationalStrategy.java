/*
 * Turns a data selection into one SAS submit instruction. createInstructions sends selections with
 * row items to the summary ROLAP generator and everything else to generateInstructions.
 * generateInstructions validates the selection and runs generate, retrying once with a fresh
 * processor when threaded SQL is turned off mid-way. generate populates a
 * RelationalDataSelectionProcessor, which every component then reads for temporary table names,
 * languages and the independent expression generator. It prepares the components in execution
 * order (temporary sub-queries, create table set-up, main query, drops, create table finish) and
 * only then builds the program text around them.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.SASSubmitInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalPostProcessComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.CreateTablePostProcessingStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.CreateTablePreProcessingStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.DropTableStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalMetadataDataSource;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.SummaryROLAPGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The strategy of relational queries. A query with items on the row axis is answered by summary
 * ROLAP code; any other query by PROC SQL code: its sub-queries are written to temporary tables
 * first, then the query itself with its post processing steps (ranking, fractions of totals,
 * sorting, totals, formatting), and the temporary tables no longer needed are dropped. The code is
 * preceded by the LIBNAME statements of the libraries read and by the computation of the
 * expressions that depend on no row; it runs on the workspace server of the data and the rows of
 * the result table are the results.
 */
public class RelationalStrategy extends AbstractStrategy implements CodeGenerationInterface
{
    /**
     * Used for the retry notice and for logging each reason a selection is invalid.
     */
    private static final Logger _logger = Logger.getLogger(RelationalStrategy.class);

    /**
     * Creates the strategy.
     *
     * @throws DataRetrievalException if the metadata service cannot be loaded.
     */
    public RelationalStrategy() throws DataRetrievalException
    {
        super();
    }

    /**
     * Creates the instructions of a data selection.
     */
    @Override
    public ExecutionInstructionInterface createInstructions(DataSelection dataSelection, EntityInterface entity)
        throws IQueryServicesException
    {
        // A null selection still gets a generated ID here, but generateInstructions then rejects
        // it in checkValid with a GenerationException.
        String id = (dataSelection == null) ? _generateUniqueID() : dataSelection.getID();
        // The null check must come first because isSummaryROLAP dereferences the selection.
        if (dataSelection != null && isSummaryROLAP(dataSelection))
        {
            // A new generator is made on each call and is given this strategy's computational
            // locale and stored process names before generating.
            SummaryROLAPGeneration generation = new SummaryROLAPGeneration();
            generation.setComputationalLocale(getComputationalLocale());
            generation.setStpNames(getStpNames());
            return generation.generateInstructions(dataSelection, id);
        }
        return generateInstructions(dataSelection, id);
    }

    /**
     * Tells whether a data selection has items on the row axis, which makes it a summary ROLAP query.
     */
    private static boolean isSummaryROLAP(DataSelection dataSelection) throws GenerationException
    {
        // Create table selections always take the PROC SQL path, even when they have row items,
        // because this test runs before the row axis is read.
        if (dataSelection instanceof CreateTableDataSelection)
        {
            return false;
        }
        try
        {
            // A null or empty row list means a tabular query.
            List rows = dataSelection.getResultItems(Role.ROW);
            return rows != null && !rows.isEmpty();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
    }

    /**
     * Tells whether the results are a table or a multidimensional set.
     */
    @Override
    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
        throws IntelligentQueryException
    {
        try
        {
            // Any business query that is not a DataSelection is always reported as Tabular.
            if (businessQuery instanceof DataSelection && isSummaryROLAP((DataSelection) businessQuery))
            {
                return "MultiDimensional";
            }
        }
        catch (GenerationException e)
        {
            throw new IntelligentQueryException(e, null);
        }
        return "Tabular";
    }

    /**
     * Generates the PROC SQL code of a relational data selection. When threaded SQL turns out not
     * to be possible during the generation, the code is generated again without it.
     */
    public ExecutionInstructionInterface generateInstructions(DataSelection dataSelection, String uniqueID)
        throws GenerationException
    {
        // Validation runs before any processor is built, so an invalid or null selection never
        // reaches populate.
        checkValid(dataSelection);
        RelationalDataSelectionProcessor dsp = new RelationalDataSelectionProcessor(dataSelection);
        try
        {
            return generate(dsp, uniqueID);
        }
        catch (DataSelectionProcessorAbstract.TSSQLGenerationDisabledException e)
        {
            _logger.info("Generating " + uniqueID + " again without threaded SQL");
            // A new processor is built instead of reusing dsp, so that nothing recorded during the
            // abandoned pass carries over.
            dsp = new RelationalDataSelectionProcessor(dataSelection);
            // The language ID is set before generate calls populate, so the whole second pass uses
            // it; a second exception of this kind is not caught and propagates to the caller.
            dsp.setLanguageID(1);
            return generate(dsp, uniqueID);
        }
    }

    private static void checkValid(DataSelection dataSelection) throws GenerationException
    {
        if (dataSelection == null)
        {
            throw new GenerationException("No data selection to generate code for");
        }
        if (!dataSelection.isValid())
        {
            List<Reason> reasons = dataSelection.getReasonsNotValid();
            // Each reason is logged one per line at ERROR, and the same list is also attached to
            // the exception that follows.
            if (_logger.isEnabledFor(Level.ERROR))
            {
                for (Reason reason : reasons)
                {
                    _logger.error(reason.getReasonString());
                }
            }
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("SQLGeneration.checkValid.invalid.txt");
            throw new GenerationException(Reason.getMessageFormatter(baseMessage, reasons, false), reasons);
        }
    }

    private ExecutionInstructionInterface generate(RelationalDataSelectionProcessor dsp, String uniqueID)
        throws GenerationException
    {
        // populate must run before anything else, because every call below reads the processor's
        // results.
        dsp.populate();
        // The actual selection can be a create table wrapper around the main query; every query
        // component is generated for main.
        DataSelection actual = dsp.getActualDataSelection();
        DataSelection main = dsp.getDataSelection();
        CreateTableDataSelection createTable = (actual instanceof CreateTableDataSelection) ? (CreateTableDataSelection) actual : null;
        if (createTable != null)
        {
            // Main's results go straight to the created table instead of a temporary one.
            dsp.putTempTableName(main, getCreatedTableName(createTable));
        }

        RelationalSASFactory factory = new RelationalSASFactory();
        List<SQLComponentAbstract> code = new ArrayList<SQLComponentAbstract>();

        Collection subqueries = dsp.getAllSubqueries();
        for (Iterator iter = subqueries.iterator(); iter.hasNext();)
        {
            DataSelection subquery = (DataSelection) iter.next();
            // Skips null entries, the main query (written after the loop) and sub-queries that are
            // not written to a temporary table. The rest are written in the order getAllSubqueries
            // returns them.
            if (subquery == null || subquery.equals(main) || !dsp.isTempTable(subquery))
            {
                continue;
            }
            code.add(factory.createPostProcessComposite(subquery, dsp));
            // Each temporary sub-query is followed at once by the drop of the tables it read that
            // no later query needs.
            addDrop(code, dsp, subquery);
        }

        if (createTable != null)
        {
            SQLComponentAbstract pre = new CreateTablePreProcessingStatement();
            pre.setDataSelection(actual);
            pre.setDataSelectionProcessor(dsp);
            pre.prepareSQL();
            code.add(pre);
        }
        // Order matters: newQuery passes these positionally as rankings, fractions of totals,
        // sorts on hidden aggregates, totals and detailed model.
        boolean[] mainFlags = { dsp.hasRankings(), dsp.hasFoTs(), dsp.hasSortsOnHiddenAggregates(), dsp.hasTotals(),
            DataRetrievalUtil.isModelDetailed(main) };
        code.add(newQuery(dsp, factory, main, mainFlags));
        addDrop(code, dsp, main);
        if (createTable != null)
        {
            SQLComponentAbstract post = new CreateTablePostProcessingStatement();
            post.setDataSelection(actual);
            post.setDataSelectionProcessor(dsp);
            post.prepareSQL();
            code.add(post);
        }

        StringBuffer text = new StringBuffer();
        text.append("/* ").append(uniqueID.replace("*/", "* /")).append(" */\n");
        for (String statement : getLibraryStatements(dsp))
        {
            // A newline is added only when the statement lacks one, so each LIBNAME statement ends
            // up on its own line.
            text.append(statement).append(statement.endsWith("\n") ? "" : "\n");
        }
        if (dsp.getUseValidVarNameAny())
        {
            text.append("options validvarname=any;\n");
        }
        if (dsp.getUseValidMemNameExtend())
        {
            text.append("options validmemname=extend;\n");
        }
        // This runs only after every component's prepareSQL has been called, so any mapping made
        // while preparing is included in the DATA _NULL_ step ahead of the queries.
        text.append(dsp.getIndependentExpressionGenerator().generateCode());
        text.append(SQLComponentAbstract.writeCompositeList(code));

        // For a create table selection no result table is read back, because the rows went to the
        // created table. Otherwise the main query's temporary table holds the results.
        String resultTable = (createTable != null) ? null : dsp.getTempTableName(main);
        // The server may be null when no effective data source has a logical server.
        SASSubmitInstruction instruction = new SASSubmitInstruction(getLogicalServer(dsp, main), actual, text.toString(),
            resultTable, DataSelectionProcessorAbstract.getTempTablePattern());
        instruction.setID(uniqueID);
        return instruction;
    }

    private static SQLComponentAbstract newQuery(DataSelectionProcessorAbstract dsp, RelationalSASFactory factory, DataSelection query,
        boolean[] flags) throws GenerationException
    {
        RelationalPostProcessComposite composite = new RelationalPostProcessComposite(flags[0], flags[1], flags[2], flags[3], flags[4]);
        composite.setDataSelection(query);
        composite.setDataSelectionProcessor(dsp);
        composite.setSQLFactory(factory);
        composite.prepareSQL();
        return composite;
    }

    /**
     * Adds the dropping of the temporary tables a query read and no later query needs, in its own
     * PROC SQL step.
     */
    private static void addDrop(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsp, DataSelection query)
        throws GenerationException
    {
        DropTableStatement drop = new DropTableStatement();
        drop.setDataSelection(query);
        drop.setDataSelectionProcessor(dsp);
        drop.prepareSQL();
        // The PROC SQL start and end are added only when the drop writes non-blank text, so a
        // query with nothing to drop adds no empty step.
        if (drop.writeSQL().trim().length() > 0)
        {
            // The drop gets its own PROC SQL step, wrapped by the start and end the factory adds
            // around it.
            SQLStatementFactory.addStartProcSql(code, dsp, false, null);
            code.add(drop);
            SQLStatementFactory.addEndProcSql(code, dsp);
        }
    }

    /**
     * Gets the table a create table data selection makes: its name in its library, or in WORK when
     * it is temporary or has no SAS library.
     */
    private static String getCreatedTableName(CreateTableDataSelection createTable) throws GenerationException
    {
        // WORK is the default; for example a temporary table T1 gives "WORK.T1", and a permanent
        // one in a SAS library with libref SALES gives "SALES.T1".
        String library = "WORK";
        RelationalSchema schema = createTable.getRelationalSchemaForCreation();
        // Being temporary wins over the schema, and a schema that is not a SAS library also falls
        // back to WORK.
        if (!createTable.isTemporary() && schema instanceof SASLibrary)
        {
            try
            {
                library = ((SASLibrary) schema).getLibref();
            }
            catch (MetadataException e)
            {
                throw new GenerationException(e, null);
            }
        }
        return library + "." + createTable.getName();
    }

    private static List<String> getLibraryStatements(DataSelectionProcessorAbstract dsp) throws GenerationException
    {
        RelationalMetadataDataSource dataSource = new RelationalMetadataDataSource(dsp);
        try
        {
            // The data source must be initialized before it can list its LIBNAME statements.
            dataSource.initializeData();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        return dataSource.getLibraryAllocationStatements();
    }

    /**
     * Gets the workspace server of the data: the logical server of the first data source that has
     * a server.
     */
    private static LogicalServerInterface getLogicalServer(DataSelectionProcessorAbstract dsp, DataSelection query)
        throws GenerationException
    {
        try
        {
            // Data sources are tried in order, and the first one with both a server and a logical
            // server wins. Sources without them are skipped.
            for (DataSource dataSource : dsp.getEffectiveDataSources(query))
            {
                SoftwareServer server = dataSource.getServer();
                if (server != null)
                {
                    LogicalServerInterface logicalServer = server.getLogicalServerInterface();
                    if (logicalServer != null)
                    {
                        return logicalServer;
                    }
                }
            }
        }
        catch (MetadataException e)
        {
            // Metadata failures are rethrown with a localized message from the resource bundle.
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("RelationalStrategy.getLogicalServer.MetadataException.txt"));
        }
        return null;
    }
}
