package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Locale;

/**
 * The metadata service of the query layer: it makes and finds information maps, and lists the
 * servers, schemas and server properties that maps are built on, all within the session of a
 * user. Instances come from {@link IntelligentQueryMetadataServiceFactory}.
 */
@SASScope("ALL")
public interface IntelligentQueryMetadataServiceInterface
{
  /**
   * Gets the root folder of the BIP tree of a repository.
   * @param session the session of the user
   * @param reposName the name of the repository
   * @return the root folder
   * @throws MetadataException if the repository or folder cannot be had
   */
  FolderInterface getBIPTreeRootFolder(SessionContextInterface session, String reposName)
    throws MetadataException;

  /**
   * Makes a new, empty information map in the default locale.
   * @param session the session of the user
   * @return the new map
   * @throws MetadataException if the map cannot be made
   */
  InformationMap newInformationMap(SessionContextInterface session)
    throws MetadataException;

  /**
   * Makes a new, empty information map.
   * @param session the session of the user
   * @param locale the locale of the map
   * @return the new map
   * @throws MetadataException if the map cannot be made
   */
  InformationMap newInformationMap(SessionContextInterface session, Locale locale)
    throws MetadataException;

  /**
   * Reads the information map that a brief map describes.
   * @param session the session of the user
   * @param briefMap the brief map
   * @return the map
   * @throws MetadataException if the map cannot be read
   */
  InformationMap getInformationMap(SessionContextInterface session, BriefInformationMap briefMap)
    throws MetadataException;

  /**
   * Gets the metadata object at a path.
   * @param session the session of the user
   * @param pathToMap the path
   * @return the metadata object
   * @throws MetadataException if it cannot be had
   */
  MetadataInterface getMetadataInterface(SessionContextInterface session, PathUrl pathToMap)
    throws MetadataException;

  /**
   * Reads the information map at a path.
   * @param session the session of the user
   * @param pathToMap the path of the map
   * @return the map
   * @throws MetadataException if the map cannot be read
   */
  InformationMap getInformationMap(SessionContextInterface session, PathUrl pathToMap)
    throws MetadataException;

  /**
   * Lists the software servers of given types registered in a repository.
   * @param session the session of the user
   * @param reposName the name of the repository
   * @param serverTypes the classes of the servers wanted
   * @return the servers
   * @throws MetadataException if they cannot be listed
   */
  List getSoftwareServers(SessionContextInterface session, String reposName, List serverTypes)
    throws MetadataException;

  /**
   * Lists the software servers of given types known to the metadata server of the session.
   * @param session the session of the user
   * @param serverTypes the classes of the servers wanted
   * @return the servers
   * @throws MetadataException if they cannot be listed
   */
  List getSoftwareServers(SessionContextInterface session, List serverTypes)
    throws MetadataException;

  /**
   * Lists the software servers of given types known to a metadata server.
   * @param session the session of the user
   * @param serverTypes the classes of the servers wanted
   * @param metadataServer the metadata server; null for the one of the session
   * @return the servers
   * @throws MetadataException if they cannot be listed
   */
  List getSoftwareServers(SessionContextInterface session, List serverTypes, MetadataServerInterface metadataServer)
    throws MetadataException;

  /**
   * Lists the schemas of a type registered in a repository.
   * @param session the session of the user
   * @param reposName the name of the repository
   * @param schemaType the class of the schemas wanted
   * @return the schemas
   * @throws MetadataException if they cannot be listed
   */
  List getSchemas(SessionContextInterface session, String reposName, Class schemaType)
    throws MetadataException;

  /**
   * Lists the schemas of a type known to a metadata server.
   * @param session the session of the user
   * @param schemaType the class of the schemas wanted
   * @param metadataServer the metadata server; null for the one of the session
   * @return the schemas
   * @throws MetadataException if they cannot be listed
   */
  List getSchemas(SessionContextInterface session, Class schemaType, MetadataServerInterface metadataServer)
    throws MetadataException;

  /**
   * Finds the schema of a type with a given label in a repository.
   * @param session the session of the user
   * @param reposName the name of the repository
   * @param schemaType the class of the schema
   * @param schemaLabel the label
   * @return the schema, or null if there is none
   * @throws MetadataException if several have that label or they cannot be listed
   */
  Schema getSchemaWithLabel(SessionContextInterface session, String reposName, Class schemaType, String schemaLabel)
    throws MetadataException;

  /**
   * Gets the server properties (functions, operators, formats) of a server.
   * @param session the session of the user
   * @param server the server
   * @return the server properties
   * @throws MetadataException if they cannot be had
   */
  ServerProperties getPropertiesForServer(SessionContextInterface session, SoftwareServer server)
    throws MetadataException;

  /**
   * Gets the server properties with a given name-ID.
   * @param session the session of the user
   * @param id the name-ID of the server properties
   * @return the server properties
   * @throws MetadataException if they cannot be had
   */
  ServerProperties getPropertiesForServer(SessionContextInterface session, String id)
    throws MetadataException;

  /**
   * Tells whether the user may write in a repository.
   * @param session the session of the user
   * @param reposName the name of the repository
   * @return true if writable
   * @throws MetadataException if the repository cannot be had
   */
  boolean isRepositoryWritable(SessionContextInterface session, String reposName)
    throws MetadataException;
}
