package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.util.UsageVersion;

/**
 * The brief form of an information map as stored in the metadata repository: its name, the
 * repository object (the transformation) that holds it, and the usage version of the software
 * that saved it. This software writes maps of {@link #CURRENT_VERSION}; it reads maps of the
 * same major version, and fully understands those not newer than its own.
 */
public class OMRBriefInformationMap
{
    /** The usage version of the maps this software writes. */
    public static final UsageVersion CURRENT_VERSION = currentVersion();

    /**
     * The usage version equivalent to the model version of this software, or, if it has none,
     * the usage version made of the first two parts of that model version.
     */
    private static UsageVersion currentVersion()
    {
        UsageVersion equivalent = ModelVersion.THIS_SOFTWARE_VERSION.getEquivalentUsageVersion();
        if (equivalent != null) {
            return equivalent;
        }
        String[] parts = ModelVersion.THIS_SOFTWARE_VERSION.toString().split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
        return new UsageVersion(major, minor);
    }

    private final String _name;
    private final Object _repositoryEntity;
    private final UsageVersion _usageVersion;

    /**
     * Creates the brief map.
     * @param name the name of the map
     * @param repositoryEntity the repository object holding the map
     * @param usageVersion the usage version the map was saved with; null for the current one
     */
    public OMRBriefInformationMap(String name, Object repositoryEntity, UsageVersion usageVersion)
    {
        _name = name;
        _repositoryEntity = repositoryEntity;
        _usageVersion = (usageVersion == null) ? CURRENT_VERSION : usageVersion;
    }

    /**
     * @return the name of the map
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the repository object that holds the map
     */
    public Object getRepositoryEntity()
    {
        return _repositoryEntity;
    }

    /**
     * @return the usage version the map was saved with
     */
    public UsageVersion getUsageVersion()
    {
        return _usageVersion;
    }

    /**
     * @return true if the map was saved by this version of the software or an older one
     */
    public boolean isCompatible()
    {
        return _usageVersion.compareTo(CURRENT_VERSION) <= 0;
    }

    /**
     * @return true if this software can read the map: same major version
     */
    public boolean isReadCompatible()
    {
        return _usageVersion.getMajorVersion() == CURRENT_VERSION.getMajorVersion();
    }

    @Override
    public String toString()
    {
        return "OMRBriefInformationMap[" + _name + ", " + _usageVersion + "]";
    }
}
