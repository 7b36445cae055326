package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * Creates the SAS SQL components of the non-visual totals query.
 */
public class NonVisualTotalsSQLFactory extends SQLSASFactory
{
    private final boolean _hasRankings;
    private final boolean _hasDetails;

    /**
     * Creates the factory.
     *
     * @param hasRankings whether the query ranks its rows.
     * @param hasDetails whether the query returns detail rows.
     */
    public NonVisualTotalsSQLFactory(boolean hasRankings, boolean hasDetails)
    {
        _hasRankings = hasRankings;
        _hasDetails = hasDetails;
    }

    /**
     * Creates the non-visual totals query of a data selection.
     */
    @Override
    public NonVisualTotalsComposite createSQLComposite(DataSelection dataSelection)
    {
        // The composite gets this factory, so every component it creates through getFactory() is
        // built here with the same flags.
        NonVisualTotalsComposite composite = new NonVisualTotalsComposite(_hasRankings, _hasDetails);
        composite.setDataSelection(dataSelection);
        composite.setSQLFactory(this);
        return composite;
    }
}
