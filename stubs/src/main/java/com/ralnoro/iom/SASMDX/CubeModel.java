// Stand-in for a cube held by the OLAP server: its caller describes dimensions, levels, members, measures and leaf values.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small cube of the stand-in OLAP server, described by its caller:
 * <pre>
 *   CubeModel cube = server.addCube("Schema", "Sales");
 *   CubeModel.Hierarchy geo = cube.addDimension("Geography").addHierarchy("Geography", "Country", "City");
 *   CubeModel.Member usa = geo.addMember(null, "USA");            // [Geography].[All Geography].[USA]
 *   CubeModel.Member boston = geo.addMember(usa, "Boston");
 *   CubeModel.Measure sales = cube.addMeasure("Sales");            // [Measures].[Sales]
 *   cube.setValue(sales, 10.0, boston);                            // one leaf cell
 * </pre>
 * Every hierarchy gets an All level (depth 0) with its All member; the levels named follow at
 * depth 1, 2, ... A member added under a parent sits on the level below the parent's. The cube
 * also holds the Measures dimension (type 2), whose single level holds the measures. A cell value
 * of a query is the sum of the leaf values whose members lie at or below the cell's members; a
 * leaf value that names no member of a hierarchy counts only under that hierarchy's top.
 */
public class CubeModel implements CubeInterface
{
    /** Dimension type of a time dimension. */
    public static final int TIME_DIMENSION = 1;
    /** Dimension type of the Measures dimension. */
    public static final int MEASURE_DIMENSION = 2;
    /** Dimension type of any other dimension. */
    public static final int OTHER_DIMENSION = 3;

    private final String _schemaName;
    private final String _name;
    private String _label;
    private String _description;
    private final List<Dimension> _dimensions = new ArrayList<Dimension>();
    private final Hierarchy _measuresHierarchy;
    private final List<Fact> _facts = new ArrayList<Fact>();
    private final Map<String, Object> _byUniqueName = new HashMap<String, Object>();
    private boolean _drillThroughEnabled;

    /**
     * @param schemaName the schema that holds the cube
     * @param name the cube's name
     */
    public CubeModel(String schemaName, String name)
    {
        _schemaName = schemaName;
        _name = name;
        Dimension measures = new Dimension(this, "Measures", MEASURE_DIMENSION);
        _dimensions.add(measures);
        _measuresHierarchy = measures.addHierarchy("Measures", false, "MeasuresLevel");
    }

    /** The form of a unique name used to look it up: lower case. */
    static String key(String uniqueName)
    {
        return uniqueName == null ? null : uniqueName.toLowerCase(Locale.ROOT);
    }

    /** Puts one name in brackets, doubling any closing bracket in it. */
    static String bracket(String name)
    {
        return "[" + name.replace("]", "]]") + "]";
    }

    private void register(Entity entity, String kind)
    {
        String key = kind + key(entity._uniqueName);
        if (_byUniqueName.containsKey(key))
        {
            throw new IllegalArgumentException("The cube " + _name + " already holds " + entity._uniqueName);
        }
        _byUniqueName.put(key, entity);
    }

    public String getSchemaName() { return _schemaName; }

    public String getName() { return _name; }
    /** The cube's unique name is its name. */
    public String getUniqueName() { return _name; }
    /** Falls back to the name. */
    public String getLabel() { return _label == null ? _name : _label; }
    public void setLabel(String label) { _label = label; }
    public String getDescription() { return _description; }
    public void setDescription(String description) { _description = description; }

    public void setDrillThroughEnabled(boolean enabled) { _drillThroughEnabled = enabled; }

    /** Adds a dimension of type {@link #OTHER_DIMENSION}; give it hierarchies next. */
    public Dimension addDimension(String name)
    {
        Dimension dimension = new Dimension(this, name, OTHER_DIMENSION);
        _dimensions.add(dimension);
        return dimension;
    }

    /** Adds a measure, a member of the Measures dimension. */
    public Measure addMeasure(String name)
    {
        Level level = _measuresHierarchy._levels.get(0);
        Measure measure = new Measure(level, name, _measuresHierarchy._uniqueName + "." + bracket(name), null);
        _measuresHierarchy._levels.get(0).add(measure);
        return measure;
    }

