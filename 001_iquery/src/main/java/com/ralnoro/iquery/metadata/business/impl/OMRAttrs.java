package com.ralnoro.iquery.metadata.business.impl;

/**
 * The attributes asked for, per metadata type, in the templates of the queries that read
 * tables, columns, cubes, servers and stored processes from the metadata repository (see
 * {@link OMRTemplates}). Each list names the attributes the physical resources read from the
 * objects returned; Id and Name come with every object.
 */
final class OMRAttrs {

    /**
     * This class only holds constants and is never instantiated.
     */
    private OMRAttrs() {
    }

    /** Attributes of a server context (an application server). */
    static final String[] ATTRS_ServerContext = { "Id", "Name", "Desc", "ClassIdentifier", "PublicType" };

    /** Attributes of a library. */
    static final String[] ATTRS_SASLibrary = { "Id", "Name", "Desc", "Engine", "Libref", "IsDBMSLibname", "IsPreassigned", "PublicType" };

    /** Attributes of a database schema. */
    static final String[] ATTRS_DatabaseSchema = { "Id", "Name", "Desc", "SchemaName" };

    /** Attributes of a physical table. */
    static final String[] ATTRS_PhysicalTable = { "Id", "Name", "Desc", "SASTableName", "TableName", "MemberType", "PublicType" };

    /** Attributes of a column. */
    static final String[] ATTRS_Column = { "Id", "Name", "Desc", "ColumnName", "ColumnType", "ColumnLength",
        "SASColumnName", "SASColumnType", "SASColumnLength", "SASFormat", "SASInformat" };

    /** Attributes of a foreign key. */
    static final String[] ATTRS_ForeignKey = { "Id", "Name", "Desc" };

    /** Attributes of a unique key. */
    static final String[] ATTRS_UniqueKey = { "Id", "Name", "Desc", "IsPrimary" };

    /** Attributes of a property set. */
    static final String[] ATTRS_PropertySet = { "Id", "Name", "SetRole" };

    /** Attributes of a property. */
    static final String[] ATTRS_Property = { "Id", "Name", "PropertyName", "DefaultValue", "Delimiter", "UseValueOnly" };

    /** Attributes of a logical server. */
    static final String[] ATTRS_LogicalServer = { "Id", "Name", "Desc", "ClassIdentifier" };

    /** Attributes of a classifier map read as a stored process. */
    static final String[] ATTRS_ClassifierMap_AsStoredProcess = { "Id", "Name", "Desc", "PublicType", "UsageVersion" };

    /** Attributes of a service type. */
    static final String[] ATTRS_ServiceType = { "Id", "Name" };

    /** Attributes of an OLAP schema. */
    static final String[] ATTRS_OLAPSchema = { "Id", "Name", "Desc" };

    /** Attributes of a cube. */
    static final String[] ATTRS_Cube = { "Id", "Name", "Desc", "CubeName", "CubeType" };

    /** Attributes of a dimension. */
    static final String[] ATTRS_Dimension = { "Id", "Name", "Desc", "DimensionType", "UniqueName" };

    /** Attributes of a measure. */
    static final String[] ATTRS_Measure = { "Id", "Name", "Desc", "UniqueName", "SASFormat", "Statistic" };

    /** Attributes of a hierarchy. */
    static final String[] ATTRS_Hierarchy = { "Id", "Name", "Desc", "UniqueName", "AllMember", "DefaultMember" };

    /** Attributes of a level. */
    static final String[] ATTRS_Level = { "Id", "Name", "Desc", "UniqueName", "Cardinality" };

    /** Attributes of a named set. */
    static final String[] ATTRS_NamedSet = { "Id", "Name", "Desc", "UniqueName", "Expression" };

    /** Attributes of a calculated member. */
    static final String[] ATTRS_CalculatedMember = { "Id", "Name", "Desc", "UniqueName", "Expression" };
}
