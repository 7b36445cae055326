package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * The wrapper of an index of a physical table read from the metadata repository. The index is
 * its own key: its columns are the columns it is built on.
 *
 * @see OMAKey
 */
public class OMAIndex extends OMAKey implements Index, IndexKey {

    private static final long serialVersionUID = 1L;

    /**
     * Builds the wrapper of an index.
     *
     * @param omrIndex the index of the metadata server
     * @param session the session of the user
     * @param metadataServer the metadata server
     */
    public OMAIndex(com.ralnoro.metadata.remote.Index omrIndex,
            SessionContextInterface session, MetadataServerInterface metadataServer) {
        // The index is passed as a generic metadata object. Its kind is only checked when columns
        // are read.
        super(omrIndex, session, metadataServer);
    }

    /**
     * @see Index#getKey()
     */
    public IndexKey getKey() throws MetadataException {
        // The index is its own key, so getColumns of the key gives the columns the index is built
        // on, not keyed columns.
        return this;
    }
}