    /**
     * Sets the value of one leaf cell: the measure's value at the given members (at most one per
     * hierarchy). Setting the same cell again replaces its value.
     */
    public void setValue(Measure measure, double value, Member... members)
    {
        Map<Hierarchy, Member> at = new LinkedHashMap<Hierarchy, Member>();
        for (Member member : members)
        {
            Hierarchy hierarchy = member._level._hierarchy;
            if (member._level._hierarchy._dimension._cube != this || at.put(hierarchy, member) != null)
            {
                throw new IllegalArgumentException("A cell takes one member of each hierarchy of cube " + getName());
            }
        }
        for (Fact fact : _facts)
        {
            if (fact._members.equals(at))
            {
                fact._values.put(measure, value);
                return;
            }
        }
        Fact fact = new Fact(at);
        fact._values.put(measure, value);
        _facts.add(fact);
    }

    /**
     * The sum of the measure's leaf values at or below the given members and, for each list of
     * alternatives (a session filter's set), at or below all the members of one alternative; null
     * when no leaf value lies there.
     */
    public Double valueAt(Measure measure, List<Member> members, List<List<List<Member>>> alternatives)
    {
        double sum = 0;
        boolean found = false;
        for (Fact fact : _facts)
        {
            Double value = fact._values.get(measure);
            if (value != null && fact.liesUnder(members) && fact.liesUnderOne(alternatives))
            {
                sum += value.doubleValue();
                found = true;
            }
        }
        return found ? Double.valueOf(sum) : null;
    }

    /**
     * The columns of the leaf cells as DRILLTHROUGH lists them: the unique name of each level
     * below the All level of each hierarchy, then the unique name of each measure.
     */
    public List<String> leafColumns()
    {
        List<String> columns = new ArrayList<String>();
        for (Level level : leafLevels())
        {
            columns.add(level._uniqueName);
        }
        for (Member measure : _measuresHierarchy._levels.get(0)._members)
        {
            columns.add(measure._uniqueName);
        }
        return columns;
    }

    private List<Level> leafLevels()
    {
        List<Level> levels = new ArrayList<Level>();
        for (Dimension dimension : _dimensions)
        {
            for (Hierarchy hierarchy : dimension._hierarchies)
            {
                if (hierarchy != _measuresHierarchy)
                {
                    for (Level level : hierarchy._levels)
                    {
                        if (level._type != LevelInterface.ALL_LEVEL_TYPE)
                        {
                            levels.add(level);
                        }
                    }
                }
            }
        }
        return levels;
    }

