package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;

/**
 * Turns a navigation filter step into MDX for the step manager: the navigation function of the
 * step applied to its navigated member, as in the olapv2 generation, without the calculated
 * members a data selection may add.
 */
public class NavigationFilter
{
    private NavigationFilter()
    {
    }

    /**
     * Writes the set of a navigation step.
     *
     * @param currentMDXExpression the set so far, kept for an unknown navigation type.
     * @param step the step.
     * @return the MDX set.
     */
    public static String getMDXExpression(String currentMDXExpression, DataItemNavigationFilter step)
    {
        // Both extra arguments are null, so the olapv2 generation writes the set without data
        // selection members; an unknown navigation type gives back the current set.
        return com.ralnoro.iquery.strategies.sas.oma.olapv2.step.NavigationFilter.getMDXExpression(currentMDXExpression, step, null, null);
    }
}
