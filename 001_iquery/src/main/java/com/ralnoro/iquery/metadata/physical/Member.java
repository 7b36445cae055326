package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A member of a hierarchy of an OLAP cube, as the OLAP server reports it.
 */
public interface Member {

    /**
     * Returns the name of the member.
     */
    String getMemberName() throws MetadataException;

    /**
     * Returns the MDX unique name of the member.
     */
    String getMemberUniqueName() throws MetadataException;
}
