// Stand-in for the information service: holds the metadata servers that its caller adds.
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** The information service stand-in: a list of servers. */
public class InformationService implements InformationServiceInterface
{
    private final List<ServerInterface> _servers = new ArrayList<ServerInterface>();

    public synchronized void addServer(ServerInterface server)
    {
        _servers.add(server);
    }

    public synchronized List getServers()
    {
        return new ArrayList<ServerInterface>(_servers);
    }

    public synchronized ServerInterface getServer(String name) throws RemoteException
    {
        for (ServerInterface s : _servers)
            if (s.getName().equalsIgnoreCase(name))
                return s;
        return null;
    }
}
