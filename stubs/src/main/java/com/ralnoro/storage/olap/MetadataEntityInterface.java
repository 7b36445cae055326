// Stand-in for the OLAP storage API's common metadata entity interface.
package com.ralnoro.storage.olap;

/**
 * What every named OLAP metadata object (cube, dimension, hierarchy, level, member, measure)
 * reports about itself.
 */
public interface MetadataEntityInterface
{
    String getName() throws OLAPException;

    String getLabel() throws OLAPException;

    /** The name that identifies the object across the cube, e.g. <code>[Geo].[Country]</code>. */
    String getUniqueName() throws OLAPException;

    String getDescription() throws OLAPException;

    /** A filter that locates this object directly through {@link MetadataInterface}. */
    Filter getFilter() throws OLAPException;

    /** The cube the object belongs to, or null for a shared object. */
    CubeInterface getCube() throws OLAPException;
}
