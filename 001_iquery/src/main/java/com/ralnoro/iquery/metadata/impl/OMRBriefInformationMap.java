package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The brief form of an information map as stored in the metadata repository: the smart object
 * of the transformation (transform role "InformationMap") that holds the map, with its name,
 * folder, prompts, keywords and the usage version of the software that saved it. The public
 * type of the transformation, "InformationMap.Relational" or "InformationMap.OLAP", tells the
 * structure of the map's data.
 * <p>
 * This software writes maps of {@link #CURRENT_VERSION}; it reads maps of the same major
 * version, and fully understands (and may write over) those not newer than its own. The
 * metadata server makes these smart objects for the objects of type "InformationMap" (see
 * SmartObjects.properties in this module's resources).
 */
public class OMRBriefInformationMap extends MetadataObject implements BriefInformationMap
{
    /** The usage version of the maps this software writes. */
    public static final UsageVersion CURRENT_VERSION = currentVersion();

    /** The public type of a saved map of OLAP data. */
    private static final String OLAP_PUBLIC_TYPE = "InformationMap.OLAP"; //$NON-NLS-1$

    /** The public type of a saved map of relational data. */
    private static final String RELATIONAL_PUBLIC_TYPE = "InformationMap.Relational"; //$NON-NLS-1$

    /**
     * The usage version equivalent to the model version of this software, or, if it has none,
     * the usage version made of the first two parts of that model version.
     */
    private static UsageVersion currentVersion()
    {
        // An equivalent usage version, when the model version has one, wins over any version read
        // from the model version's text.
        UsageVersion equivalent = ModelVersion.THIS_SOFTWARE_VERSION.getEquivalentUsageVersion();
        if (equivalent != null) {
            return equivalent;
        }
        // Fallback when the model version has no equivalent usage version: "3.2.1" gives 3.2 and
        // "4" gives 4.0, with parts beyond the second ignored. A part that is not a number throws
        // NumberFormatException while the class initializes.
        String[] parts = ModelVersion.THIS_SOFTWARE_VERSION.toString().split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
        return new UsageVersion(major, minor);
    }

    /**
     * Creates the smart object of a saved map; the metadata server calls it.
     * @param server the metadata server that holds the map
     * @param transformation the transformation that holds the map
     */
    public OMRBriefInformationMap(MetadataServerInterface server, CMetadata transformation)
    {
        super(server, transformation);
    }

    /**
     * @return the folder the map is saved in, null if it is in none
     */
    public FolderInterface getOwningFolder() throws ServiceException, RemoteException
    {
        return getParent();
    }

    /**
     * @return the folders that hold the map, in the order of the repository; empty if none
     */
    public List getParents() throws ServiceException, RemoteException
    {
        List out = new ArrayList();
        // Each entry of "Trees" goes through the server's factory. Entries it turns into null are
        // left out, so the list holds only built folders and may be shorter than the association.
        for (Object tree : association("Trees")) {
            Object folder = getServer().factoryProcess(tree);
            if (folder != null) {
                out.add(folder);
            }
        }
        return out;
    }

    /**
     * Maps saved by a newer release may be written over only when they are not newer than
     * {@link #CURRENT_VERSION}.
     */
    @Override
    protected UsageVersion getSupportedUsageVersion()
    {
        return CURRENT_VERSION;
    }

    /**
     * @return true if this software can read the map: it was saved with the same major version
     */
    public boolean isReadCompatible() throws ServiceException, RemoteException
    {
        // Only the major versions are compared. A map saved as 3.9 reads under 3.1, while one
        // saved as 4.0 does not.
        return getUsageVersion().getMajorVersion() == CURRENT_VERSION.getMajorVersion();
    }

    /**
     * @return OLAP or relational, from the public type of the transformation; unknown for a
     *         transformation of another public type
     */
    public StructureOfData getStructure() throws RemoteException
    {
        String publicType = getRepositoryEntity().getAttribute("PublicType"); //$NON-NLS-1$
        // equalsIgnoreCase takes a null public type without failing and accepts any letter case.
        if (OLAP_PUBLIC_TYPE.equalsIgnoreCase(publicType)) {
            return StructureOfData.OLAP;
        }
        if (RELATIONAL_PUBLIC_TYPE.equalsIgnoreCase(publicType)) {
            return StructureOfData.RELATIONAL;
        }
        // Any other or missing public type gives a new unknown structure on each call.
        return new StructureOfData();
    }
}
