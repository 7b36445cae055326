package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the effective filters of a data selection into the filters applied to the detail rows
 * (WHERE) and the filters applied to the aggregated rows (HAVING).
 */
public abstract class SQLFilterExaminerAbstract
{
    /** Classification of a filter applied to detail rows. */
    public static final String WHERE = "WHERE";

    /** Classification of a filter applied to aggregated rows. */
    public static final String HAVING = "HAVING";

    /**
     * The data selection whose filters are examined.
     */
    protected DataSelection _dataSelection;

    private final List<FilterItem> _whereFilters = new ArrayList<FilterItem>();
    private final List<FilterItem> _havingFilters = new ArrayList<FilterItem>();

    /**
     * Sets the data selection whose filters are examined.
     *
     * @param dataSelection the data selection.
     */
    public void setDataSelection(DataSelection dataSelection)
    {
        _dataSelection = dataSelection;
    }

    /**
     * Gets the data selection whose filters are examined.
     *
     * @return the data selection.
     */
    public DataSelection getDataSelection()
    {
        return _dataSelection;
    }

    /**
     * Classifies one filter expression.
     *
     * @param expression the filter expression.
     * @return WHERE or HAVING.
     * @throws GenerationException if the expression cannot be examined.
     */
    protected abstract String examineFilter(ExpressionInterface expression) throws GenerationException;

    /**
     * Examines the effective filters of the data selection; the lists are filled anew on each call.
     *
     * @throws GenerationException if no data selection is set or a filter cannot be examined.
     */
    public void examineFilters() throws GenerationException
    {
        if (_dataSelection == null)
        {
            throw new GenerationException("No data selection to examine the filters of");
        }
        // Both lists are emptied first, so calling this again does not add filters twice.
        _whereFilters.clear();
        _havingFilters.clear();
        List filters = _dataSelection.getEffectiveFilters();
        for (Iterator iter = filters.iterator(); iter.hasNext();)
        {
            FilterItem filter = (FilterItem) iter.next();
            // A null filter, or one without an expression, goes into neither list.
            if (filter == null || filter.getExpression() == null)
            {
                continue;
            }
            // Any result other than HAVING, including null, puts the filter in WHERE.
            if (HAVING.equals(examineFilter(filter.getExpression())))
            {
                _havingFilters.add(filter);
            }
            else
            {
                _whereFilters.add(filter);
            }
        }
    }

    /**
     * Gets the filters applied to the detail rows.
     *
     * @return the WHERE filters found by the last examineFilters.
     */
    public List<FilterItem> getWhereFilters()
    {
        // This is the live list. The next examineFilters empties and refills it, which changes any
        // list a caller kept.
        return _whereFilters;
    }

    /**
     * Gets the filters applied to the aggregated rows.
     *
     * @return the HAVING filters found by the last examineFilters.
     */
    public List<FilterItem> getHavingFilters()
    {
        // This is the live list, emptied and refilled by each examineFilters.
        return _havingFilters;
    }
}
