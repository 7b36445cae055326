package com.ralnoro.iquery.metadata.physical;

/**
 * An OLAP schema served by a SAS OLAP server.
 */
public interface SASOlapSchema extends OlapSchema {
}
