package com.ralnoro.iquery.execution2;

import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

/**
 * A drill path step of an OLAP result: a member of a tuple element of the result on its level,
 * hierarchy and dimension of the cube. The names are read once, when the step is built.
 */
public class IQOlapDrillPath implements DrillPath {

    /**
     * The metadata objects are kept as well as their names, for callers that need more than the
     * names.
     */
    private final LevelInterface _level;
    private final HierarchyInterface _hierarchy;
    private final DimensionInterface _dimension;
    private final TupleElementInterface _tupleElement;
    private final MemberInterface _member;

    private final String _levelName;
    private final String _hierarchyName;
    private final String _dimensionName;
    private final String _memberUniqueName;

    /**
     * Creates a drill path step.
     *
     * @param level the level of the member
     * @param hierarchy the hierarchy of the level
     * @param dimension the dimension of the hierarchy
     * @param tupleElement the tuple element of the result the member was found for
     * @param member the member
     * @throws OLAPException if the names cannot be read from the cube metadata
     */
    public IQOlapDrillPath(LevelInterface level, HierarchyInterface hierarchy, DimensionInterface dimension,
            TupleElementInterface tupleElement, MemberInterface member) throws OLAPException {
        _level = level;
        _hierarchy = hierarchy;
        _dimension = dimension;
        _tupleElement = tupleElement;
        _member = member;
        // The names are read once, here. The getters therefore never reach the cube metadata and
        // never throw. A null part gives a null name, not an exception, and later changes to the
        // metadata objects do not show in the names.
        _levelName = (level == null) ? null : level.getName();
        _hierarchyName = (hierarchy == null) ? null : hierarchy.getName();
        _dimensionName = (dimension == null) ? null : dimension.getName();
        _memberUniqueName = (member == null) ? null : member.getUniqueName();
    }

    /** {@inheritDoc} */
    public String getLevelName() {
        return _levelName;
    }

    /** {@inheritDoc} */
    public String getHierarchyName() {
        return _hierarchyName;
    }

    /** {@inheritDoc} */
    public String getDimensionName() {
        return _dimensionName;
    }

    /** {@inheritDoc} */
    public String getMemberUniqueName() {
        return _memberUniqueName;
    }

    /**
     * Returns the level of this step.
     *
     * @return the level
     */
    public LevelInterface getLevel() {
        return _level;
    }

    /**
     * Returns the hierarchy of this step.
     *
     * @return the hierarchy
     */
    public HierarchyInterface getHierarchy() {
        return _hierarchy;
    }

    /**
     * Returns the dimension of this step.
     *
     * @return the dimension
     */
    public DimensionInterface getDimension() {
        return _dimension;
    }

    /**
     * Returns the tuple element of the result this step was found for.
     *
     * @return the tuple element
     */
    public TupleElementInterface getTupleElement() {
        return _tupleElement;
    }

    /**
     * Returns the member of this step.
     *
     * @return the member
     */
    public MemberInterface getMember() {
        return _member;
    }

    @Override
    public String toString() {
        // A null name prints as "null", for example "Time/null/Year: [Time].[2020]".
        return _dimensionName + "/" + _hierarchyName + "/" + _levelName + ": " + _memberUniqueName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
