package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;

/**
 * Turns an n periods time filter into MDX: a date member and the n-1 periods before it
 * (backward) or after it (forward).
 */
public class TimeNPeriodsFilter
{
    private TimeNPeriodsFilter()
    {
    }

    /**
     * Writes the set of an n periods step.
     *
     * @param step the step.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if the member or the periods cannot be read.
     */
    public static String getMDXExpression(DataItemTimeNPeriodsFilter step, BusinessModel model) throws GenerationException
    {
        // The member is read before the periods, so a missing member is reported before bad
        // periods.
        String member = TimeFilterMDXUtil.valueOf(step.getMember(), step.getDateMember(), model);
        int periods = TimeFilterMDXUtil.periodsOf(step.getPeriods(), step.getnPeriods(), model);
        // The count includes the member itself: 3 periods backward is the member and the two
        // periods before it.
        return TimeFilterMDXUtil.nPeriods(member, periods, TimeFilterMDXUtil.isBackward(step.getSearchDirection()));
    }

    /**
     * Writes the set of an n periods filter expression.
     *
     * @param expression the filter expression.
     * @param model the model whose prompt values answer prompts, may be null.
     * @return the MDX set.
     * @throws GenerationException if the member or the periods cannot be read.
     */
    public static String getMDXExpression(TimeFilterNPeriodsExpression expression, BusinessModel model) throws GenerationException
    {
        // The expression's member comes from getDate, not getMember as on the step.
        String member = TimeFilterMDXUtil.valueOf(expression.getDate(), expression.getDateMember(), model);
        int periods = TimeFilterMDXUtil.periodsOf(expression.getPeriods(), expression.getnPeriods(), model);
        return TimeFilterMDXUtil.nPeriods(member, periods, TimeFilterMDXUtil.isBackward(expression.getSearchDirection()));
    }
}
