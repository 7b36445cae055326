/*
 * Models one member of a level and keeps its dimension, hierarchy, level, depth, type, parent name
 * and child count. The level, dimension and children are queried through the metadata object on
 * every call. Only the parent member is cached. newFilter describes this member down to its own
 * unique name and type. When the depth is unknown it may call getLevel, so building a filter can
 * itself cause metadata queries.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.Date;

public class Member
extends AbstractMetadataEntity
implements MemberInterface {

	private String _uniqueLevelName;
	private int _levelDepth;
	/**
	 * Holds -1 when the number of children is unknown, which makes getChildCount query the
	 * children.
	 */
	private int _childCount;
	private String _uniqueDimensionName;
	private String _uniqueHierarchyName;
	private String _parentMemberName;
	private MemberInterface _parentMember;
	private int _type = 0;

	public Member(final MetadataInterface metadata, final String catalogName, final String schemaName, 
			final String cubeName, final String uniqueDimensionName, final String uniqueHierarchyName, 
			final String uniqueLevelName, final int levelDepth, final String memberUniqueName,
			final String memberName, final String memberLabel, final String memberDescription, 
			final int memberType, final String parentMemberName, final int childCount, 
			final Date mintDate)
	throws OLAPException {
		super(metadata, catalogName, schemaName, cubeName, memberUniqueName, memberName, memberLabel, memberDescription, mintDate, false);
		_uniqueDimensionName = uniqueDimensionName;
		_uniqueHierarchyName = uniqueHierarchyName;
		_uniqueLevelName = uniqueLevelName;
		_levelDepth = levelDepth;
		_type = memberType;
		_parentMemberName = parentMemberName;
		_childCount = childCount;
	}

	@Override
	public LevelInterface getLevel() throws OLAPException {
		MetadataInterface metadata = _getMetadata();
		// Builds on the base filter plus this member's dimension, hierarchy and unique level name,
		// so the level is found by name rather than by depth.
		Filter inFilter = super.newFilter(true);
		inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
		inFilter.setUniqueHierarchyName(_uniqueHierarchyName == null ? "" : _uniqueHierarchyName);
		inFilter.setUniqueLevelName(_uniqueLevelName == null ? "" : _uniqueLevelName);
		LevelInterface level = metadata.getLevel(inFilter);
		return level;
	}

	@Override
	public int getChildCount() throws OLAPException {
		// A stored count other than -1 is returned as given; otherwise the children are fetched
		// and their number returned.
		if (_childCount != -1)
			return _childCount;
		else
			return this.getChildren().length;
	}

	@Override
	public MemberInterface[] getChildren() throws OLAPException {
		MetadataInterface metadata = _getMetadata();
		// Sets only this member's unique name and the children tree operator on the base filter,
		// so the query asks metadata for the children of this member.
		Filter inFilter = super.newFilter(true);
		inFilter.setUniqueMemberName(this.getUniqueName());
		inFilter.setTreeOperator(Filter.CHILDREN_TREE_OPERATOR);
		return metadata.getMembers(inFilter, 0, -1);
	}

	@Override
	public int getType() throws OLAPException {
		return _type;
	}

	@Override
	public PropertyInterface[] getProperties() throws OLAPException {
		String reason = IQDataServicesResourceBundle.getStringResource("Member.any.unsupportedOperation.txt");
		UnsupportedOperationException un = new UnsupportedOperationException("getProperties()");
		throw new OLAPException(un, reason);
	}

	@Override
	public MemberInterface getParentMember() throws OLAPException {
		// A null or empty parent name skips the lookup and returns null, as for a member with no
		// parent.
		if (_parentMember == null && _parentMemberName != null && _parentMemberName.length() > 0) {
			MetadataInterface metadata = _getMetadata();
			// Looks up the parent by its unique name alone, on a base filter built with
			// includeCatlogAndSchema set to false.
			Filter inFilter = super.newFilter(false);
			inFilter.setUniqueMemberName(_parentMemberName);
			MemberInterface[] members = metadata.getMembers(inFilter, 0, -1);
			if (members.length == 1)
				_parentMember = members[0];
			// Any result count other than one, such as 0 or 2, throws an OLAPException that
			// reports the count.
			if (_parentMember == null)
				throw new OLAPException("One result expected for '" + _parentMemberName + "'.  But the " +
						"member filter returned " + members.length +" results");
		}
		return _parentMember;
	}

	/**
	 * Supplements the superclass method with info specific to the java object corresponding to the member level
	 */
	@Override
	public synchronized Filter newFilter(final boolean includeCatlogAndSchema) throws OLAPException {
		Filter filter = super.newFilter(includeCatlogAndSchema);
		filter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
		filter.setUniqueHierarchyName(_uniqueHierarchyName == null ? "" : _uniqueHierarchyName);
		filter.setUniqueLevelName(_uniqueLevelName == null ? "" : _uniqueLevelName);
		// The level name field receives the unique level name, the same value as the unique level
		// name field.
		filter.setLevelName(_uniqueLevelName == null ? "" : _uniqueLevelName);
		// A known depth is used directly, so a depth of 3 gives 3. A depth of -1 asks getLevel,
		// possibly twice, and uses that level's depth, or -1 when no level is found.
		filter.setLevelNumber(_levelDepth != -1 ? _levelDepth : (getLevel() == null ? -1 : getLevel().getDepth()));
		filter.setMemberName(this.getName());
		filter.setMemberLabel(this.getLabel());
		filter.setUniqueMemberName(this.getUniqueName());
		filter.setMemberType(_type);
		return filter;
	}

	@Override
	public DimensionInterface getDimension() throws OLAPException {
		MetadataInterface metadata = _getMetadata();
		Filter inFilter = super.newFilter(true);
		inFilter.setUniqueDimensionName(_uniqueDimensionName == null ? "" : _uniqueDimensionName);
		// Not cached; each call runs a new dimension query.
		DimensionInterface dimension = metadata.getDimension(inFilter);
		return dimension;
	}

}
