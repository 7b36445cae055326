/*
 * Abstract base for schema resources backed by a deployed data package, which finds the servers
 * that can reach the schema in two ways. One is a metadata search for logical servers whose server
 * context uses a data package carrying this schema's label. The other walks the package's deployed
 * components to their server contexts and turns each one into a software server through the
 * resource factory, with the subclass supplying the relational flag. The parent resource is that
 * server only when exactly one is found.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class OMASchema extends OMAResourceImpl implements Schema {

    private static final long serialVersionUID = 1L;

    /**
     * Caches the getSoftwareServers result. It is filled on the first getParentResource call and
     * not refreshed afterward.
     */
    private List usingServers = null;

    public OMASchema() {

        super();
    }

    protected abstract Class getServerType();

    protected abstract boolean isRelational();

    public OMASchema(DeployedDataPackage inputOmrDeployedDataPackage,
	    SessionContextInterface session,
	    MetadataServerInterface metadataServer) throws MetadataException {

        super(inputOmrDeployedDataPackage, session, metadataServer);

    }

    /**
     * Wraps the value for the search expression. "Q'3" becomes "&quot;Q'3&quot;", because the
     * expression sits inside an XML attribute, while "Sales" becomes "'Sales'".
     */
    private static String quoteForSearch(String value) {

        if (value != null && value.indexOf('\'') >= 0) {
            return "&quot;" + value + "&quot;";
        }
        return "'" + value + "'";
    }

    List getLogicalServersCapableOfAccessingThisSchema() throws MetadataException {

        // Label is quoted with double quotes when it contains a single quote, so the XPath
        // predicate keeps its shape.
        String xmlSelect = "<XMLSelect search=\"*[UsedByComponents/ServerContext/DataPackages/" + this.getResourceType().getOMRType()
        + "[@Name=" + quoteForSearch(this.getLabel()) + "]]\"/> ";

        List logicalServers = null;

        try {
            MetadataServerInterface msi = getMetadataServer();

            // Searches for LogicalServer objects that match the built XMLSelect.
            logicalServers = IQModelImplUtilities.generalSearch(msi, 0, xmlSelect, "LogicalServer", null);

            //extract the CMetadata object from the Smart object wrapper.
            for (int i = 0; i < logicalServers.size(); i++) {
                MetadataInterface smartObject = (MetadataInterface) logicalServers.get(i);
                Object repoEntity = smartObject.getRepositoryEntity();
                // Each wrapper is replaced in place, so the returned list holds repository
                // entities.
                logicalServers.set(i, repoEntity);
            }
        } catch (ServiceException e) {
            // Search failures are passed to error.
            error(e);
        } catch (RemoteException e) {
            error(e);
        }

        return logicalServers;
    }

    /**
     * Return a Collection of ServerContexts that this object is the logical data package for.
     * @return Collection of ServerContexts.
     * @throws MdException
     * @throws RemoteException
     */
    List getServerContextsProvidingThisSchema() throws MdException, RemoteException {

        // Checked before the metadata object is cast to a deployed data package.
        unresolvedCheck();

        DeployedDataPackage ddPkg = (DeployedDataPackage) getOMAObject();
        List out = ListUtils.newList();

        // Copies the deployed components before iterating, and keeps only the entries that are
        // ServerContext instances.
        List dcs = new ArrayList(ddPkg.getDeployedComponents());
        for (Iterator it = dcs.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof ServerContext) {
                out.add(obj);
            }
        }

        return out;
    }

    public List getSoftwareServers() throws MetadataException {

        _logger.debug(">> getSoftwareServers");

        unresolvedCheck();

        List servers = ListUtils.newList();
        try {
            List serverContexts = getServerContextsProvidingThisSchema();

            for (Iterator it = serverContexts.iterator(); it.hasNext();) {
                ServerContext sc = (ServerContext) it.next();
                // The subclass's isRelational choice decides which server object the factory
                // builds, and null results are skipped.
                OMASoftwareServer server = OMAResourceFactory.getOMAServerObject(sc, getSession(), getMetadataServer(), isRelational());

                if (server != null) {
                    servers.add(server);
                }

            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("<< getSoftwareServers returning: " + servers);
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }

        return servers;
    }

    public PhysicalResource getParentResource() throws MetadataException {

        if (usingServers == null) {
            usingServers = getSoftwareServers();
        }

        PhysicalResource parentResource = null;

        // When no server or several servers are found, the parent is null.
        if (usingServers.size() == 1) {
            parentResource = (PhysicalResource) usingServers.get(0);
        }

        return parentResource;

    }

}
