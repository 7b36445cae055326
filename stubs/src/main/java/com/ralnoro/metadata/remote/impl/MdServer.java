// Stand-in for the metadata server itself: an in-memory set of repositories holding metadata objects.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata server stand-in: repositories (each with a name and an 8-character id) holding the
 * metadata objects that object stores commit to it. Objects are kept as the live instances, so a
 * change made through any reference is seen by every reader.
 */
public class MdServer
{
    /** Prefix of full repository ids: "A0000001." + the 8-character short id. */
    public static final String REPOS_PREFIX = "A0000001.";

    private final Map<String, String> _reposNames = new LinkedHashMap<String, String>(); // short id -> name
    private final Map<String, MdObjectImpl> _objects = new LinkedHashMap<String, MdObjectImpl>();
    private int _nextRepos = 1;
    private int _nextObject = 1;
    private int _nextStore = 1;

    /** Creates a server with one repository, the foundation repository, named "Foundation". */
    public MdServer()
    {
        addRepository("Foundation");
    }

    /**
     * Adds a repository.
     *
     * @return its 8-character short id
     */
    public synchronized String addRepository(String name)
    {
        String shortId = String.format("A5%06X", _nextRepos++);
        _reposNames.put(shortId, name);
        return shortId;
    }

    /** @return the short id of the foundation (first) repository */
    public synchronized String getFoundationShortId()
    {
        return _reposNames.keySet().iterator().next();
    }

    /** @return the short id of the repository with a name (case ignored), or null */
    public synchronized String findRepository(String name)
    {
        for (Map.Entry<String, String> e : _reposNames.entrySet())
            if (e.getValue().equalsIgnoreCase(name))
                return e.getKey();
        return null;
    }

    /** @return the name of a repository given its short or full id, or null */
    public synchronized String getRepositoryName(String reposId)
    {
        return _reposNames.get(toShortId(reposId));
    }

    /** @return the short ids of all repositories, foundation first */
    public synchronized List<String> getRepositoryIds()
    {
        return new ArrayList<String>(_reposNames.keySet());
    }

    /** @return the 8-character short id of a full ("A0000001.RRRRRRRR") or short repository id */
    public static String toShortId(String reposId)
    {
        if (reposId == null)
            return null;
        int dot = reposId.indexOf('.');
        return dot < 0 ? reposId : reposId.substring(dot + 1);
    }

    synchronized String newObjectId(String shortReposId) throws MdException
    {
        String shortId = toShortId(shortReposId);
        if (shortId == null || shortId.length() == 0)
            shortId = getFoundationShortId();
        if (!_reposNames.containsKey(shortId))
            throw new MdException("No repository with id " + shortReposId);
        return shortId + "." + String.format("B%07d", _nextObject++);
    }

    synchronized String newStoreId()
    {
        return "STORE" + (_nextStore++);
    }

    /** Adds (commits) an object. */
    synchronized void put(MdObjectImpl obj)
    {
        _objects.put(obj.getId(), obj);
    }

    /** @return whether an object was committed to the server */
    public synchronized boolean contains(CMetadata obj)
    {
        return obj instanceof MdObjectImpl && _objects.get(((MdObjectImpl) obj).getId()) == obj;
    }

    /** Deletes an object: it leaves the server and every association it was in. */
    public void delete(CMetadata obj)
    {
        if (!(obj instanceof MdObjectImpl))
            return;
        MdObjectImpl o = (MdObjectImpl) obj;
        synchronized (this)
        {
            _objects.remove(o.getId());
        }
        o.detachAll();
    }

    /** @return the committed object with an id, or null */
    public synchronized CMetadata get(String id)
    {
        return _objects.get(id);
    }

    /**
     * @param reposId  a short or full repository id; null for every repository
     * @param type     a metadata type name; "*" or null for every type
     * @param subtypes whether objects of subtypes count (e.g. a DatabaseSchema for
     *                 "RelationalSchema")
     * @return the committed objects of a type, in the order they were committed
     */
    public synchronized List<CMetadata> getObjects(String reposId, String type, boolean subtypes)
    {
        String shortId = toShortId(reposId);
        List<CMetadata> out = new ArrayList<CMetadata>();
        for (MdObjectImpl o : _objects.values())
        {
            if (shortId != null && !o.getId().startsWith(shortId + "."))
                continue;
            if (type == null || "*".equals(type) || type.equals(o.getCMetadataType())
                || (subtypes && isOfType(o, type)))
                out.add(o);
        }
        return out;
    }

    /** @return whether an object is of a type, or a subtype of it ("Root" for every object) */
    public static boolean isOfType(CMetadata obj, String type)
    {
        if ("Root".equals(type) || "CMetadata".equals(type))
            return true;
        try
        {
            if (type.equals(obj.getCMetadataType()))
                return true;
        }
        catch (java.rmi.RemoteException e)
        {
            return false;
        }
        Class<?> c = typeInterface(type);
        return c != null && c.isInstance(obj);
    }

    /** @return the typed interface of a metadata type, or null if the stand-in has none */
    static Class<?> typeInterface(String type)
    {
        if ("Person".equals(type) || "IdentityGroup".equals(type))
            type = "Identity";
        try
        {
            return Class.forName("com.ralnoro.metadata.remote." + type);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /** @return a new, not yet committed object of a type; an unknown type gets the generic object */
    static MdObjectImpl newObject(String type)
    {
        String implName = type;
        if ("Person".equals(type) || "IdentityGroup".equals(type))
            implName = "Identity";
        try
        {
            Class<?> c = Class.forName("com.ralnoro.metadata.remote.impl." + implName + "Impl");
            if (MdObjectImpl.class.isAssignableFrom(c))
            {
                if (implName.equals(type))
                    return (MdObjectImpl) c.getConstructor().newInstance();
                return (MdObjectImpl) c.getConstructor(String.class).newInstance(type);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // no typed class: the generic object below
        }
        return new MdObjectImpl(type);
    }
}
