/*
 * Answers OLAP metadata queries entirely from an in-memory MetadataCache, without touching any
 * other source. The plural getters copy a cache collection in insertion order and, when a filter
 * is given, keep only entries the filter accepts (MetadataFilterApiCompliant for schemas,
 * MetadataFilterSasmdxCompliant for the rest); the singular getters return the first element of
 * the matching plural result. getMembers adds level selection, tree-operator expansion and paging
 * on top of that filtering. Locale and connection are only stored and handed back, and property
 * lookups always fail with an OLAPException.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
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
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Metadata view over the objects held in a {@link MetadataCache}.
 */
public class Metadata implements MetadataInterface {

    /**
     * Held only for getLocale; it stays null until setLocale is called and no query here reads it.
     */
    private Locale _locale;
    /**
     * Opaque value kept for getConnection; no query in this class uses it.
     */
    private Object _connection;
    /**
     * Single source of every query result; the cache must already be filled before any getter is
     * called.
     */
    private MetadataCache _metadataCache;

    /**
     * The cache is kept by reference and read on each call, so objects added to it later show up
     * in later queries.
     */
    public Metadata(MetadataCache metadataCache) {
        _metadataCache = metadataCache;
    }

    @Override
    public CubeInterface[] getCubes(Filter filter) throws OLAPException {
        // A LinkedHashSet keeps the cache's insertion order and drops entries that are equal to
        // one already added.
        Collection<CubeInterface> returnList;
        // A null filter returns every cached cube with no matching step.
        if (filter == null) {
            returnList = new LinkedHashSet<CubeInterface>(_metadataCache.getCubes());
        } else {
            returnList = new LinkedHashSet<CubeInterface>();
            for (CubeInterface cube : _metadataCache.getCubes()) {
                boolean matches = MetadataFilterSasmdxCompliant.isCompatible(cube, filter);
                if (matches) {
                    returnList.add(cube);
                }
            }
        }
        // The result is an empty array, not null, when nothing matches or the cache holds no
        // cubes.
        return returnList.toArray(new CubeInterface[0]);
    }

    @Override
    public DimensionInterface[] getDimensions(Filter filter) throws OLAPException {
        Collection<DimensionInterface> returnList;
        if (filter == null) {
            returnList = new LinkedHashSet<DimensionInterface>(_metadataCache.getDimensions());
        } else {
            returnList = new LinkedHashSet<DimensionInterface>();
            // Same pattern as getCubes: each dimension is tested on its own and kept in cache
            // order.
            for (DimensionInterface dimension : _metadataCache.getDimensions()){
                boolean matches = MetadataFilterSasmdxCompliant.isCompatible(dimension, filter);
                if(matches){
                    returnList.add(dimension);
                }
            }
        }
        return returnList.toArray(new DimensionInterface[0]);
    }

    @Override
    public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException {
        Collection<HierarchyInterface> returnList;
        if (filter == null) {
            returnList = new LinkedHashSet<HierarchyInterface>(_metadataCache.getHierarchies());
        } else {
            returnList = new LinkedHashSet<HierarchyInterface>();
            // Hierarchies that fail the compatibility test are skipped, so a filter naming nothing
            // cached yields an empty array.
            for (HierarchyInterface hierarchy : _metadataCache.getHierarchies()) {
                boolean matches = MetadataFilterSasmdxCompliant.isCompatible(hierarchy, filter);
                if (matches) {
                    returnList.add(hierarchy);
                }
            }
        }
        return returnList.toArray(new HierarchyInterface[0]);
    }

    @Override
    public LevelInterface[] getLevels(Filter filter) throws OLAPException {
        Collection<LevelInterface> returnList;
        if (filter == null) {
            returnList = new LinkedHashSet<LevelInterface>(_metadataCache.getLevels());
        } else {
            returnList = new LinkedHashSet<LevelInterface>();
            // Levels are matched here only by the filter's name parts; the depth test used by
            // getMembers is not applied.
            for (LevelInterface level : _metadataCache.getLevels()){
                boolean matches = MetadataFilterSasmdxCompliant.isCompatible(level, filter);
                if(matches){
                    returnList.add(level);
                }
            }
        }
        return returnList.toArray(new LevelInterface[0]);
    }

    @Override
    public MeasureInterface[] getMeasures(Filter filter) throws OLAPException {
        Collection<MeasureInterface> returnList;
        if (filter == null) {
            returnList = new LinkedHashSet<MeasureInterface>(_metadataCache.getMeasures());
        } else {
            returnList = new LinkedHashSet<MeasureInterface>();
            // Measures are kept in the order they were added to the cache.
            for (MeasureInterface measure : _metadataCache.getMeasures()) {
                boolean matches = MetadataFilterSasmdxCompliant.isCompatible(measure, filter);
                if (matches) {
                    returnList.add(measure);
                }
            }
        }
        return returnList.toArray(new MeasureInterface[0]);
    }

