// Stand-in for the OLAP storage API's metadata search filter.
package com.ralnoro.storage.olap;

/**
 * Search criteria for the metadata look-ups of {@link MetadataInterface}. A null or empty name
 * matches anything; a level number of -1, a member type of 0, a property type of 0 and a tree
 * operator of 0 mean no restriction. Tree operators are bit flags that may be combined.
 */
public class Filter
{
    public static final int SELF_TREE_OPERATOR = 1;
    public static final int CHILDREN_TREE_OPERATOR = 2;
    public static final int DESCENDENTS_TREE_OPERATOR = 4;
    public static final int PARENT_TREE_OPERATOR = 8;
    public static final int ANCESTORS_TREE_OPERATOR = 16;
    public static final int SIBLINGS_TREE_OPERATOR = 32;

    private String _catalogName;
    private String _schemaName;
    private String _cubeName;
    private boolean _includeSharedDimensions;
    private String _dimensionName;
    private String _uniqueDimensionName;
    private String _hierarchyName;
    private String _uniqueHierarchyName;
    private String _levelName;
    private String _uniqueLevelName;
    private int _levelNumber;
    private String _measureName;
    private String _uniqueMeasureName;
    private String _memberName;
    private String _uniqueMemberName;
    private String _memberLabel;
    private int _memberType;
    private String _propertyName;
    private int _propertyType;
    private int _treeOperator;

    public Filter()
    {
        reset();
    }

    /** Clears every criterion. */
    public void reset()
    {
        _catalogName = null;
        _schemaName = null;
        _cubeName = null;
        _includeSharedDimensions = false;
        _dimensionName = null;
        _uniqueDimensionName = null;
        _hierarchyName = null;
        _uniqueHierarchyName = null;
        _levelName = null;
        _uniqueLevelName = null;
        _levelNumber = -1;
        _measureName = null;
        _uniqueMeasureName = null;
        _memberName = null;
        _uniqueMemberName = null;
        _memberLabel = null;
        _memberType = 0;
        _propertyName = null;
        _propertyType = 0;
        _treeOperator = 0;
    }

    public String getCatalogName() { return _catalogName; }
    public void setCatalogName(String value) { _catalogName = value; }
    public String getSchemaName() { return _schemaName; }
    public void setSchemaName(String value) { _schemaName = value; }
    public String getCubeName() { return _cubeName; }
    public void setCubeName(String value) { _cubeName = value; }

    /** The cube name in lower case, or null. */
    public String getNormalizedCubeName()
    {
        return _cubeName == null ? null : _cubeName.toLowerCase();
    }

    public boolean isIncludeSharedDimensions() { return _includeSharedDimensions; }
    public void setIncludeSharedDimensions(boolean value) { _includeSharedDimensions = value; }
    public String getDimensionName() { return _dimensionName; }
    public void setDimensionName(String value) { _dimensionName = value; }
    public String getUniqueDimensionName() { return _uniqueDimensionName; }
    public void setUniqueDimensionName(String value) { _uniqueDimensionName = value; }
    public String getHierarchyName() { return _hierarchyName; }
    public void setHierarchyName(String value) { _hierarchyName = value; }
    public String getUniqueHierarchyName() { return _uniqueHierarchyName; }
    public void setUniqueHierarchyName(String value) { _uniqueHierarchyName = value; }
    public String getLevelName() { return _levelName; }
    public void setLevelName(String value) { _levelName = value; }
    public String getUniqueLevelName() { return _uniqueLevelName; }
    public void setUniqueLevelName(String value) { _uniqueLevelName = value; }
    public int getLevelNumber() { return _levelNumber; }
    public void setLevelNumber(int value) { _levelNumber = value; }
    public String getMeasureName() { return _measureName; }
    public void setMeasureName(String value) { _measureName = value; }
    public String getUniqueMeasureName() { return _uniqueMeasureName; }
    public void setUniqueMeasureName(String value) { _uniqueMeasureName = value; }
    public String getMemberName() { return _memberName; }
    public void setMemberName(String value) { _memberName = value; }
    public String getUniqueMemberName() { return _uniqueMemberName; }
    public void setUniqueMemberName(String value) { _uniqueMemberName = value; }
    public String getMemberLabel() { return _memberLabel; }
    public void setMemberLabel(String value) { _memberLabel = value; }
    public int getMemberType() { return _memberType; }
    public void setMemberType(int value) { _memberType = value; }
    public String getPropertyName() { return _propertyName; }
    public void setPropertyName(String value) { _propertyName = value; }
    public int getPropertyType() { return _propertyType; }
    public void setPropertyType(int value) { _propertyType = value; }
    public int getTreeOperator() { return _treeOperator; }
    public void setTreeOperator(int value) { _treeOperator = value; }

    /** One line per criterion that is set. */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        append(text, "catalog", _catalogName);
        append(text, "schema", _schemaName);
        append(text, "cube", _cubeName);
        append(text, "dimension", _dimensionName);
        append(text, "uniqueDimension", _uniqueDimensionName);
        append(text, "hierarchy", _hierarchyName);
        append(text, "uniqueHierarchy", _uniqueHierarchyName);
        append(text, "level", _levelName);
        append(text, "uniqueLevel", _uniqueLevelName);
        append(text, "levelNumber", _levelNumber == -1 ? null : String.valueOf(_levelNumber));
        append(text, "measure", _measureName);
        append(text, "uniqueMeasure", _uniqueMeasureName);
        append(text, "member", _memberName);
        append(text, "uniqueMember", _uniqueMemberName);
        append(text, "memberLabel", _memberLabel);
        append(text, "memberType", _memberType == 0 ? null : String.valueOf(_memberType));
        append(text, "property", _propertyName);
        append(text, "propertyType", _propertyType == 0 ? null : String.valueOf(_propertyType));
        append(text, "treeOperator", _treeOperator == 0 ? null : String.valueOf(_treeOperator));
        return text.toString();
    }

    private static void append(StringBuilder text, String key, String value)
    {
        if (value != null)
        {
            text.append(key).append('=').append(value).append('\n');
        }
    }
}
