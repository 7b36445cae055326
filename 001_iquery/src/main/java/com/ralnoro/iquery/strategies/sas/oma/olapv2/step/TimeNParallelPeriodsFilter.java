package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;

/**
 * Turns an n parallel periods time filter into MDX: a date member with the members at the same
 * place in the n periods of a level before it (backward) or after it (forward).
 */
public class TimeNParallelPeriodsFilter
{
    private TimeNParallelPeriodsFilter()
    {
    }

    /**
     * Writes the set of an n parallel periods step.
     *
     * @param step the step.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if the level, member or periods cannot be read.
     */
    public static String getMDXExpression(DataItemTimeNParallelPeriodsFilter step, BusinessModel model) throws GenerationException
    {
        String level = TimeFilterMDXUtil.valueOf(step.getLevel(), step.getLevelName(), model);
        // The step's member expression is getMember, falling back to the date member text.
        String member = TimeFilterMDXUtil.valueOf(step.getMember(), step.getDateMember(), model);
        int periods = TimeFilterMDXUtil.periodsOf(step.getPeriods(), step.getnPeriods(), model);
        // The set holds the member plus one per period. Backward with 2 periods gives three
        // members, oldest first.
        return TimeFilterMDXUtil.nParallelPeriods(level, member, periods, TimeFilterMDXUtil.isBackward(step.getSearchDirection()));
    }

    /**
     * Writes the set of an n parallel periods filter expression.
     *
     * @param expression the filter expression.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if the level, member or periods cannot be read.
     */
    public static String getMDXExpression(TimeFilterNParallelPeriodsExpression expression, BusinessModel model) throws GenerationException
    {
        String level = TimeFilterMDXUtil.valueOf(expression.getLevel(), expression.getLevelName(), model);
        // The expression's member comes from getDate, not getMember as on the step.
        String member = TimeFilterMDXUtil.valueOf(expression.getDate(), expression.getDateMember(), model);
        int periods = TimeFilterMDXUtil.periodsOf(expression.getPeriods(), expression.getnPeriods(), model);
        return TimeFilterMDXUtil.nParallelPeriods(level, member, periods, TimeFilterMDXUtil.isBackward(expression.getSearchDirection()));
    }
}
