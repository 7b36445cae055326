// Stand-in for the information service's path URL of an object: "SBIP://server/folder/.../name(type)".
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.ServerInterface;

import java.rmi.RemoteException;

/**
 * The place of an object in the folder tree of a server, written
 * {@code SBIP://server/Folder/Sub/Name(Type)} (the type part is optional). A path URL made with
 * {@code new} can be changed; one given by the factory methods is read-only.
 */
public class PathUrl
{
    public static final String SCHEME = "SBIP://";

    private final String _server;
    private final String _path;
    private String _type;
    private final boolean _writable;

    /**
     * @param url a path URL, "SBIP://server/path(type)"
     * @throws IllegalArgumentException if the text is not a path URL
     */
    public PathUrl(String url)
    {
        if (url == null || !url.regionMatches(true, 0, SCHEME, 0, SCHEME.length()))
            throw new IllegalArgumentException("Not a path URL: " + url);
        String rest = url.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        if (slash < 0)
            throw new IllegalArgumentException("A path URL needs a path: " + url);
        _server = rest.substring(0, slash);
        String[] pathAndType = splitType(rest.substring(slash));
        _path = pathAndType[0];
        _type = pathAndType[1];
        _writable = true;
    }

    private PathUrl(String server, String path, String type, boolean writable)
    {
        _server = server;
        _path = path;
        _type = type;
        _writable = writable;
    }

    /**
     * @param server       the server
     * @param absolutePath "/Folder/Name", optionally followed by "(Type)"
     * @return a read-only path URL on the server
     */
    public static PathUrl newPathUrlFromAbsolutePath(ServerInterface server, String absolutePath)
        throws RemoteException
    {
        if (absolutePath == null || !absolutePath.startsWith("/"))
            throw new IllegalArgumentException("Not an absolute path: " + absolutePath);
        String[] pathAndType = splitType(absolutePath);
        return new PathUrl(server.getName(), pathAndType[0], pathAndType[1], false);
    }

    /** @return a read-only copy of a path URL, placed on the given server */
    public static PathUrl newPathUrlFromExistingUrl(ServerInterface server, PathUrl url) throws RemoteException
    {
        return new PathUrl(server == null ? url._server : server.getName(), url._path, url._type, false);
    }

    /** @return the path URL of an object with a name and type in a folder path */
    public static PathUrl newPathUrl(String serverName, String folderPath, String name, String type)
    {
        String path = (folderPath == null || folderPath.equals("/") ? "" : folderPath) + "/" + name;
        return new PathUrl(serverName, path, type, false);
    }

    private static String[] splitType(String path)
    {
        String type = null;
        if (path.endsWith(")"))
        {
            int open = path.lastIndexOf('(');
            if (open > path.lastIndexOf('/'))
            {
                type = path.substring(open + 1, path.length() - 1);
                path = path.substring(0, open);
            }
        }
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return new String[] { path, type };
    }

    /** @return the path without server and type, "/Folder/Name" */
    public String getAbsolutePath()
    {
        return _path;
    }

    /** @return the last part of the path */
    public String getName()
    {
        return _path.substring(_path.lastIndexOf('/') + 1);
    }

    /** @return the folder path of the object, "/Folder" ("/" for the top) */
    public String getParentPath()
    {
        int slash = _path.lastIndexOf('/');
        return slash <= 0 ? "/" : _path.substring(0, slash);
    }

    public String getServerName()
    {
        return _server;
    }

    /** @return the type, or null if the URL names none */
    public String getType()
    {
        return _type;
    }

    /** @throws IllegalStateException on a read-only path URL */
    public void setType(String type)
    {
        if (!_writable)
            throw new IllegalStateException("The path URL is read-only: " + this);
        _type = type;
    }

    public boolean isWritable()
    {
        return _writable;
    }

    public String toString()
    {
        return SCHEME + _server + _path + (_type == null ? "" : "(" + _type + ")");
    }

    public boolean equals(Object o)
    {
        return o instanceof PathUrl && toString().equals(o.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }
}
