// Stand-in for the OLAP storage API's measure interface.
package com.ralnoro.storage.olap;

/** A measure of a cube. */
public interface MeasureInterface extends MetadataEntityInterface
{
    int getAggregator() throws OLAPException;

    Class getDataType() throws OLAPException;

    String getUnit() throws OLAPException;

    int getScale() throws OLAPException;

    int getPrecision() throws OLAPException;

    String getFormat() throws OLAPException;
}
