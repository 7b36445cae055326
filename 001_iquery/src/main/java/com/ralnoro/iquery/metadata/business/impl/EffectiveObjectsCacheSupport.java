package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.prompts.PromptValuesInterface;

import java.util.List;

/**
 * A query that computes its effective objects (filters, result items, data sources, join path
 * ...) with the help of an {@link EffectiveObjectsCache}, so that what one computation finds for
 * the query, or for a parent query, is not computed again by the next within the same operation.
 * The cache calls these methods when it does not hold a value yet.
 */
public interface EffectiveObjectsCacheSupport {

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the filters actually applied to the query
     */
    public List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectsCache);

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the result items of the query, with those it takes from its parent query
     */
    public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectsCache);

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the data sources the query uses
     * @throws MetadataException if they cannot be determined
     */
    public List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException;

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the joins that connect the data sources of the query
     * @throws MetadataException if they cannot be determined
     */
    public List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException;

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the reasons the query is not valid; empty if it is
     */
    public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectsCache);

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the prompt values of the query
     */
    public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache);

    /**
     * @param effectiveObjectsCache the cache of the current operation
     * @return the filter cascade rules that apply to the query
     * @throws MetadataException if they cannot be determined
     */
    public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException;
}
