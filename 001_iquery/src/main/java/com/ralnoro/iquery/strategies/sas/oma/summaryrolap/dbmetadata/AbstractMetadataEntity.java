package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataEntityInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.Date;

/**
 * The base class for all metadata entities.
 *
 */
public abstract class AbstractMetadataEntity implements MetadataEntityInterface
{
    private MetadataInterface _metadata;
    private String _catalogName;
    private String _schemaName;
    private String _cubeName;
    private CubeInterface _cube;
    private SchemaInterface _schema;
    private String _name;
    private String _label;
    private String _description;
    private String _uniqueName;
    private boolean _isShared;
    private boolean _isSharedAllowedForCube;
    private Date _mintDate;

    /**
     * Fields are set only here, and the creation and update date getters both return mintDate.
     */
    protected AbstractMetadataEntity(MetadataInterface metadata, String catalogName, String schemaName,
            String cubeName, String uniqueName, String name, String label, String description, Date mintDate,
            boolean isSharedAllowedForCube)
    {
        _metadata = metadata;
        _catalogName = catalogName;
        _schemaName = schemaName;
        _cubeName = cubeName;
        _name = name;
        _label = label;
        _description = description;
        _uniqueName = uniqueName;
        _mintDate = mintDate;
        // An entity with no cube name counts as shared, so its filters ask for shared dimensions
        // and getCube may return null. A non-empty cube name leaves the flag false.
        if (_cubeName == null || _cubeName.length() == 0)
        {
            _isShared = true;
        }
        _isSharedAllowedForCube = isSharedAllowedForCube;
    }

    public final MetadataInterface getMetadata() throws OLAPException
    {
        return _metadata;
    }

    /**
     * Returns the name of this metadata entity.
     *
     * @return the name of this metadata entity.
     * @throws OLAPException if any errors occur.
     */
    public final String getName() throws OLAPException
    {
        return _name;
    }

    /**
     * Returns the label of this metadata entity.
     *
     * @return the label of this metadata entity.
     * @throws OLAPException if any errors occur.
     */
    public final String getLabel() throws OLAPException
    {
        return _label;
    }

    /**
     * Returns the unique name for this <code>MetadataEntity</code>. The unique name
     * uniquely identifies this <code>MetadataEntity</code> across the <code>MetadataEntity</code>s.
     *
     * @return the unique name.
     */
    public final String getUniqueName() throws OLAPException
    {
        return _uniqueName;
    }

    /**
     * Returns the description of this metadata entity.
     *
     * @return the description of this metadata entity.
     * @throws OLAPException if any errors occur.
     */
    public final String getDescription() throws OLAPException
    {
        return _description;
    }

    /**
     * Returns the date and time when this <code>MetadataEntity</code> was created.
     *
     * @return the date and time when this <code>MetadataEntity</code> was created.
     */
    public final Date getCreationDateTime() throws OLAPException
    {
        return _mintDate;
    }

    /**
     * Returns the date and time when this <code>MetadataEntity</code> was last updated.
     *
     * @return the date and time when this <code>MetadataEntity</code> was last updated;
     *  the same value as the creation date and time.
     */
    public final Date getUpdateDateTime() throws OLAPException
    {
        return _mintDate;
    }

    protected final boolean isShared() throws OLAPException
    {
        return _isShared;
    }

    /**
     * Returns an <code>Filter</code> that identifies this
     * <code>MetadataEntity</code>. Will never return <code>null</code>.
     * The <code>Filter</code> returned by this method can be used
     * to locate this object directly.
     *
     * @return an <code>Filter</code> that identifies this
     *  <code>MetadataEntity</code>.will never return
     *  <code>null</code>.
     * @throws OLAPException if any errors occur.
     */
    public final Filter getFilter() throws OLAPException
    {
        return newFilter(true);
    }

    /**
     * Null catalog, schema and cube names become empty strings, so the filter never carries null
     * for them. With false, catalog and schema stay unset.
     */
    public Filter newFilter(boolean includeCatlogAndSchema) throws OLAPException
    {
        Filter filter = new Filter();
        if (includeCatlogAndSchema)
        {
            filter.setCatalogName(_catalogName == null ? "" : _catalogName);
            filter.setSchemaName(_schemaName == null ? "" : _schemaName);
        }
        filter.setCubeName(_cubeName == null ? "" : _cubeName);
        filter.setIncludeSharedDimensions(_isShared);
        return filter;
    }

    protected final MetadataInterface _getMetadata() throws IllegalStateException
    {
        if (_metadata == null)
        {
            throw new IllegalStateException(IQDataServicesResourceBundle
                    .getStringResource("Metadata.isNull.txt")); //$NON-NLS-1$
        }
        return _metadata;
    }

    public CubeInterface getCube() throws OLAPException
    {
        // A shared entity has no owning cube unless the subclass allows it. Cube passes true, and
        // Dimension passes false, so a shared dimension always gets null.
        if (isShared() && !_isSharedAllowedForCube)
        {
            return null;
        }

        // The cube is looked up once and cached. If the lookup returns null, it is retried on the
        // next call.
        if (_cube == null)
        {
            if (_metadata == null)
            {
                throw new IllegalStateException(IQDataServicesResourceBundle
                        .getStringResource("Metadata.isNull.txt")); //$NON-NLS-1$
            }

            // Unlike newFilter, null names pass through unchanged here rather than becoming empty
            // strings.
            Filter inFilter = new Filter();
            inFilter.setCatalogName(_catalogName);
            inFilter.setSchemaName(_schemaName);
            inFilter.setCubeName(_cubeName);
            _cube = _metadata.getCube(inFilter);
        }
        return _cube;
    }

    public SchemaInterface getSchema() throws OLAPException
    {
        if (_schema == null)
        {
            // Only the catalog name is replaced with an empty string when null. The schema name is
            // passed as it is.
            Filter filter = new Filter();
            filter.setCatalogName(_catalogName == null ? "" : _catalogName);
            filter.setSchemaName(_schemaName);
            
            // The null check comes after the filter is built but before any lookup, so a missing
            // metadata source throws IllegalStateException rather than a null dereference.
            if (_metadata == null)
            {
                throw new IllegalStateException(IQDataServicesResourceBundle
                        .getStringResource("Metadata.isNull.txt")); //$NON-NLS-1$
            }
            _schema = _metadata.getSchema(filter);
        }
        return _schema;
    }

    /**
     * Returns a <code>String</code> object representing this MetataEntity.
     * @return a string representation of this <code>MetadataEntity</code> 
     *  instance. the result is equivalent to that returned by the
     *  <code>getLabel()</code> method. If the label is undefined, the result
     *  is equivalent to that returned by the <code>getName()</code> method.
     *  If both label and name are undefined, the result is equivalent to
     *  that returned by the <code>getUniqueName()</code> method. will never
     *  return <code>null</code>.
     * @see #getLabel
     * @see #getName
     * @see #getUniqueName
     */
    public String toString()
    {
        // Fallback order is label, then name, then unique name, then Object.toString, so the
        // result is never null.
        String result = _label != null ? _label : _name != null ? _name : _uniqueName != null ? _uniqueName : super
                .toString();
        return result;
    }
}
