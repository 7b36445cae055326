// Stand-in for the information service's repository: one repository of the metadata server stand-in, seen through a MetadataServer.
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

/** A repository of a {@link MetadataServer}. */
public class Repository implements OMIRepositoryInterface
{
    private final MetadataServer _server;
    private final String _shortId;

    Repository(MetadataServer server, String shortId)
    {
        _server = server;
        _shortId = shortId;
    }

    public String getBase()
    {
        return MdServer.REPOS_PREFIX + _shortId;
    }

    public String getName()
    {
        return _server.getMdServer().getRepositoryName(_shortId);
    }

    public String getISName()
    {
        return getName();
    }

    public String getDefaultRepositoryName()
    {
        return getName();
    }

    public String getHost()
    {
        return _server.getHost();
    }

    public int getPort()
    {
        return _server.getPort();
    }

    public ServerInterface getServer()
    {
        return _server;
    }

    public FolderInterface getRootFolder(String name) throws ServiceException, RemoteException
    {
        for (CMetadata tree : _server.getMdServer().getObjects(_shortId, "Tree", true))
        {
            if (tree.getAssociation("ParentTree").isEmpty() && tree.getName().equals(name))
                return (FolderInterface) _server.factoryProcess(tree);
        }
        return null;
    }

    public FolderInterface newRootFolder(String name) throws ServiceException, RemoteException
    {
        MetadataInterface mi = newMetadata(_shortId, name, "Tree");
        mi.getRepositoryEntity().setAttribute("TreeType", "BIP Folder");
        mi.update();
        return (FolderInterface) mi;
    }

    public MetadataInterface newMetadata(String reposId, String name, String type)
        throws ServiceException, RemoteException
    {
        String shortId = reposId == null ? _shortId : MdServer.toShortId(reposId);
        return _server.factoryProcess(_server.create(shortId, name, type));
    }

    public Root createMetadata(String name, String type) throws ServiceException, RemoteException
    {
        CMetadata obj = _server.create(_shortId, name, type);
        if (!(obj instanceof Root))
            throw new ServiceException("Not a metadata object type: " + type);
        return (Root) obj;
    }

    public void deleteEntity(MetadataInterface smartObject) throws ServiceException, RemoteException
    {
        delete(smartObject.getRepositoryEntity());
    }

    public void deleteEntities(List<Root> objects) throws ServiceException, RemoteException
    {
        for (Root r : objects)
            delete(r);
    }

    private void delete(CMetadata obj) throws ServiceException, RemoteException
    {
        if (!_server.isAuthorized("WriteMetadata", obj.getId()))
            throw new ServiceException("Not authorized to delete " + obj.getId());
        _server.getObjectStore().removeElementFromStore(obj);
        _server.getMdServer().delete(obj);
        _server.forget(obj);
    }

    public MetadataInterface factoryProcess(Object metadataObject) throws ServiceException, RemoteException
    {
        return _server.factoryProcess(metadataObject);
    }

    public AuthResult isAuthorizedWithConditions(String user, String resourceURI, String permission)
        throws ServiceException, RemoteException
    {
        if (user != null && user.length() > 0 && !user.equalsIgnoreCase(_server.getUserName()))
            throw new ServiceException("The stand-in answers permissions for the signed-in user only, not " + user);
        String id = resourceURI.substring(resourceURI.lastIndexOf('/') + 1);
        boolean ok = _server.isAuthorized(permission, id);
        return new AuthResult(ok, ok ? _server.getPermissionConditions(permission, id) : "");
    }

    public boolean isUserAuthorizedInRepository(String permission)
    {
        return _server.isAuthorized(permission, _shortId);
    }

    public boolean equals(Object o)
    {
        return o instanceof Repository && ((Repository) o)._server == _server && ((Repository) o)._shortId.equals(_shortId);
    }

    public int hashCode()
    {
        return _shortId.hashCode();
    }

    public String toString()
    {
        return "Repository[" + getName() + ", " + getBase() + "]";
    }
}
