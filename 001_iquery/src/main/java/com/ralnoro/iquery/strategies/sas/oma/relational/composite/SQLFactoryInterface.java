package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

/**
 * Creates the components of a SQL query for one SQL dialect. Components built by the same factory
 * write code that fits together: the expressions, the select columns, the FROM, WHERE, GROUP BY,
 * HAVING and ORDER BY clauses, and the sub-selects of a query.
 */
public interface SQLFactoryInterface
{
    /**
     * Creates the writer of expressions.
     *
     * @return a new expression writer.
     */
    SQLExpressionAbstract createSQLExpression();

    /**
     * Creates a select column for a data item.
     *
     * @param item the data item to select.
     * @return a new column.
     */
    SQLColumnAbstract createSQLColumn(DataItem item);

    /**
     * Creates the FROM clause.
     *
     * @return a new FROM clause.
     */
    SQLFromAbstract createSQLFrom();

    /**
     * Creates the WHERE clause.
     *
     * @return a new WHERE clause.
     */
    SQLWhereAbstract createSQLWhere();

    /**
     * Creates the HAVING clause.
     *
     * @return a new HAVING clause.
     */
    SQLWhereAbstract createSQLHaving();

    /**
     * Creates the GROUP BY clause.
     *
     * @return a new GROUP BY clause.
     */
    SQLComponentAbstract createSQLGroupBy();

    /**
     * Creates the ORDER BY clause.
     *
     * @return a new ORDER BY clause.
     */
    SQLOrderByAbstract createSQLOrderBy();

    /**
     * Creates the sort direction of one ORDER BY item.
     *
     * @param sortDirection the sort direction of the item.
     * @return a new sort direction.
     */
    SQLOrderAbstract createSQLOrder(DataItemActionType sortDirection);

    /**
     * Creates the examiner that splits filters into WHERE and HAVING filters.
     *
     * @return a new filter examiner.
     */
    SQLFilterExaminerAbstract createSQLFilterExaminer();

    /**
     * Creates the whole query of a data selection.
     *
     * @param dataSelection the data selection.
     * @return a new composite of the query.
     */
    SQLComponentAbstract createSQLComposite(DataSelection dataSelection);

    /**
     * Creates the reference to the temporary table that holds the results of a data selection.
     *
     * @param dataSelection the data selection whose results are read.
     * @return a new component writing the table name.
     */
    SQLComponentAbstract createTempTableSASColumn(DataSelection dataSelection);

    /**
     * Creates an in-line sub-select of a data selection.
     *
     * @param dataSelection the data selection of the sub-select.
     * @return a new component writing the parenthesised query.
     */
    SQLComponentAbstract createSubSelectSASColumn(DataSelection dataSelection);

    /**
     * Creates a data selection processor fitting this factory.
     *
     * @param dataSelection the data selection to process.
     * @return a new processor.
     */
    DataSelectionProcessorAbstract newDataSelectionProcessor(DataSelection dataSelection);
}
