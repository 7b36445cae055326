package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The query of a data selection in SAS SQL, kept as a list of components written one after the
 * other: select list, FROM, WHERE, GROUP BY, HAVING and ORDER BY; for a set operation, the queries
 * of its members joined by the set operator. Subclasses add statements
 * around the query (PROC SQL, CREATE TABLE, post processing steps) to the same list.
 */
public class SQLSASComposite extends SQLComponentAbstract
{
    private static final Logger _logger = Logger.getLogger(SQLSASComposite.class);

    /**
     * The components written by this composite, in order.
     */
    private final List<SQLComponentAbstract> _compositeList = new ArrayList<SQLComponentAbstract>();

    /**
     * The examiner that split the filters of the data selection; set by prepareSQL.
     */
    protected SQLFilterExaminerAbstract _sqlFilterExaminer;

    /**
     * The select list; set by prepareSQL.
     */
    private SQLSASSelect _select;

    /**
     * Gets the list of components written by this composite; callers may add to it.
     *
     * @return the components.
     */
    public List<SQLComponentAbstract> getCompositeList()
    {
        // Returns the list itself, not a copy. Callers add statements around the query to it, and
        // writeSQL writes whatever it holds.
        return _compositeList;
    }

    /**
     * Adds a component at the end of the composite.
     *
     * @param component the component, already prepared.
     */
    public void addComponent(SQLComponentAbstract component)
    {
        // Components are written in the order they are added. This method does not prepare them.
        _compositeList.add(component);
    }

    /**
     * Gets the select columns of the query.
     *
     * @return the columns worked out by prepareSQL, empty before.
     */
    public List<SQLColumnAbstract> getSQLColumns()
    {
        // A new empty list before prepareSQL, and also for a set operation, because that path
        // never builds a select list.
        return (_select == null) ? new ArrayList<SQLColumnAbstract>() : _select.getSQLColumns();
    }

    /**
     * Gets the factory, a SAS SQL factory when none was set.
     *
     * @return the factory.
     */
    protected SQLFactoryInterface getFactory()
    {
        SQLFactoryInterface factory = getSQLFactory();
        // When no factory was set, a SAS SQL factory is created and stored, so later calls return
        // the same instance.
        if (factory == null)
        {
            factory = new SQLSASFactory();
            setSQLFactory(factory);
        }
        return factory;
    }

    /**
     * Builds the select list.
     *
     * @return the prepared select list.
     * @throws GenerationException if the columns cannot be written.
     */
    protected SQLComponentAbstract _generateSelect() throws GenerationException
    {
        SQLFactoryInterface factory = getFactory();
        // Only an SQLSASFactory creates select lists. With any other factory, a plain SQLSASSelect
        // is made instead.
        SQLSASSelect select = (factory instanceof SQLSASFactory) ? ((SQLSASFactory) factory).createSQLSelect() : new SQLSASSelect();
        shareContextWith(select);
        select.prepareSQL();
        // Kept so that getSQLColumns can return the columns.
        _select = select;
        return select;
    }

    /**
     * Builds the ORDER BY clause. The sort is delayed when the processor sorts in post processing.
     *
     * @return the prepared ORDER BY clause, an SQLOrderByAbstract.
     * @throws GenerationException if the sort items cannot be written.
     */
    protected SQLComponentAbstract _generateOrderBy() throws GenerationException
    {
        SQLOrderByAbstract orderBy = getFactory().createSQLOrderBy();
        shareContextWith(orderBy);
        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        // The sort is left to post processing only when a relational processor asks for it. Any
        // other processor gets the ORDER BY written here.
        if (dsp instanceof RelationalDataSelectionProcessor
            && ((RelationalDataSelectionProcessor) dsp).isSortInPostProcess())
        {
            // Must be set before prepareSQL, which reads the flag and then writes nothing.
            orderBy.setDelayedSort(true);
        }
        orderBy.prepareSQL();
        return orderBy;
    }

