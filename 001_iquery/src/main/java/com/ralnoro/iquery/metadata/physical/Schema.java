package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A schema: a package of tables or cubes served by software servers.
 */
public interface Schema extends PhysicalResource {

    /**
     * Returns the software servers that serve this schema, as {@link SoftwareServer} objects.
     */
    List getSoftwareServers() throws MetadataException;
}
