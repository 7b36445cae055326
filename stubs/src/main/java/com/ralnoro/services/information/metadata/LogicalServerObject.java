// Stand-in for the information service's smart object of a logical server of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** A logical server: the server contexts it serves are those among its UsedByComponents. */
public class LogicalServerObject extends ServerComponentObject implements LogicalServerInterface
{
    public LogicalServerObject(MetadataServerInterface server, CMetadata logicalServer)
    {
        super(server, logicalServer);
    }

    public String getClassIdentifier() throws RemoteException
    {
        return getRepositoryEntity().getAttribute("ClassIdentifier");
    }

    public List getServed() throws ServiceException, RemoteException
    {
        List<Object> out = new ArrayList<Object>();
        for (Object o : smartObjects("UsedByComponents"))
            if (o instanceof ServerContextInterface)
                out.add(o);
        return out;
    }
}
