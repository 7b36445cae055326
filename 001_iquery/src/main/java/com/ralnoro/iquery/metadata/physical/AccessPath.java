package com.ralnoro.iquery.metadata.physical;

/**
 * The way data of a data source is reached: the server that serves it and the schema that holds it.
 */
public interface AccessPath {

    /**
     * Returns the server of this access path.
     */
    SoftwareServer getServer();
}
