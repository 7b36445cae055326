package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata that has been retrieved from the DB.
 * 
 * The metadata is accessed via collections. This methods of getting the metadata have
 * no interaction with the DB because all of the needed metadata is cached in memory. Therefore the
 * caller/client needs to load the metadata into the collections before it is accessed. It is up to the client
 * what methods (not this class) are used to fill in the collections.
 * 
 */

public class MetadataCache {

	
    /** Do not sort */
    private Map<String, SchemaInterface> _schemasMap = new LinkedHashMap<String, SchemaInterface>();
    
    /** Do not sort */
    private Map<String, CubeInterface> _cubesMap = new LinkedHashMap<String, CubeInterface>();
    
    /** Do not sort */
    private Map<String, DimensionInterface> _dimensionsMap = new LinkedHashMap<String, DimensionInterface>();
    
    /** Do not sort */
    private Map<String, HierarchyInterface> _hierarchiesMap = new LinkedHashMap<String, HierarchyInterface>();
    
    /** Do not sort */
    private Map<String, LevelInterface> _levelsMap = new LinkedHashMap<String, LevelInterface>();
    
    /** Do not sort */
    private Map<String, MemberInterface> _membersMap = new LinkedHashMap<String, MemberInterface>();
    
    /** Do not sort */
    private Map<String, MeasureInterface> _measuresMap = new LinkedHashMap<String, MeasureInterface>();

    /** Do not sort */
    private Map<LevelInterface, List<MemberInterface>> _levelMembers = new LinkedHashMap<LevelInterface, List<MemberInterface>>();

    /** Do not sort */
    private Map<MemberInterface, List<MemberInterface>> _memberMembers = new LinkedHashMap<MemberInterface, List<MemberInterface>>();
	
	
    public MetadataCache() {
	}


	// ----- Methods for getting collections -----

    public Collection<SchemaInterface> getSchemas() {
        // This is a live view of the map values, not a copy. It reflects later adds, and removing
        // from it removes entries from the cache.
        return _schemasMap.values();
    }

    public Collection<CubeInterface> getCubes() {
        return _cubesMap.values();
    }

    public Collection<DimensionInterface> getDimensions() {
        return _dimensionsMap.values();
    }

    public Collection<HierarchyInterface> getHierarchies() {
        return _hierarchiesMap.values();
    }

    public Collection<LevelInterface> getLevels() {
        return _levelsMap.values();
    }

    public Collection<MemberInterface> getMembers() {
        return _membersMap.values();
    }

    public Collection<MeasureInterface> getMeasures() {
        return _measuresMap.values();
    }


    // ----- Methods for getting scalar values by using their keys -----


    public SchemaInterface getSchema(String catalogName, String schemaName) {
        String key = MetadataMappingKeyUtil.makeSchemasMapKey(catalogName, schemaName);
        // The key must be built by the same MetadataMappingKeyUtil method that add uses, or
        // lookups will miss. A key with no entry returns null.
        return _schemasMap.get(key);
    }

    public CubeInterface getCube(String catalogName, String schemaName, String cubeName) {
        String key = MetadataMappingKeyUtil.makeCubesMapKey(catalogName, schemaName, cubeName);
        return _cubesMap.get(key);
    }

    public DimensionInterface getDimension(String catalogName, String schemaName, String cubeName, String nameOrUniqueDimensionName) {
        String key = MetadataMappingKeyUtil.makeDimensionsMapKey(catalogName, schemaName, cubeName, nameOrUniqueDimensionName);
        // The last argument is used directly as the key part. It matches only if it equals the
        // unique dimension name that add(DimensionInterface) keyed on.
        return _dimensionsMap.get(key);
    }

    public HierarchyInterface getHierarchy(String catalogName, String schemaName, String cubeName, String nameOrUniqueHierarchyName) {
        String key = MetadataMappingKeyUtil.makeHierarchiesMapKey(catalogName, schemaName, cubeName, nameOrUniqueHierarchyName);
        return _hierarchiesMap.get(key);
    }

    public LevelInterface getLevel(String catalogName, String schemaName, String cubeName, String nameOrUniqueDimensionName,
            String nameOrUniqueLevelName) {
        String key = MetadataMappingKeyUtil.makeLevelsMapKey(catalogName, schemaName, cubeName, nameOrUniqueDimensionName,
                nameOrUniqueLevelName);
        // Levels are keyed by unique dimension name plus unique level name, so it is the
        // dimension, not the hierarchy, that makes the key distinct.
        return _levelsMap.get(key);
    }

    public MemberInterface getMember(String catalogName, String schemaName, String cubeName, String nameOrUniqueDimensionName,
            String nameOrUniqueMemberName) {
        String key = MetadataMappingKeyUtil.makeMembersMapKey(catalogName, schemaName, cubeName, nameOrUniqueDimensionName,
                nameOrUniqueMemberName);
        // Members are keyed by dimension and unique member name, with no level part. Two levels of
        // the same dimension therefore cannot hold members with the same unique name.
        return _membersMap.get(key);
    }

    public MeasureInterface getMeasure(String catalogName, String schemaName, String cubeName, String nameOrUniqueMeasureName) {
        String key = MetadataMappingKeyUtil.makeMeasuresMapKey(catalogName, schemaName, cubeName, nameOrUniqueMeasureName);
        return _measuresMap.get(key);
    }


    // ----- Methods for adding scalar values to the collections -----

