package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;

/**
 * Turns a time range filter into MDX: the members from a start member to an end member.
 */
public class TimeRangeFilter
{
    private TimeRangeFilter()
    {
    }

    /**
     * Writes the set of a time range step.
     *
     * @param step the step.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if a member cannot be read.
     */
    public static String getMDXExpression(DataItemTimeRangeFilter step, BusinessModel model) throws GenerationException
    {
        // Each end falls back to its own date member text. A blank end throws even when the other
        // end is set.
        String start = TimeFilterMDXUtil.valueOf(step.getStartMember(), step.getStartDateMember(), model);
        String end = TimeFilterMDXUtil.valueOf(step.getEndMember(), step.getEndDateMember(), model);
        // Start and end are written in the order resolved, start first.
        return TimeFilterMDXUtil.range(start, end);
    }

    /**
     * Writes the set of a time range filter expression.
     *
     * @param expression the filter expression.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if a member cannot be read.
     */
    public static String getMDXExpression(TimeRangeFilterExpression expression, BusinessModel model) throws GenerationException
    {
        // Same steps as the step overload, reading the expression's getters.
        String start = TimeFilterMDXUtil.valueOf(expression.getStartMember(), expression.getStartDateMember(), model);
        String end = TimeFilterMDXUtil.valueOf(expression.getEndMember(), expression.getEndDateMember(), model);
        return TimeFilterMDXUtil.range(start, end);
    }
}
