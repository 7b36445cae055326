package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a cube as the OLAP server describes it, tied (when known) to the dimension of
 * the metadata model it stands for.
 */
public class OlapServerDimension
{
    private final MetadataInterface _metadata;
    private final String _cubeName;
    private final String _name;
    private final String _uniqueName;
    /**
     * Null until set; it is handed to hierarchies only when they are read.
     */
    private Dimension _owningDimension;

    /**
     * Names are read once, here. If one dimension cannot tell its names, the whole getDimensions
     * call fails.
     */
    OlapServerDimension(MetadataInterface metadata, String cubeName, DimensionInterface dimension)
        throws MetadataException
    {
        _metadata = metadata;
        _cubeName = cubeName;
        try {
            _name = dimension.getName();
            _uniqueName = dimension.getUniqueName();
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * @return the name of the dimension on the server
     */
    public String getDimensionName()
    {
        return _name;
    }

    /**
     * @return the unique name of the dimension on the server
     */
    public String getDimensionUniqueName()
    {
        return _uniqueName;
    }

    /**
     * @return the dimension of the metadata model this one stands for, null if not set
     */
    public Dimension getOwningDimension()
    {
        return _owningDimension;
    }

    /**
     * @param owningDimension the dimension of the metadata model this one stands for
     */
    public void setOwningDimension(Dimension owningDimension)
    {
        _owningDimension = owningDimension;
    }

    /**
     * Reads the hierarchies of the dimension.
     * @return the hierarchies, as {@link OlapServerHierarchy}s
     * @throws MetadataException if the server cannot be asked
     */
    public List getHierarchies() throws MetadataException
    {
        Filter filter = new Filter();
        filter.setCubeName(_cubeName);
        // The unique name narrows the search to this dimension within the cube.
        filter.setUniqueDimensionName(_uniqueName);
        HierarchyInterface[] hierarchies;
        try {
            hierarchies = _metadata.getHierarchies(filter);
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
        // Empty, not null, when the server returns no hierarchies.
        List out = new ArrayList();
        if (hierarchies != null) {
            for (int i = 0; i < hierarchies.length; i++) {
                OlapServerHierarchy hierarchy = new OlapServerHierarchy(_metadata, _cubeName, hierarchies[i]);
                // Each hierarchy gets the owning dimension as it is at this call; setting another
                // one later does not reach hierarchies already returned.
                hierarchy.setOwnDimension(_owningDimension);
                out.add(hierarchy);
            }
        }
        return out;
    }

    @Override
    public String toString()
    {
        return "OlapServerDimension[" + _uniqueName + "]";
    }
}