    /**
     * Adds the query of the data selection to the composite.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        if (_dataSelection == null)
        {
            throw new GenerationException("No data selection to generate SQL for");
        }
        // A processor is created only when none was given. Set-operation members receive this one,
        // so they see the same temporary tables.
        if (getDataSelectionProcessor() == null)
        {
            setDataSelectionProcessor(getFactory().newDataSelectionProcessor(_dataSelection));
        }
        SQLFactoryInterface factory = getFactory();
        if (_dataSelection instanceof SetOperationDataSelection)
        {
            // A set operation adds only its members' queries, with no filters, FROM or ORDER BY of
            // its own.
            prepareSetOperation((SetOperationDataSelection) _dataSelection, factory);
            return;
        }

        // Filters are split before any clause is built, because WHERE and HAVING each take one
        // part.
        _sqlFilterExaminer = factory.createSQLFilterExaminer();
        _sqlFilterExaminer.setDataSelection(_dataSelection);
        _sqlFilterExaminer.examineFilters();

        // the FROM clause names the tables, so it is prepared first and shared with the others
        SQLFromAbstract from = factory.createSQLFrom();
        shareContextWith(from);
        from.prepareSQL();
        setJoinGenerator(from.getJoinGenerator());

        // Built after the FROM clause so its columns use the join generator set just above.
        SQLComponentAbstract select = _generateSelect();

        SQLWhereAbstract where = factory.createSQLWhere();
        shareContextWith(where);
        where.setFilterList(_sqlFilterExaminer.getWhereFilters());
        where.prepareSQL();

        SQLComponentAbstract groupBy = factory.createSQLGroupBy();
        shareContextWith(groupBy);
        groupBy.prepareSQL();

        // The HAVING clause gets the filters the examiner found to use aggregated values.
        SQLWhereAbstract having = factory.createSQLHaving();
        shareContextWith(having);
        having.setFilterList(_sqlFilterExaminer.getHavingFilters());
        having.prepareSQL();

        SQLComponentAbstract orderBy = _generateOrderBy();

        // Clauses are prepared in dependency order but added in SQL order, so writeSQL gives
        // select, from, where, group by, having, order by.
        _compositeList.add(select);
        _compositeList.add(from);
        _compositeList.add(where);
        _compositeList.add(groupBy);
        _compositeList.add(having);
        _compositeList.add(orderBy);

        // The guard avoids building the message when debug logging is off.
        if (_logger.isDebugEnabled())
        {
            _logger.debug("prepared SQL for " + _dataSelection.getLabel());
        }
    }

    /**
     * Adds the queries of the members of a set operation, joined by the set operator; a member
     * already written to a temporary table is read from it.
     */
    private void prepareSetOperation(SetOperationDataSelection setOperation, SQLFactoryInterface factory)
        throws GenerationException
    {
        SetOperationType type = setOperation.getSetOperation();
        // A null type means union. Otherwise the persistent form is lower-cased and its
        // underscores become spaces, so a form such as UNION_ALL would give "union all".
        String operator = (type == null) ? "union" : type.getPersistentForm().replace('_', ' ').toLowerCase();
        for (Object member : setOperation.getDataSelections())
        {
            // The operator is written only when the list already holds something, so members end
            // up separated by it.
            if (!_compositeList.isEmpty())
            {
                SQLStatementFactory.addText(_compositeList, "\n" + operator + "\n");
            }
            DataSelection memberQuery = (DataSelection) member;
            // Not null here, because prepareSQL sets a processor before calling this method.
            DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
            // A member already written to a temporary table is read back rather than generated
            // again.
            if (dsp.isTempTable(memberQuery))
            {
                // the member was written to its temporary table before
                SQLStatementFactory.addText(_compositeList, "select * from " + dsp.getTempTableName(memberQuery));
                continue;
            }
            SQLComponentAbstract query = factory.createSQLComposite(memberQuery);
            // The member shares this processor, so its temporary tables and settings match the
            // parent's.
            query.setDataSelectionProcessor(dsp);
            query.prepareSQL();
            _compositeList.add(query);
        }
    }

    @Override
    public String writeSQL()
    {
        return writeCompositeList(_compositeList);
    }
}
