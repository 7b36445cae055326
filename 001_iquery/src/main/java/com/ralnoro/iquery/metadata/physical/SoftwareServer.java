package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.List;

/**
 * A server that serves schemas.
 */
public interface SoftwareServer extends PhysicalResource {

    /**
     * Returns the logical server to connect to, or null when there is none.
     */
    LogicalServerInterface getLogicalServerInterface() throws MetadataException;

    /**
     * Returns the version of the server software, or null if unknown.
     */
    String getVersion() throws MetadataException;

    /**
     * Returns the connections through which the server is reached, as {@link Connection} objects.
     */
    List getConnections() throws MetadataException;
}
