package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

/**
 * A stored process registered in the metadata repository.
 */
public interface StoredProcess extends JFSResource {

    /**
     * Returns the information services object of the stored process.
     */
    StoredProcessInterface getStoredProcessInterface();
}
