// Stand-in for the information service's smart object of a SAS library of the metadata server stand-in.
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;

/** A library: libref and preassignment come from the library's attributes. */
public class SASLibraryObject extends MetadataObject implements SASLibraryInterface
{
    public SASLibraryObject(MetadataServerInterface server, CMetadata library)
    {
        super(server, library);
    }

    public String getLibref() throws RemoteException
    {
        return getRepositoryEntity().getAttribute("Libref");
    }

    public boolean isPreassigned() throws RemoteException
    {
        String v = getRepositoryEntity().getAttribute("IsPreassigned").trim();
        return v.length() > 0 && !"0".equals(v);
    }
}
