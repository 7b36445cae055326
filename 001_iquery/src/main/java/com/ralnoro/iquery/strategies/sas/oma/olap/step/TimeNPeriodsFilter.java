package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;

import org.apache.log4j.Logger;

/**
 * Turns a n periods time filter step into MDX for the step manager, with the same set as the
 * olapv2 generation; prompts in the step cannot be answered here, since no model is given.
 */
public class TimeNPeriodsFilter
{
    private static final Logger _logger = Logger.getLogger(TimeNPeriodsFilter.class);

    private TimeNPeriodsFilter()
    {
    }

    /**
     * Writes the set of a n periods step.
     *
     * @param step the step.
     * @return the MDX set, or null when the step cannot be written (the error is logged).
     */
    public static String getMDXExpression(DataItemTimeNPeriodsFilter step)
    {
        try
        {
            // A null model is passed, so a prompt in the step cannot be answered and generation
            // fails.
            return com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter.getMDXExpression(step, null);
        }
        catch (GenerationException e)
        {
            _logger.error("Cannot write the MDX of the n periods filter " + step, e);
            // The failure is logged and null returned, not the current set, so callers must handle
            // a missing set.
            return null;
        }
    }
}
