package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the subqueries of a data selection: the data selections it reads through relational query
 * data sources, and those of set operations, recursively. Subqueries come in the order they must
 * run: a subquery always comes after the subqueries it reads.
 * <p>
 * An organizer works with a cache of effective objects. {@link #getInstance(EffectiveObjectsCache)}
 * makes the organizer the current one of the calling thread, which the static methods use.
 */
public final class DataSelectionOrganizer
{
    /**
     * Each thread has at most one current organizer. The static methods use it, so getInstance
     * must be called on the same thread to choose the cache.
     */
    private static final ThreadLocal<DataSelectionOrganizer> _current = new ThreadLocal<DataSelectionOrganizer>();

    private final EffectiveObjectsCache _cache;

    private DataSelectionOrganizer(EffectiveObjectsCache cache)
    {
        _cache = (cache == null) ? new EffectiveObjectsCache() : cache;
    }

    /**
     * Gets an organizer working with a cache of effective objects, and makes it the current
     * organizer of the calling thread.
     * @param cache the cache; null for a new one
     * @return the organizer
     */
    public static DataSelectionOrganizer getInstance(EffectiveObjectsCache cache)
    {
        DataSelectionOrganizer current = _current.get();
        // A new organizer replaces the current one when there is none, when the cache is not the
        // same object, or when the cache is null. So passing null always gives a fresh organizer
        // with a new cache.
        if (current == null || current._cache != cache || cache == null) {
            current = new DataSelectionOrganizer(cache);
            _current.set(current);
        }
        return current;
    }

    private static DataSelectionOrganizer current()
    {
        DataSelectionOrganizer current = _current.get();
        // With no current organizer, the static methods use a throwaway organizer with a new cache
        // on every call. It is never stored.
        return (current == null) ? new DataSelectionOrganizer(null) : current;
    }

    /**
     * Gets the data selections that a query reads directly through its relational query data
     * sources.
     * @param dataSelection the query
     * @return those data selections, once each, in the order of the data sources
     * @throws MetadataException if the data sources of the query cannot be found
     */
    public Collection<DataSelection> getQueryDataSources(DataSelection dataSelection) throws MetadataException
    {
        // The LinkedHashSet drops a data selection read twice and keeps the position of its first
        // data source.
        Set<DataSelection> out = new LinkedHashSet<DataSelection>();
        if (dataSelection == null) {
            return out;
        }
        List<DataSource> dataSources = _cache.getEffectiveDataSources(dataSelection);
        if (dataSources != null) {
            for (DataSource dataSource : dataSources) {
                // Other kinds of data source are skipped, and so are queries that are not
                // DataSelections.
                if (dataSource instanceof DataSourceRelationalQuery) {
                    BusinessQuery query = ((DataSourceRelationalQuery) dataSource).getBusinessQuery();
                    if (query instanceof DataSelection) {
                        out.add((DataSelection) query);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Gets the subqueries that a data selection reads through relational query data sources,
     * recursively, in the order they must run.
     * @param dataSelection the data selection
     * @return the subqueries, not including the data selection itself
     * @throws MetadataException if data sources cannot be found
     */
    public static Collection<DataSelection> getDSRQSubqueries(DataSelection dataSelection) throws MetadataException
    {
        return current().collect(dataSelection, false);
    }

    /**
     * Gets all the subqueries of a data selection: those read through relational query data
     * sources and the members of set operations, recursively, in the order they must run.
     * @param dataSelection the data selection
     * @return the subqueries, not including the data selection itself
     * @throws MetadataException if data sources cannot be found
     */
    public static Collection<DataSelection> getAllSubqueries(DataSelection dataSelection) throws MetadataException
    {
        return current().collect(dataSelection, true);
    }

    private Collection<DataSelection> collect(DataSelection dataSelection, boolean withSetMembers) throws MetadataException
    {
        Set<DataSelection> out = new LinkedHashSet<DataSelection>();
        if (dataSelection != null) {
            addSubqueriesOf(dataSelection, withSetMembers, out, new ArrayList<DataSelection>());
            // A cycle can add the starting selection back. If A reads B and B reads A, the walk
            // from A yields [A, B], and A is removed here to leave [B].
            out.remove(dataSelection);
        }
        return new ArrayList<DataSelection>(out);
    }

    /** Adds the subqueries below a data selection, inner ones first (post-order). */
    private void addSubqueriesOf(DataSelection dataSelection, boolean withSetMembers, Set<DataSelection> out,
            List<DataSelection> path) throws MetadataException
    {
        // path holds only the selections on the current branch, which stops cycles. A selection
        // reached through two branches is walked twice, but the set keeps its first, already
        // correct position.
        if (path.contains(dataSelection)) {
            return;
        }
        path.add(dataSelection);
        List<DataSelection> children = new ArrayList<DataSelection>(getQueryDataSources(dataSelection));
        // Members of a set operation are followed only for getAllSubqueries. They come after the
        // data sources.
        if (withSetMembers && dataSelection instanceof SetOperationDataSelection) {
            List members = ((SetOperationDataSelection) dataSelection).getDataSelections();
            if (members != null) {
                for (Object member : members) {
                    if (member instanceof DataSelection) {
                        children.add((DataSelection) member);
                    }
                }
            }
        }
        for (DataSelection child : children) {
            addSubqueriesOf(child, withSetMembers, out, path);
            // A child is added only after its own subqueries. For example, if A reads B and B
            // reads C, the result is [C, B], the order they must run.
            out.add(child);
        }
        // The selection is removed from path on the way out, so sibling branches may walk it
        // again.
        path.remove(path.size() - 1);
    }
}
