/*
 * Models one OLAP hierarchy. Its names, structure, member count and default and top member names
 * are fixed at construction. Related objects are fetched on demand through the shared metadata
 * object, using a filter keyed on this hierarchy's unique name and its dimension's unique name.
 * The dimension, levels, default member, top member and top-member array are cached in fields
 * after their first successful lookup. getMembers queries again on every call. getTopMembers
 * builds on getLevels and getDimension, so it can cause both lookups.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

public class Hierarchy
extends AbstractMetadataEntity
implements HierarchyInterface {	

	private String _uniqueDimensionName;
	private DimensionInterface _dimension;
	private String _defaultMemberName;
	private MemberInterface _defaultMember;
	private String _topMemberName;
	private MemberInterface _topMember;
	private int _structure;
	/**
	 * Holds -1 when the count is unknown, which makes getMemberCount fall back to a live member
	 * query.
	 */
	private int _memberCount;
	private MemberInterface[] _topMembers;
	private LevelInterface[] _levels;

	public Hierarchy(final Metadata metadata, final String catalogName, final String schemaName, final String cubeName, 
			final String uniqueDimensionName, final String hierarchyUniqueName, final String hierarchyName, 
			final String hierarchyLabel, final String hierarchyDescription, final int structure, 
			final int memberCount, final String defaultMemberName, final String topMemberName,
			final Date mintDate) {
		super(metadata, catalogName, schemaName, cubeName, hierarchyUniqueName, hierarchyName, hierarchyLabel, hierarchyDescription, mintDate, false);
		_uniqueDimensionName = uniqueDimensionName;
		_structure = structure;
		_memberCount = memberCount;
		_defaultMemberName = defaultMemberName;
		_topMemberName = topMemberName;
	}

	@Override
	public MemberInterface[] getMembers() throws OLAPException {
		MetadataInterface metadata = _getMetadata();
		// Starts from the base filter rather than this class's override, so only the unique
		// hierarchy and dimension names are added on top of it.
		Filter inFilter = super.newFilter(true);
		inFilter.setUniqueHierarchyName(this.getUniqueName());
		// A null dimension name is sent as an empty string here and in most lookups; getDimension
		// passes it exactly as stored.
		inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
		// Uses the same start of 0 and count of -1 that Level.getMembers() passes to metadata.
		MemberInterface[] members = metadata.getMembers(inFilter, 0, -1);
		return members;
	}

	@Override
	public int getMemberCount() throws OLAPException {
		// The stored count is returned unless it is -1; in that case, every call runs a full
		// member query just to take its length.
		if (_memberCount != -1)
			return _memberCount;
		else
			return this.getMembers().length;
	}

	@Override
	public DimensionInterface getDimension() throws OLAPException {
		if (_dimension == null) {
			MetadataInterface metadata = _getMetadata();
			// Passes false for includeCatlogAndSchema, unlike getMembers, which passes true.
			Filter inFilter = super.newFilter(false);
			inFilter.setUniqueHierarchyName(this.getUniqueName());
			inFilter.setUniqueDimensionName(_uniqueDimensionName);
			// If metadata returns null, the field stays null and the next call queries again.
			_dimension = metadata.getDimension(inFilter);
		}
		return _dimension;
	}

	@Override
	public LevelInterface[] getLevels() throws OLAPException {
		if (_levels == null) {
			MetadataInterface metadata = _getMetadata();
			Filter inFilter = super.newFilter(false);
			inFilter.setUniqueHierarchyName(this.getUniqueName());
			inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
			_levels = metadata.getLevels(inFilter);
		}
		return _levels;
	}

	@Override
	public Filter newFilter(final boolean includeCatlogAndSchema) throws OLAPException {
		Filter filter = super.newFilter(includeCatlogAndSchema);
		filter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
		filter.setHierarchyName(this.getName());
		filter.setUniqueHierarchyName(this.getUniqueName());
		return filter;
	}

	@Override
	public int getStructure() throws OLAPException {
		return _structure;
	}

	@Override
	public MemberInterface getDefaultMember() throws OLAPException {
		if (_defaultMember == null) {
			MetadataInterface metadata = _getMetadata();
			Filter inFilter = super.newFilter(false);
			inFilter.setUniqueHierarchyName(this.getUniqueName());
			inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
			inFilter.setUniqueMemberName(_defaultMemberName);
			// Restricts the match to member type 0, the same value Member uses when no type is
			// given.
			inFilter.setMemberType(0);
			MemberInterface[] members = metadata.getMembers(inFilter, 0, -1);
			// The member is cached only when exactly one matches; zero or several results return
			// null and leave the next call to query again.
			if (members.length == 1)
				_defaultMember = members[0];
		}
		return _defaultMember;
	}

	@Override
	public MemberInterface getTopMember() throws OLAPException {
		if (_topMember == null) {
			MetadataInterface metadata = _getMetadata();
			Filter inFilter = super.newFilter(false);
			inFilter.setUniqueHierarchyName(this.getUniqueName());
			inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
			inFilter.setUniqueMemberName(_topMemberName);
			inFilter.setMemberType(0);
			MemberInterface[] members = metadata.getMembers(inFilter, 0, -1);
			// Same one-match rule as getDefaultMember: with no single match, null is returned and
			// nothing is cached.
			if (members.length == 1)
				_topMember = members[0];
		}
		return _topMember;
	}

	@Override
	public MemberInterface[] getTopMembers() throws OLAPException {
		if (_topMembers == null) {
			// Takes the members of the first non-null level whose depth is 0, but only when the
			// dimension exists and its type is not 2. For example, with levels at depths 0, 1 and
			// 2 and a dimension of type 1, the result is the depth-0 level's members. With a
			// dimension of type 2, the loop ends with nothing chosen.
			LevelInterface[] levels = this.getLevels();
			for (LevelInterface level : levels) {
				if (level != null && level.getDepth() == 0) {
					DimensionInterface dimension = this.getDimension();
					if (dimension != null && dimension.getType() != 2) {
						_topMembers = level.getMembers();
						break;
					}
				}
			}
			// When no level qualifies, an empty array is cached so later calls skip the level
			// scan.
			if (_topMembers == null)
				_topMembers = new MemberInterface[0];
		}
		return _topMembers;
	}

}
