package com.ralnoro.iquery.metadata.impl;

/**
 * The names of the XML elements that the persisted form of a model gives its items, one
 * <code>ITEM_ELEMENT_...</code> constant per kind of item. {@link ModelItemReadFactory} makes the
 * item of each element name, and checks at class loading that it knows every name declared here.
 */
public final class XML
{
    /** The element of a <code>ChangeHistoryItem</code> item. */
    public static final String ITEM_ELEMENT_CHANGE_HISTORY_ITEM = "ChangeHistoryItem";

    /** The element of a <code>CompoundFilter</code> item. */
    public static final String ITEM_ELEMENT_COMPOUND_FILTER = "CompoundFilter";

    /** The element of a <code>DataItem</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM = "DataItem";

    /** The element of a <code>DataItemReference</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_REFERENCE = "DataItemReference";

    /** The element of a <code>DataSourceCube</code> item. */
    public static final String ITEM_ELEMENT_DATA_SOURCE_CUBE = "DataSourceCube";

    /** The element of a <code>DataSourceTable</code> item. */
    public static final String ITEM_ELEMENT_DATA_SOURCE_TABLE = "DataSourceTable";

    /** The element of a <code>DrillThroughToDetail</code> item. */
    public static final String ITEM_ELEMENT_DRILL_THROUGH_TO_DETAIL = "DrillThroughToDetail";

    /** The element of a <code>Filter</code> item. */
    public static final String ITEM_ELEMENT_FILTER = "Filter";

    /** The element of a <code>Governing</code> item. */
    public static final String ITEM_ELEMENT_GOVERNING = "Governing";

    /** The element of a <code>Join</code> item. */
    public static final String ITEM_ELEMENT_JOIN = "Join";

    /** The element of a <code>LookupByDataItem</code> item. */
    public static final String ITEM_ELEMENT_LOOKUP_BY_DATA_ITEM = "LookupByDataItem";

    /** The element of a <code>LookupList</code> item. */
    public static final String ITEM_ELEMENT_LOOKUP_LIST = "LookupList";

    /** The element of a <code>LookupNotAllowed</code> item. */
    public static final String ITEM_ELEMENT_LOOKUP_NOT_ALLOWED = "LookupNotAllowed";

    /** The element of a <code>LookupValue</code> item. */
    public static final String ITEM_ELEMENT_LOOKUP_VALUE = "LookupValue";

    /** The element of a <code>MapFolder</code> item. */
    public static final String ITEM_ELEMENT_MAP_FOLDER = "MapFolder";

    /** The element of a <code>Prompt</code> item. */
    public static final String ITEM_ELEMENT_PROMPT = "Prompt";

    /** The element of a <code>QualifiedColumn</code> item. */
    public static final String ITEM_ELEMENT_QUALIFIED_COLUMN = "QualifiedColumn";

    /** The element of a <code>QualifiedLevel</code> item. */
    public static final String ITEM_ELEMENT_QUALIFIED_LEVEL = "QualifiedLevel";

    /** The element of a <code>RunStoredProcess</code> item. */
    public static final String ITEM_ELEMENT_RUN_STORED_PROCESS = "RunStoredProcess";

    /** The element of a <code>ReposCalculatedMeasure</code> item. */
    public static final String ITEM_ELEMENT_REPOS_CALCULATED_MEASURE = "ReposCalculatedMeasure";

    /** The element of a <code>ReposColumn</code> item. */
    public static final String ITEM_ELEMENT_REPOS_COLUMN = "ReposColumn";

    /** The element of a <code>ReposCube</code> item. */
    public static final String ITEM_ELEMENT_REPOS_CUBE = "ReposCube";

    /** The element of a <code>ReposDatabaseSchema</code> item. */
    public static final String ITEM_ELEMENT_REPOS_DATABASE_SCHEMA = "ReposDatabaseSchema";

    /** The element of a <code>ReposDimension</code> item. */
    public static final String ITEM_ELEMENT_REPOS_DIMENSION = "ReposDimension";

    /** The element of a <code>ReposHierarchy</code> item. */
    public static final String ITEM_ELEMENT_REPOS_HIERARCHY = "ReposHierarchy";

    /** The element of a <code>ReposOlapSchema</code> item. */
    public static final String ITEM_ELEMENT_REPOS_OLAP_SCHEMA = "ReposOlapSchema";

    /** The element of a <code>ReposLevel</code> item. */
    public static final String ITEM_ELEMENT_REPOS_LEVEL = "ReposLevel";

    /** The element of a <code>ReposMeasure</code> item. */
    public static final String ITEM_ELEMENT_REPOS_MEASURE = "ReposMeasure";

    /** The element of a <code>ReposSASLibrary</code> item. */
    public static final String ITEM_ELEMENT_REPOS_SAS_LIBRARY = "ReposSASLibrary";

