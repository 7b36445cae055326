package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

/**
 * The Dimension class represents the dimension metadata describing an OLAP dimension.
 */
public class Dimension extends AbstractMetadataEntity implements DimensionInterface
{
    private String _defaultHierName;
    private int _type;
    /**
     * A value of -1 means the count is unknown, and getMemberCount then counts the fetched
     * members.
     */
    private int _memberCount = -1;
    private HierarchyInterface _defaultHierarchy;

    public Dimension(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
            String uniqueDimensionName, String dimensionName, String dimensionLabel, String dimensionDescription,
            int type, String defaultHierName, int memberCount, Date mintDate) throws OLAPException
    {
        super(metadata, catalogName, schemaName, cubeName, uniqueDimensionName, dimensionName, dimensionLabel,
                dimensionDescription, mintDate, false);
        this._type = type;
        this._memberCount = memberCount;
        this._defaultHierName = defaultHierName;
    }

    /**
     * Returns the member objects for this dimension.
     *
     * @return a array of members.
     * @throws OLAPException if any errors occur.
     */
    public MemberInterface[] getMembers() throws OLAPException
    {
        MetadataInterface metadata = _getMetadata();
        Filter inFilter = super.getFilter();
        inFilter.setUniqueDimensionName(getUniqueName());

        // Start 0 with count -1 requests all members of the dimension.
        MemberInterface[] members = metadata.getMembers(inFilter, 0, -1);
        return members;
    }

    public HierarchyInterface[] getHierarchies() throws OLAPException
    {
        MetadataInterface metadata = _getMetadata();
        HierarchyInterface[] hierarchies = metadata.getHierarchies(getFilter());
        return hierarchies;
    }

    public int getType() throws OLAPException
    {
        return _type;
    }

    public int getMemberCount() throws OLAPException
    {
        if (_memberCount == -1)
        {
            // The count is not cached, so every call with an unknown count fetches all members
            // again.
            return getMembers().length;
        }
        return _memberCount;
    }

    /**
     * Returns an <code>Filter</code> that identifies this <code>Dimension</code>.
     * The <code>Filter</code> returned by this method can be used to locate
     * this <code>Dimension</code> directly. will never return <code>null</code>.
     *
     * @return an <code>Filter</code> that identifies this <code>Dimension</code>.
     *  will never return <code>null</code>.
     * @throws OLAPException if any errors occur.
     */
    public Filter newFilter(boolean includeCatlogAndSchema) throws OLAPException
    {
        Filter filter = super.newFilter(includeCatlogAndSchema);
        filter.setDimensionName(getName());
        filter.setUniqueDimensionName(getUniqueName());
        return filter;
    }

    public HierarchyInterface getDefaultHierarchy() throws OLAPException
    {
        // The default hierarchy is cached after the first lookup. If that lookup returns null, it
        // is retried on the next call.
        if (_defaultHierarchy == null)
        {
            MetadataInterface metadata = _getMetadata();
            Filter inFilter = getFilter();
            inFilter.setUniqueHierarchyName(_defaultHierName);
            _defaultHierarchy = metadata.getHierarchy(inFilter);
        }
        return _defaultHierarchy;
    }
}
