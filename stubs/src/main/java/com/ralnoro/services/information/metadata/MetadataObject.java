// Stand-in for the information service's smart object: the generic one that wraps any metadata object of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A smart object over one metadata object. Smart objects of other kinds extend this class; the
 * server makes them with the constructor {@code (MetadataServerInterface, CMetadata)}.
 */
public class MetadataObject implements MetadataInterface
{
    private final MetadataServerInterface _server;
    private final CMetadata _entity;
    private boolean _destroyed;
    private boolean _deleted;

    public MetadataObject(MetadataServerInterface server, CMetadata entity)
    {
        if (server == null || entity == null)
            throw new IllegalArgumentException("A smart object needs a server and a metadata object");
        _server = server;
        _entity = entity;
    }

    /** @return the server of the object */
    public MetadataServerInterface getServer()
    {
        return _server;
    }

    public CMetadata getRepositoryEntity()
    {
        return _entity;
    }

    public String getName() throws RemoteException
    {
        return _entity.getName();
    }

    public void setName(String name) throws RemoteException
    {
        _entity.setName(name);
    }

    public String getDescription() throws RemoteException
    {
        return _entity.getDesc();
    }

    public void setDescription(String description) throws RemoteException
    {
        _entity.setDesc(description);
    }

    public String getType() throws RemoteException
    {
        String publicType = _entity.getAttribute("PublicType");
        return publicType.length() > 0 ? publicType : _entity.getCMetadataType();
    }

    /**
     * @return whether a smart object is of a type: its public type ("InformationMap" also matches
     *         "InformationMap.Relational"), its metadata type (or a supertype) or its transform role,
     *         case ignored
     */
    public static boolean isOfType(MetadataInterface mi, String type) throws RemoteException
    {
        if (type == null)
            return true;
        String t = mi.getType();
        if (t.equalsIgnoreCase(type) || t.regionMatches(true, 0, type + ".", 0, type.length() + 1))
            return true;
        CMetadata entity = mi.getRepositoryEntity();
        return entity != null && (com.ralnoro.metadata.remote.impl.MdServer.isOfType(entity, type)
                                  || entity.getCMetadataType().equalsIgnoreCase(type)
                                  || entity.getAttribute("TransformRole").equalsIgnoreCase(type));
    }

    public String getEntityKey() throws RemoteException
    {
        return "OMSOBJ:" + _entity.getCMetadataType() + "/" + _entity.getId();
    }

    public String getReposId() throws RemoteException
    {
        return _entity.getId();
    }

    public RepositoryInterface getRepository() throws RemoteException
    {
        String id = _entity.getId();
        String shortId = id.substring(0, Math.max(0, id.indexOf('.')));
        List repositories;
        try
        {
            repositories = _server.getRepositories();
        }
        catch (ServiceException e)
        {
            throw new RemoteException(e.getMessage(), e);
        }
        for (Object o : repositories)
        {
            RepositoryInterface r = (RepositoryInterface) o;
            if (r.getBase().endsWith("." + shortId))
                return r;
        }
        return null;
    }

    public FolderInterface getParent() throws ServiceException, RemoteException
    {
        AssociationList trees = association("Trees");
        return trees.isEmpty() ? null : (FolderInterface) _server.factoryProcess(trees.get(0));
    }

    public PathUrl getPathUrl() throws ServiceException, RemoteException
    {
        FolderInterface parent = getParent();
        if (parent == null)
            return null;
        return PathUrl.newPathUrl(_server.getName(), parent.getPath(), getName(), getType());
    }

    public List getKeywords() throws ServiceException, RemoteException
    {
        List<String> out = new ArrayList<String>();
        for (Object k : association("Keywords"))
            out.add(((CMetadata) k).getName());
        return out;
    }

    public List getPrompts() throws ServiceException, RemoteException
    {
        List<MetadataInterface> out = new ArrayList<MetadataInterface>();
        for (Object p : association("Prompts"))
            out.add(_server.factoryProcess(p));
        return out;
    }

    public void setPrompts(List prompts) throws ServiceException, RemoteException
    {
        AssociationList mine = association("Prompts");
        mine.clear();
        if (prompts != null)
            for (Object p : prompts)
                mine.add(p instanceof MetadataInterface ? ((MetadataInterface) p).getRepositoryEntity() : p);
    }

    public UsageVersion getUsageVersion() throws RemoteException
    {
        String v = _entity.getAttribute("UsageVersion");
        return UsageVersion.decode(v.length() == 0 ? 0 : Double.parseDouble(v));
    }

    /**
     * @return the newest usage version this kind of smart object can write over, or null for no
     *         limit; kinds that version their objects override it
     */
    protected UsageVersion getSupportedUsageVersion()
    {
        return null;
    }

    public boolean isCompatible() throws ServiceException, RemoteException
    {
        UsageVersion supported = getSupportedUsageVersion();
        return supported == null || getUsageVersion().compareTo(supported) <= 0;
    }

    public boolean isAuthorized(String permission) throws ServiceException, RemoteException
    {
        return _server.isAuthorized(permission, _entity.getId());
    }

    public boolean isDeleted() throws RemoteException
    {
        return _deleted;
    }

    /** Marks the object deleted; called by the repository that deleted it. */
    public void markDeleted()
    {
        _deleted = true;
    }

    public boolean isDestroyed()
    {
        return _destroyed;
    }

    public boolean isObjectAlive() throws ServiceException, RemoteException
    {
        return !_deleted && !_destroyed;
    }

    public void update() throws ServiceException, RemoteException
    {
        if (_destroyed || _deleted)
            throw new ServiceException("The object " + getName() + " no longer exists");
        if (!isAuthorized("WriteMetadata"))
            throw new ServiceException("Not authorized to write " + getEntityKey());
        MdStore store = _entity.getObjectStore();
        try
        {
            if (store instanceof MdObjectStore)
                ((MdObjectStore) store).updatedMetadataAll();
        }
        catch (MdException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
        _entity.setAttribute("MetadataUpdated", nextUpdateStamp());
    }

    /** The time of the last update stamp given, in microseconds. */
    private static final AtomicLong _lastUpdate = new AtomicLong();

    /**
     * @return the time of an update, as the server records it in the attribute MetadataUpdated of
     *         the object: later than any given before, so that each update can be told apart
     */
    private static String nextUpdateStamp()
    {
        Instant now = Instant.now();
        long micros = now.getEpochSecond() * 1000000L + now.getNano() / 1000;
        long stamp = _lastUpdate.updateAndGet(last -> Math.max(last + 1, micros));
        return Instant.ofEpochSecond(stamp / 1000000L, (stamp % 1000000L) * 1000L).toString();
    }

    public void destroy()
    {
        _destroyed = true;
    }

    /** @return an association of the wrapped object */
    protected AssociationList association(String name) throws RemoteException
    {
        return _entity.getAssociation(name);
    }

    /** @return the smart objects of the objects in an association of the wrapped object */
    protected List smartObjects(String association) throws ServiceException, RemoteException
    {
        List<MetadataInterface> out = new ArrayList<MetadataInterface>();
        for (Object o : association(association))
        {
            MetadataInterface mi = _server.factoryProcess(o);
            if (mi != null)
                out.add(mi);
        }
        return out;
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + _entity + "]";
    }
}
