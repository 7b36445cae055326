package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

/**
 * A hierarchy of a cube as the OLAP server describes it. Given the model dimension it belongs
 * to, it finds the model hierarchy it stands for by unique name.
 */
public class OlapServerHierarchy
{
    private final MetadataInterface _metadata;
    private final String _cubeName;
    private final String _name;
    private final String _uniqueName;
    private Dimension _ownDimension;

    /**
     * Names are read once, here; a failure fails the whole getHierarchies call.
     */
    OlapServerHierarchy(MetadataInterface metadata, String cubeName, HierarchyInterface hierarchy)
        throws MetadataException
    {
        _metadata = metadata;
        _cubeName = cubeName;
        try {
            _name = hierarchy.getName();
            _uniqueName = hierarchy.getUniqueName();
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * @return the name of the hierarchy on the server
     */
    public String getHierarchyName()
    {
        return _name;
    }

    /**
     * @return the unique name of the hierarchy on the server
     */
    public String getHierarchyUniqueName()
    {
        return _uniqueName;
    }

    /**
     * @param dimension the model dimension the hierarchy belongs to
     */
    public void setOwnDimension(Dimension dimension)
    {
        _ownDimension = dimension;
    }

    /**
     * Finds the model hierarchy this one stands for among those of its model dimension.
     * @return the model hierarchy, or null if the dimension is not known or has no such hierarchy
     * @throws MetadataException if the hierarchies of the dimension cannot be read
     */
    public OMAHierarchy getOwningHierarchy() throws MetadataException
    {
        // Without a model dimension there is nothing to look in.
        if (_ownDimension == null) {
            return null;
        }
        String uniqueName = _uniqueName;
        List hierarchies = _ownDimension.getHierarchies();
        // Items that are not OMAHierarchy are skipped, and the first match wins.
        for (int i = 0; hierarchies != null && i < hierarchies.size(); i++) {
            Object candidate = hierarchies.get(i);
            // Compared without regard to case. A hierarchy with no unique name never matches.
            if (candidate instanceof OMAHierarchy
                && uniqueName != null && uniqueName.equalsIgnoreCase(((OMAHierarchy) candidate).getUniqueName())) {
                return (OMAHierarchy) candidate;
            }
        }
        return null;
    }

    /**
     * Reads the levels of the hierarchy.
     * @return the levels, as {@link OlapServerLevel}s
     * @throws MetadataException if the server cannot be asked
     */
    public List getLevels() throws MetadataException
    {
        Filter filter = new Filter();
        filter.setCubeName(_cubeName);
        // Levels are asked for by this hierarchy's unique name within the cube.
        filter.setUniqueHierarchyName(_uniqueName);
        LevelInterface[] levels;
        try {
            levels = _metadata.getLevels(filter);
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
        List out = new ArrayList();
        if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
                // The levels get no model dimension or hierarchy here, so their members have none
                // until the caller sets them on the level.
                out.add(new OlapServerLevel(levels[i]));
            }
        }
        return out;
    }

    @Override
    public String toString()
    {
        return "OlapServerHierarchy[" + _uniqueName + "]";
    }
}
