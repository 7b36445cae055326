package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Entry point of the metadata layer: makes the metadata services through which information maps
 * are made and read.
 */
@SASScope("ALL")
public final class IntelligentQueryMetadataServiceFactory
{
  private static final Logger _logger = Logger.getLogger(IntelligentQueryMetadataServiceFactory.class);

  private IntelligentQueryMetadataServiceFactory()
  {
  }

  /**
   * Makes a metadata service that uses the server properties shipped with the library.
   * @return the new service
   * @throws MetadataException if the information service cannot be found or the server
   *         properties cannot be read
   */
  @SASScope("ALL")
  public static IntelligentQueryMetadataServiceInterface newService()
    throws MetadataException
  {
    // Each call builds a new service; nothing is cached or shared here.
    if (_logger.isDebugEnabled()) {
      _logger.debug("Making a metadata service with the default server properties");
    }
    return new IntelligentQueryMetadataService();
  }

  /**
   * Makes a metadata service that uses the server properties of a given file.
   * @param serverPropertiesFile the server properties XML file
   * @return the new service
   * @throws MetadataException if the information service cannot be found or the file cannot be
   *         read
   * @throws IllegalArgumentException if the file is null
   */
  @SASScope("ALL")
  public static IntelligentQueryMetadataServiceInterface newService(File serverPropertiesFile)
    throws MetadataException
  {
    if (_logger.isDebugEnabled()) {
      // The guard skips building the message with the file name when debug is off.
      _logger.debug("Making a metadata service with the server properties of " + serverPropertiesFile);
    }
    // The null check on the file is left to the service constructor; nothing here rejects null.
    return new IntelligentQueryMetadataService(serverPropertiesFile);
  }
}
