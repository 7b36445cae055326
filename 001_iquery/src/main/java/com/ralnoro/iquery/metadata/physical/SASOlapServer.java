package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A SAS OLAP server, serving OLAP schemas.
 */
public interface SASOlapServer extends OlapServer {

    /**
     * Returns the OLAP schemas the server serves, as {@link OlapSchema} objects.
     */
    List getOlapSchemas() throws MetadataException;
}
