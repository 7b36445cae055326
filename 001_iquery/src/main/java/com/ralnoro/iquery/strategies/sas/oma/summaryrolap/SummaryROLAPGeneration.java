/*
 * Turns a data selection into one execution block holding two instructions, a SAS submit and a
 * ROLAP builder. generateInstructions checks the selection and populates a processor. It derives
 * every temporary table name from one stem, then has the step classes append SQL components to a
 * shared list in a fixed order. It prefixes the written list with library allocations, an optional
 * option statement and independent expressions. The locale and stored-process names are only kept
 * and handed back through their interfaces; generateInstructions does not read them.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.SASSubmitInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalMetadataDataSource;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Generates the code of a summary ROLAP query: relational data shown on row and column axes. The
 * detail rows are extracted into a view, filtered on aggregated values when the query asks,
 * summarized at every total level by PROC SUMMARY, extended with the fractions of totals, and the
 * tuples of each axis are built and sorted, those of a ranked axis then cut to its top or bottom
 * n. The builder instruction then reads the summary and tuple tables into a multidimensional
 * result.
 */
public class SummaryROLAPGeneration implements CodeGenerationInterface, OverrideLocaleInterface, OverrideStpNamesInterface
{
    /**
     * Used only to log the generated code when debug logging is on.
     */
    private static final Logger _logger = Logger.getLogger(SummaryROLAPGeneration.class);

    private Locale _computationalLocale;
    private StpNames _stpNames;

    /**
     * Creates the generator.
     */
    public SummaryROLAPGeneration()
    {
    }

    /**
     * Generates the code of the query and the instruction that builds its result.
     */
    public ExecutionInstructionInterface generateInstructions(DataSelection dataSelection, String uniqueID)
        throws GenerationException
    {
        if (dataSelection == null)
        {
            throw new GenerationException("No data selection to generate code for");
        }
        // Validation runs before populate, so an invalid selection fails before any processor
        // work.
        DataSelectionValidationUtil.checkValid(dataSelection);

        RolapDataSelectionProcessor dsp = new RolapDataSelectionProcessor(dataSelection);
        // populate is called before any step or the metadata data source reads the processor.
        dsp.populate();
        ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);

        String template = DataSelectionProcessorAbstract.getTempTablePattern();
        // For a temporary libname L and pattern P, the tables are L.P_DETAIL, L.P_SUMTMP and
        // L.P_SUMMARY. The axis tables use the L.P_AXIS prefix and the other steps use L.P_. The
        // bare pattern also goes to both instructions.
        String stem = dsp.getTempLibname() + "." + template;
        String detailTable = stem + "_DETAIL";
        String tempSummaryTable = stem + "_SUMTMP";
        String summaryTable = stem + "_SUMMARY";
        // This two-slot array is handed to the axis, rank and builder steps, so all three see the
        // same tuple table names.
        String[] tupleTableNames = new String[2];

        List<SQLComponentAbstract> code = new ArrayList<SQLComponentAbstract>();
        try
        {
            // Components run in list order. The detail table is made before it is filtered and
            // aggregated, and the summary table exists before the fraction, axis and rank steps
            // read it. Only these first three steps have their MetadataException wrapped.
            DataExtractionStep.addCode(code, dsp, detailTable);
            AggregatedFilterStep.addCode(code, dsp, detailTable, stem + "_");
            AggregationSubStep.addCode(code, dsp, detailTable, tempSummaryTable, summaryTable);
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        FractionOfTotalStep.addCode(code, dsp, summaryTable, stem + "_");
        AxisBuildingAndSortingStep.addCode(code, dsp, summaryTable, stem + "_AXIS", tupleTableNames);
        RankStep.addCode(code, dsp, summaryTable, stem + "_", tupleTableNames);

        StringBuffer text = new StringBuffer();
        text.append("/* ").append(uniqueID.replace("*/", "* /")).append(" */\n");
        RelationalMetadataDataSource dataSource = new RelationalMetadataDataSource(dsp);
        try
        {
            dataSource.initializeData();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        for (String statement : dataSource.getLibraryAllocationStatements())
        {
            // A newline is added only when the statement lacks one, so statements never run
            // together.
            text.append(statement).append(statement.endsWith("\n") ? "" : "\n");
        }
        // The option precedes the independent expressions and the step code, so it is in force for
        // all of them.
        if (dsp.getUseValidVarNameAny())
        {
            text.append("options validvarname=any;\n");
        }
        text.append(dsp.getIndependentExpressionGenerator().generateCode());
        text.append(SQLComponentAbstract.writeCompositeList(code));
        if (_logger.isDebugEnabled())
        {
            _logger.debug("summary ROLAP code of " + uniqueID + ":\n" + text);
        }

        ExecutionBlock block = new ExecutionBlock();
        // The server may be null when no data source has a logical server.
        block.addInstruction(new SASSubmitInstruction(getLogicalServer(dsp, dataSelection), dataSelection, text.toString(), null, template));
        try
        {
            // The builder is added after the submit, so it reads the summary and tuple tables only
            // after the block has run the code that writes them.
            block.addInstruction(new ROLAPBuilderInstruction(summaryTable, tupleTableNames, template, dataSelection, rolapInfo));
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        catch (ExecutionException e)
        {
            throw new GenerationException(e, null);
        }
        block.setID(uniqueID);
        return block;
    }

    /**
     * Gets the workspace server of the data: the logical server of the first data source that has
     * a server.
     */
    private static LogicalServerInterface getLogicalServer(DataSelectionProcessorAbstract dsp, DataSelection dataSelection)
        throws GenerationException
    {
        try
        {
            // The first effective data source whose server has a logical server interface wins;
            // sources without a server are skipped.
            for (DataSource dataSource : dsp.getEffectiveDataSources(dataSelection))
            {
                SoftwareServer server = dataSource.getServer();
                if (server != null && server.getLogicalServerInterface() != null)
                {
                    return server.getLogicalServerInterface();
                }
            }
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("RelationalStrategy.getLogicalServer.MetadataException.txt"));
        }
        // Reached when the list is empty or no source has a logical server.
        return null;
    }

    /** {@inheritDoc} */
    public Locale getComputationalLocale()
    {
        return _computationalLocale;
    }

    /** {@inheritDoc} */
    public void setComputationalLocale(Locale overrideComputationalLocale)
    {
        _computationalLocale = overrideComputationalLocale;
    }

    /** {@inheritDoc} */
    public StpNames getStpNames()
    {
        return _stpNames;
    }

    /** {@inheritDoc} */
    public void setStpNames(StpNames stpNames)
    {
        _stpNames = stpNames;
    }
}
