// Stand-in for the metadata server client's query utility: queries the metadata server stand-in by type and simple attribute filters.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.Login;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Query utility of the metadata client stand-in. */
public class MdOMIUtilImpl implements MdOMIUtil
{
    private static final Pattern SEARCH = Pattern.compile("search\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TEST = Pattern.compile("@(\\w+)\\s*=\\s*'([^']*)'");
    private static final Pattern JOIN = Pattern.compile("'\\s+(AND|OR)\\s+@", Pattern.CASE_INSENSITIVE);

    private final MdFactoryImpl _factory;

    MdOMIUtilImpl(MdFactoryImpl factory)
    {
        _factory = factory;
    }

    public List getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options)
        throws MdException, RemoteException
    {
        return getMetadataObjectsSubset(store, reposId, type, flags, options, true);
    }

    public List getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options,
                                         boolean includeSubtypes) throws MdException, RemoteException
    {
        List<CMetadata> candidates = _factory.getServer().getObjects(reposId, type, includeSubtypes);
        String search = null;
        if (options != null)
        {
            Matcher m = SEARCH.matcher(options);
            if (m.find())
                search = m.group(1);
        }
        List<CMetadata> out = new ArrayList<CMetadata>();
        for (CMetadata o : candidates)
        {
            if (search == null || matches(o, search))
                out.add(o);
        }
        return out;
    }

    /**
     * @param search a search text "Type[@Attr='v' OR @Attr='w']" ("*" for any type); only the
     *               attribute tests inside the brackets are read
     * @return whether an object passes the search
     */
    public static boolean matches(CMetadata o, String search) throws RemoteException
    {
        int open = search.indexOf('[');
        int close = search.lastIndexOf(']');
        String typePart = (open < 0 ? search : search.substring(0, open)).trim();
        if (typePart.length() > 0 && !"*".equals(typePart) && !MdServer.isOfType(o, typePart))
            return false;
        if (open < 0 || close < open)
            return true;
        String cond = search.substring(open + 1, close);
        Matcher t = TEST.matcher(cond);
        Matcher j = JOIN.matcher(cond);
        Boolean result = null;
        String join = "AND";
        while (t.find())
        {
            boolean one = o.getAttribute(t.group(1)).equals(t.group(2));
            result = result == null ? one : ("OR".equalsIgnoreCase(join) ? result || one : result && one);
            if (j.find(t.end() - 1))
                join = j.group(1);
        }
        return result == null || result;
    }

    public Identity getIdentity(MdObjectStore store) throws MdException, RemoteException
    {
        String user = _factory.getConnection().getUserName();
        if (user == null)
            return null;
        for (CMetadata o : _factory.getServer().getObjects(null, "Identity", true))
        {
            Identity id = (Identity) o;
            if (user.equals(id.getName()))
                return id;
            for (Object l : id.getLogins())
                if (user.equalsIgnoreCase(((Login) l).getUserID()))
                    return id;
        }
        return null;
    }

    public CMetadata getMetadataAllDepths(CMetadata obj, Vector simpleAttributes, Vector complexAttributes,
                                          String template, int flags)
    {
        // the stand-in holds whole objects: nothing more to read
        return obj;
    }

    public String getFoundationReposID()
    {
        return MdServer.REPOS_PREFIX + _factory.getServer().getFoundationShortId();
    }

    public CMetadata getObjectById(MdObjectStore store, String id) throws RemoteException
    {
        CMetadata out = _factory.getServer().get(id);
        if (out == null && store instanceof MdObjectStoreImpl)
        {
            for (Object o : ((MdObjectStoreImpl) store).getObjects())
                if (id.equals(((CMetadata) o).getId()))
                    return (CMetadata) o;
        }
        return out;
    }
}
