/*
 * Models one level of a hierarchy and keeps its depth, type and member count as given at
 * construction. newFilter identifies the level by dimension, hierarchy, level name, unique level
 * name and depth. getMembers passes that filter to the metadata object with a start index and
 * count, so members can be read in pages. The parent hierarchy is looked up once and cached.
 * getProperties always throws.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.Date;

public class Level
extends AbstractMetadataEntity
implements LevelInterface {

	private int _type;
	/**
	 * The initial value 1 is always replaced by the constructor's depth argument.
	 */
	private int _depth = 1;
	private String _uniqueDimensionName;
	private String _uniqueHierarchyName;
	private HierarchyInterface _hierarchy;
	/**
	 * A count of -1 means unknown, which makes getMemberCount run a member query; the constructor
	 * always overwrites this default.
	 */
	private int _memberCount = -1;

	public Level(final MetadataInterface metadata, final String catalogName, final String schemaName, final String cubeName, 
			final String uniqueDimensionName, final String uniqueHierarchyName, final String levelUniqueName, 
			final String levelName, final String levelLabel, final String levelDescription, 
			final int levelType, final int levelDepth, final int levelMemberCount, final Date mintDate)
	throws OLAPException {
		super(metadata, catalogName, schemaName, cubeName, levelUniqueName, levelName, levelLabel, levelDescription, mintDate, false);
		_uniqueDimensionName = uniqueDimensionName;
		_uniqueHierarchyName = uniqueHierarchyName;
		_type = levelType; 
		_depth = levelDepth;
		_memberCount = levelMemberCount;
	}

	@Override
	public Filter newFilter(final boolean includeCatlogAndSchema) throws OLAPException {
		Filter filter = super.newFilter(includeCatlogAndSchema);
		filter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
		// Null dimension and hierarchy names become empty strings so the filter fields are always
		// set.
		filter.setUniqueHierarchyName(_uniqueHierarchyName == null ? "" : _uniqueHierarchyName);
		filter.setLevelName(this.getName());
		filter.setUniqueLevelName(this.getUniqueName());
		// The level number sent in the filter is this level's depth.
		filter.setLevelNumber(_depth);
		return filter;
	}

	@Override
	public HierarchyInterface getHierarchy() throws OLAPException {		
		if (_hierarchy == null) {
			MetadataInterface metadata = _getMetadata();
			// Builds on the base filter, not this class's override, so no level fields narrow the
			// hierarchy lookup.
			Filter inFilter = super.newFilter(true);
			inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
			inFilter.setUniqueHierarchyName(_uniqueHierarchyName == null ? "" : _uniqueHierarchyName);
			// A null result is not cached, so the next call queries again.
			_hierarchy = metadata.getHierarchy(inFilter);
		}
		return _hierarchy;
	}

	@Override
	public int getMemberCount() throws OLAPException {
		if (_memberCount != -1)
			return _memberCount;
		else
			return this.getMembers().length;
	}

	@Override
	public MemberInterface[] getMembers() throws OLAPException {
		return getMembers(0, -1);
	}

	@Override
	public MemberInterface[] getMembers(final int index, final int count)
	throws OLAPException {
		MetadataInterface metadata = _getMetadata();
		// Uses this class's own newFilter, so the query is narrowed to this level's dimension,
		// hierarchy, names and depth.
		Filter inFilter = this.newFilter(true);
		return metadata.getMembers(inFilter, index, count);
	}

	@Override
	public int getDepth() throws OLAPException {
		return _depth;
	}

	@Override
	public int getType() throws OLAPException {
		return _type;
	}

	@Override
	public PropertyInterface[] getProperties() throws OLAPException {
		String reason = IQDataServicesResourceBundle.getStringResource("Level.any.unsupportedOperation.txt");
		UnsupportedOperationException un = new UnsupportedOperationException("getProperties()");
		// Wraps an UnsupportedOperationException in an OLAPException that carries the localized
		// reason text.
		throw new OLAPException(un, reason);
	}

}
