// Stand-in for the OLAP storage API's metadata over an MDX session of the OLAP server.
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The metadata of the cubes an MDX session reaches, looked up with filters: a criterion left
 * null or blank matches anything, names compare without case, and a criterion that does not
 * apply to a kind of object (a level name asked of a dimension) is not checked. Member look-ups
 * are cached per session until {@link #clearCache} drops them.
 */
public class Metadata implements MetadataInterface
{
    private static final Map<Object, Map<String, MemberInterface[]>> _memberCaches =
            new WeakHashMap<Object, Map<String, MemberInterface[]>>();

    private Object _connection;
    private Locale _locale;

    /** @param session the session the metadata is read through */
    public Metadata(ISession session) throws OLAPException
    {
        if (session == null)
        {
            throw new OLAPException("No MDX session to read OLAP metadata through");
        }
        _connection = session;
    }

    /**
     * Drops the member look-ups cached for a connection (session); every mode drops them all.
     */
    public static void clearCache(Object connection, int mode) throws OLAPException
    {
        synchronized (_memberCaches)
        {
            _memberCaches.remove(connection);
        }
    }

    public Object getConnection() throws OLAPException { return _connection; }
    public void setConnection(Object connection) throws OLAPException { _connection = connection; }
    public Locale getLocale() throws OLAPException { return _locale; }
    public void setLocale(Locale locale) throws OLAPException { _locale = locale; }

    private List<CubeModel> cubes() throws OLAPException
    {
        if (!(_connection instanceof ISession))
        {
            throw new OLAPException("OLAP metadata needs an MDX session, not " + _connection);
        }
        try
        {
            return ((ISession) _connection).Cubes();
        }
        catch (org.omg.CORBA.SystemException e)
        {
            throw new OLAPException(e, "The MDX session cannot be read: " + e.getMessage());
        }
    }

    // ----- matching

    private static boolean matches(Filter query, Filter own)
    {
        return query == null || (matchesAboveLevel(query, own) && matchesLevel(query, own));
    }

    /** Every criterion except the level ones; a plain name criterion may also give the unique name. */
    private static boolean matchesAboveLevel(Filter query, Filter own)
    {
        return same(query.getCatalogName(), own.getCatalogName()) && same(query.getSchemaName(), own.getSchemaName())
                && same(query.getCubeName(), own.getCubeName())
                && (same(query.getDimensionName(), own.getDimensionName())
                        || same(query.getDimensionName(), own.getUniqueDimensionName()))
                && same(query.getUniqueDimensionName(), own.getUniqueDimensionName())
                && (same(query.getHierarchyName(), own.getHierarchyName())
                        || same(query.getHierarchyName(), own.getUniqueHierarchyName()))
                && same(query.getUniqueHierarchyName(), own.getUniqueHierarchyName())
                && (same(query.getMeasureName(), own.getMeasureName()) || same(query.getMeasureName(), own.getUniqueMeasureName()))
                && same(query.getUniqueMeasureName(), own.getUniqueMeasureName())
                && (same(query.getMemberName(), own.getMemberName()) || same(query.getMemberName(), own.getUniqueMemberName()))
                && same(query.getUniqueMemberName(), own.getUniqueMemberName())
                && same(query.getMemberLabel(), own.getMemberLabel())
                && (query.getMemberType() == 0 || own.getMemberType() == 0 || query.getMemberType() == own.getMemberType());
    }

    private static boolean matchesLevel(Filter query, Filter own)
    {
        return (same(query.getLevelName(), own.getLevelName()) || same(query.getLevelName(), own.getUniqueLevelName()))
                && same(query.getUniqueLevelName(), own.getUniqueLevelName())
                && (query.getLevelNumber() == -1 || own.getLevelNumber() == -1 || query.getLevelNumber() == own.getLevelNumber());
    }

    private static boolean same(String wanted, String own)
    {
        return wanted == null || wanted.trim().length() == 0 || own == null || wanted.trim().equalsIgnoreCase(own.trim());
    }

    private static <T> T first(T[] found)
    {
        return found.length == 0 ? null : found[0];
    }

    // ----- schemas and cubes

    public SchemaInterface[] getSchemas() throws OLAPException
    {
        return getSchemas(null);
    }

    public SchemaInterface[] getSchemas(Filter filter) throws OLAPException
    {
        Set<String> names = new LinkedHashSet<String>();
        for (CubeModel cube : cubes())
        {
            names.add(cube.getSchemaName());
        }
        List<SchemaInterface> schemas = new ArrayList<SchemaInterface>();
        for (String name : names)
        {
            Schema schema = new Schema(name);
            if (matches(filter, schema.getFilter()))
            {
                schemas.add(schema);
            }
        }
        return schemas.toArray(new SchemaInterface[0]);
    }

    public SchemaInterface getSchema(Filter filter) throws OLAPException { return first(getSchemas(filter)); }

    public CubeInterface[] getCubes(Filter filter) throws OLAPException
    {
        List<CubeInterface> found = new ArrayList<CubeInterface>();
        for (CubeModel cube : cubes())
        {
            if (matches(filter, cube.getFilter()))
            {
                found.add(cube);
            }
        }
        return found.toArray(new CubeInterface[0]);
    }

    public CubeInterface getCube(Filter filter) throws OLAPException { return first(getCubes(filter)); }

    // ----- dimensions, hierarchies, levels, measures

    public DimensionInterface[] getDimensions(Filter filter) throws OLAPException
    {
        List<DimensionInterface> found = new ArrayList<DimensionInterface>();
        for (CubeInterface cube : getCubes(filter))
        {
            for (DimensionInterface dimension : cube.getDimensions())
            {
                if (matches(filter, dimension.getFilter()))
                {
                    found.add(dimension);
                }
            }
        }
        return found.toArray(new DimensionInterface[0]);
    }

    public DimensionInterface getDimension(Filter filter) throws OLAPException { return first(getDimensions(filter)); }

    public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException
    {
        List<HierarchyInterface> found = new ArrayList<HierarchyInterface>();
        for (DimensionInterface dimension : getDimensions(filter))
        {
            for (HierarchyInterface hierarchy : dimension.getHierarchies())
            {
                if (matches(filter, hierarchy.getFilter()))
                {
                    found.add(hierarchy);
                }
            }
        }
        return found.toArray(new HierarchyInterface[0]);
    }

    public HierarchyInterface getHierarchy(Filter filter) throws OLAPException { return first(getHierarchies(filter)); }

    public LevelInterface[] getLevels(Filter filter) throws OLAPException
    {
        List<LevelInterface> found = new ArrayList<LevelInterface>();
        for (HierarchyInterface hierarchy : getHierarchies(filter))
        {
            for (LevelInterface level : hierarchy.getLevels())
            {
                if (matches(filter, level.getFilter()))
                {
                    found.add(level);
                }
            }
        }
        return found.toArray(new LevelInterface[0]);
    }

    public LevelInterface getLevel(Filter filter) throws OLAPException { return first(getLevels(filter)); }

    public MeasureInterface[] getMeasures(Filter filter) throws OLAPException
    {
        List<MeasureInterface> found = new ArrayList<MeasureInterface>();
        for (CubeInterface cube : getCubes(filter))
        {
            for (MeasureInterface measure : cube.getMeasures())
            {
                if (matches(filter, measure.getFilter()))
                {
                    found.add(measure);
                }
            }
        }
        return found.toArray(new MeasureInterface[0]);
    }

    public MeasureInterface getMeasure(Filter filter) throws OLAPException { return first(getMeasures(filter)); }

    /** The cube describes no member properties, so none are found. */
    public PropertyInterface[] getProperties(Filter filter) throws OLAPException
    {
        List<PropertyInterface> found = new ArrayList<PropertyInterface>();
        for (LevelInterface level : getLevels(filter))
        {
            for (PropertyInterface property : level.getProperties())
            {
                if (matches(filter, property.getFilter()))
                {
                    found.add(property);
                }
            }
        }
        return found.toArray(new PropertyInterface[0]);
    }

    public PropertyInterface getProperty(Filter filter) throws OLAPException { return first(getProperties(filter)); }

    // ----- members

    /**
     * The members matching the filter, then widened by its tree operator (self, parent,
     * ancestors, children, descendants, siblings), then paged: from start on, count of them (-1
     * for all).
     */
    public MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException
    {
        String key = (filter == null ? "" : filter.toString()) + "|" + start + "|" + count;
        synchronized (_memberCaches)
        {
            Map<String, MemberInterface[]> cache = _memberCaches.get(_connection);
            MemberInterface[] cached = cache == null ? null : cache.get(key);
            if (cached != null)
            {
                return cached.clone();
            }
        }
        MemberInterface[] members = findMembers(filter, start, count);
        synchronized (_memberCaches)
        {
            Map<String, MemberInterface[]> cache = _memberCaches.get(_connection);
            if (cache == null)
            {
                cache = new java.util.HashMap<String, MemberInterface[]>();
                _memberCaches.put(_connection, cache);
            }
            cache.put(key, members.clone());
        }
        return members;
    }

    /**
     * With a tree operator that widens the members found, the level criteria pick among the
     * widened members rather than the starting ones (e.g. the descendants, on one level, of a
     * member above it).
     */
    private MemberInterface[] findMembers(Filter filter, int start, int count) throws OLAPException
    {
        int operator = filter == null ? 0 : filter.getTreeOperator();
        boolean widens = operator != 0 && operator != Filter.SELF_TREE_OPERATOR;
        List<MemberInterface> found = new ArrayList<MemberInterface>();
        for (CubeInterface cube : getCubes(filter))
        {
            for (DimensionInterface dimension : cube.getDimensions())
            {
                for (HierarchyInterface hierarchy : dimension.getHierarchies())
                {
                    for (MemberInterface member : hierarchy.getMembers())
                    {
                        Filter own = member.getFilter();
                        if (filter == null || (matchesAboveLevel(filter, own) && (widens || matchesLevel(filter, own))))
                        {
                            found.add(member);
                        }
                    }
                }
            }
        }
        if (widens)
        {
            List<MemberInterface> widened = new ArrayList<MemberInterface>();
            for (MemberInterface member : widen(found, operator))
            {
                if (matchesLevel(filter, member.getFilter()))
                {
                    widened.add(member);
                }
            }
            found = widened;
        }
        int from = Math.min(found.size(), Math.max(0, start));
        int to = count < 0 ? found.size() : Math.min(found.size(), from + count);
        return found.subList(from, to).toArray(new MemberInterface[0]);
    }

    private static List<MemberInterface> widen(List<MemberInterface> members, int operator) throws OLAPException
    {
        List<MemberInterface> result = new ArrayList<MemberInterface>();
        for (MemberInterface member : members)
        {
            if ((operator & Filter.SELF_TREE_OPERATOR) != 0)
            {
                result.add(member);
            }
            if ((operator & Filter.ANCESTORS_TREE_OPERATOR) != 0)
            {
                for (MemberInterface up = member.getParentMember(); up != null; up = up.getParentMember())
                {
                    result.add(up);
                }
            }
            else if ((operator & Filter.PARENT_TREE_OPERATOR) != 0 && member.getParentMember() != null)
            {
                result.add(member.getParentMember());
            }
            if ((operator & Filter.DESCENDENTS_TREE_OPERATOR) != 0)
            {
                Queue<MemberInterface> queue = new LinkedList<MemberInterface>(java.util.Arrays.asList(member.getChildren()));
                while (!queue.isEmpty())
                {
                    MemberInterface below = queue.poll();
                    result.add(below);
                    queue.addAll(java.util.Arrays.asList(below.getChildren()));
                }
            }
            else if ((operator & Filter.CHILDREN_TREE_OPERATOR) != 0)
            {
                result.addAll(java.util.Arrays.asList(member.getChildren()));
            }
            if ((operator & Filter.SIBLINGS_TREE_OPERATOR) != 0 && member.getParentMember() != null)
            {
                for (MemberInterface sibling : member.getParentMember().getChildren())
                {
                    if (sibling != member)
                    {
                        result.add(sibling);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "OLAP metadata of " + _connection;
    }

    /** A schema: the cubes of the session that carry its name. */
    private final class Schema implements SchemaInterface
    {
        private final String _name;

        Schema(String name)
        {
            _name = name;
        }

        public String getName() { return _name; }
        public String getLabel() throws OLAPException { return _name; }

        public Filter getFilter() throws OLAPException
        {
            Filter filter = new Filter();
            filter.setSchemaName(_name);
            return filter;
        }

        public CubeInterface[] getCubes() throws OLAPException
        {
            return Metadata.this.getCubes(getFilter());
        }

        public MetadataInterface getMetadata() throws OLAPException { return Metadata.this; }

        @Override
        public String toString() { return _name; }
    }
}
