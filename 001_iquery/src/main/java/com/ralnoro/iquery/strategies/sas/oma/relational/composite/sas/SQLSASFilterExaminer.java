package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits filters for SAS SQL: a filter that uses an aggregated value (an aggregate data item, an
 * aggregate function or a fraction of total) is a HAVING filter, every other one a WHERE filter.
 */
public class SQLSASFilterExaminer extends SQLFilterExaminerAbstract
{
    /** Flags passed to getResources to reach every resource an expression refers to. */
    private static final int ALL_RESOURCES = 65535;

    @Override
    protected String examineFilter(ExpressionInterface expression) throws GenerationException
    {
        // Uses the examiner's data selection. The static form below lets callers classify a filter
        // without an examiner.
        return examineFilterExpression(_dataSelection, expression);
    }

    /**
     * Classifies a filter expression of a data selection.
     *
     * @param dataSelection the data selection the filter belongs to.
     * @param expression the filter expression.
     * @return "WHERE" or "HAVING".
     * @throws GenerationException if the expression cannot be examined.
     */
    public static String examineFilterExpression(DataSelection dataSelection, ExpressionInterface expression)
        throws GenerationException
    {
        // Each call starts a fresh visited list, so separate classifications share no state.
        return usesAggregate(expression, new ArrayList<Object>()) ? HAVING : WHERE;
    }

    /**
     * Tells whether an expression uses an aggregated value; visited guards against cycles.
     */
    private static boolean usesAggregate(ExpressionInterface expression, List<Object> visited)
    {
        // contains compares with equals. An expression met again counts as not aggregated, since
        // its first visit already decides the result.
        if (expression == null || visited.contains(expression))
        {
            return false;
        }
        visited.add(expression);
        // A fraction of total counts as aggregated, whatever its operands are.
        if (expression instanceof FractionOfTotalExpression)
        {
            return true;
        }
        if (expression instanceof DataItem)
        {
            DataItem item = (DataItem) expression;
            // An aggregate item settles it. Otherwise the item's own expression decides, so an
            // item built on an aggregated item is a HAVING filter too.
            if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE)
            {
                return true;
            }
            return usesAggregate(item.getExpression(), visited);
        }
        if (expression instanceof FunctionCall)
        {
            FunctionCall call = (FunctionCall) expression;
            Function function = call.getFunction();
            // An aggregate function settles it. Other functions count only when an argument or a
            // resource is aggregated.
            if (function != null && function.isInCategory(Category.CAT_AGGREGATE))
            {
                return true;
            }
            List<ExpressionInterface> arguments = call.getArguments();
            if (arguments != null)
            {
                for (ExpressionInterface argument : arguments)
                {
                    if (usesAggregate(argument, visited))
                    {
                        return true;
                    }
                }
            }
        }
        // Data items and function calls reached through the expression are also examined, so an
        // aggregate nested inside an operator is found.
        List resources = expression.getResources(DataItem.class, ALL_RESOURCES);
        if (resources != null)
        {
            for (Iterator iter = resources.iterator(); iter.hasNext();)
            {
                Object resource = iter.next();
                // The expression itself is skipped if it is listed among its own resources.
                if (resource != expression && resource instanceof ExpressionInterface
                    && usesAggregate((ExpressionInterface) resource, visited))
                {
                    return true;
                }
            }
        }
        List calls = expression.getResources(FunctionCall.class, ALL_RESOURCES);
        if (calls != null)
        {
            for (Iterator iter = calls.iterator(); iter.hasNext();)
            {
                Object resource = iter.next();
                if (resource != expression && resource instanceof ExpressionInterface
                    && usesAggregate((ExpressionInterface) resource, visited))
                {
                    return true;
                }
            }
        }
        // No aggregated value was found, so the filter goes to WHERE.
        return false;
    }
}
