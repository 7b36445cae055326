package com.ralnoro.iquery.metadata.physical.jfs;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

/**
 * A stored process of the repository, run by a software server. While unresolved, it keeps the
 * server that runs it, as read from a saved map.
 */
public class JFSStoredProcess extends JFSResourceImpl implements StoredProcess {

    /**
     * The stored process keeps no state of its own beyond the unresolved server, so only that
     * field is serialized here.
     */
    private static final long serialVersionUID = 1L;

    /** The server that runs the stored process while unresolved, null if unknown. */
    private OMASoftwareServer _unresolvedSoftwareServer;

    /**
     * Builds an unresolved stored process, filled in later from its external reference.
     */
    public JFSStoredProcess() {
        super();
    }

    /**
     * Builds the resource of a stored process.
     *
     * @param storedProcess the stored process
     */
    public JFSStoredProcess(StoredProcessInterface storedProcess) {
        super(storedProcess);
    }

    @Override
    protected String getObjectType() {
        return "StoredProcess";
    }

    @Override
    protected String getDefinitionElementName() {
        return "JFSStoredProcess";
    }

    public String getType() {
        return getMessage("Type.StoredProcess.txt");
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.StoredProcess;
    }

    public StoredProcessInterface getStoredProcessInterface() {
        // The cast holds only when the metadata object is a StoredProcessInterface, as it is for
        // objects built with the second constructor.
        return (StoredProcessInterface) getMetadataInterface();
    }

    /**
     * Returns the server that runs the stored process as read from a saved map, or null.
     *
     * @return the server
     */
    public OMASoftwareServer getUnresolvedSoftwareServer() {
        return _unresolvedSoftwareServer;
    }

    /**
     * Sets the server that runs the unresolved stored process.
     *
     * @param server the server
     */
    public void setUnresolvedAccessingServer(OMASoftwareServer server) {
        // OMASoftwareServer calls this when it consumes or adds the process, so the process points
        // back to the server that lists it.
        _unresolvedSoftwareServer = server;
    }

    /**
     * The parent of a stored process is the server that runs it.
     */
    public PhysicalResource getParentResource() throws MetadataException {
        // Only the server set while unresolved is returned, so this is null until a server has
        // consumed, added or been given the process.
        return _unresolvedSoftwareServer;
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // A null parent or a parent of any other type is ignored and leaves the kept server
        // unchanged.
        if (parentResource instanceof OMASoftwareServer) {
            _unresolvedSoftwareServer = (OMASoftwareServer) parentResource;
        }
    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        // This matches the "StoredProcesses" list that OMASoftwareServer consumes and notes for
        // its unresolved processes.
        return "StoredProcesses";
    }
}