    /** The element of a <code>ReposSASOlapServer</code> item. */
    public static final String ITEM_ELEMENT_REPOS_SAS_OLAP_SERVER = "ReposSASOlapServer";

    /** The element of a <code>ReposWorkspaceServer</code> item. */
    public static final String ITEM_ELEMENT_REPOS_WORKSPACE_SERVER = "ReposWorkspaceServer";

    /** The element of a <code>ReposTable</code> item. */
    public static final String ITEM_ELEMENT_REPOS_TABLE = "ReposTable";

    /** The element of a <code>MetadataResourceStoredProcess</code> item. */
    public static final String ITEM_ELEMENT_METADATA_RESOURCE_STORED_PROCESS = "MetadataResourceStoredProcess";

    /** The element of a <code>InMemoryTable</code> item. */
    public static final String ITEM_ELEMENT_IN_MEMORY_TABLE = "InMemoryTable";

    /** The element of a <code>InMemoryColumn</code> item. */
    public static final String ITEM_ELEMENT_IN_MEMORY_COLUMN = "InMemoryColumn";

    /** The element of a <code>CompoundCond</code> item. */
    public static final String ITEM_ELEMENT_COMPOUND_COND = "CompoundCond";

    /** The element of a <code>Const</code> item. */
    public static final String ITEM_ELEMENT_CONST = "Const";

    /** The element of a <code>DateValueExpression</code> item. */
    public static final String ITEM_ELEMENT_DATE_VALUE_EXPRESSION = "DateValueExpression";

    /** The element of a <code>TimeValueExpression</code> item. */
    public static final String ITEM_ELEMENT_TIME_VALUE_EXPRESSION = "TimeValueExpression";

    /** The element of a <code>TimestampValueExpression</code> item. */
    public static final String ITEM_ELEMENT_TIMESTAMP_VALUE_EXPRESSION = "TimestampValueExpression";

    /** The element of a <code>FractionOfTotalExpression</code> item. */
    public static final String ITEM_ELEMENT_FRACTION_OF_TOTAL_EXPRESSION = "FractionOfTotalExpression";

    /** The element of a <code>TimeExpressionMeasure</code> item. */
    public static final String ITEM_ELEMENT_TIME_EXPRESSION_MEASURE = "TimeExpressionMeasure";

    /** The element of a <code>FtnCall</code> item. */
    public static final String ITEM_ELEMENT_FTN_CALL = "FtnCall";

    /** The element of a <code>MultipleCond</code> item. */
    public static final String ITEM_ELEMENT_MULTIPLE_COND = "MultipleCond";

    /** The element of a <code>ResourceAwareStrExpr</code> item. */
    public static final String ITEM_ELEMENT_RESOURCE_AWARE_STR_EXPR = "ResourceAwareStrExpr";

    /** The element of a <code>StrExpr</code> item. */
    public static final String ITEM_ELEMENT_STR_EXPR = "StrExpr";

    /** The element of a <code>OLAPBetweenExpr</code> item. */
    public static final String ITEM_ELEMENT_OLAP_BETWEEN_EXPR = "OLAPBetweenExpr";

    /** The element of a <code>DataBasedFilterExp</code> item. */
    public static final String ITEM_ELEMENT_DATA_BASED_FILTER_EXP = "DataBasedFilterExp";

    /** The element of a <code>MemberFilterExp</code> item. */
    public static final String ITEM_ELEMENT_MEMBER_FILTER_EXP = "MemberFilterExp";

    /** The element of a <code>Between</code> item. */
    public static final String ITEM_ELEMENT_BETWEEN = "Between";

    /** The element of a <code>Compare</code> item. */
    public static final String ITEM_ELEMENT_COMPARE = "Compare";

    /** The element of a <code>ContainsExpr</code> item. */
    public static final String ITEM_ELEMENT_CONTAINS_EXPR = "ContainsExpr";

    /** The element of a <code>In</code> item. */
    public static final String ITEM_ELEMENT_IN = "In";

    /** The element of a <code>LikeExpr</code> item. */
    public static final String ITEM_ELEMENT_LIKE_EXPR = "LikeExpr";

    /** The element of a <code>NullTest</code> item. */
    public static final String ITEM_ELEMENT_NULL_TEST = "NullTest";

    /** The element of a <code>BusinessModelReferenceInformation</code> item. */
    public static final String ITEM_ELEMENT_BUSINESS_MODEL_REFERENCE_INFORMATION = "BusinessModelReferenceInformation";

    /** The element of a <code>DataItemRelationalRankFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_RELATIONAL_RANK_FILTER = "DataItemRelationalRankFilter";

    /** The element of a <code>BusinessQueryDataBasedFilter</code> item. */
    public static final String ITEM_ELEMENT_BUSINESS_QUERY_DATA_BASED_FILTER = "BusinessQueryDataBasedFilter";

