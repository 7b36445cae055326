package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

/**
 * A cube as the OLAP server describes it, read through the server's metadata: its name, label
 * and dimensions. The dimensions, hierarchies, levels and members below it are read from the
 * server when asked for.
 */
public class OlapServerCube
{
    private final MetadataInterface _metadata;
    private final String _cubeName;
    private String _label;

    /**
     * Opens a cube of the OLAP server.
     * @param metadata the metadata of the OLAP server
     * @param cubeName the name of the cube
     * @throws MetadataException if the server has no such cube or cannot be asked
     */
    public OlapServerCube(MetadataInterface metadata, String cubeName) throws MetadataException
    {
        // Both are needed to build the filter; the message gets three arguments, the last one
        // null.
        if (metadata == null || cubeName == null) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageString(
                "OLAPServerUtilitiesNullParams.fmt.txt", new Object[] { metadata, cubeName, null }));
        }
        // Set before newFilter is called below, because the filter is built from the cube name.
        _metadata = metadata;
        _cubeName = cubeName;
        CubeInterface[] cubes;
        try {
            // Asks only for cubes of this name; the answer is used just to check that the cube
            // exists and to get its label.
            cubes = metadata.getCubes(newFilter());
        }
        catch (OLAPException e) {
            // No message of its own; the server's exception is kept as the cause.
            throw new MetadataException(null, e);
        }
        if (cubes == null || cubes.length == 0) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageString(
                "OlapServerCube.NoSuchCube.fmt.txt", new Object[] { cubeName }));
        }
        try {
            // If several cubes come back, only the first one's label is kept. It is read once here
            // and not refreshed.
            _label = cubes[0].getLabel();
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
    }

    /**
     * @return the name of the cube
     */
    public String getCubeName()
    {
        return _cubeName;
    }

    /**
     * @return the label of the cube; its name if it has none
     */
    public String getLabel()
    {
        // An empty label counts as none too.
        return (_label == null || _label.length() == 0) ? _cubeName : _label;
    }

    /**
     * Reads the dimensions of the cube.
     * @return the dimensions, as {@link OlapServerDimension}s
     * @throws MetadataException if the server cannot be asked
     */
    public List getDimensions() throws MetadataException
    {
        DimensionInterface[] dimensions;
        try {
            // Filtered by cube name only, so every dimension of the cube comes back.
            dimensions = _metadata.getDimensions(newFilter());
        }
        catch (OLAPException e) {
            throw new MetadataException(null, e);
        }
        // A null answer from the server gives an empty list, not null.
        List out = new ArrayList();
        if (dimensions != null) {
            for (int i = 0; i < dimensions.length; i++) {
                // Each dimension keeps the same metadata and cube name, for reading its
                // hierarchies later.
                out.add(new OlapServerDimension(_metadata, _cubeName, dimensions[i]));
            }
        }
        return out;
    }

    /**
     * @return a filter selecting this cube
     */
    Filter newFilter()
    {
        Filter filter = new Filter();
        filter.setCubeName(_cubeName);
        return filter;
    }

    @Override
    public String toString()
    {
        return "OlapServerCube[" + _cubeName + "]";
    }
}
