/*
 * Creates the SAS SQL components that SQLSASComposite assembles into one query. Most factory
 * methods give the new component this factory, so its own prepareSQL can call getSQLFactory and
 * build nested parts from the same dialect: SQLSASColumn and SQLSASOrderBy get their expression
 * writers that way, and SQLSASOrderBy gets its SQLSASOrder items too. The filter examiner and the
 * data selection processor are returned without a factory. For the composite, temporary table
 * column and sub-select, the data selection is set here, before prepareSQL needs it.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;

/**
 * Creates the components of SAS SQL (PROC SQL) queries.
 */
public class SQLSASFactory implements SQLFactoryInterface
{
    /**
     * Creates a SAS SQL factory.
     */
    public SQLSASFactory()
    {
    }

    /**
     * {@inheritDoc}
     */
    public SQLExpressionAbstract createSQLExpression()
    {
        SQLSASExpression expression = new SQLSASExpression();
        // The column, WHERE and ORDER BY writers take this writer and first share their context
        // with it, so the factory set here is what its generate methods see.
        expression.setSQLFactory(this);
        return expression;
    }

    /**
     * {@inheritDoc}
     */
    public SQLColumnAbstract createSQLColumn(DataItem item)
    {
        SQLSASColumn column = new SQLSASColumn(item);
        column.setSQLFactory(this);
        return column;
    }

    /**
     * Creates the select list.
     *
     * @return a new select list.
     */
    public SQLSASSelect createSQLSelect()
    {
        // SQLSASComposite._generateSelect calls this only when its factory is an SQLSASFactory;
        // otherwise it builds a bare SQLSASSelect.
        SQLSASSelect select = new SQLSASSelect();
        select.setSQLFactory(this);
        return select;
    }

    /**
     * {@inheritDoc}
     */
    public SQLFromAbstract createSQLFrom()
    {
        SQLSASFrom from = new SQLSASFrom();
        from.setSQLFactory(this);
        return from;
    }

    /**
     * {@inheritDoc}
     */
    public SQLWhereAbstract createSQLWhere()
    {
        SQLSASWhere where = new SQLSASWhere();
        where.setSQLFactory(this);
        return where;
    }

    /**
     * {@inheritDoc}
     */
    public SQLWhereAbstract createSQLHaving()
    {
        SQLSASHaving having = new SQLSASHaving();
        having.setSQLFactory(this);
        return having;
    }

    /**
     * {@inheritDoc}
     */
    public SQLComponentAbstract createSQLGroupBy()
    {
        SQLSASGroupBy groupBy = new SQLSASGroupBy();
        groupBy.setSQLFactory(this);
        return groupBy;
    }

    /**
     * {@inheritDoc}
     */
    public SQLOrderByAbstract createSQLOrderBy()
    {
        SQLSASOrderBy orderBy = new SQLSASOrderBy();
        orderBy.setSQLFactory(this);
        return orderBy;
    }

    /**
     * {@inheritDoc}
     */
    public SQLOrderAbstract createSQLOrder(DataItemActionType sortDirection)
    {
        // sortDirection may be null; SQLOrderAbstract.isDescending then returns false, so the item
        // is written in ascending order.
        SQLSASOrder order = new SQLSASOrder(sortDirection);
        order.setSQLFactory(this);
        return order;
    }

    /**
     * {@inheritDoc}
     */
    public SQLFilterExaminerAbstract createSQLFilterExaminer()
    {
        // The caller must call setDataSelection before examineFilters, as
        // SQLSASComposite.prepareSQL does.
        return new SQLSASFilterExaminer();
    }

    /**
     * {@inheritDoc}
     */
    public SQLComponentAbstract createSQLComposite(DataSelection dataSelection)
    {
        // Built for each member of a set operation; the caller sets the shared processor before
        // prepareSQL, which throws without a data selection.
        SQLSASComposite composite = new SQLSASComposite();
        composite.setDataSelection(dataSelection);
        composite.setSQLFactory(this);
        return composite;
    }

    /**
     * {@inheritDoc}
     */
    public SQLComponentAbstract createTempTableSASColumn(DataSelection dataSelection)
    {
        // The data selection goes in through both the constructor and setDataSelection.
        SQLSASTempTableColumn column = new SQLSASTempTableColumn(dataSelection);
        column.setSQLFactory(this);
        column.setDataSelection(dataSelection);
        return column;
    }

    /**
     * {@inheritDoc}
     */
    public SQLComponentAbstract createSubSelectSASColumn(DataSelection dataSelection)
    {
        SQLSASSubSelect subSelect = new SQLSASSubSelect(dataSelection);
        subSelect.setSQLFactory(this);
        subSelect.setDataSelection(dataSelection);
        return subSelect;
    }

    /**
     * {@inheritDoc}
     */
    public DataSelectionProcessorAbstract newDataSelectionProcessor(DataSelection dataSelection)
    {
        // SQLSASComposite.prepareSQL calls this only when no processor was set; its
        // isSortInPostProcess then decides whether ORDER BY is delayed.
        return new RelationalDataSelectionProcessor(dataSelection);
    }
}
