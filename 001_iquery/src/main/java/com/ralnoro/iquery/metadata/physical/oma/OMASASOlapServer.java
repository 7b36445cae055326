/*
 * Models an OLAP server resource backed by a logical server, listing its OLAP schemas and, when
 * asked, the stored processes reachable through its server context. While the resource is
 * unresolved and V2 resolution relationships apply, schemas come from a locally held list. That
 * list is filled either from the "Schemas" related-item list in
 * consumeExternalReferenceRelatedItems or one at a time through addUnresolvedChildResource.
 * Schemas placed in the list get a back link to this server, and the same list is reported to the
 * shared relationship mapping under "Schemas". Once the server is resolved, schemas are read from
 * its data packages instead.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class OMASASOlapServer extends OMASoftwareServer implements SASOlapServer {

    private static final long serialVersionUID = 1L;
    /**
     * Schemas held while this server is unresolved. It stays null until
     * consumeExternalReferenceRelatedItems or addUnresolvedChildResource fills it, and
     * getOlapSchemas, setSchemasToServerLinks and addRelationshipsToUnresolvedResources all read
     * it.
     */
    private List              _unresolvedOLAPSchemasWhenV2Unresolved;

    public OMASASOlapServer() {

        super();
    }

    public OMASASOlapServer(ServerContext inputServerContext,
	    LogicalServer inputLogicalServer,
	    SessionContextInterface session,
	    MetadataServerInterface metadataServer) throws MetadataException {

        super(inputLogicalServer, inputServerContext, session, metadataServer);

    }

    @Override
    protected String getDefinitionElementName() {

        return "ReposSASOlapServer";
    }

    public List getOlapSchemas() throws MetadataException {

        _logger.debug(">> getOlapSchemas");

        List schemas = null;

        if (isUnresolved()) {

            if (getV2ResourceResolutionRelationshipsApply()) {
                // Returns a copy, so callers can change the result without altering the held list.
                schemas = new ArrayList(_unresolvedOLAPSchemasWhenV2Unresolved);
            } else {
                // No local list is used without V2 relationships, so the unresolved state is
                // handed to unresolvedCheck.
                unresolvedCheck();
            }
        } else {
            // A resolved server takes its schemas from the data packages of type OlapSchema.
            schemas = getDataPackageObjects(OlapSchema.class);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("<< getOlapSchemas returning: " + schemas);
        }

        return schemas;
    }

    @Override
    public String getType() {

        return getMessage("Type.SASOLAPServer.txt");
    }

    @Override
    public ExternalResourceType getResourceType() {

        return ExternalResourceType.OLAPServer;
    }

    @Override
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {

        // The superclass consumes its own related items first, and then the "Schemas" list is
        // taken.
        super.consumeExternalReferenceRelatedItems(rilsHolder);

        // Replaces any list built earlier by addUnresolvedChildResource.
        _unresolvedOLAPSchemasWhenV2Unresolved = rilsHolder.consumeObjects("Schemas", OMAOlapSchema.class);

        // Must run after the assignment above, because it walks the list just consumed.
        setSchemasToServerLinks();
    }

    private void setSchemasToServerLinks() {

        for (Iterator it = _unresolvedOLAPSchemasWhenV2Unresolved.iterator(); it.hasNext();) {

            OMAOlapSchema unresolvedSchema = (OMAOlapSchema) it.next();
            // Gives each unresolved schema this server as its accessing server.
            unresolvedSchema.setAccessingServerWhenUnresolved(this);
        }
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {

        super.addRelationshipsToUnresolvedResources(mapping);

        // Records the held schemas under the "Schemas" relationship, so they can be matched with
        // other unresolved resources in the mapping.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Schemas", _unresolvedOLAPSchemasWhenV2Unresolved);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public List getChildResources(ExternalResourceType type) throws MetadataException {

        // Starts from the superclass children, and stored processes or schemas are appended to
        // that same list.
        List returnValue = super.getChildResources(type);

        if (type == ExternalResourceType.StoredProcess) {
            try {
                // Stored processes are gathered only when exactly one served server context comes
                // back. With zero or several contexts, the superclass result is returned
                // unchanged.
                List serverContextServers = AssociationListUtil.getCopyIfASL(getNonPooledLogicalServerInterface().getServed());
                if (serverContextServers.size() == 1) {
                    ServerContextInterface serverContext = (ServerContextInterface) serverContextServers.get(0);
                    List servers = serverContext.getServers();
                    List spList = new ArrayList();

                    for (Iterator iter = servers.iterator(); iter.hasNext();) {
                        LogicalServerInterface element = (LogicalServerInterface) iter.next();
                        // Only logical servers whose class identifier matches one of these two
                        // fixed values, compared without case, add stored processes.
                        if (element.getClassIdentifier().equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c")
                                || element.getClassIdentifier().equalsIgnoreCase("15931e31-667f-11d5-8804-00c04f35ac8c")) {

                            List stps = getAvailableStoredProcesses(element);

                            for (Iterator iterator = stps.iterator(); iterator.hasNext();) {

                                MetadataInterface storedProcess = (MetadataInterface) iterator.next();
                                // Removes duplicates across servers, so a stored process available
                                // on two matching servers goes into spList once.
                                if (!spList.contains(storedProcess)) {
                                    spList.add(storedProcess);
                                }
                            }
                        }
                    }

                    // The collected metadata objects become JFS resource objects and are merged
                    // into the result without repeating entries already there.
                    addButNoDuplicates(returnValue, JFSResourceFactory.getJFSResourceObjects(spList,
                            this.session));
                }

            } catch (RemoteException e) {
                // Remote, service and metadata failures are each wrapped in a MetadataException
                // that carries the original as its cause.
                MetadataException ex = new MetadataException(null, e);
                ex.initCause(e);
                throw ex;
            } catch (ServiceException e) {
                MetadataException ex = new MetadataException(null, e);
                ex.initCause(e);
                throw ex;
            } catch (MdException e) {
                MetadataException ex = new MetadataException(null, e);
                ex.initCause(e);
                throw ex;
            }
        } else if (type == ExternalResourceType.OLAPSchema) {
            // OLAP schema children follow the same resolved or unresolved rules as getOlapSchemas.
            List schemas = getOlapSchemas();
            returnValue.addAll(schemas);
        }
        return returnValue;
    }

    @Override
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {

        super.addUnresolvedChildResource(childResource);

        if (childResource != null) {
            // Only OLAP schemas are tracked here, and other child types are left to the superclass
            // call above.
            if (childResource instanceof OMAOlapSchema) {

                // Created lazily when no related-item list has been consumed yet.
                if (_unresolvedOLAPSchemasWhenV2Unresolved == null) {
                    _unresolvedOLAPSchemasWhenV2Unresolved = new ArrayList();
                }
                // A schema already held is ignored, so the back link is set only when a schema is
                // newly added.
                if (!_unresolvedOLAPSchemasWhenV2Unresolved.contains(childResource)) {
                    _unresolvedOLAPSchemasWhenV2Unresolved.add(childResource);
                    ((OMAOlapSchema) childResource).setAccessingServerWhenUnresolved(this);
                }
            }
        }
    }
}
