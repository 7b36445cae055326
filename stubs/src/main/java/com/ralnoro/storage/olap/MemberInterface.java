// Stand-in for the OLAP storage API's member interface.
package com.ralnoro.storage.olap;

/** A member of a level. Types: 1 regular, 2 the All member, 3 a measure. */
public interface MemberInterface extends MetadataEntityInterface
{
    int REGULAR_MEMBER_TYPE = 1;
    int ALL_MEMBER_TYPE = 2;
    int MEASURE_MEMBER_TYPE = 3;

    LevelInterface getLevel() throws OLAPException;

    int getChildCount() throws OLAPException;

    MemberInterface[] getChildren() throws OLAPException;

    int getType() throws OLAPException;

    PropertyInterface[] getProperties() throws OLAPException;

    /** null for a member at the top of its hierarchy. */
    MemberInterface getParentMember() throws OLAPException;

    DimensionInterface getDimension() throws OLAPException;
}
