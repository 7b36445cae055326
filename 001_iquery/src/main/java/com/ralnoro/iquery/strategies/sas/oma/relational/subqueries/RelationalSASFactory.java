package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalPostProcessComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;

/**
 * Creates the SAS SQL components of relational queries, and the post processed query of a data
 * selection: the PROC SQL step that writes its results to its temporary table followed by the
 * ranking, fraction of total, sorting, totalling and formatting steps the data selection asks for.
 */
public class RelationalSASFactory extends SQLSASFactory
{
    /**
     * Creates the factory.
     */
    public RelationalSASFactory()
    {
    }

    /**
     * Creates the post processed query of a data selection, prepared with a processor.
     *
     * @param dataSelection the data selection.
     * @param processor the processor of the whole generation.
     * @return the prepared composite.
     * @throws GenerationException if the query cannot be generated.
     */
    public RelationalPostProcessComposite createPostProcessComposite(DataSelection dataSelection,
        DataSelectionProcessorAbstract processor) throws GenerationException
    {
        // Each flag tells which post processing the data selection needs. The composite receives
        // them only through its constructor.
        boolean hasRankings = DataRetrievalUtil.isModelRanked(dataSelection);
        boolean hasFoTs = FractionOfTotalUtilImpl.checkGrandTotalComparisonItems(dataSelection);
        boolean hasSortsOnHiddenAggregates = RelationalSortingStep.isModelSortedByHiddenAggregates(dataSelection);
        boolean hasTotals = DataRetrievalUtil.isModelGrandTotal(dataSelection);
        boolean hasDetails = DataRetrievalUtil.isModelDetailed(dataSelection);
        RelationalPostProcessComposite composite = new RelationalPostProcessComposite(hasRankings, hasFoTs,
            hasSortsOnHiddenAggregates, hasTotals, hasDetails);
        // The data selection, processor and factory must all be set before prepareSQL, which
        // builds the code from them.
        composite.setDataSelection(dataSelection);
        composite.setDataSelectionProcessor(processor);
        composite.setSQLFactory(this);
        // The composite is returned already prepared.
        composite.prepareSQL();
        return composite;
    }

    /**
     * Creates a relational processor.
     */
    @Override
    public DataSelectionProcessorAbstract newDataSelectionProcessor(DataSelection dataSelection)
    {
        // Every call returns a new processor.
        return new RelationalDataSelectionProcessor(dataSelection);
    }
}
