// Stand-in for the information service's smart object of a server context of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** A server context: its servers are the logical servers among its UsingComponents. */
public class ServerContextObject extends ServerComponentObject implements ServerContextInterface
{
    public ServerContextObject(MetadataServerInterface server, CMetadata context)
    {
        super(server, context);
    }

    public List getServers() throws ServiceException, RemoteException
    {
        List<Object> out = new ArrayList<Object>();
        for (Object o : smartObjects("UsingComponents"))
            if (o instanceof LogicalServerInterface)
                out.add(o);
        return out;
    }
}