    /**
     * The leaf cells, as rows laid out as {@link #leafColumns()} (the member name at each level,
     * then each measure's value or null), that lie at or below all the given members and, for
     * each list of alternatives, at or below all the members of one alternative.
     */
    public List<Object[]> leafRows(List<Member> members, List<List<List<Member>>> alternatives)
    {
        List<Level> levels = leafLevels();
        List<Member> measures = _measuresHierarchy._levels.get(0)._members;
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Fact fact : _facts)
        {
            if (!fact.liesUnder(members) || !fact.liesUnderOne(alternatives))
            {
                continue;
            }
            Object[] row = new Object[levels.size() + measures.size()];
            for (int i = 0; i < levels.size(); i++)
            {
                Level level = levels.get(i);
                Member member = fact._members.get(level._hierarchy);
                while (member != null && member._level._depth > level._depth)
                {
                    member = member._parent;
                }
                row[i] = member != null && member._level == level ? member._name : null;
            }
            for (int i = 0; i < measures.size(); i++)
            {
                row[levels.size() + i] = fact._values.get(measures.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Looks up a dimension, hierarchy, level or member by unique name (case ignored), members first. */
    public Entity find(String uniqueName)
    {
        for (String kind : new String[] {"member:", "level:", "hierarchy:", "dimension:"})
        {
            Object found = _byUniqueName.get(kind + key(uniqueName));
            if (found != null)
            {
                return (Entity) found;
            }
        }
        return null;
    }

    /** The first measure, used where a query names none. */
    public Measure getDefaultMeasure()
    {
        List<Member> measures = _measuresHierarchy._levels.get(0)._members;
        return measures.isEmpty() ? null : (Measure) measures.get(0);
    }

    public DimensionInterface[] getDimensions() { return _dimensions.toArray(new DimensionInterface[0]); }

    public MeasureInterface[] getMeasures()
    {
        return _measuresHierarchy._levels.get(0)._members.toArray(new MeasureInterface[0]);
    }

    public String getNormalizedName() { return key(getName()); }

    public boolean isDrillThroughEnabled() { return _drillThroughEnabled; }

    public CubeInterface getCube() { return this; }

    public Filter getFilter()
    {
        Filter filter = new Filter();
        filter.setSchemaName(_schemaName);
        filter.setCubeName(getName());
        return filter;
    }

    @Override
    public String toString() { return getName(); }

    /** What every part of the cube reports about its names. */
    public abstract static class Entity
    {
        final CubeModel _owner;
        final String _name;
        final String _uniqueName;
        String _label;
        String _description;

        Entity(CubeModel owner, String name, String uniqueName)
        {
            _owner = owner;
            _name = name;
            _uniqueName = uniqueName;
        }

        public String getName() { return _name; }
        public String getUniqueName() { return _uniqueName; }
        /** Falls back to the name. */
        public String getLabel() { return _label == null ? _name : _label; }
        public void setLabel(String label) { _label = label; }
        public String getDescription() { return _description; }
        public void setDescription(String description) { _description = description; }
        public CubeInterface getCube() { return _owner; }
        public abstract Filter getFilter() throws OLAPException;

        @Override
        public String toString() { return _uniqueName; }
    }

    /** A dimension: one or more hierarchies. */
    public static class Dimension extends Entity implements DimensionInterface
    {
        final CubeModel _cube;
        final List<Hierarchy> _hierarchies = new ArrayList<Hierarchy>();
        int _type;

        Dimension(CubeModel cube, String name, int type)
        {
            super(cube, name, bracket(name));
            _cube = cube;
            _type = type;
            cube.register(this, "dimension:");
        }

        /** Sets the dimension type, {@link CubeModel#TIME_DIMENSION} for a time dimension. */
        public void setType(int type) { _type = type; }

        /**
         * Adds a hierarchy with an All level and the named levels below it. A hierarchy named as
         * its dimension has the dimension's unique name.
         */
        public Hierarchy addHierarchy(String name, String... levelNames)
        {
            return addHierarchy(name, true, levelNames);
        }

        Hierarchy addHierarchy(String name, boolean hasAll, String... levelNames)
        {
            Hierarchy hierarchy = new Hierarchy(this, name, hasAll, levelNames);
            _hierarchies.add(hierarchy);
            return hierarchy;
        }

        public List<Hierarchy> hierarchies() { return new ArrayList<Hierarchy>(_hierarchies); }

        public MemberInterface[] getMembers()
        {
            List<MemberInterface> members = new ArrayList<MemberInterface>();
            for (Hierarchy hierarchy : _hierarchies)
            {
                members.addAll(hierarchy.members());
            }
            return members.toArray(new MemberInterface[0]);
        }

        public HierarchyInterface[] getHierarchies() { return _hierarchies.toArray(new HierarchyInterface[0]); }
        public HierarchyInterface getDefaultHierarchy() { return _hierarchies.isEmpty() ? null : _hierarchies.get(0); }
        public int getType() { return _type; }
        public int getMemberCount() { return getMembers().length; }

        @Override
        public Filter getFilter()
        {
            Filter filter = _cube.getFilter();
            filter.setDimensionName(_name);
            filter.setUniqueDimensionName(_uniqueName);
            return filter;
        }
    }

    /** A hierarchy: its levels from the All level (depth 0) down. */
    public static class Hierarchy extends Entity implements HierarchyInterface
    {
        final Dimension _dimension;
        final List<Level> _levels = new ArrayList<Level>();

        Hierarchy(Dimension dimension, String name, boolean hasAll, String... levelNames)
        {
            super(dimension._cube, name, name.equals(dimension._name) ? dimension._uniqueName
                    : dimension._uniqueName + "." + bracket(name));
            _dimension = dimension;
            dimension._cube.register(this, "hierarchy:");
            if (hasAll)
            {
                Level all = new Level(this, "(All)", 0, LevelInterface.ALL_LEVEL_TYPE);
                _levels.add(all);
                Member top = new Member(all, null, "All " + name, _uniqueName + "." + bracket("All " + name),
                        MemberInterface.ALL_MEMBER_TYPE);
                all.add(top);
            }
            for (String levelName : levelNames)
            {
                _levels.add(new Level(this, levelName, _levels.size(), LevelInterface.REGULAR_LEVEL_TYPE));
            }
        }

        /**
         * Adds a member under the given parent, or at the top (under the All member) for null.
         * Its unique name is its parent's followed by its bracketed name.
         */
        public Member addMember(Member parent, String name)
        {
            Member above = parent != null ? parent : topMember();
            if (above != null && above._level._hierarchy != this)
            {
                throw new IllegalArgumentException(parent + " is no member of " + _uniqueName);
            }
            int depth = above == null ? 0 : above._level._depth + 1;
            if (depth >= _levels.size())
            {
                throw new IllegalArgumentException(_uniqueName + " has no level below " + above);
            }
            String uniqueName = (above == null ? _uniqueName : above._uniqueName) + "." + bracket(name);
            Member member = new Member(_levels.get(depth), above, name, uniqueName, MemberInterface.REGULAR_MEMBER_TYPE);
            _levels.get(depth).add(member);
            return member;
        }

        /** The All member, or null for a hierarchy without one. */
        Member topMember()
        {
            Level top = _levels.isEmpty() ? null : _levels.get(0);
            return top != null && top._type == LevelInterface.ALL_LEVEL_TYPE && !top._members.isEmpty()
                    ? top._members.get(0) : null;
        }

        /** Every member, each followed by its descendants. */
        List<Member> members()
        {
            List<Member> members = new ArrayList<Member>();
            if (!_levels.isEmpty())
            {
                for (Member member : _levels.get(0)._members)
                {
                    member.addWithDescendants(members);
                }
            }
            return members;
        }

        public MemberInterface[] getMembers() { return members().toArray(new MemberInterface[0]); }
        public int getMemberCount() { return members().size(); }
        public DimensionInterface getDimension() { return _dimension; }
        public LevelInterface[] getLevels() { return _levels.toArray(new LevelInterface[0]); }
        /** Always 0: a level based hierarchy. */
        public int getStructure() { return 0; }
        public MemberInterface getDefaultMember() { return getTopMember(); }

        public MemberInterface getTopMember()
        {
            MemberInterface[] top = getTopMembers();
            return top.length == 0 ? null : top[0];
        }

        public MemberInterface[] getTopMembers()
        {
            return _levels.isEmpty() ? new MemberInterface[0] : _levels.get(0)._members.toArray(new MemberInterface[0]);
        }

        @Override
        public Filter getFilter()
        {
            Filter filter = _dimension.getFilter();
            filter.setHierarchyName(_name);
            filter.setUniqueHierarchyName(_uniqueName);
            return filter;
        }
    }

    /** A level of a hierarchy. */
    public static class Level extends Entity implements LevelInterface
    {
        final Hierarchy _hierarchy;
        final int _depth;
        int _type;
        final List<Member> _members = new ArrayList<Member>();

        Level(Hierarchy hierarchy, String name, int depth, int type)
        {
            super(hierarchy._owner, name, hierarchy._uniqueName + "." + bracket(name));
            _hierarchy = hierarchy;
            _depth = depth;
            _type = type;
            hierarchy._owner.register(this, "level:");
        }

        void add(Member member)
        {
            _members.add(member);
            _owner.register(member, "member:");
        }

        /** Sets the level type, e.g. 32 year, 128 quarter, 256 month, 1024 day for time levels. */
        public void setType(int type) { _type = type; }

        public HierarchyInterface getHierarchy() { return _hierarchy; }
        public int getMemberCount() { return _members.size(); }
        public MemberInterface[] getMembers() { return _members.toArray(new MemberInterface[0]); }

        public MemberInterface[] getMembers(int index, int count)
        {
            int start = Math.max(0, Math.min(index, _members.size()));
            int end = count < 0 ? _members.size() : Math.min(_members.size(), start + count);
            return _members.subList(start, end).toArray(new MemberInterface[0]);
        }

        public int getDepth() { return _depth; }
        public int getType() { return _type; }
        /** The cube describes no member properties. */
        public PropertyInterface[] getProperties() { return new PropertyInterface[0]; }

        @Override
        public Filter getFilter()
        {
            Filter filter = _hierarchy.getFilter();
            filter.setLevelName(_name);
            filter.setUniqueLevelName(_uniqueName);
            filter.setLevelNumber(_depth);
            return filter;
        }
    }

    /** A member of a level. */
    public static class Member extends Entity implements MemberInterface
    {
        final Level _level;
        final Member _parent;
        final int _type;
        final List<Member> _children = new ArrayList<Member>();

        Member(Level level, Member parent, String name, String uniqueName, int type)
        {
            super(level._owner, name, uniqueName);
            _level = level;
            _parent = parent;
            _type = type;
            if (parent != null)
            {
                parent._children.add(this);
            }
        }

        void addWithDescendants(List<Member> members)
        {
            members.add(this);
            for (Member child : _children)
            {
                child.addWithDescendants(members);
            }
        }

        /** Whether this member is the given one or lies below it. */
        public boolean isAtOrBelow(Member ancestor)
        {
            for (Member member = this; member != null; member = member._parent)
            {
                if (member == ancestor)
                {
                    return true;
                }
            }
            return false;
        }

        public Level level() { return _level; }
        public Hierarchy hierarchy() { return _level._hierarchy; }
        public Member parent() { return _parent; }
        public List<Member> children() { return new ArrayList<Member>(_children); }

        public LevelInterface getLevel() { return _level; }
        public int getChildCount() { return _children.size(); }
        public MemberInterface[] getChildren() { return _children.toArray(new MemberInterface[0]); }
        public int getType() { return _type; }
        /** The cube describes no member properties. */
        public PropertyInterface[] getProperties() { return new PropertyInterface[0]; }
        public MemberInterface getParentMember() { return _parent; }
        public DimensionInterface getDimension() { return _level._hierarchy._dimension; }

        @Override
        public Filter getFilter()
        {
            Filter filter = _level.getFilter();
            filter.setMemberName(_name);
            filter.setUniqueMemberName(_uniqueName);
            filter.setMemberLabel(getLabel());
            filter.setMemberType(_type);
            return filter;
        }
    }

    /**
     * A measure. A measure defined by a query (WITH MEMBER ... AS number, or AS another measure)
     * carries its constant value or the measure it stands for, and belongs to no cube level.
     */
    public static class Measure extends Member implements MeasureInterface
    {
        final Double _constant;
        final Measure _aliasOf;
        String _format;

        Measure(Level level, String name, String uniqueName, Double constant)
        {
            this(level, name, uniqueName, constant, null);
        }

        private Measure(Level level, String name, String uniqueName, Double constant, Measure aliasOf)
        {
            super(level, null, name, uniqueName, MemberInterface.MEASURE_MEMBER_TYPE);
            _constant = constant;
            _aliasOf = aliasOf;
        }

        /** A measure of the query only, holding one value everywhere; it joins no level. */
        static Measure calculated(CubeModel cube, String uniqueName, String name, double value)
        {
            return new Measure(cube._measuresHierarchy._levels.get(0), name, uniqueName, Double.valueOf(value));
        }

        /** A measure of the query only, another name of a measure; it joins no level. */
        static Measure alias(CubeModel cube, String uniqueName, String name, Measure of)
        {
            Measure target = of._aliasOf != null ? of._aliasOf : of;
            return new Measure(cube._measuresHierarchy._levels.get(0), name, uniqueName, of._constant, target);
        }

        /** The value everywhere of a calculated measure, null for a stored one. */
        public Double constant() { return _constant; }

        /** The stored measure a query measure stands for, null for a stored one. */
        public Measure aliasOf() { return _aliasOf; }

        public void setFormat(String format) { _format = format; }

        /** Always 1: values are summed. */
        public int getAggregator() { return 1; }
        public Class getDataType() { return Double.class; }
        public String getUnit() { return null; }
        public int getScale() { return -1; }
        public int getPrecision() { return -1; }
        public String getFormat() { return _format; }

        @Override
        public Filter getFilter()
        {
            Filter filter = super.getFilter();
            filter.setMeasureName(_name);
            filter.setUniqueMeasureName(_uniqueName);
            return filter;
        }
    }

    /** One leaf cell: its members (one per hierarchy) and a value per measure. */
    private static final class Fact
    {
        final Map<Hierarchy, Member> _members;
        final Map<Measure, Double> _values = new HashMap<Measure, Double>();

        Fact(Map<Hierarchy, Member> members)
        {
            _members = members;
        }

        /** Whether the cell lies at or below each of the given members. */
        boolean liesUnder(List<Member> members)
        {
            for (Member member : members)
            {
                if (member instanceof Measure)
                {
                    continue;
                }
                Member own = _members.get(member._level._hierarchy);
                boolean under = own == null ? member._parent == null : own.isAtOrBelow(member);
                if (!under)
                {
                    return false;
                }
            }
            return true;
        }

        /** Whether, for each list of alternatives, the cell lies at or below all the members of one. */
        boolean liesUnderOne(List<List<List<Member>>> alternatives)
        {
            for (List<List<Member>> list : alternatives)
            {
                boolean any = false;
                for (List<Member> alternative : list)
                {
                    any = any || liesUnder(alternative);
                }
                if (!any)
                {
                    return false;
                }
            }
            return true;
        }
    }
}
