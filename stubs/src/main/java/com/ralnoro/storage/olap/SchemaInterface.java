// Stand-in for the OLAP storage API's schema interface.
package com.ralnoro.storage.olap;

/** An OLAP schema: a named group of cubes. */
public interface SchemaInterface
{
    String getName() throws OLAPException;

    String getLabel() throws OLAPException;

    Filter getFilter() throws OLAPException;

    CubeInterface[] getCubes() throws OLAPException;

    MetadataInterface getMetadata() throws OLAPException;
}
