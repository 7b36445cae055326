/*
 * Models a workspace server resource that wraps an unpooled logical server, along with an optional
 * pooled one, and lists its SAS libraries. While the resource is unresolved and V2 resolution
 * relationships apply, libraries come from a local list. That list is filled from the
 * "SASLibraries" related items or through addUnresolvedChildResource, and the same list is
 * reported to the relationship mapping. A resolved server reads its libraries from its data
 * packages. The pooled server serves as the pooled logical server interface and as the fallback
 * metadata object.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.LibraryResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class OMASASWorkspaceServer extends OMASoftwareServer implements SASWorkspaceServer {

    private static final long serialVersionUID                     = 1L;
    /**
     * Libraries held while unresolved. It is null until consumed or until a child is added, and it
     * is read by getSasLibraries and the relationship and link methods.
     */
    private List              _unresolvedSASLibrariesWhenV2Unresolved;
    /**
     * Pooled logical server, which may be null. It is only used by getPooledLogicalServerInterface
     * and as a fallback in getOMAObject.
     */
    private LogicalServer     _logicalPooledWorkspaceServer        = null;

    public OMASASWorkspaceServer() {

        super();
    }

    public OMASASWorkspaceServer(ServerContext inputServerContext,
	    LogicalServer unpooledLogicalWorkspaceServer,
	    LogicalServer pooledWorkspaceServer,
	    SessionContextInterface session,
	    MetadataServerInterface metadataServer)
	    throws MetadataException {

        super(unpooledLogicalWorkspaceServer, inputServerContext, session, metadataServer);
        // The unpooled server goes to the superclass, and the pooled one is kept here.
        this._logicalPooledWorkspaceServer = pooledWorkspaceServer;
    }

    @Override
    protected String getDefinitionElementName() {

        return "ReposWorkspaceServer";
    }

    public List getSasLibraries() throws MetadataException {

        _logger.debug(">> getSasLibraries");

        List outLibs = null;

        if (isUnresolved()) {
            if (getV2ResourceResolutionRelationshipsApply()) {
                // Returns a copy of the held libraries rather than the list itself.
                outLibs = new ArrayList(_unresolvedSASLibrariesWhenV2Unresolved);
            } else {
                unresolvedCheck();
            }
        }

        else {
            // A resolved server reads its libraries from the data packages of type SASLibrary.
            outLibs = getDataPackageObjects(SASLibrary.class);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("<< getSasLibraries returning: " + outLibs);
        }

        return outLibs;
    }

    @Override
    public String getType() {

        return getMessage("Type.SASWorkspaceServer.txt");
    }

    @Override
    public ExternalResourceType getResourceType() {

        return ExternalResourceType.WorkspaceServer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {

        super.consumeExternalReferenceRelatedItems(rilsHolder);

        // Replaces any list built earlier by addUnresolvedChildResource, after the superclass has
        // consumed its own items.
        _unresolvedSASLibrariesWhenV2Unresolved = rilsHolder.consumeObjects("SASLibraries", SASLibrary.class);

        setLibraryToAccessingServerLink();
    }

    private void setLibraryToAccessingServerLink() {

        // Only entries that are LibraryResource instances get a back link, while other SASLibrary
        // entries stay in the list without one.
        for (int i = 0, size = _unresolvedSASLibrariesWhenV2Unresolved.size(); i < size; i++) {
            SASLibrary unresolvedLib = (SASLibrary) _unresolvedSASLibrariesWhenV2Unresolved.get(i);
            if (unresolvedLib instanceof LibraryResource) {
                ((LibraryResource) unresolvedLib).setAccessingServerWhenUnresolved(this);
            }
        }
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {

        super.addRelationshipsToUnresolvedResources(mapping);

        // Records the held libraries under "SASLibraries" in the shared mapping.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "SASLibraries", this._unresolvedSASLibrariesWhenV2Unresolved);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getChildResources(ExternalResourceType type) throws MetadataException {

        List returnValue = super.getChildResources(type);

        if (type == ExternalResourceType.Library) {
            // For library children, the superclass list is replaced by getSasLibraries rather than
            // merged with it.
            returnValue = getSasLibraries();
        }

        return returnValue;
    }

    @Override
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {

        super.addUnresolvedChildResource(childResource);

        if (childResource != null) {
            if (childResource instanceof SASLibrary) {
                // Created lazily when no related-item list has been consumed yet.
                if (this._unresolvedSASLibrariesWhenV2Unresolved == null) {
                    this._unresolvedSASLibrariesWhenV2Unresolved = new ArrayList();
                }
                // Duplicates are skipped, and unlike the OLAP server, no back link is set on the
                // added library.
                if (!this._unresolvedSASLibrariesWhenV2Unresolved.contains(childResource)) {
                    this._unresolvedSASLibrariesWhenV2Unresolved.add(childResource);
                }
            }
        }
    }

    @Override
    public LogicalServerInterface getPooledLogicalServerInterface() throws MetadataException {

        LogicalServerInterface outServer = null;

        try {
            // Returns null when no pooled server was supplied. Otherwise a new JFS object is built
            // for it on each call.
            if (this._logicalPooledWorkspaceServer != null) {
                outServer = (LogicalServerInterface) newJFSObject(this._logicalPooledWorkspaceServer);
            }

        } catch (ServiceException e) {
            // Service and remote failures are wrapped in a MetadataException.
            throw new MetadataException(null, e);
        } catch (RemoteException e) {
            throw new MetadataException(null, e);
        }
        return outServer;
    }

    @Override
    public CMetadata getOMAObject() {

        CMetadata out = super.getOMAObject();

        // Falls back to the pooled server when the superclass yields no metadata object.
        if (out == null) {
            out = this._logicalPooledWorkspaceServer;
        }

        return out;
    }
}
