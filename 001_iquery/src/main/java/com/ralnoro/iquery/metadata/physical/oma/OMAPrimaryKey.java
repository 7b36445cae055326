package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * The wrapper of a unique key flagged as the primary key of its table.
 * {@link com.ralnoro.iquery.metadata.physical.OMAResourceFactory} makes it in place of an
 * {@link OMAUniqueKey} for those keys.
 */
public class OMAPrimaryKey extends OMAUniqueKey implements PrimaryKey {

    private static final long serialVersionUID = 1L;

    /**
     * Builds the wrapper of a primary key.
     *
     * @param omrUniqueKey the unique key of the metadata server, flagged as primary
     * @param session the session of the user
     * @param metadataServer the metadata server
     */
    public OMAPrimaryKey(com.ralnoro.metadata.remote.UniqueKey omrUniqueKey,
            SessionContextInterface session, MetadataServerInterface metadataServer) {
        // Adds only the PrimaryKey type to OMAUniqueKey, so callers tell primary keys apart by
        // type.
        super(omrUniqueKey, session, metadataServer);
    }
}
