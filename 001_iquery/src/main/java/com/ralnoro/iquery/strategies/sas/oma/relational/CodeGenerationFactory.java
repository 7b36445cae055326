package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.SummaryROLAPGeneration;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Picks the code generator of a data selection: MDX for a cube, summary ROLAP code for relational
 * data with items on the row axis, SQL and SAS steps for other relational data. A generator class
 * can also be named explicitly.
 */
public class CodeGenerationFactory
{
    private static final Logger _logger = Logger.getLogger(CodeGenerationFactory.class);

    /**
     * Creates the factory.
     */
    public CodeGenerationFactory()
    {
    }

    /**
     * Picks the generator of a data selection.
     *
     * @param dataSelection the data selection.
     * @param generatorClassName the class of the generator to use, or null to decide from the data.
     * @return a new generator.
     * @throws GenerationException if no generator fits or it cannot be created.
     */
    public CodeGenerationInterface selectCodeGenerator(DataSelection dataSelection, String generatorClassName)
        throws GenerationException
    {
        // An explicit class name is used before anything else, so in this case a null data
        // selection is allowed.
        if (generatorClassName != null && generatorClassName.length() > 0)
        {
            return newGenerator(generatorClassName);
        }
        if (dataSelection == null)
        {
            throw new GenerationException("No data selection to generate code for");
        }
        StructureOfData structure = dataSelection.getInputStructure();
        // The order matters: a cube always goes to MDX even if it has row items, and the summary
        // ROLAP check is made only for relational data.
        if (structure != null && structure.isOLAP())
        {
            return new MDXGeneration();
        }
        if (isSummaryROLAP(dataSelection))
        {
            return new SummaryROLAPGeneration();
        }
        try
        {
            return new RelationalStrategy();
        }
        catch (DataRetrievalException e)
        {
            // The checked exception is wrapped with a null message, so its cause carries the
            // detail.
            throw new GenerationException(e, null);
        }
    }

    /**
     * Tells whether a relational data selection is answered by summary ROLAP: it has items on the
     * row axis.
     */
    private static boolean isSummaryROLAP(DataSelection dataSelection) throws GenerationException
    {
        try
        {
            // A null list and an empty list both mean no row items, so relational strategy is
            // used.
            List rows = dataSelection.getResultItems(Role.ROW);
            return rows != null && !rows.isEmpty();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
    }

    private static CodeGenerationInterface newGenerator(String className) throws GenerationException
    {
        try
        {
            // The class needs a no-argument constructor. A missing or inaccessible one throws a
            // ReflectiveOperationException, which is logged and wrapped below.
            Object generator = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!(generator instanceof CodeGenerationInterface))
            {
                // A class that is created but has the wrong type is rejected by name, without
                // logging.
                throw new GenerationException(className + " is not a code generator");
            }
            return (CodeGenerationInterface) generator;
        }
        catch (ReflectiveOperationException e)
        {
            _logger.error("Cannot create the code generator " + className, e);
            // The class name is given as the message, so the failing class shows in the error.
            throw new GenerationException(e, className);
        }
    }
}