    /**
     * Unlike the other getters, results collect in an ArrayList, so a member reached more than
     * once (for example as the parent of two matched members) appears more than once.
     */
    @Override
    public MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException {
        // Get the set of all members from all levels that matched the filter except the level filter parts
        Collection<MemberInterface> returnList = new ArrayList<MemberInterface>();

        // Go through the different levels, and add any members matching the filter
        for (LevelInterface level : _metadataCache.getLevels()) {

            // See if the level satisfies the filter parts
            boolean matches = MetadataFilterSasmdxCompliant.isCompatible(level, filter);
            
            // Test for level depth number
            if (matches && filter != null) {
                // A level number of -1 means any depth; for example, level number 2 keeps only
                // levels whose getDepth returns 2, even if their names match.
                int levelDepth = filter.getLevelNumber();
                if (levelDepth != -1) {
                    matches = (levelDepth == level.getDepth());
                }
            }

            if (matches) {
                // The level is good, so get the matching members
                List<MemberInterface> members = _metadataCache.getLevelMembers(level);
                // A level with no members registered through addLevelMember yields null here and
                // adds nothing.
                if (members != null) {
                    for (MemberInterface member : members) {
                        // See if the member satisfies the filter parts
                        if (filter == null) {
                            returnList.add(member);
                        } else if (member == null) {
                            returnList.add(member);
                        } else {
                            matches = MetadataFilterSasmdxCompliant.isCompatible(member, filter);
                            if (matches) {
                                returnList.add(member);
                            }
                        }
                    }
                }
            }
        }

        // Apply any tree operators such as descendents
        int treeOperator = filter == null ? 0 : filter.getTreeOperator();
        // The tree operator is a set of bit flags; 0 (no filter) or exactly SELF leaves the
        // matched members unchanged, while any other value rebuilds the list from them.
        if (treeOperator != Filter.SELF_TREE_OPERATOR && treeOperator != 0) {
            boolean getAncestors = (treeOperator & Filter.ANCESTORS_TREE_OPERATOR) != 0;
            boolean getChildren = (treeOperator & Filter.CHILDREN_TREE_OPERATOR) != 0;
            boolean getDescendents = (treeOperator & Filter.DESCENDENTS_TREE_OPERATOR) != 0;
            boolean getParent = (treeOperator & Filter.PARENT_TREE_OPERATOR) != 0;
            boolean getSelf = (treeOperator & Filter.SELF_TREE_OPERATOR) != 0;
            boolean getSiblings = (treeOperator & Filter.SIBLINGS_TREE_OPERATOR) != 0;

            // Save the existing members as the source members, then clear the return list to hold the new members
            Collection<MemberInterface> input = returnList;
            returnList = new ArrayList<MemberInterface>();

            // Go through each member
            for (MemberInterface member : input) {
                // Add the member if self is in the tree operator
                if (getSelf) {
                    returnList.add(member);
                }

                // Get the parent of the member
                if (getParent || getAncestors) {
                    // When both PARENT and ANCESTORS are set, the ancestor walk below already
                    // covers the parent, so it is added only once per member.
                    MemberInterface parentMember = member.getParentMember();

                    // Loop back to the top to get all the parents
                    if (getAncestors) {
                        // Walks upward until a member with no parent, adding the nearest parent
                        // first; for a member C under B under A this adds B, then A.
                        while (parentMember != null) {
                            returnList.add(parentMember);

                            parentMember = parentMember.getParentMember();
                        }
                    } else if (parentMember != null) {
                        returnList.add(parentMember);
                    }
                }

                // Add in any children or descendents
                if (getChildren || getDescendents) {
                    // Children come from the cache's member-members map, not from the member
                    // itself, so only children registered through addMemberMember are found.
                    List<MemberInterface> children = _metadataCache.getMemberMembers(member);

                    if (children != null && children.size()>0) {
                        // DESCENDENTS takes precedence over CHILDREN because the descendant walk
                        // already includes the direct children.
                        if (getDescendents) {
                            // Breadth-first walk: if A has children B and C and B has child D, the
                            // order added is B, C, D.
                            Queue<MemberInterface> queue = new LinkedList<MemberInterface>(children);
                            while (!queue.isEmpty()) {
                                MemberInterface decendant = queue.poll();
                                returnList.add(decendant);

                                // Each descendant's own children are queued behind the current
                                // level, which gives the level-by-level order.
                                children = _metadataCache.getMemberMembers(decendant);
                                if (children != null && children.size()>0) {
                                    queue.addAll(children);
                                }
                            }
                        } else {
                            // Add the children
                            returnList.addAll(children);
                        }
                    }
                }
            }

        }

        // Paging is skipped only for start 0 with count -1, which asks for every matched member.
        // A negative start is clamped to 0, and any negative count runs to the end of the list; a
        // page past the end is cut there. For example, start 2 and count 3 over seven members
        // returns positions 2, 3 and 4.
        if (start != 0 || count != -1) {
            // Copying into a list gives indexed access for subList whether or not a tree operator
            // rebuilt the collection.
            List<MemberInterface> all = new ArrayList<MemberInterface>(returnList);
            start = (start < 0) ? 0 : Math.min(start, all.size());
            int end = (count < 0) ? all.size() : Math.min(start + count, all.size());

            // Now build the sublist to return for start to end.  Note that end is not inclusive.
            returnList = all.subList(start, end);
        }
        // An empty or fully paged-out result becomes an empty array.
        return returnList.toArray(new MemberInterface[0]);
    }

