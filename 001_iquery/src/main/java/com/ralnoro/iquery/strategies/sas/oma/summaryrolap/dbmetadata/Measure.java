/*
 * Stores a measure's aggregator, data type, unit, scale, precision and format exactly as resolved
 * at construction. It performs no metadata lookups of its own. newFilter extends the base filter
 * with the measure's name and unique name.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

public class Measure
extends AbstractMetadataEntity
implements MeasureInterface {	

	private String _format;
	private int _precision = -1;
	private int _scale = -1;
	private String _unit;
	/**
	 * The initial 1 never survives, because the constructor always assigns the aggregator.
	 */
	private int _aggregator = 1;
	private Class _dataType;

	public Measure(final MetadataInterface metadata, final String catalogName, final String schemaName, final String cubeName,
			final String measureUniqueName, final String measureName, final String measureLabel,
			final String measureDescription, final Integer aggregator,
			final Class dataType, final String unit, final Integer scale,
			final Integer precision, final String format, final Date mintDate)
	throws OLAPException {
		super(metadata, catalogName, schemaName, cubeName, measureUniqueName, measureName, measureLabel, measureDescription, mintDate, false);
		// A null aggregator becomes 9, not the field's initial 1; for example, passing null makes
		// getAggregator return 9.
		_aggregator = (aggregator == null ? 9 : aggregator.intValue());
		if (dataType != null)
			_dataType = dataType;
		if (format != null)
			_format = format;
		if (unit != null)
			_unit = unit;
		// Precision and scale keep -1 when the argument is null or already -1, so getters report
		// -1 for an unknown value either way.
		if (precision != null && precision.intValue() != -1)
			_precision = precision;
		if (scale != null && scale.intValue() != -1)
			_scale = scale;
	}

	@Override
	public Filter newFilter(final boolean includeCatlogAndSchema) throws OLAPException {
		Filter filter = super.newFilter(includeCatlogAndSchema);
		filter.setMeasureName(this.getName());
		filter.setUniqueMeasureName(this.getUniqueName());
		return filter;
	}

	@Override
	public int getAggregator() throws OLAPException {
		return _aggregator;
	}

	@Override
	public Class getDataType() throws OLAPException {
		return _dataType;
	}

	@Override
	public String getUnit() throws OLAPException {
		return _unit;
	}

	@Override
	public int getScale() throws OLAPException {
		return _scale;
	}

	@Override
	public int getPrecision() throws OLAPException {
		return _precision;
	}

	@Override
	public String getFormat() throws OLAPException {
		return _format;
	}

}
