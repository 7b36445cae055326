package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

/**
 * Class to represent OLAP Cubes and their metadata.
 *
 */
public class Cube extends AbstractMetadataEntity implements CubeInterface
{
    private String _normalizedName;
    private String _type = getClass().getName();
    private boolean _isDrillthroughEnabled;

    public Cube(MetadataInterface metadata, String catalogName, String schemaName, String cubeName, String cubeLabel,
            String cubeDescription, String cubeType, boolean isDrillThroughEnabled, Date mintDate) throws OLAPException
    {
        // The cube name serves as the cube's unique name, name and cube name all at once. Passing
        // true lets getCube work even when the name is empty.
        super(metadata, catalogName, schemaName, cubeName, cubeName, cubeName, cubeLabel, cubeDescription, mintDate, true);

        this._type = cubeType;
        this._isDrillthroughEnabled = isDrillThroughEnabled;
        // the normalized name is the lowercase form of the cube name
        this._normalizedName = cubeName != null ? cubeName.toLowerCase() : null;
    }

    public boolean isDrillThroughEnabled() throws OLAPException
    {
        return _isDrillthroughEnabled;
    }

    /**
     * Returns an array of dimension objects for this cube.
     *
     * @return an array of dimension objects.
     * @throws OLAPException if any errors occur.
     */
    public DimensionInterface[] getDimensions() throws OLAPException
    {
        MetadataInterface metadata = _getMetadata();
        // Dimensions are looked up without catalog and schema, unlike measures, which use the full
        // filter.
        DimensionInterface[] dimensions = metadata.getDimensions(newFilter(false));
        return dimensions;
    }

    /**
     * Returns an array of measure objects for this cube.
     *
     * @return an array of measure objects.
     * @throws OLAPException if any errors occur.
     */
    public MeasureInterface[] getMeasures() throws OLAPException
    {
        MetadataInterface metadata = _getMetadata();
        MeasureInterface[] measures = metadata.getMeasures(getFilter());
        return measures;
    }

    public String getType() throws OLAPException
    {
        return _type;
    }

    /**
     * Returns an <code>Filter</code> that identifies this <code>Cube</code>.
     * The <code>Filter</code> returned by this method can be used to locate
     * this <code>Cube</code> directly. will never return <code>null</code>.
     *
     * @return an <code>Filter</code> that identifies this <code>Cube</code>.
     *  will never return <code>null</code>
     * @throws OLAPException if any errors occur.
     */
    public Filter newFilter(boolean includeCatlogAndSchema) throws OLAPException
    {
        Filter filter = super.newFilter(includeCatlogAndSchema);
        // The entity name overrides the cube name from the base filter. A null name is therefore
        // not turned into an empty string here.
        filter.setCubeName(getName());
        return filter;
    }

    public String getNormalizedName() throws OLAPException
    {
        return _normalizedName;
    }
}