    public void add(SchemaInterface value) throws OLAPException {
        // The key comes from the value's own filter. The filter's catalog and schema names must
        // already be set before the value is added.
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeSchemasMapKey(filter.getCatalogName(), filter.getSchemaName());
        // Prevent duplicates and changes
        SchemaInterface oldValue = _schemasMap.get(key);
        // Adding the same instance again is allowed and changes nothing. A different object under
        // an existing key is rejected, so the first object cached under a key keeps it.
        if (oldValue != null && oldValue != value) {
            throw new IllegalArgumentException("There is already a schema '" + oldValue.getName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _schemasMap.put(key, value);
    }

    public void add(CubeInterface value) throws OLAPException {
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeCubesMapKey(filter.getCatalogName(), filter.getSchemaName(), filter.getCubeName());
        // Prevent duplicates and changes
        CubeInterface oldValue = _cubesMap.get(key);
        if (oldValue != null && oldValue != value) {
            throw new IllegalArgumentException("There is already a cube '" + oldValue.getUniqueName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _cubesMap.put(key, value);
    }

    public void add(DimensionInterface value) throws OLAPException {
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeDimensionsMapKey(filter.getCatalogName(), filter.getSchemaName(), filter.getCubeName(),
                filter.getUniqueDimensionName());
        // Prevent duplicates and changes
        DimensionInterface oldValue = _dimensionsMap.get(key);
        // Unlike the other add methods, a conflict here throws the checked OLAPException rather
        // than IllegalArgumentException.
        if (oldValue != null && oldValue != value) {
            throw new OLAPException("There is already a dimension '" + oldValue.getUniqueName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _dimensionsMap.put(key, value);
    }

    public void add(HierarchyInterface value) throws OLAPException {
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeHierarchiesMapKey(filter.getCatalogName(), filter.getSchemaName(), filter.getCubeName(),
                filter.getUniqueHierarchyName());
        // Prevent duplicates and changes
        HierarchyInterface oldValue = _hierarchiesMap.get(key);
        if (oldValue != null && oldValue != value) {
            throw new IllegalArgumentException("There is already a hierarchy '" + oldValue.getUniqueName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _hierarchiesMap.put(key, value);
    }

    public void add(LevelInterface value) throws OLAPException {
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeLevelsMapKey(filter.getCatalogName(), filter.getSchemaName(), filter.getCubeName(),
                filter.getUniqueDimensionName(), filter.getUniqueLevelName());
        // Prevent duplicates and changes
        LevelInterface oldValue = _levelsMap.get(key);
        if (oldValue != null && oldValue != value) {
            throw new IllegalArgumentException("There is already a level '" + oldValue.getUniqueName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _levelsMap.put(key, value);
    }

    public void add(MemberInterface value) throws OLAPException {
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeMembersMapKey(filter.getCatalogName(), filter.getSchemaName(), filter.getCubeName(),
                filter.getUniqueDimensionName(), filter.getUniqueMemberName());
        // Prevent duplicates and changes
        MemberInterface oldValue = _membersMap.get(key);
        if (oldValue != null && oldValue != value) {
            throw new IllegalArgumentException("There is already a member '" + oldValue.getUniqueName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _membersMap.put(key, value);
    }

    public void add(MeasureInterface value) throws OLAPException {
        Filter filter = value.getFilter();
        String key = MetadataMappingKeyUtil.makeMeasuresMapKey(filter.getCatalogName(), filter.getSchemaName(), filter.getCubeName(),
                filter.getMeasureName());
        // Prevent duplicates and changes
        MeasureInterface oldValue = _measuresMap.get(key);
        if (oldValue != null && oldValue != value) {
            throw new IllegalArgumentException("There is already a measure '" + oldValue.getUniqueName() 
                    + "' cached for " + key);
        }
        // Add value to collection
        _measuresMap.put(key, value);
    }


    // ----- Methods for getting the collections used for level-members and member-members -----


    /**
     * Returns the list of members at a specific level.
     * @param level - the key for the list of members.
     * @return - list of members, or null if none were added for the level
     */
    public List<MemberInterface> getLevelMembers(LevelInterface level) {
        // The returned list is the cache's own list, so changes to it change the cache.
        return _levelMembers.get(level);
    }

    /**
     * Returns the list of child members of a specific member.
     * @param member - the key for the list of child members.
     * @return - list of child members, or null if none were added for the member
     */
    public List<MemberInterface> getMemberMembers(MemberInterface member) {
        return _memberMembers.get(member);
    }
    
    /**
     * Adds a member to the level-members list.  If the level does not have a members list, then one is created.
     * @param level - a level.
     * @param member - a member belonging to the level.
    */
    public void addLevelMember(LevelInterface level, MemberInterface member) {
        // Nothing stops duplicates here: adding the same member twice lists it twice, and it will
        // then appear twice in getMembers results.
        List<MemberInterface> members = _levelMembers.get(level);
        if (members == null) {
            members = new ArrayList<MemberInterface>();
            // The map keys on the level object, relying on its equals and hashCode. This works
            // independently of the string-keyed level map.
            _levelMembers.put(level, members);
        }
        members.add(member);
    }

    /**
     * Adds a member to the member-members list.  If the member does not have a members list, then one is created.
     * @param parent - a parent member.
     * @param child - a child belonging to the parent member.
     */
    public void addMemberMember(MemberInterface parent, MemberInterface child) {
        // Each call appends one child link. Order of addition is the order children are returned
        // and walked in descendant traversal.
        List<MemberInterface> members = _memberMembers.get(parent);
        if (members == null) {
            members = new ArrayList<MemberInterface>();
            _memberMembers.put(parent, members);
        }
        // A child added under itself, or any loop of links, makes the descendant walk in Metadata
        // run forever.
        members.add(child);
    }

}