    @Override
    public Object getConnection() throws OLAPException {
        // Returns whatever was last passed to setConnection, or null if it was never called.
        return _connection;
    }

    @Override
    public void setConnection(Object connection) throws OLAPException {
        _connection = connection;
    }

    @Override
    public Locale getLocale() throws OLAPException {
        // Null until setLocale is called.
        return _locale;
    }

    @Override
    public void setLocale(Locale locale) throws OLAPException {
        _locale = locale;
    }

    
    @Override
    public SchemaInterface[] getSchemas() throws OLAPException {
        // No filtering and no set copy: the array follows the cache's schema map order directly.
        return _metadataCache.getSchemas().toArray(new SchemaInterface[0]);
    }

    @Override
    public SchemaInterface[] getSchemas(Filter filter) throws OLAPException {
        Collection<SchemaInterface> returnList;
        if (filter == null) {
            returnList = new LinkedHashSet<SchemaInterface>(_metadataCache.getSchemas());
        } else {

            returnList = new LinkedHashSet<SchemaInterface>();
            for (SchemaInterface schema : _metadataCache.getSchemas()){
                // Schemas are matched with MetadataFilterApiCompliant, a different test from the
                // one used for every other object type.
                boolean matches = MetadataFilterApiCompliant.isCompatible(schema, filter);
                if(matches){
                    returnList.add(schema);
                }
            }
        }
        return returnList.toArray(new SchemaInterface[0]);

    }
    
    @Override
    public PropertyInterface[] getProperties(Filter filter) throws OLAPException {
        // The user-facing reason is read from the resource bundle under a fixed key, separate from
        // the diagnostic message.
        String reason = IQDataServicesResourceBundle
                .getStringResource("Metadata.any.unsupportedOperation.txt");
        // Newlines in the filter's text are replaced with spaces so the message stays on one line;
        // a null filter gives "getProperties(null)".
        String message = "getProperties(" + (filter == null ? null : filter.getClass().getName() + " = {" + filter.toString().replaceAll("\n", " ") + "}") + ")";
        UnsupportedOperationException un = new UnsupportedOperationException(message);
        // Always throws, wrapping an UnsupportedOperationException that carries the call
        // description as the cause.
        throw new OLAPException(un, reason);
    }

    @Override
    public SchemaInterface getSchema(Filter filter) throws OLAPException {
        SchemaInterface [] schemas = getSchemas(filter);
        // Returns the first match in cache order, or null when no schema matches.
        return (schemas == null || schemas.length == 0) ? null : schemas[0];
    }

    @Override
    public CubeInterface getCube(Filter filter) throws OLAPException {
        CubeInterface [] cubes = getCubes(filter);
        // With a null filter this is simply the first cube added to the cache.
        return (cubes == null || cubes.length == 0) ? null : cubes[0];
    }

    @Override
    public DimensionInterface getDimension(Filter filter) throws OLAPException {
        DimensionInterface [] dimensions = getDimensions(filter);
        // When several dimensions match, only the first in cache order is returned and the rest
        // are ignored.
        return (dimensions == null || dimensions.length == 0) ? null : dimensions[0];
    }

    @Override
    public HierarchyInterface getHierarchy(Filter filter) throws OLAPException {
        HierarchyInterface [] hierarchies = getHierarchies(filter);
        // Null signals no match; no exception is thrown for an empty result.
        return (hierarchies == null || hierarchies.length == 0) ? null : hierarchies[0];
    }    

    @Override
    public LevelInterface getLevel(Filter filter) throws OLAPException {
        LevelInterface [] levels = getLevels(filter);
        // Levels are chosen by name match only, since getLevels applies no depth test.
        return (levels == null || levels.length == 0) ? null : levels[0];
    }    

    @Override
    public MeasureInterface getMeasure(Filter filter) throws OLAPException {
        MeasureInterface [] measures = getMeasures(filter);
        // Returns the earliest-added matching measure, or null.
        return (measures == null || measures.length == 0) ? null : measures[0];
    }    

    @Override
    public PropertyInterface getProperty(Filter filter) throws OLAPException {
        String reason = IQDataServicesResourceBundle
                .getStringResource("Metadata.any.unsupportedOperation.txt");
        // Builds the same one-line call description as getProperties and always throws the same
        // kind of OLAPException.
        String message = "getProperty(" + (filter == null ? null : filter.getClass().getName() + " = {" + filter.toString().replaceAll("\n", " ") + "}") + ")";
        UnsupportedOperationException un = new UnsupportedOperationException(message);
        throw new OLAPException(un, reason);
    }

}
