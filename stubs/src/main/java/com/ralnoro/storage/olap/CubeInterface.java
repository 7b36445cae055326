// Stand-in for the OLAP storage API's cube interface.
package com.ralnoro.storage.olap;

/** An OLAP cube. */
public interface CubeInterface extends MetadataEntityInterface
{
    DimensionInterface[] getDimensions() throws OLAPException;

    MeasureInterface[] getMeasures() throws OLAPException;

    /** The cube name in lower case. */
    String getNormalizedName() throws OLAPException;

    boolean isDrillThroughEnabled() throws OLAPException;
}
