package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;

/**
 * Writes the whole query of a data selection in parentheses, to be used in-line as a sub-select.
 */
public class SQLSASSubSelect extends SQLComponentAbstract
{
    private final DataSelection _subquery;
    private String _subSelectSQL = "";

    /**
     * Creates the sub-select of a data selection.
     *
     * @param subquery the data selection of the sub-select.
     */
    public SQLSASSubSelect(DataSelection subquery)
    {
        _subquery = subquery;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        SQLFactoryInterface factory = getSQLFactory();
        // Without a factory a SAS factory is used, so the sub-select can still be written on its
        // own.
        if (factory == null)
        {
            factory = new SQLSASFactory();
        }
        SQLComponentAbstract query = factory.createSQLComposite(_subquery);
        query.setDataSelectionProcessor(getDataSelectionProcessor());
        query.prepareSQL();
        // Surrounding whitespace of the inner query is trimmed before it is wrapped, giving "(
        // select ... )".
        _subSelectSQL = "( " + query.writeSQL().trim() + " )";
    }

    @Override
    public String writeSQL()
    {
        return _subSelectSQL;
    }
}
