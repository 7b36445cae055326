package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Writes the name of the temporary table that holds the results of a data selection.
 */
public class SQLSASTempTableColumn extends SQLComponentAbstract
{
    private final DataSelection _sourceSelection;
    private String _tableSQL = "";

    /**
     * Creates the reference to the results table of a data selection.
     *
     * @param sourceSelection the data selection whose results are read.
     */
    public SQLSASTempTableColumn(DataSelection sourceSelection)
    {
        _sourceSelection = sourceSelection;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        // The name is looked up when prepared, not when built, so writeSQL gives an empty string
        // until prepareSQL has run.
        _tableSQL = getDataSelectionProcessor().getTempTableName(_sourceSelection);
    }

    @Override
    public String writeSQL()
    {
        return _tableSQL;
    }
}
