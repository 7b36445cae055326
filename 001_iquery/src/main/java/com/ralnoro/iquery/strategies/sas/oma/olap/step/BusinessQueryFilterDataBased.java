package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * Turns a query data based filter into MDX for the step manager: the current set filtered on its
 * left operands (a tuple when there are several) compared with its first right operand, such as
 * FILTER({set}, [Measures].[Sales] &gt; 100).
 */
public class BusinessQueryFilterDataBased
{
    private BusinessQueryFilterDataBased()
    {
    }

    /**
     * Writes the set of a query data based filter.
     *
     * @param dataSelection the data selection whose prompt values answer prompts.
     * @param currentExpression the set filtered.
     * @param step the filter.
     * @return the MDX set.
     * @throws GenerationException if a side of the filter is empty or cannot be written.
     */
    public static String getMDXExpression(DataSelection dataSelection, String currentExpression, BusinessQueryDataBasedFilter step)
        throws GenerationException
    {
        List left = step.getLeftExpression();
        List right = step.getRightExpression();
        // Both sides are checked before any MDX is written, so an empty side fails with a message
        // instead of producing a malformed FILTER.
        if (left == null || left.isEmpty())
        {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoLeft.txt"));
        }
        if (right == null || right.isEmpty())
        {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoRight.txt"));
        }
        StringBuilder condition = new StringBuilder();
        // Several left operands form a tuple, such as ([Measures].[Sales], [Measures].[Cost]); a
        // single operand is written without parentheses.
        if (left.size() > 1)
        {
            condition.append("(");
        }
        for (int i = 0; i < left.size(); i++)
        {
            condition.append(i == 0 ? "" : ", ").append(OLAPStepMDXUtil.operand((ExpressionInterface) left.get(i), dataSelection));
        }
        if (left.size() > 1)
        {
            condition.append(")");
        }
        // Only the first right operand is used, and any others are ignored; the operator is
        // written as the step gives it.
        condition.append(' ').append(step.getOperator()).append(' ')
            .append(OLAPStepMDXUtil.operand((ExpressionInterface) right.get(0), dataSelection));
        // The braces make the current expression a set, for example FILTER({[Geo].Members},
        // [Measures].[Sales] > 100).
        return "FILTER({" + currentExpression + "}, " + condition + ")";
    }
}
