package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds, for the length of one operation (validating a query, generating its code ...), the
 * effective objects computed for each query, so that each is computed once even though the
 * operation and the parent queries ask for it many times. Queries are told apart by identity.
 * The cache does not notice changes to the queries: make one per operation and clear it after.
 */
public class EffectiveObjectsCache {

    /**
     * One map is kept per kind of object, each keyed by identity. Two equal but distinct queries
     * get separate entries, and a query changed after caching keeps returning the old list.
     */
    private final Map<BusinessQuery, List<FilterItem>> _filters = new IdentityHashMap<BusinessQuery, List<FilterItem>>();
    private final Map<BusinessQuery, List<DataItem>> _resultItems = new IdentityHashMap<BusinessQuery, List<DataItem>>();
    private final Map<BusinessQuery, List<DataItem>> _sortOrderPrecedence = new IdentityHashMap<BusinessQuery, List<DataItem>>();
    private final Map<BusinessQuery, List> _solveOrderPrecedence = new IdentityHashMap<BusinessQuery, List>();
    private final Map<BusinessQuery, List<DataSource>> _dataSources = new IdentityHashMap<BusinessQuery, List<DataSource>>();
    private final Map<BusinessQuery, List<Join>> _joinPaths = new IdentityHashMap<BusinessQuery, List<Join>>();
    private final Map<BusinessQuery, List<BusinessRule>> _businessRules = new IdentityHashMap<BusinessQuery, List<BusinessRule>>();
    private final Map<BusinessQuery, List<RequiredDataSources>> _requiredDataSources = new IdentityHashMap<BusinessQuery, List<RequiredDataSources>>();
    private final Map<BusinessQuery, List<BusinessGroup>> _groups = new IdentityHashMap<BusinessQuery, List<BusinessGroup>>();

    /**
     * Makes an empty cache.
     */
    public EffectiveObjectsCache() {
    }

    /**
     * @param query a query
     * @return the filters actually applied to the query
     */
    public List<FilterItem> getEffectiveFilters(BusinessQuery query) {
        List<FilterItem> out = _filters.get(query);
        // A null entry means "not computed yet". A computation that returns null is therefore
        // never cached and runs again on every call. A cached list is handed out as is, so every
        // caller gets the same list object.
        if (out == null) {
            // Queries that support the cache get it passed in, so their own lookups (parent query,
            // items) reuse this operation's results. Other queries compute without it.
            if (query instanceof EffectiveObjectsCacheSupport) {
                out = ((EffectiveObjectsCacheSupport) query).getEffectiveFilters(this);
            } else {
                out = query.getEffectiveFilters();
            }
            // The entry is stored only after the computation returns. While a query's value is
            // being computed, a nested request for that same query finds nothing and computes
            // again.
            _filters.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the result items of the query, with those it takes from its parent query
     */
    public List<DataItem> getEffectiveResultItems(BusinessQuery query) {
        List<DataItem> out = _resultItems.get(query);
        if (out == null) {
            if (query instanceof EffectiveObjectsCacheSupport) {
                out = ((EffectiveObjectsCacheSupport) query).getEffectiveResultItems(this);
            } else {
                out = query.getEffectiveResultItems();
            }
            _resultItems.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the items the query sorts by, in order
     */
    public List<DataItem> getEffectiveSortOrderPrecedence(BusinessQuery query) {
        List<DataItem> out = _sortOrderPrecedence.get(query);
        if (out == null) {
            // Sort order, solve order, rules and groups are always computed by the query itself,
            // without handing over the cache.
            out = query.getEffectiveSortOrderPrecedence();
            _sortOrderPrecedence.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the order in which the calculated items of the query are solved
     */
    public List getEffectiveSolveOrderPrecedence(BusinessQuery query) {
        List out = _solveOrderPrecedence.get(query);
        if (out == null) {
            // This calls getSolveOrderPrecedence, not an "effective" variant.
            out = query.getSolveOrderPrecedence();
            _solveOrderPrecedence.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the data sources the query uses
     * @throws MetadataException if they cannot be determined
     */
    public List<DataSource> getEffectiveDataSources(BusinessQuery query) throws MetadataException {
        List<DataSource> out = _dataSources.get(query);
        // If the computation throws, nothing is stored, and the next call tries again.
        if (out == null) {
            if (query instanceof EffectiveObjectsCacheSupport) {
                out = ((EffectiveObjectsCacheSupport) query).getEffectiveDataSources(this);
            } else {
                out = query.getEffectiveDataSources();
            }
            _dataSources.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the joins that connect the data sources of the query
     * @throws MetadataException if they cannot be determined
     */
    public List<Join> getEffectiveJoinPath(BusinessQuery query) throws MetadataException {
        List<Join> out = _joinPaths.get(query);
        if (out == null) {
            if (query instanceof EffectiveObjectsCacheSupport) {
                out = ((EffectiveObjectsCacheSupport) query).getEffectiveJoinPath(this);
            } else {
                out = query.getEffectiveJoinPath();
            }
            _joinPaths.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return all the business rules in effect for the query
     */
    public List<BusinessRule> getEffectiveBusinessRules(BusinessQuery query) {
        List<BusinessRule> out = _businessRules.get(query);
        if (out == null) {
            // Rules are filtered by class. Business rules and required data sources rules are
            // cached separately even though both come from getEffectiveRules.
            out = query.getEffectiveRules(BusinessRule.class);
            _businessRules.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the required data sources rules in effect for the query
     */
    public List<RequiredDataSources> getEffectiveRequiredDataSources(BusinessQuery query) {
        List<RequiredDataSources> out = _requiredDataSources.get(query);
        if (out == null) {
            out = query.getEffectiveRules(RequiredDataSources.class);
            _requiredDataSources.put(query, out);
        }
        return out;
    }

    /**
     * @param query a query
     * @return the business groups in effect for the query
     */
    public List<BusinessGroup> getEffectiveGroups(BusinessQuery query) {
        List<BusinessGroup> out = _groups.get(query);
        if (out == null) {
            out = query.getEffectiveGroups();
            _groups.put(query, out);
        }
        return out;
    }

    /**
     * Forgets everything held.
     */
    public void clear() {
        // Every map above must be cleared here. A map added without a line here would keep its
        // values across operations.
        _filters.clear();
        _resultItems.clear();
        _sortOrderPrecedence.clear();
        _solveOrderPrecedence.clear();
        _dataSources.clear();
        _joinPaths.clear();
        _businessRules.clear();
        _requiredDataSources.clear();
        _groups.clear();
    }
}
