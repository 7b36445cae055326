package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RolapDataSelectionProcessor;

/**
 * Creates the SAS SQL components of the detail view of a summary ROLAP query: the view selects
 * detail values, which PROC SUMMARY aggregates afterwards.
 */
public class SQLSASROLAPViewFactory extends SQLSASFactory
{
    /**
     * The selection given at construction. It is not checked for null and is handed on to every
     * expression created.
     */
    private final DataSelection _dataSelection;

    /**
     * Creates the factory of the view of a data selection.
     *
     * @param dataSelection the data selection of the leaf items.
     */
    public SQLSASROLAPViewFactory(DataSelection dataSelection)
    {
        _dataSelection = dataSelection;
    }

    /**
     * Gets the data selection of the view.
     *
     * @return the data selection.
     */
    public DataSelection getDataSelection()
    {
        return _dataSelection;
    }

    /**
     * Expressions of this factory write one-argument aggregates as their bare argument. Each one
     * gets this factory and the view's selection.
     */
    @Override
    public SQLExpressionAbstract createSQLExpression()
    {
        SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
        expression.setSQLFactory(this);
        expression.setDataSelection(_dataSelection);
        return expression;
    }

    /**
     * The select is given only the factory, and it keeps every item with a role instead of the
     * inherited select list.
     */
    @Override
    public SQLSASSelect createSQLSelect()
    {
        SQLSASROLAPSelect select = new SQLSASROLAPSelect();
        select.setSQLFactory(this);
        return select;
    }

    @Override
    public SQLWhereAbstract createSQLWhere()
    {
        SQLSASROLAPWhere where = new SQLSASROLAPWhere();
        where.setSQLFactory(this);
        return where;
    }

    /**
     * The processor is built for the selection passed in, which need not be the factory's own
     * selection.
     */
    @Override
    public DataSelectionProcessorAbstract newDataSelectionProcessor(DataSelection dataSelection)
    {
        return new RolapDataSelectionProcessor(dataSelection);
    }
}
