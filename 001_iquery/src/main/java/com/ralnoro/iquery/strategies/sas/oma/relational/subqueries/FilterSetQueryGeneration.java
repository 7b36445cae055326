package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRuleItemsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Finds the post filters that the filter set rules of a query attach to the data sources it
 * reads. A filter set gives each member data source rule items; those marked as post filters
 * apply to the query results. An intersection of rule items adds each filter; a union adds one
 * filter that combines them with OR, made once per query and reused afterwards.
 */
public class FilterSetQueryGeneration
{
    private static final Logger _logger = Logger.getLogger(FilterSetQueryGeneration.class);

    /** The combined filters made for each query, by the text of their rule items. */
    private static final Map<DataSelection, Map<String, FilterItem>> _combinedFilters =
        new WeakHashMap<DataSelection, Map<String, FilterItem>>();

    private DataSelection _dataSelection;
    private List<DataSource> _effectiveDataSources = new ArrayList<DataSource>();

    /**
     * Tells whether filter set rules of a query apply to some of its data sources.
     *
     * @param dataSelection the query.
     * @param dataSources the effective data sources of the query.
     * @return true when a filter set has rule items for one of the data sources.
     * @throws MetadataException if the rules cannot be read.
     */
    public static boolean canHandle(DataSelection dataSelection, List<DataSource> dataSources) throws MetadataException
    {
        // Without data sources there is nothing to attach to, so the rules are not read.
        if (dataSelection == null || dataSources == null || dataSources.isEmpty())
        {
            return false;
        }
        List<FilterSet> filterSets = dataSelection.getEffectiveRules(FilterSet.class);
        for (FilterSet filterSet : filterSets)
        {
            for (DataSource dataSource : dataSources)
            {
                // Only data sources that are filter set members can carry rule items.
                if (dataSource instanceof FilterSetMember
                    && filterSet.getFilterSetRuleItems((FilterSetMember) dataSource) != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the query.
     *
     * @param dataSelection the query.
     */
    public void setDataSelection(DataSelection dataSelection)
    {
        _dataSelection = dataSelection;
    }

    /**
     * Sets the effective data sources of the query.
     *
     * @param dataSources the data sources.
     */
    public void setEffectiveDataSources(List<DataSource> dataSources)
    {
        // Null is kept as an empty list, so getPostFilters can loop without a check.
        _effectiveDataSources = (dataSources == null) ? new ArrayList<DataSource>() : dataSources;
    }

    /**
     * Gets the post filters the filter sets attach to the data sources, once each.
     *
     * @return the filters.
     * @throws MetadataException if the rules cannot be read or combined.
     */
    public List<FilterItem> getPostFilters() throws MetadataException
    {
        List<FilterItem> filters = new ArrayList<FilterItem>();
        // Without a query there are no rules, and combined always has a query to key on.
        if (_dataSelection == null)
        {
            return filters;
        }
        List<FilterSet> filterSets = _dataSelection.getEffectiveRules(FilterSet.class);
        for (FilterSet filterSet : filterSets)
        {
            for (DataSource dataSource : _effectiveDataSources)
            {
                if (!(dataSource instanceof FilterSetMember))
                {
                    continue;
                }
                FilterSetRuleItems items = filterSet.getFilterSetRuleItems((FilterSetMember) dataSource);
                FilterSetRuleItems postItems = FilterSetRuleItemsImpl.removePreOrPostFilters(items, true);
                // A null result means this member has no rule items left to apply, so it is
                // skipped.
                if (postItems == null)
                {
                    continue;
                }
                // A union becomes one filter that joins its items with OR. In an intersection each
                // filter is added on its own, and each nested group becomes one combined filter.
                if (postItems.isUnionList())
                {
                    addOnce(filters, combined(postItems));
                }
                else
                {
                    for (Iterator iter = postItems.getList().iterator(); iter.hasNext();)
                    {
                        Object item = iter.next();
                        if (item instanceof FilterItem)
                        {
                            addOnce(filters, (FilterItem) item);
                        }
                        else if (item instanceof FilterSetRuleItems)
                        {
                            addOnce(filters, combined((FilterSetRuleItems) item));
                        }
                    }
                }
            }
        }
        // The guard saves building the message when debug logging is off.
        if (_logger.isDebugEnabled())
        {
            _logger.debug("post filters of " + _dataSelection.getLabel() + ": " + filters);
        }
        return filters;
    }

    /**
     * Null filters are skipped. A filter reached through several data sources or filter sets is
     * added once, as judged by equals.
     */
    private static void addOnce(List<FilterItem> filters, FilterItem filter)
    {
        if (filter != null && !filters.contains(filter))
        {
            filters.add(filter);
        }
    }

    /**
     * Gets the single filter combining some rule items, made once per query.
     */
    private FilterItem combined(FilterSetRuleItems items) throws MetadataException
    {
        // Groups with the same text share one filter, so the key depends on toString telling
        // different groups apart.
        String key = items.toString();
        // Lookup and creation run under one lock, so one filter is made for each key of a query.
        synchronized (_combinedFilters)
        {
            Map<String, FilterItem> made = _combinedFilters.get(_dataSelection);
            if (made == null)
            {
                made = new HashMap<String, FilterItem>();
                _combinedFilters.put(_dataSelection, made);
            }
            FilterItem filter = made.get(key);
            if (filter == null)
            {
                filter = FilterSetRuleItemsImpl.convertToFilterTree(_dataSelection, items);
                // A null result is not stored, so the conversion is tried again on the next call.
                if (filter != null)
                {
                    made.put(key, filter);
                }
            }
            return filter;
        }
    }
}
