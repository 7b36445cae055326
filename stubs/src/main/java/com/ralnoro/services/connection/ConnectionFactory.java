// Stand-in for the connection service's connection factory: reaches the servers registered with it by name.
package com.ralnoro.services.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes connections to servers. The servers it can reach are the server objects (a workspace
 * stand-in, an OLAP server stand-in) that its caller registered with it under a server name.
 */
public final class ConnectionFactory
{
    private static final Map<String, org.omg.CORBA.Object> _servers = new ConcurrentHashMap<String, org.omg.CORBA.Object>();

    private ConnectionFactory()
    {
    }

    /** Registers the server object reached under a server name; a null object removes the name. */
    public static void registerServer(String serverName, org.omg.CORBA.Object server)
    {
        if (server == null)
            _servers.remove(serverName);
        else
            _servers.put(serverName, server);
    }

    /** Whether a server is registered under the name. */
    public static boolean isReachable(String serverName)
    {
        return serverName != null && _servers.containsKey(serverName);
    }

    /** Opens a connection to the server registered under the name. */
    public static ConnectionInterface getConnection(String serverName) throws ConnectionFactoryException
    {
        org.omg.CORBA.Object server = (serverName == null) ? null : _servers.get(serverName);
        if (server == null)
            throw new ConnectionFactoryException("No server is registered under the name " + serverName + ".");
        return new Connection(server);
    }
}
