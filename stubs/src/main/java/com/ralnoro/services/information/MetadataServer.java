// Stand-in for the information service's metadata server: a signed-in view of the metadata server stand-in (MdServer).
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.metadata.remote.impl.MdOMIUtilImpl;
import com.ralnoro.metadata.remote.impl.MdOMRConnectionImpl;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.Folder;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.LogicalServerObject;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.PhysicalTableObject;
import com.ralnoro.services.information.metadata.SASLibraryObject;
import com.ralnoro.services.information.metadata.ServerComponentObject;
import com.ralnoro.services.information.metadata.ServerContextObject;
import com.ralnoro.services.information.metadata.prompt.PromptDefinitionObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The metadata server as the information service gives it: one {@link MdServer} seen by one
 * signed-in user. It wraps metadata objects in smart objects, finds objects by path, searches,
 * and answers permission questions from the permissions its caller denied.
 * <p>
 * Smart object classes: an object gets the class registered (with {@link #registerSmartObjectClass}
 * or in a classpath file {@value #SMART_OBJECTS_RESOURCE}) under the first of these keys that has
 * one: "MetadataType.PublicType", "PublicType", the public type up to its first dot (e.g.
 * "InformationMap" for "InformationMap.OLAP"), "MetadataType.TransformRole", "MetadataType";
 * else a built-in one (folders, logical servers,
 * server contexts, tables, libraries, prompts) or {@link MetadataObject}. A registered class extends
 * MetadataObject and has a constructor {@code (MetadataServerInterface, CMetadata)}.
 */
public class MetadataServer implements MetadataServerInterface
{
    /** Classpath file(s) of smart object class registrations: key=fully.qualified.ClassName. */
    public static final String SMART_OBJECTS_RESOURCE = "com/ralnoro/services/information/SmartObjects.properties";

    private static final Logger _logger = Logger.getLogger(MetadataServer.class);
    private static final Pattern XMLSELECT = Pattern.compile("<XMLSELECT\\s+search\\s*=\\s*\"([^\"]*)\"",
                                                             Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> _registered = new HashMap<String, String>();
    private static boolean _resourcesRead;

    private final MdServer _mdServer;
    private final String _name;
    private final String _host;
    private final int _port;
    private final String _domain;
    private final String _user;
    private final MdFactoryImpl _factory;
    private MdObjectStore _store;
    private final Map<CMetadata, MetadataInterface> _smartObjects = new IdentityHashMap<CMetadata, MetadataInterface>();
    private final Set<String> _denied = new HashSet<String>();
    private final Map<String, String> _conditions = new HashMap<String, String>();

    /**
     * @param mdServer the metadata server stand-in
     * @param name     the server name (server part of path URLs)
     * @param host     the host name
     * @param port     the port
     * @param domain   the authentication domain
     * @param user     the signed-in user id
     * @param password the password of the user (kept on the connection only)
     */
    public MetadataServer(MdServer mdServer, String name, String host, int port, String domain, String user,
                          String password)
    {
        _mdServer = mdServer;
        _name = name;
        _host = host;
        _port = port;
        _domain = domain;
        _user = user;
        _factory = new MdFactoryImpl(mdServer, new MdOMRConnectionImpl(user, password, domain));
        _store = _factory.createObjectStore(null, "Information service store of " + user);
    }

    /** Registers the smart object class of a key (see the class comment). */
    public static synchronized void registerSmartObjectClass(String key, Class<? extends MetadataObject> cls)
    {
        _registered.put(key, cls.getName());
    }

    public MdServer getMdServer()
    {
        return _mdServer;
    }

    public String getName()
    {
        return _name;
    }

    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public String getDomain()
    {
        return _domain;
    }

    public String getUserName()
    {
        return _user;
    }

    public MdFactory getFactory()
    {
        return _factory;
    }

    public synchronized MdObjectStore getObjectStore()
    {
        return _store;
    }

    public List getRepositories()
    {
        List<RepositoryInterface> out = new ArrayList<RepositoryInterface>();
        for (String id : _mdServer.getRepositoryIds())
            out.add(new Repository(this, id));
        return out;
    }

    public RepositoryInterface getRepository(String name)
    {
        String id = _mdServer.findRepository(name);
        return id == null ? null : new Repository(this, id);
    }

    // ---- permissions -------------------------------------------------------------------------

    /**
     * Denies the signed-in user a permission.
     *
     * @param permission the permission, e.g. "WriteMetadata"
     * @param objectId   an object id, a repository id (short or full), or null for everything
     */
    public synchronized void denyPermission(String permission, String objectId)
    {
        _denied.add(permission + "|" + (objectId == null ? "*" : MdServer.toShortId(objectId)));
    }

    /** Attaches conditions to the grant of a permission on an object. */
    public synchronized void setPermissionConditions(String permission, String objectId, String conditions)
    {
        _conditions.put(permission + "|" + objectId, conditions);
    }

    public synchronized boolean isAuthorized(String permission, String objectId)
    {
        if (_denied.contains(permission + "|*"))
            return false;
        if (objectId == null)
            return true;
        if (_denied.contains(permission + "|" + objectId) || _denied.contains(permission + "|" + MdServer.toShortId(objectId)))
            return false;
        int dot = objectId.indexOf('.');
        // an object id "RRRRRRRR.OOOOOOOO": a denial on its repository counts too
        return dot != 8 || !_denied.contains(permission + "|" + objectId.substring(0, dot));
    }

    synchronized String getPermissionConditions(String permission, String objectId)
    {
        String c = _conditions.get(permission + "|" + objectId);
        return c == null ? "" : c;
    }

    // ---- smart objects ------------------------------------------------------------------------

    public MetadataInterface factoryProcess(Object metadataObject) throws ServiceException, RemoteException
    {
        if (metadataObject instanceof MetadataInterface)
            return (MetadataInterface) metadataObject;
        if (!(metadataObject instanceof CMetadata))
            return null;
        CMetadata entity = (CMetadata) metadataObject;
        synchronized (this)
        {
            MetadataInterface out = _smartObjects.get(entity);
            if (out == null)
            {
                out = newSmartObject(entity);
                _smartObjects.put(entity, out);
            }
            return out;
        }
    }

    private MetadataInterface newSmartObject(CMetadata entity) throws ServiceException, RemoteException
    {
        String type = entity.getCMetadataType();
        String publicType = entity.getAttribute("PublicType");
        String role = entity.getAttribute("TransformRole");
        List<String> keys = new ArrayList<String>();
        if (publicType.length() > 0)
        {
            keys.add(type + "." + publicType);
            keys.add(publicType);
            if (publicType.indexOf('.') > 0)
                keys.add(publicType.substring(0, publicType.indexOf('.')));
        }
        if (role.length() > 0)
            keys.add(type + "." + role);
        keys.add(type);
        String className = null;
        for (int i = 0; className == null && i < keys.size(); i++)
            className = registeredClass(keys.get(i));
        if (className != null)
        {
            try
            {
                Class<?> c = Class.forName(className, true, loader());
                Constructor<?> k = c.getConstructor(MetadataServerInterface.class, CMetadata.class);
                return (MetadataInterface) k.newInstance(this, entity);
            }
            catch (ReflectiveOperationException e)
            {
                throw new ServiceException("Cannot make the smart object " + className + " for " + entity, e);
            }
        }
        if (MdServer.isOfType(entity, "Tree"))
            return new Folder(this, entity);
        if (MdServer.isOfType(entity, "LogicalServer"))
            return new LogicalServerObject(this, entity);
        if (MdServer.isOfType(entity, "ServerContext"))
            return new ServerContextObject(this, entity);
        if (MdServer.isOfType(entity, "DeployedComponent"))
            return new ServerComponentObject(this, entity);
        if (MdServer.isOfType(entity, "PhysicalTable"))
            return new PhysicalTableObject(this, entity);
        if (MdServer.isOfType(entity, "SASLibrary"))
            return new SASLibraryObject(this, entity);
        if ("Prompt".equals(type))
            return new PromptDefinitionObject(this, entity);
        return new MetadataObject(this, entity);
    }

    private static ClassLoader loader()
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : MetadataServer.class.getClassLoader();
    }

    private static synchronized String registeredClass(String key)
    {
        if (!_resourcesRead)
        {
            _resourcesRead = true;
            try
            {
                Enumeration<URL> urls = loader().getResources(SMART_OBJECTS_RESOURCE);
                while (urls.hasMoreElements())
                {
                    Properties p = new Properties();
                    try (InputStream in = urls.nextElement().openStream())
                    {
                        p.load(in);
                    }
                    for (String k : p.stringPropertyNames())
                        if (!_registered.containsKey(k))
                            _registered.put(k, p.getProperty(k).trim());
                }
            }
            catch (IOException e)
            {
                _logger.warn("Cannot read " + SMART_OBJECTS_RESOURCE, e);
            }
        }
        return _registered.get(key);
    }

    /** Forgets the smart object of a deleted object and marks it deleted. */
    synchronized void forget(CMetadata entity)
    {
        MetadataInterface mi = _smartObjects.remove(entity);
        if (mi instanceof MetadataObject)
            ((MetadataObject) mi).markDeleted();
    }

    // ---- searching ----------------------------------------------------------------------------

    public List searchObjects(String reposId, String type, String template, FilterComponent filter)
        throws RemoteException
    {
        if (!isAuthorized("ReadMetadata", reposId))
            return new ArrayList<CMetadata>();
        String select = null;
        if (template != null)
        {
            Matcher m = XMLSELECT.matcher(template);
            if (m.find())
                select = m.group(1);
        }
        List<CMetadata> out = new ArrayList<CMetadata>();
        for (CMetadata o : _mdServer.getObjects(reposId, type, true))
            if ((filter == null || filter.accepts(o)) && (select == null || MdOMIUtilImpl.matches(o, select))
                && isAuthorized("ReadMetadata", o.getId()))
                out.add(o);
        return out;
    }

    public List search(String reposId, String type, String template, FilterComponent filter)
        throws ServiceException, RemoteException
    {
        List<MetadataInterface> out = new ArrayList<MetadataInterface>();
        for (Object o : searchObjects(reposId, type, template, filter))
            out.add(factoryProcess(o));
        return out;
    }

    public MetadataInterface getObjectByPath(PathUrl path) throws ServiceException, RemoteException
    {
        String[] parts = path.getAbsolutePath().substring(1).split("/");
        if (parts.length == 0 || parts[0].length() == 0)
            return null;
        for (Object r : getRepositories())
        {
            FolderInterface folder = ((RepositoryInterface) r).getRootFolder(parts[0]);
            if (folder == null)
                continue;
            MetadataInterface found = walk(folder, parts, 1, path.getType());
            if (found != null)
                return found;
        }
        return null;
    }

    /** Follows the path below a folder; a non-folder step (a library) is followed through its tables. */
    private MetadataInterface walk(MetadataInterface at, String[] parts, int i, String type)
        throws ServiceException, RemoteException
    {
        if (i == parts.length)
            return at;
        String name = parts[i];
        boolean last = i == parts.length - 1;
        List<MetadataInterface> next = new ArrayList<MetadataInterface>();
        if (at instanceof FolderInterface)
        {
            FolderInterface f = (FolderInterface) at;
            if (!last)
            {
                FolderInterface sub = f.getSubfolder(name);
                if (sub != null)
                    next.add(sub);
            }
            for (Object o : f.getItems())
                next.add((MetadataInterface) o);
            if (last && f.getSubfolder(name) != null)
                next.add(f.getSubfolder(name));
        }
        else
        {
            AssociationList tables = at.getRepositoryEntity().getAssociation("Tables");
            for (Object t : tables)
                next.add(factoryProcess(t));
        }
        for (MetadataInterface mi : next)
        {
            if (!mi.getName().equals(name))
                continue;
            if (last && !MetadataObject.isOfType(mi, type))
                continue;
            MetadataInterface found = walk(mi, parts, i + 1, type);
            if (found != null)
                return found;
        }
        return null;
    }

    public void clearPendingChanges(boolean all) throws RemoteException
    {
        MdObjectStore old;
        synchronized (this)
        {
            old = _store;
            _store = _factory.createObjectStore(null, "Information service store of " + _user);
        }
        for (Object o : old.getChangeList())
            if (!_mdServer.contains((CMetadata) o))
                synchronized (this)
                {
                    _smartObjects.remove(o);
                }
        old.dispose();
    }

    /** Creates an object in the server's store (saved with the next update). */
    CMetadata create(String shortReposId, String name, String type) throws ServiceException, RemoteException
    {
        // creating is local; the WriteMetadata permission is checked when the object is saved
        try
        {
            return _factory.createComplexMetadataObject(getObjectStore(), null, name, type, shortReposId);
        }
        catch (MdException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    public String toString()
    {
        return "MetadataServer[" + _name + ", " + _host + ":" + _port + ", user " + _user + "]";
    }
}
