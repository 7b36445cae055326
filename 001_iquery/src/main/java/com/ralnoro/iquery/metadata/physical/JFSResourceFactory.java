package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Makes the resources that wrap objects of the information services. Only stored processes are
 * wrapped; other objects have no resource.
 */
public class JFSResourceFactory {

    private static final Logger _logger = Logger.getLogger(JFSResourceFactory.class);

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private JFSResourceFactory() {
    }

    /**
     * Returns a new resource for the given object.
     *
     * @param metadataInterface the object of the information services
     * @return its resource, or null when objects of its type are not wrapped
     */
    public static JFSResource newJFSResource(MetadataInterface metadataInterface) {
        JFSResource out = null;
        // instanceof is false for null, so a null object gives null and logs nothing.
        if (metadataInterface instanceof StoredProcessInterface) {
            out = new JFSStoredProcess((StoredProcessInterface) metadataInterface);
        } else if (metadataInterface != null && _logger.isDebugEnabled()) {
            _logger.debug("No resource class for object: " + metadataInterface.getClass());
        }
        return out;
    }

    /**
     * Returns the resources of the given objects, leaving out those that are not wrapped; an
     * object listed twice gives one resource.
     *
     * @param metadataInterfaces the objects of the information services
     * @param session the session of the user the resources are made for
     * @return the resources
     */
    public static List getJFSResourceObjects(List metadataInterfaces, SessionContextInterface session) {
        List out = new ArrayList();
        // Duplicates are found with equals on this list, which costs a linear search for each
        // entry.
        List seen = new ArrayList();
        if (metadataInterfaces != null) {
            for (Iterator it = metadataInterfaces.iterator(); it.hasNext();) {
                Object obj = it.next();
                // Entries that are not MetadataInterface objects, null among them, are skipped. An
                // object equal to one already seen is skipped even when it gave no resource.
                if (obj instanceof MetadataInterface && !seen.contains(obj)) {
                    seen.add(obj);
                    JFSResource resource = newJFSResource((MetadataInterface) obj);
                    if (resource != null) {
                        out.add(resource);
                    }
                }
            }
        }
        // The session is used only in this debug message.
        if (_logger.isDebugEnabled()) {
            _logger.debug("JFS resources for session " + session + ": " + out);
        }
        return out;
    }
}
