package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;

import org.apache.log4j.Logger;

/**
 * Turns a time range time filter step into MDX for the step manager, with the same set as the
 * olapv2 generation; prompts in the step cannot be answered here, since no model is given.
 */
public class TimeRangeFilter
{
    private static final Logger _logger = Logger.getLogger(TimeRangeFilter.class);

    private TimeRangeFilter()
    {
    }

    /**
     * Writes the set of a time range step.
     *
     * @param step the step.
     * @return the MDX set, or null when the step cannot be written (the error is logged).
     */
    public static String getMDXExpression(DataItemTimeRangeFilter step)
    {
        try
        {
            // A null model is passed, so a prompt in the step cannot be answered and generation
            // fails.
            return com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter.getMDXExpression(step, null);
        }
        catch (GenerationException e)
        {
            _logger.error("Cannot write the MDX of the time range filter " + step, e);
            // The failure is logged and null returned, not the current set, so callers must handle
            // a missing set.
            return null;
        }
    }
}
