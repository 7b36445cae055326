// Stand-in for the OLAP storage API's metadata source interface.
package com.ralnoro.storage.olap;

import java.util.Locale;

/**
 * The metadata of an OLAP source, looked up with {@link Filter}s. The single-object look-ups
 * return the first match or null.
 */
public interface MetadataInterface
{
    SchemaInterface[] getSchemas() throws OLAPException;

    SchemaInterface[] getSchemas(Filter filter) throws OLAPException;

    SchemaInterface getSchema(Filter filter) throws OLAPException;

    CubeInterface[] getCubes(Filter filter) throws OLAPException;

    CubeInterface getCube(Filter filter) throws OLAPException;

    DimensionInterface[] getDimensions(Filter filter) throws OLAPException;

    DimensionInterface getDimension(Filter filter) throws OLAPException;

    HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException;

    HierarchyInterface getHierarchy(Filter filter) throws OLAPException;

    LevelInterface[] getLevels(Filter filter) throws OLAPException;

    LevelInterface getLevel(Filter filter) throws OLAPException;

    MeasureInterface[] getMeasures(Filter filter) throws OLAPException;

    MeasureInterface getMeasure(Filter filter) throws OLAPException;

    /**
     * @param start index of the first member wanted
     * @param count number of members wanted, -1 for all
     */
    MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException;

    PropertyInterface[] getProperties(Filter filter) throws OLAPException;

    PropertyInterface getProperty(Filter filter) throws OLAPException;

    /** The server connection (session) the metadata is read through. */
    Object getConnection() throws OLAPException;

    void setConnection(Object connection) throws OLAPException;

    Locale getLocale() throws OLAPException;

    void setLocale(Locale locale) throws OLAPException;
}
