package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Base for the servers read from the metadata repository. A server is known by its server
 * context (the application server whose name is the label of the resource) and by the logical
 * server of the wanted kind inside that context, which is the wrapped metadata object. When
 * unresolved, the stored processes it runs come from the consumed "StoredProcesses" list.
 */
public abstract class OMASoftwareServer extends OMAResourceImpl implements SoftwareServer {

    private static final long serialVersionUID = 1L;

    /** The server context (application server) that holds the logical server; null when unresolved. */
    private ServerContext _serverContext;

    /** The logical server wrapped by this resource; null when unresolved or when only a pooled one exists. */
    private LogicalServer _logicalServer;

    /** The stored processes of an unresolved server, as read from a saved map. */
    private List _unresolvedStoredProcessesWhenV2Unresolved = new ArrayList();

    /**
     * Builds an unresolved server, filled in later from its external reference.
     */
    public OMASoftwareServer() {

        super();
    }

    /**
     * Builds a resolved server.
     *
     * @param logicalServer the logical server of the wanted kind, may be null when the subclass
     *            keeps another one (a pooled workspace server)
     * @param serverContext the server context that holds the logical server
     * @param session the session of the user
     * @param metadataServer the metadata server the objects come from
     * @throws MetadataException if the resource cannot be built
     */
    public OMASoftwareServer(LogicalServer logicalServer,
        ServerContext serverContext,
        SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {

        super(logicalServer, session, metadataServer);
        // The logical server is kept apart from the wrapped object, and may be null for a server
        // that keeps only a pooled one.
        _logicalServer = logicalServer;
        _serverContext = serverContext;
    }

    /**
     * Returns the server context (application server) of this server, null when unresolved.
     *
     * @return the server context
     */
    public ServerContext getServerContext() {

        return _serverContext;
    }

    /**
     * The label of a resolved server is the name of its server context, which is the name users
     * see and the name saved maps refer to.
     */
    @Override
    public String getLabel() {

        String out = null;
        // A resolved server with a known context takes the context name. A remote failure is
        // logged and gives null, with no fallback to the kept label.
        if (!isUnresolved() && _serverContext != null) {
            try {
                out = _serverContext.getName();
            } catch (RemoteException e) {
                _logger.error(e.getMessage(), e);
            }
        } else {
            out = super.getLabel();
        }
        return out;
    }

    /**
     * The description of a resolved server is the description of its server context.
     */
    @Override
    public String getDescription() {

        String out = null;
        // As for the label: a remote failure gives null, not the kept description.
        if (!isUnresolved() && _serverContext != null) {
            try {
                out = _serverContext.getDesc();
            } catch (RemoteException e) {
                _logger.error(e.getMessage(), e);
            }
        } else {
            out = super.getDescription();
        }
        return out;
    }

    /**
     * Returns the information services object of the logical server that is not pooled, or null
     * when this server has none.
     *
     * @return the logical server interface, or null
     * @throws MetadataException if the object cannot be made
     */
    public LogicalServerInterface getNonPooledLogicalServerInterface() throws MetadataException {

        LogicalServerInterface outServer = null;
        try {
            // Null when there is no non-pooled logical server. The caller then tries the pooled
            // one.
            if (_logicalServer != null) {
                outServer = (LogicalServerInterface) newJFSObject(_logicalServer);
            }
        } catch (ServiceException e) {
            throw new MetadataException(null, e);
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
        return outServer;
    }

    /**
     * Returns the information services object of the pooled logical server. Only workspace
     * servers have one; here it is null.
     *
     * @return null
     * @throws MetadataException in subclasses, if the object cannot be made
     */
    public LogicalServerInterface getPooledLogicalServerInterface() throws MetadataException {

        return null;
    }

    /**
     * The logical server to connect to: the non-pooled one, else the pooled one.
     */
    public LogicalServerInterface getLogicalServerInterface() throws MetadataException {

        // Runs before any lookup on the wrapped objects.
        unresolvedCheck();
        LogicalServerInterface out = getNonPooledLogicalServerInterface();
        // The pooled server is asked for only when there is no non-pooled one. In this base both
        // can be null, and then so is the result.
        if (out == null) {
            out = getPooledLogicalServerInterface();
        }
        return out;
    }

    /**
     * The server components that run the logical server of this resource.
     */
    private List getServerComponents() throws MetadataException {

        List out = new ArrayList();
        CMetadata logicalServer = getOMAObject();
        // When the wrapped object is null or not a LogicalServer, there are no components and the
        // list is empty.
        if (logicalServer instanceof LogicalServer) {
            try {
                List components = AssociationListUtil.getCopyIfASL(((LogicalServer) logicalServer).getUsingComponents());
                for (Iterator it = components.iterator(); it.hasNext();) {
                    Object component = it.next();
                    // Using components of other kinds are dropped.
                    if (component instanceof ServerComponent) {
                        out.add(component);
                    }
                }
            } catch (RemoteException e) {
                error(e);
            } catch (MdException e) {
                error(e);
            }
        }
        return out;
    }

    /**
     * The version is the software version of the first server component that runs the logical
     * server that has one.
     */
    public String getVersion() throws MetadataException {

        unresolvedCheck();
        String version = null;
        try {
            // The loop stops at the first non-empty version. Null and empty versions are skipped,
            // and the result is null if no component has one.
            for (Iterator it = getServerComponents().iterator(); it.hasNext() && version == null;) {
                String componentVersion = ((ServerComponent) it.next()).getSoftwareVersion();
                if (componentVersion != null && componentVersion.length() > 0) {
                    version = componentVersion;
                }
            }
        } catch (RemoteException e) {
            error(e);
        }
        return version;
    }

    /**
     * The connections are the source connections of the server components that run the logical
     * server.
     */
    public List getConnections() throws MetadataException {

        unresolvedCheck();
        List connections = new ArrayList();
        try {
            for (Iterator it = getServerComponents().iterator(); it.hasNext();) {
                ServerComponent component = (ServerComponent) it.next();
                List omrConnections = AssociationListUtil.getCopyIfASL(component.getSourceConnections());
                addButNoDuplicates(connections, getReposObjects(omrConnections));
            }
        } catch (RemoteException e) {
            error(e);
        } catch (MdException e) {
            error(e);
        }
        return connections;
    }

    /**
     * Returns the data packages (libraries, OLAP schemas) deployed in the server context of this
     * server that are of the given type.
     *
     * @param type the wanted resource type
     * @return the resources of that type
     * @throws MetadataException if the data packages cannot be read
     */
    protected List getDataPackageObjects(Class type) throws MetadataException {

        unresolvedCheck();
        List out = new ArrayList();
        // A server with no context has no data packages, so the list is empty.
        if (_serverContext != null) {
            try {
                List packages = AssociationListUtil.getCopyIfASL(_serverContext.getDataPackages());
                out = getReposObjects(packages, type);
            } catch (RemoteException e) {
                error(e);
            } catch (MdException e) {
                error(e);
            }
        }
        return out;
    }

    /**
     * Returns the stored processes an unresolved server runs, as read from a saved map.
     *
     * @return a copy of the list of unresolved stored processes
     */
    public List getUnresolvedStoredProcesses() {

        // The copy keeps callers from changing the kept list.
        return new ArrayList(_unresolvedStoredProcessesWhenV2Unresolved);
    }

    @Override
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {

        super.consumeExternalReferenceRelatedItems(rilsHolder);

        // Replaces the list made at construction. Each consumed process is then pointed back to
        // this server, so its getParentResource returns this server.
        _unresolvedStoredProcessesWhenV2Unresolved = rilsHolder.consumeObjects("StoredProcesses", JFSStoredProcess.class);
        for (Iterator it = _unresolvedStoredProcessesWhenV2Unresolved.iterator(); it.hasNext();) {
            ((JFSStoredProcess) it.next()).setUnresolvedAccessingServer(this);
        }
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {

        super.addRelationshipsToUnresolvedResources(mapping);
        // Same list name as consumed above and as JFSStoredProcess gives for its relationship.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "StoredProcesses", _unresolvedStoredProcessesWhenV2Unresolved);
    }

    /**
     * Servers are the top of the physical resources: they have no parent.
     */
    public PhysicalResource getParentResource() throws MetadataException {

        return null;
    }

    /**
     * Servers are the top of the physical resources; a parent given here is not kept.
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {

        // The parent is never kept. Only a non-null one is logged, at debug level.
        if (parentResource != null && _logger.isDebugEnabled()) {
            _logger.debug("A server has no parent resource; " + parentResource + " is ignored for " + getLabel());
        }
    }

    /**
     * Returns a new list of the children of the given type that this base knows: the stored
     * processes of an unresolved server. Subclasses add the schemas or libraries they serve.
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {

        List out = new ArrayList();
        // Stored processes are listed only while unresolved. A resolved server returns an empty
        // list here for every type. The list is new, so subclasses and callers may add to it.
        if (type == ExternalResourceType.StoredProcess && isUnresolved()) {
            out.addAll(_unresolvedStoredProcessesWhenV2Unresolved);
        }
        return out;
    }

    /**
     * Keeps the unresolved stored processes run by this server.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {

        // Duplicates by equals and children that are not JFSStoredProcess are skipped silently. An
        // added process is repointed to this server.
        if (childResource instanceof JFSStoredProcess && !_unresolvedStoredProcessesWhenV2Unresolved.contains(childResource)) {
            _unresolvedStoredProcessesWhenV2Unresolved.add(childResource);
            ((JFSStoredProcess) childResource).setUnresolvedAccessingServer(this);
        }
    }

    /**
     * A server is searched by its name.
     */
    @Override
    public String getSearchString() throws MetadataException {

        // A label "AppSrv" gives *[@Name='AppSrv']. The label is put in as it stands.
        StringBuffer search = new StringBuffer("*[@Name='");
        search.append(getLabel()).append("']");
        return search.toString();
    }

    /**
     * Resources used by this server are found through the association to its type and its name.
     */
    @Override
    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {

        ExternalResourceType type = getResourceType();
        StringBuffer search = new StringBuffer(usingType.getAssociationToTypeName(type));
        search.append("/*[@Name='").append(getLabel()).append("']");
        return search.toString();
    }

    /**
     * Copies the label and description of the given server, and its stored processes when it is
     * an unresolved server too.
     */
    @Override
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {

        super.setUnresolvedProperties(sourceResource);
        // Processes are copied only from another unresolved server. Each copied process is
        // repointed to this server, so it no longer refers to the source.
        if (sourceResource instanceof OMASoftwareServer && sourceResource.isUnresolved()) {
            // This iterates over a copy, so it stays valid even when the source is this server.
            // Duplicates are skipped by addUnresolvedChildResource.
            for (Iterator it = ((OMASoftwareServer) sourceResource).getUnresolvedStoredProcesses().iterator(); it.hasNext();) {
                addUnresolvedChildResource((PhysicalResource) it.next());
            }
        }
    }
}
