package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * The context of reading an information map from its version 1 XML: the map being read, the
 * session of the map, and the metadata server its external resources are resolved against.
 */
public class InformationMapReadingContext extends ReadingContext {

    /**
     * A context whose metadata server is the one the map signs in to.
     * @param map the map being read
     */
    public InformationMapReadingContext(InformationMapImpl map) {
        super(map);
    }

    /**
     * A context with a given metadata server.
     * @param map the map being read
     * @param metadataServer the server external resources are resolved against; null for the
     *  one the map signs in to
     */
    public InformationMapReadingContext(InformationMapImpl map, MetadataServerInterface metadataServer) {
        super(map, metadataServer);
    }

    /**
     * @return the session of the map being read
     */
    public SessionContextInterface getSession() {
        // Both constructors pass an InformationMapImpl to super, and this cast relies on that.
        return ((InformationMapImpl) getModelBeingRead()).getSession();
    }
}
