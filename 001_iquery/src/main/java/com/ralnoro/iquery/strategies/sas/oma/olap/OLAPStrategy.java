package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;

/**
 * The strategy of queries on cubes: the MDX generation writes the statement of the query and the
 * instruction that runs it on the OLAP server; the results are multidimensional.
 */
public class OLAPStrategy extends AbstractStrategy
{
    /**
     * Creates the strategy.
     *
     * @throws DataRetrievalException if the metadata service cannot be loaded.
     */
    public OLAPStrategy() throws DataRetrievalException
    {
        super();
    }

    /**
     * Generates the MDX instruction of a data selection, with the locale and stored process names
     * of this strategy.
     */
    @Override
    public ExecutionInstructionInterface createInstructions(DataSelection dataSelection, EntityInterface entity)
        throws IQueryServicesException
    {
        // A new generation object is made for each call, so the locale and stored process names
        // set here apply to this query only.
        MDXGeneration generation = new MDXGeneration();
        generation.setComputationalLocale(getComputationalLocale());
        generation.setStpNames(getStpNames());
        // A null data selection has no ID to reuse, so a generated unique ID names the
        // instruction; the null selection is still passed to the generator.
        String id = (dataSelection == null) ? _generateUniqueID() : dataSelection.getID();
        return generation.generateInstructions(dataSelection, id);
    }

    /**
     * The results of a cube query are multidimensional.
     */
    @Override
    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
        throws IntelligentQueryException
    {
        // The answer does not depend on the query or the retrieval policy: every cube query gives
        // a multidimensional result.
        return "MultiDimensional";
    }
}
