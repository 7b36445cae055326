package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;

/**
 * Turns a first or last periods time filter into MDX: the first n members of a level searching
 * forward (HEAD), the last n searching backward (TAIL).
 */
public class TimeFirstLastPeriodsFilter
{
    private TimeFirstLastPeriodsFilter()
    {
    }

    /**
     * Writes the set of a first or last periods step.
     *
     * @param step the step.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if the level or the periods cannot be read.
     */
    public static String getMDXExpression(DataItemTimeFirstLastPeriodsFilter step, BusinessModel model) throws GenerationException
    {
        // The level is read before the periods, so a missing level is reported first. Both
        // overloads follow the same steps.
        String level = TimeFilterMDXUtil.valueOf(step.getLevel(), step.getLevelName(), model);
        int periods = TimeFilterMDXUtil.periodsOf(step.getPeriods(), step.getnPeriods(), model);
        // With level "[Time].[Month]" and 3 periods, backward gives "TAIL([Time].[Month].MEMBERS,
        // 3)" and forward gives "HEAD([Time].[Month].MEMBERS, 3)".
        return TimeFilterMDXUtil.firstLastPeriods(level, periods, TimeFilterMDXUtil.isBackward(step.getSearchDirection()));
    }

    /**
     * Writes the set of a first or last periods filter expression.
     *
     * @param expression the filter expression.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if the level or the periods cannot be read.
     */
    public static String getMDXExpression(TimeFilterFirstLastPeriodsExpression expression, BusinessModel model) throws GenerationException
    {
        // Same steps as the step overload, reading the expression's getters instead.
        String level = TimeFilterMDXUtil.valueOf(expression.getLevel(), expression.getLevelName(), model);
        int periods = TimeFilterMDXUtil.periodsOf(expression.getPeriods(), expression.getnPeriods(), model);
        return TimeFilterMDXUtil.firstLastPeriods(level, periods, TimeFilterMDXUtil.isBackward(expression.getSearchDirection()));
    }
}
