// Stand-in for the information service, which hands out the metadata servers it knows.
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

/** The information service: the metadata servers known to the platform. */
public interface InformationServiceInterface
{
    /** @return the servers ({@link ServerInterface}) */
    List getServers() throws RemoteException;

    /** @return the server with a name (case ignored), or null */
    ServerInterface getServer(String name) throws RemoteException;
}
