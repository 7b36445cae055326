// Stand-in for the information service's smart object of a physical table of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;
import java.util.List;

/** A table: its library is its TablePackage when that is a SAS library. */
public class PhysicalTableObject extends MetadataObject implements PhysicalTableInterface
{
    public PhysicalTableObject(MetadataServerInterface server, CMetadata table)
    {
        super(server, table);
    }

    public SASLibraryInterface getLibrary() throws ServiceException, RemoteException
    {
        List pkg = association("TablePackage");
        if (pkg.isEmpty())
            return null;
        MetadataInterface mi = getServer().factoryProcess(pkg.get(0));
        return mi instanceof SASLibraryInterface ? (SASLibraryInterface) mi : null;
    }
}
