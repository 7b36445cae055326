package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;

import java.util.List;

/**
 * Base of the SAS steps of summary ROLAP code, which know the categories and measures of the
 * query from its ROLAP builder information.
 */
public abstract class AbstractROLAPSASStatement extends AbstractSASStatement
{
    /**
     * The ROLAP builder information of the query.
     */
    protected final ROLAPBuilderInformation _rolapInfo;

    /**
     * Creates a step.
     *
     * @param dataSelection the data selection.
     * @param baseTableName the table the step reads.
     * @param rolapInfo the ROLAP builder information of the data selection.
     * @throws GenerationException if the data selection or the information is missing.
     */
    public AbstractROLAPSASStatement(DataSelection dataSelection, String baseTableName, ROLAPBuilderInformation rolapInfo)
        throws GenerationException
    {
        super(dataSelection, baseTableName);
        // A missing rolapInfo is refused here, so the getters below never meet a null _rolapInfo.
        if (rolapInfo == null)
        {
            throw new GenerationException("A ROLAP statement needs the ROLAP builder information");
        }
        _rolapInfo = rolapInfo;
    }

    /**
     * Gets the category items of the query, across axes.
     *
     * @return the categories.
     */
    protected List<DataItem> getCategoryItems()
    {
        return _rolapInfo.getCategoryItems();
    }

    /**
     * Gets the measure items of the query, referenced inactive measures last.
     *
     * @return the measures.
     */
    protected List<DataItem> getMeasureItems()
    {
        return _rolapInfo.getMeasureItems();
    }
}
