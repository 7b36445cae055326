package com.ralnoro.iquery.generation2;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The data sources that the models (data selections) of a query read, and the library
 * allocations (LIBNAME statements) that the generated code needs to reach them. Models are added
 * one at a time; their effective data sources are kept once each, in the order met.
 */
public class MetadataDataSource
{
    /**
     * Guards below keep the debug strings from being built when debug is off.
     */
    private static final Logger _logger = Logger.getLogger(MetadataDataSource.class);

    /** The models added, in order. */
    private final List<DataSelection> _models = new ArrayList<DataSelection>();
    /** The cache of effective objects used for each model. */
    private final Map<DataSelection, EffectiveObjectsCache> _caches = new IdentityHashMap<DataSelection, EffectiveObjectsCache>();
    /** The effective data sources of the models, once each, in the order met. */
    private final List<DataSource> _dataSources = new ArrayList<DataSource>();

    /**
     * Creates an empty set of data sources.
     */
    public MetadataDataSource()
    {
    }

    /**
     * Reads again the data sources of all the models added so far.
     * @throws MetadataException if the data sources of a model cannot be found
     * @throws GenerationException if a model cannot be generated for
     */
    public void initializeData() throws MetadataException, GenerationException
    {
        // Copy before clearing, because initializeDataForOneModel adds each model back to _models;
        // iterating _models itself while it grows would fail. The models keep their order.
        List<DataSelection> models = new ArrayList<DataSelection>(_models);
        _models.clear();
        _dataSources.clear();
        for (DataSelection model : models) {
            // _caches is not cleared, so each model is read again through the cache it was first
            // added with.
            initializeDataForOneModel(model, _caches.get(model));
        }
    }

    /**
     * Adds the effective data sources of a model.
     * @param model the model
     * @throws MetadataException if its data sources cannot be found
     * @throws GenerationException if the model cannot be generated for
     */
    public void initializeDataForOneModel(DataSelection model) throws MetadataException, GenerationException
    {
        // A fresh cache is made on each call, but it is kept only if the model is new.
        initializeDataForOneModel(model, new EffectiveObjectsCache());
    }

    /**
     * Adds the effective data sources of a model, found through a cache of effective objects.
     * @param model the model
     * @param effectiveObjectsCache the cache; null for a new one
     * @throws MetadataException if its data sources cannot be found
     * @throws GenerationException if the model cannot be generated for
     */
    public void initializeDataForOneModel(DataSelection model, EffectiveObjectsCache effectiveObjectsCache)
        throws MetadataException, GenerationException
    {
        // A null model is ignored, not reported.
        if (model == null) {
            return;
        }
        EffectiveObjectsCache cache = (effectiveObjectsCache == null) ? new EffectiveObjectsCache() : effectiveObjectsCache;
        // Models are compared by identity, so two equal but distinct selections are both kept. The
        // cache is stored only on first add; a later call uses its own cache for this read but
        // leaves the stored one.
        if (!containsByIdentity(_models, model)) {
            _models.add(model);
            _caches.put(model, cache);
        }
        // Data sources are added once each, by identity; a null list from the cache adds nothing.
        addUnique(_dataSources, cache.getEffectiveDataSources(model));
        if (_logger.isDebugEnabled()) {
            _logger.debug("Data sources after " + model + ": " + _dataSources);
        }
    }

    /**
     * Gets the data sources of the models added.
     * @param includeSubqueryDataSources whether the data sources that the queries of relational
     *        query data sources read are included too (after each such data source)
     * @return the data sources, once each
     * @throws MetadataException if the data sources of a subquery cannot be found
     */
    public List<DataSource> getUniqueDataSources(boolean includeSubqueryDataSources) throws MetadataException
    {
        List<DataSource> out = new ArrayList<DataSource>();
        for (DataSource dataSource : _dataSources) {
            addWithSubqueries(out, dataSource, includeSubqueryDataSources);
        }
        return out;
    }

    /**
     * Depth first: a data source, then the sources of its subquery right after it. Adding before
     * recursing means a query reached again, even through a cycle, stops here.
     */
    private void addWithSubqueries(List<DataSource> out, DataSource dataSource, boolean recurse) throws MetadataException
    {
        if (containsByIdentity(out, dataSource)) {
            return;
        }
        out.add(dataSource);
        if (recurse && dataSource instanceof DataSourceRelationalQuery) {
            BusinessQuery subquery = ((DataSourceRelationalQuery) dataSource).getBusinessQuery();
            if (subquery != null) {
                for (DataSource inner : subquery.getEffectiveDataSources()) {
                    addWithSubqueries(out, inner, true);
                }
            }
        }
    }

    /**
     * Gets the LIBNAME statements that allocate the SAS libraries through which the tables of the
     * data sources are read; libraries that the server assigns already need none.
     * @return the statements, once each
     * @throws GenerationException if a library cannot give its statement
     */
    public List<String> getLibraryAllocationStatements() throws GenerationException
    {
        List<String> out = new ArrayList<String>();
        try {
            // Subquery sources are included, so tables read only by nested queries get their
            // libraries allocated too.
            for (DataSource dataSource : getUniqueDataSources(true)) {
                if (!(dataSource instanceof DataSourceTable)) {
                    continue;
                }
                AccessPathToRelationalData path = ((DataSourceTable) dataSource).getAccessPath();
                RelationalSchema schema = (path == null) ? null : path.getRelationalSchema();
                // instanceof is false for null, so a table with no path or schema, or a schema
                // that is not a SAS library, is skipped.
                if (schema instanceof SASLibrary && !((SASLibrary) schema).isPreassigned()) {
                    String statement = ((SASLibrary) schema).getLibnameStatement();
                    // Statements are deduplicated by text, not identity: two libraries with the
                    // same statement give it once. Empty ones are dropped.
                    if (statement != null && statement.length() > 0 && !out.contains(statement)) {
                        out.add(statement);
                    }
                }
            }
        }
        catch (MetadataException e) {
            // The metadata error is wrapped so that callers handle only GenerationException; its
            // message is kept.
            throw new GenerationException(e, e.getLocalizedMessage());
        }
        return out;
    }

    private static <T> void addUnique(List<T> list, List<? extends T> elements)
    {
        if (elements == null) {
            return;
        }
        for (T element : elements) {
            if (!containsByIdentity(list, element)) {
                list.add(element);
            }
        }
    }

    /**
     * Compares with ==, never equals.
     */
    private static boolean containsByIdentity(List<?> list, Object object)
    {
        for (Object element : list) {
            if (element == object) {
                return true;
            }
        }
        return false;
    }
}