    /** The element of a <code>BusinessQueryRankFilter</code> item. */
    public static final String ITEM_ELEMENT_BUSINESS_QUERY_RANK_FILTER = "BusinessQueryRankFilter";

    /** The element of a <code>DataItemDataBasedFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_DATA_BASED_FILTER = "DataItemDataBasedFilter";

    /** The element of a <code>DataItemMemberFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_MEMBER_FILTER = "DataItemMemberFilter";

    /** The element of a <code>DataItemMemberPropertiesFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_MEMBER_PROPERTIES_FILTER = "DataItemMemberPropertiesFilter";

    /** The element of a <code>DataItemNavigationFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_NAVIGATION_FILTER = "DataItemNavigationFilter";

    /** The element of a <code>DataItemOLAPRankFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_OLAP_RANK_FILTER = "DataItemOLAPRankFilter";

    /** The element of a <code>DataItemTimeFirstLastPeriodsFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER = "DataItemTimeFirstLastPeriodsFilter";

    /** The element of a <code>DataItemTimeNParallelPeriodsFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_TIME_N_PARALLEL_PERIODS_FILTER = "DataItemTimeNParallelPeriodsFilter";

    /** The element of a <code>DataItemTimeNPeriodsFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_TIME_N_PERIODS_FILTER = "DataItemTimeNPeriodsFilter";

    /** The element of a <code>DataItemTimeRangeFilter</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_TIME_RANGE_FILTER = "DataItemTimeRangeFilter";

    /** The element of a <code>CompoundStep</code> item. */
    public static final String ITEM_ELEMENT_COMPOUND_STEP = "CompoundStep";

    /** The element of a <code>ConditionalExprAdapter</code> item. */
    public static final String ITEM_ELEMENT_CONDITIONAL_EXPR_ADAPTER = "ConditionalExprAdapter";

    /** The element of a <code>DataItemFormattingExpr</code> item. */
    public static final String ITEM_ELEMENT_DATA_ITEM_FORMATTING_EXPR = "DataItemFormattingExpr";

    /** The element of a <code>RelativeDateValueExpr</code> item. */
    public static final String ITEM_ELEMENT_RELATIVE_DATE_VALUE_EXPR = "RelativeDateValueExpr";

    /** The element of a <code>RelativeTimestampValueExpr</code> item. */
    public static final String ITEM_ELEMENT_RELATIVE_TIMESTAMP_VALUE_EXPR = "RelativeTimestampValueExpr";

    /** The element of a <code>TimeFirstLastPeriodsFilterExp</code> item. */
    public static final String ITEM_ELEMENT_TIME_FIRST_LAST_PERIODS_FILTER_EXP = "TimeFirstLastPeriodsFilterExp";

    /** The element of a <code>TimeNParallelPeriodsFilterExp</code> item. */
    public static final String ITEM_ELEMENT_TIME_N_PARALLEL_PERIODS_FILTER_EXP = "TimeNParallelPeriodsFilterExp";

    /** The element of a <code>TimeNPeriodsFilterExp</code> item. */
    public static final String ITEM_ELEMENT_TIME_N_PERIODS_FILTER_EXP = "TimeNPeriodsFilterExp";

    /** The element of a <code>TimeRangeFilterExp</code> item. */
    public static final String ITEM_ELEMENT_TIME_RANGE_FILTER_EXP = "TimeRangeFilterExp";

    /** The element of a <code>RequiredDataSources</code> item. */
    public static final String ITEM_ELEMENT_REQUIRED_DATA_SOURCES = "RequiredDataSources";

    /** The element of a <code>FilterSet</code> item. */
    public static final String ITEM_ELEMENT_FILTER_SET = "FilterSet";

    /** The element of a <code>FilterSetRules</code> item. */
    public static final String ITEM_ELEMENT_FILTER_SET_RULES = "FilterSetRules";

    /** The element of a <code>FilterSetRuleItems</code> item. */
    public static final String ITEM_ELEMENT_FILTER_SET_RULE_ITEMS = "FilterSetRuleItems";

    /** The element of a <code>ReposCalculatedMember</code> item. */
    public static final String ITEM_ELEMENT_REPOS_CALCULATED_MEMBER = "ReposCalculatedMember";

    /** The element of a <code>ReposNamedSet</code> item. */
    public static final String ITEM_ELEMENT_REPOS_NAMED_SET = "ReposNamedSet";

    /** The element of a <code>Group</code> item. */
    public static final String ITEM_ELEMENT_GROUP = "Group";

    /**
     * The class holds only constants, so the private constructor keeps it from being instantiated,
     * and being final it cannot be subclassed either. Each field is a static final String set from
     * a literal, which makes it a compile-time constant: the compiler copies the value into every
     * class that uses it. So if a value here changes, the classes that use it have to be
     * recompiled too, or they keep the old text.
     */
    private XML()
    {
    }
}
