// Stand-in for the OLAP storage API's hierarchy interface.
package com.ralnoro.storage.olap;

/** A hierarchy of a dimension: its levels, from the All level at depth 0 down. */
public interface HierarchyInterface extends MetadataEntityInterface
{
    MemberInterface[] getMembers() throws OLAPException;

    int getMemberCount() throws OLAPException;

    DimensionInterface getDimension() throws OLAPException;

    LevelInterface[] getLevels() throws OLAPException;

    /** 0 for a balanced (level based) hierarchy. */
    int getStructure() throws OLAPException;

    MemberInterface getDefaultMember() throws OLAPException;

    /** The member at the top of the hierarchy (the All member). */
    MemberInterface getTopMember() throws OLAPException;

    MemberInterface[] getTopMembers() throws OLAPException;
}
