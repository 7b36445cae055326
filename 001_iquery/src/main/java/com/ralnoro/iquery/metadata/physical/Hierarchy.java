package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A hierarchy of a dimension of an OLAP cube.
 */
public interface Hierarchy extends OlapItem {

    /**
     * Returns the name of the hierarchy.
     */
    String getHierarchyName() throws MetadataException;

    /**
     * Returns the caption of the hierarchy.
     */
    String getHierarchyCaption() throws MetadataException;

    /**
     * Returns the MDX unique name of the hierarchy.
     */
    String getHierarchyUniqueName() throws MetadataException;

    /**
     * Returns the levels of the hierarchy, top first, as {@link Level} objects.
     */
    List getLevels() throws MetadataException;

    /**
     * Returns the levels of the hierarchy, top first; the all level leads the list when includeAllLevel is true.
     */
    List getLevels(boolean includeAllLevel) throws MetadataException;

    /**
     * Returns the unique name of the all member of the hierarchy, or null if it has none.
     */
    String getAllMember() throws MetadataException;

    /**
     * Returns the calculated members of the hierarchy.
     */
    List<CalculatedMember> getCalculatedMembers() throws MetadataException;
}
