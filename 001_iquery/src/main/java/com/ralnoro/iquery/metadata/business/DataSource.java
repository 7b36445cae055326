package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;

/**
  Provides the basic operations common to data source objects, including
  data source tables and cubes.
  <p>
  A data source is found underneath a ModelRegion in a BusinessModel
  structure.  Depending on the type of model and the data to be accessed,
  the effective role of a data source will vary:
  <ul>
  <li>data source for multidimensional querying</li>
  <li>data source for relational querying</li>
  <li>data source for SAS Data Step querying</li>
  <li>"module model" input data source for a SAS Universal module step</li>
  <li>etc.</li>
  </ul>
 */
@SASScope
public interface DataSource
    extends BusinessModelObject, ModelItemWithIdentity, LocalizableModelObject {

  /**
    Gets the SoftwareServer on which the data source is stored.
    This can be a cube server or a database software server.
    @return The server on which the DataSource is stored.
    @see com.ralnoro.iquery.metadata.physical.SoftwareServer
   */
  SoftwareServer getServer();

  /**
    Gets the access path that is to be used to read data from this data source.
    @return The access path which connects to the data source.
    @see com.ralnoro.iquery.metadata.physical.AccessPath
   */
  AccessPath getAbstractAccessPath();

  /**
    Gets the Structure of Data holding the metadata of the data source.
    @return The structure of data that describes this DataSource.
    @see com.ralnoro.iquery.metadata.StructureOfData
   */
  StructureOfData getStructure();

    /**
     * Returns whether or not this is compatible with the arg.
     *
     * Clients may be interested in knowing if two data sources represent different views into the same source data.
     * Comparing access paths is the obvious approach and while it can be used directly to compare two altered
     * copies of the same underlying model, it is not considered compatible if the copies are imported and the incoming
     * copy does not use abstract access paths while the existing copy does, and vice versa.  This routine is
     * used to determine if two data sources refer to compatible structure of data.
     *
     * @param other data soruce to compare to
     * @return true if this data source is compatible with other
     */
    boolean isCompatibleWith( DataSource other );
}
