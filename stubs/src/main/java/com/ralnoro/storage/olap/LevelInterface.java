// Stand-in for the OLAP storage API's level interface.
package com.ralnoro.storage.olap;

/**
 * A level of a hierarchy. Types: 2 the All level, 1 a regular level; time levels carry the
 * flags 32 year, 64 half year, 128 quarter, 256 month, 512 week, 1024 day, 2048 hour,
 * 4096 minute, 8192 second, 16384 period.
 */
public interface LevelInterface extends MetadataEntityInterface
{
    int ALL_LEVEL_TYPE = 2;
    int REGULAR_LEVEL_TYPE = 1;

    HierarchyInterface getHierarchy() throws OLAPException;

    int getMemberCount() throws OLAPException;

    MemberInterface[] getMembers() throws OLAPException;

    /** @param index first member wanted; @param count number wanted, -1 for all */
    MemberInterface[] getMembers(int index, int count) throws OLAPException;

    /** 0 for the All level. */
    int getDepth() throws OLAPException;

    int getType() throws OLAPException;

    PropertyInterface[] getProperties() throws OLAPException;
}
