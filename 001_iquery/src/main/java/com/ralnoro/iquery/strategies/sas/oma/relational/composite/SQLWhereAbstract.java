package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A WHERE (or HAVING) clause made of filters. Each filter is written by the expression writer of
 * the factory and the filters are joined by AND; a WHERE clause also takes the join conditions
 * that the join generator moved out of the FROM clause.
 */
public abstract class SQLWhereAbstract extends SQLComponentAbstract
{
    /**
     * The filters of the clause: FilterItem or ExpressionInterface objects.
     */
    protected List _filterList = new ArrayList();

    /**
     * The code worked out by prepareSQL; empty when the clause has no condition.
     */
    protected String _whereSQL = "";

    /**
     * Sets the filters of the clause.
     *
     * @param filterList FilterItem or ExpressionInterface objects; null means none.
     */
    public void setFilterList(List filterList)
    {
        // Null becomes an empty list so prepareSQL needs no null check. A given list is kept, not
        // copied, so later changes by the caller show up here.
        _filterList = (filterList == null) ? new ArrayList() : filterList;
    }

    /**
     * Gets the filters of the clause.
     *
     * @return the filters, never null.
     */
    public List getFilterList()
    {
        return _filterList;
    }

    /**
     * @return the keyword that starts the clause, such as "where".
     */
    protected abstract String getKeyword();

    /**
     * @return true when the join conditions moved out of the FROM clause belong in this clause.
     */
    protected abstract boolean includesJoinConditions();

    /**
     * Writes one filter expression.
     *
     * @param expressionWriter the expression writer.
     * @param expression the filter expression.
     * @return the condition.
     * @throws GenerationException if the expression cannot be written.
     */
    protected String generateCondition(SQLExpressionAbstract expressionWriter, ExpressionInterface expression)
        throws GenerationException
    {
        // a condition cannot refer to select aliases, so items are written in full (3)
        return expressionWriter.generateExpressionSQL(expression, 3, null);
    }

    /**
     * Works out the clause from the filters and, for a WHERE clause, the moved join conditions.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        List<String> conditions = new ArrayList<String>();
        if (!_filterList.isEmpty())
        {
            SQLExpressionAbstract expressionWriter = getSQLFactory().createSQLExpression();
            // The writer shares this clause's context, so conditions use the same correlation
            // names as the FROM clause.
            shareContextWith(expressionWriter);
            for (Iterator iter = _filterList.iterator(); iter.hasNext();)
            {
                Object filter = iter.next();
                // A FilterItem gives its expression. Any other element must be an
                // ExpressionInterface, or the cast throws ClassCastException.
                ExpressionInterface expression = (filter instanceof FilterItem)
                    ? ((FilterItem) filter).getExpression()
                    : (ExpressionInterface) filter;
                // A filter item with no expression adds no condition.
                if (expression != null)
                {
                    conditions.add(generateCondition(expressionWriter, expression));
                }
            }
        }
        // Skipped when no join generator was shared with this clause.
        if (includesJoinConditions() && m_joinGenerator != null)
        {
            String joinConditions = m_joinGenerator.getWhereJoinConditions();
            // Blank join conditions are dropped, so the clause never gets an empty AND term.
            if (joinConditions != null && joinConditions.trim().length() > 0)
            {
                conditions.add(joinConditions.trim());
            }
        }

        StringBuffer sql = new StringBuffer();
        // Conditions a and b give "\nwhere (a)\n  and (b)". A single condition is written bare, as
        // "\nwhere a". With none, the clause stays empty.
        for (int i = 0; i < conditions.size(); i++)
        {
            sql.append(i == 0 ? "\n" + getKeyword() + " " : "\n  and ");
            // each condition is parenthesised so an OR inside cannot bind to the AND between
            sql.append(conditions.size() > 1 ? "(" + conditions.get(i) + ")" : conditions.get(i));
        }
        _whereSQL = sql.toString();
    }

    @Override
    public String writeSQL()
    {
        return _whereSQL;
    }
}
