package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;

import java.util.List;

/**
  Provides the basic operations common to OLAP cube data source objects, including
  cubes.
  <p>
  A data source is found underneath a ModelRegion in a BusinessModel
  structure.  In addition to the basic DataSource semantics, it also
  stores access path details and other information
 */
@SASScope
public interface DataSourceCube extends DataSource, Cube, Cloneable {

    /**
    * Gets the underlying cube metadata information.
     * @return the cube involved in this data source
     */
    Cube getCube();
    
  /**
    Gets the access path that is to be used to read data from this data source.
    @return The access path which connects to the data source.
    @see com.ralnoro.iquery.metadata.physical.AccessPath
   */
    AccessPathToOlapData getAccessPath();
    
  /**
    Sets the access path that is to be used to read data from this data source.
    @param path The new access path which connects to the data source.
    @exception MetadataException if the path is null.
    @see com.ralnoro.iquery.metadata.physical.AccessPath
   */
    void setAccessPath( AccessPathToOlapData path ) throws MetadataException;

    /**
     * Gets a list of access paths for the cube.
     * @return List of <code>AccessPathToData</code> objects
     */
    List getAccessPaths();
    
    
    /**
     * Get the list of dimensions for the cube.
     * @return List of <code>CubeDimension</code> objects
     * @exception MetadataException Metadata error in interface implementation
     */
    List getDimensions() throws MetadataException;

    
    /**
     * Get the list of measures for the cube.
     * @return List of measures
     * @exception MetadataException Metadata error in interface implementation
     */
    List getMeasures() throws MetadataException;
    
    /**
     * Returns true if cube if drill through data is available
     * @return true if drill through is available for this cube
     * @exception MetadataException Metadata error in interface implementation
     */
    boolean isDrillThroughEnabled() throws MetadataException;
}
