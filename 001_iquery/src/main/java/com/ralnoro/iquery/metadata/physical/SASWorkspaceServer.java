package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A SAS workspace server, serving SAS libraries.
 */
public interface SASWorkspaceServer extends RelationalServer {

    /**
     * Returns the SAS libraries the server serves, as {@link SASLibrary} objects.
     */
    List getSasLibraries() throws MetadataException;
}
