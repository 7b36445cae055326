package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASExpression;

import java.util.List;
import java.util.Map;

/**
 * The expression writer of summary ROLAP code. Aggregation is left to PROC SUMMARY, so a call of
 * an aggregate function on one argument is written as its argument: the detail values that PROC
 * SUMMARY aggregates.
 */
public class SQLSASROLAPExpression extends SQLSASExpression
{
    /**
     * Writes a function call, without the aggregate function when it has one argument.
     */
    @Override
    protected String extractStringFromExpression(FunctionCall call, Map exprValues) throws GenerationException, MetadataException
    {
        Function function = call.getFunction();
        List<ExpressionInterface> arguments = call.getArguments();
        // Only a call with exactly one argument is unwrapped. An aggregate over several arguments,
        // a call with no arguments list, or a call without a function goes to the superclass
        // unchanged.
        if (function != null && function.isInCategory(Category.CAT_AGGREGATE) && arguments != null && arguments.size() == 1)
        {
            return generateExpressionSQL(arguments.get(0), 3, exprValues);
        }
        return super.extractStringFromExpression(call, exprValues);
    }

    /**
     * No item is written with its aggregation: PROC SUMMARY applies it to the detail values.
     */
    @Override
    public boolean isAnalysisFunctionApplicable(DataItem item)
    {
        // Returning false for every item, whatever its aggregation, keeps all aggregation out of
        // the SQL of the view.
        return false;
    }
}
