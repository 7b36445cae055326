// Stand-in for the OLAP storage API's dimension interface.
package com.ralnoro.storage.olap;

/** A dimension of a cube. Type 2 marks the measures dimension. */
public interface DimensionInterface extends MetadataEntityInterface
{
    int MEASURE_DIMENSION_TYPE = 2;

    MemberInterface[] getMembers() throws OLAPException;

    HierarchyInterface[] getHierarchies() throws OLAPException;

    HierarchyInterface getDefaultHierarchy() throws OLAPException;

    int getType() throws OLAPException;

    int getMemberCount() throws OLAPException;
}
