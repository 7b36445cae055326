/*
 * Turns a persisted XML element name into a new, empty model object of the matching class, or
 * returns null for a name it does not know. A name is resolved in two steps: the static map gives
 * the name's integer switch value, then the switch in pvtStaticNewObject builds the object for
 * that value. The map is filled and checked in the static initializer. The check requires unique,
 * non-negative values running from 0 with no gaps, and a map entry for every name in
 * XMLV2.getIQObjectElementNames(). A failed check stops the class from loading. Callers reach the
 * factory through getInstance() and newObject.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.Drill;
import com.ralnoro.iquery.metadata.business.FilterCascade;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.PromptedTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPMemberStringExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.PromptedTimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.CompareWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.InQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A factory for creating all persistable Information Map classes when asked
 * to do so based on a node name.
 */
public final class ReadFactoryV2 {
	/**
	 * Named by a category string rather than the class, so per-element tracing in
	 * pvtStaticNewObject is turned on by enabling debug for that read-flow category. It is
	 * declared first, so it exists before the static block below runs.
	 */
	private static final Logger _perfRFDLogger = Logger.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

	private ReadFactoryV2()
	{
		// Private to enforce the use of the singleton factory instance
	}

	/**
	 * The class holds no instance state and newObject only delegates to a static method, so this
	 * one shared instance serves every caller.
	 */
	private static final ReadFactoryV2 factorySingleton = new ReadFactoryV2();

    /**
     * Switch values for each persistable element, one per created class. They must be compile-time
     * constants because they are used as case labels. verifyFactoryIntegrity requires the mapped
     * values to start at 0 and run without gaps, so a new element must take the next unused number
     * (currently after OLAPEXPR_ELASTIC_MEMBER_FILTER = 117). It also needs a map entry and a case
     * in the switch.
     */
    private static final int CHANGE_HISTORY_ITEM = 0;
	private static final int COMPOUND_FILTER = 1;
	private static final int DATA_ITEM = 2;
	private static final int DATA_ITEM_REFERENCE = 3;
	private static final int DATA_SOURCE_CUBE = 4;
	private static final int DATA_SOURCE_TABLE = 5;
	private static final int DRILL_THROUGH_TO_DETAIL = 6;
	private static final int FILTER_ITEM = 7;
	private static final int GOVERNING = 8;
	private static final int JOIN = 9;
    private static final int LOOKUP_BY_DATA_ITEM = 10;
	private static final int LOOKUP_LIST = 11;
	private static final int LOOKUP_NOT_ALLOWED = 12;
	private static final int LOOKUP_VALUE = 13;
	private static final int MAP_FOLDER = 14;
	private static final int PROMPT = 15;
	private static final int DATA_SOURCE_COLUMN = 16;
	private static final int RUN_STORED_PROCESS = 17;
	private static final int OMA_CALCULATED_MEASURE = 18;
	private static final int OMA_COLUMN = 19;
	private static final int OMA_CUBE = 20;
	private static final int OMA_DATABASE_SCHEMA = 21;
	private static final int OMA_DIMENSION = 22;
	private static final int OMA_HIERARCHY = 23;
	private static final int OMA_OLAP_SCHEMA = 24;
	private static final int OMA_QUALIFIED_LEVEL = 25;
	private static final int OMA_MEASURE = 26;
	private static final int OMA_SAS_LIBRARY = 27;
	private static final int OMA_SAS_OLAP_SERVER = 28;
	private static final int OMA_SAS_WORKSPACE_SERVER = 29;
	private static final int OMA_TABLE = 30;
	private static final int JFS_STORED_PROCESS = 31;
	private static final int INMEMORY_TABLE = 32;
	private static final int INMEMORY_COLUMN = 33;
	private static final int EXPR_COMPOUND_CONDITIONAL = 34;
	private static final int EXPR_CONSTANT = 35;
	private static final int EXPR_DATE_VALUE = 36;
	private static final int EXPR_TIME_VALUE = 37;
	private static final int EXPR_TIMESTAMP_VALUE = 38;
	private static final int EXPR_FRACTION_OF_TOTAL = 39;
	private static final int OLAP_TIME_MEASURE = 40;
	private static final int EXPR_FUNCTION_CALL = 41;
	private static final int EXPR_MULTIPLE_CONDITIONAL = 42;
	private static final int EXPR_RASE = 43;
	private static final int EXPR_STRING_EXPRESSION = 44;
	private static final int OLAPEXPR_DATA_BASED_FILTER_BETWEEN = 45;
	private static final int OLAPEXPR_DATA_BASED_FILTER = 46;
	private static final int OLAPEXPR_MEMBER_FILTER = 47;
	private static final int RELEXPR_BETWEEN = 48;
	private static final int RELEXPR_COMPARISON = 49;
	private static final int RELEXPR_CONTAINS = 50;
	private static final int RELEXPR_IN = 51;
	private static final int RELEXPR_LIKE = 52;
	private static final int RELEXPR_TEST_FOR_NULL = 53;
	private static final int RELATIONAL_DATA_ITEM_RANK_FILTER = 54;
	private static final int OLAP_BUSINESS_QUERY_DATA_BASED_FILTER = 55;
	private static final int OLAP_BUSINESS_QUERY_RANK_FILTER = 56;
	private static final int OLAP_DATA_ITEM_DATA_BASED_FILTER = 57;
	private static final int OLAP_DATA_ITEM_MEMBER_FILTER = 58;
	private static final int OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER = 59;
	private static final int OLAP_DATA_ITEM_NAVIGATION_FILTER = 60;
	private static final int OLAP_DATA_ITEM_RANK_FILTER = 61;
	private static final int OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER = 62;
	private static final int OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER = 63;
	private static final int OLAP_DATA_ITEM_TIME_NPERIODS_FILTER = 64;
	private static final int OLAP_DATA_ITEM_TIME_RANGE_FILTER = 65;
	private static final int OLAP_COMPOUND_STEP = 66;
	private static final int CONDITIONAL_EXPR_ADAPTER = 67;
	private static final int DATA_ITEM_FORMATTING_EXPRESSION = 68;
	private static final int RELATIVE_DATE_VALUE_EXPRESSION = 69;
	private static final int RELATIVE_TIMESTAMP_VALUE_EXPRESSION = 70;
	private static final int TIME_FIRST_LAST_PERIODS_FILTER_EXP = 71;
	/**
	 * The constant name is spelled as used in the map and switch below, so any rename must change
	 * all three places together.
	 */
	private static final int TIME_N_PARELLEL_PERIODS_FILTER_EXP = 72;
	private static final int TIME_N_PERIODS_FILTER_EXP = 73;
	private static final int TIME_RANGE_FILTER_EXP = 74;
	private static final int REQUIRED_DATASOURCES = 75;
	private static final int FILTER_SET = 76;
    private static final int FILTERSET_RULES = 77;
	private static final int FILTERSETRULE_ITEMS = 78;
	private static final int LOCALE = 79;
	private static final int SELECTED_ITEM = 80;
	private static final int STRING_ONLY_KEY_VALUES_MAPPING = 81;
	private static final int OLAP_DATA_ITEM_SORT_CRITERIA = 82;
	private static final int LINKED_HASHMAP = 83;
	private static final int MAP_ENTRY = 84;
	private static final int QUERY_PROPERTIES = 85;
	private static final int INFORMATION_MAP = 86;
	private static final int DATA_SELECTION = 87;
	private static final int LOOK_THROUGH_DATA_SELECTION = 88;
	private static final int DATA_SELECTION_WITH_EMBEDDED = 89;
	private static final int LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED = 90;
	private static final int OLAP_QUERY_SORT_CRITERIA = 91;
	private static final int EXPR_COMPARE_WITH_QUERY_RESULTS = 92;
	private static final int EXPR_IN_QUERY_RESULTS = 93;
	private static final int FILTER_CASCADE_RULE = 94;
	private static final int FILTER_CASCADE = 95;
	private static final int OLAP_PROMPTED_TIME_RANGE_FILTER = 96;
	private static final int OLAP_ALL_LEVEL = 97;
	private static final int ASSOCIATED_PROMPT = 98;
	private static final int OLAPEXPR_MEMBER_STRING_EXPRESSION = 99;
	private static final int OLAP_PROMPTED_TIME_RANGE_FILTER_EXP = 100;
	private static final int OLAPEXPR_SLICER_FILTER = 101;
	private static final int OLAPEXPR_MEMBERTUPLE = 102;
	private static final int OLAPEXPR_RASE = 103;
	private static final int COLUMN_MANAGER = 104;
	private static final int OVERRIDDEN_QUERY_PROPERTIES = 105;
	private static final int OLAP_BUSINESS_QUERY_TUPLE_FILTER = 106;
	private static final int OLAP_BUSINESS_QUERY_TUPLE_MEMBER_QUALIFIER = 107;
	private static final int ASSOCIATION = 108;
	private static final int ASSOCIATION_RULE = 109;
	private static final int ASSOCIATION_MATRIX = 110;
	private static final int OMA_CALCULATED_MEMBER = 111;
	private static final int OMA_NAMED_SET = 112;
	private static final int INMEMORY_LIBRARY = 113;
	private static final int INMEMORY_QUERY_TABLE = 114;
	private static final int BUSINESS_GROUP_ITEM = 115;
	private static final int DRILL_STATE_INFO = 116;
	/**
	 * Highest value in use; it is reached from the "GroupFilterExpr" element and creates a
	 * BusinessGroupMemberFilterExpression.
	 */
	private static final int OLAPEXPR_ELASTIC_MEMBER_FILTER = 117;
	
	/**
	 * The getInstance() method returns the single instance of the
	 * ReadFactoryV2 to use.
	 */
	public static ReadFactoryV2 getInstance()
	{
		// Returns the instance created during class initialization, so the map is already filled
		// and checked when any caller gets it.
		return factorySingleton;
	}

	/**
	 * Maps each persisted XML element name to the switch value used to
	 * create its model object.
	 */
	private static final HashMap<String,Integer> ELEMENT_TO_SWITCH_VALUE = new HashMap<String,Integer>(150);

	/**
	 * Fills the name-to-value map and then verifies it, in that order. Static initializers run in
	 * text order, so the map field declared above exists before these puts. A runtime exception
	 * thrown here fails class initialization, and no factory can be obtained.
	 */
	static
	{
	// Keys must match persisted element names exactly, including case. A key put twice keeps only
	// its last value, so the earlier constant drops out of the values that the integrity check
	// sees.
	ELEMENT_TO_SWITCH_VALUE.put("Change", Integer.valueOf(CHANGE_HISTORY_ITEM));
   	ELEMENT_TO_SWITCH_VALUE.put("CompoundFilter", Integer.valueOf(COMPOUND_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("FilterCascadeRule", Integer.valueOf(FILTER_CASCADE_RULE));
	ELEMENT_TO_SWITCH_VALUE.put("FilterCascade", Integer.valueOf(FILTER_CASCADE));
	ELEMENT_TO_SWITCH_VALUE.put("DataItem", Integer.valueOf(DATA_ITEM));
   	ELEMENT_TO_SWITCH_VALUE.put("DataItemReference", Integer.valueOf(DATA_ITEM_REFERENCE));
   	ELEMENT_TO_SWITCH_VALUE.put("DataSourceCube", Integer.valueOf(DATA_SOURCE_CUBE));
   	ELEMENT_TO_SWITCH_VALUE.put("DataSourceTable", Integer.valueOf(DATA_SOURCE_TABLE));
   	ELEMENT_TO_SWITCH_VALUE.put("DrillThroughToDetail", Integer.valueOf(DRILL_THROUGH_TO_DETAIL));
   	ELEMENT_TO_SWITCH_VALUE.put("Filter", Integer.valueOf(FILTER_ITEM));
 	ELEMENT_TO_SWITCH_VALUE.put("Governing", Integer.valueOf(GOVERNING));
   	ELEMENT_TO_SWITCH_VALUE.put("Join", Integer.valueOf(JOIN));
	ELEMENT_TO_SWITCH_VALUE.put("LookupByDataItem", Integer.valueOf(LOOKUP_BY_DATA_ITEM));
   	ELEMENT_TO_SWITCH_VALUE.put("LookupList", Integer.valueOf(LOOKUP_LIST));
   	ELEMENT_TO_SWITCH_VALUE.put("LookupNotAllowed", Integer.valueOf(LOOKUP_NOT_ALLOWED));
   	ELEMENT_TO_SWITCH_VALUE.put("LookupValue", Integer.valueOf(LOOKUP_VALUE));
   	ELEMENT_TO_SWITCH_VALUE.put("MapFolder", Integer.valueOf(MAP_FOLDER));
 	ELEMENT_TO_SWITCH_VALUE.put("Prompt", Integer.valueOf(PROMPT));
   	// The "DSColumn" element creates a QualifiedColumnImpl, not a class named after the element.
   	// Readers must follow the switch to find the created type.
   	ELEMENT_TO_SWITCH_VALUE.put("DSColumn", Integer.valueOf(DATA_SOURCE_COLUMN));
   	ELEMENT_TO_SWITCH_VALUE.put("RunStoredProcess", Integer.valueOf(RUN_STORED_PROCESS));
	// The "Repos..." element names feed the OMA-prefixed constants, which create the matching OMA
	// physical metadata classes.
	ELEMENT_TO_SWITCH_VALUE.put("ReposCalculatedMeasure", Integer.valueOf(OMA_CALCULATED_MEASURE));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposColumn", Integer.valueOf(OMA_COLUMN));
 	ELEMENT_TO_SWITCH_VALUE.put("ReposCube", Integer.valueOf(OMA_CUBE));
	ELEMENT_TO_SWITCH_VALUE.put("ReposDatabaseSchema", Integer.valueOf(OMA_DATABASE_SCHEMA));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposDimension", Integer.valueOf(OMA_DIMENSION));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposHierarchy", Integer.valueOf(OMA_HIERARCHY));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposOlapSchema", Integer.valueOf(OMA_OLAP_SCHEMA));
 	ELEMENT_TO_SWITCH_VALUE.put("ReposLevel", Integer.valueOf(OMA_QUALIFIED_LEVEL));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposMeasure", Integer.valueOf(OMA_MEASURE));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposSASLibrary", Integer.valueOf(OMA_SAS_LIBRARY));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposSASOlapServer", Integer.valueOf(OMA_SAS_OLAP_SERVER));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposWorkspaceServer", Integer.valueOf(OMA_SAS_WORKSPACE_SERVER));
   	ELEMENT_TO_SWITCH_VALUE.put("ReposTable", Integer.valueOf(OMA_TABLE));
   	ELEMENT_TO_SWITCH_VALUE.put("JFSStoredProcess", Integer.valueOf(JFS_STORED_PROCESS));
   	ELEMENT_TO_SWITCH_VALUE.put("InMemoryTable", Integer.valueOf(INMEMORY_TABLE));
  	ELEMENT_TO_SWITCH_VALUE.put("InMemoryColumn", Integer.valueOf(INMEMORY_COLUMN));
    // The in-memory library and query-table entries sit beside the other in-memory names. Their
    // constants are 113 and 114, because order in this block has no effect on the numbers.
    ELEMENT_TO_SWITCH_VALUE.put("InMemoryLibrary", Integer.valueOf(INMEMORY_LIBRARY));
    ELEMENT_TO_SWITCH_VALUE.put("InMemoryQueryTable", Integer.valueOf(INMEMORY_QUERY_TABLE));
    
   	// Expression elements start here. The mapping is by name only, so "Between" and
   	// "OLAPBetweenExpr" are separate keys with different constants and produce different classes.
   	ELEMENT_TO_SWITCH_VALUE.put("CompoundConditionalExpr", Integer.valueOf(EXPR_COMPOUND_CONDITIONAL));
    ELEMENT_TO_SWITCH_VALUE.put("Constant", Integer.valueOf(EXPR_CONSTANT));
	ELEMENT_TO_SWITCH_VALUE.put("DateValue", Integer.valueOf(EXPR_DATE_VALUE));
	ELEMENT_TO_SWITCH_VALUE.put("TimeValue", Integer.valueOf(EXPR_TIME_VALUE));
    ELEMENT_TO_SWITCH_VALUE.put("TimestampValue", Integer.valueOf(EXPR_TIMESTAMP_VALUE));
	ELEMENT_TO_SWITCH_VALUE.put("FractionOfTotal", Integer.valueOf(EXPR_FRACTION_OF_TOTAL));
	ELEMENT_TO_SWITCH_VALUE.put("TimeExpressionMeasure", Integer.valueOf(OLAP_TIME_MEASURE));
	ELEMENT_TO_SWITCH_VALUE.put("FunctionCall", Integer.valueOf(EXPR_FUNCTION_CALL));
	ELEMENT_TO_SWITCH_VALUE.put("MultipleConditionalExpr", Integer.valueOf(EXPR_MULTIPLE_CONDITIONAL));
	ELEMENT_TO_SWITCH_VALUE.put("ResourceAwareStringExpr", Integer.valueOf(EXPR_RASE));
	ELEMENT_TO_SWITCH_VALUE.put("StringExpr", Integer.valueOf(EXPR_STRING_EXPRESSION));
    ELEMENT_TO_SWITCH_VALUE.put("OLAPBetweenExpr", Integer.valueOf(OLAPEXPR_DATA_BASED_FILTER_BETWEEN));
   	ELEMENT_TO_SWITCH_VALUE.put("DataBasedFilterExpr", Integer.valueOf(OLAPEXPR_DATA_BASED_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("MemberFilterExpr", Integer.valueOf(OLAPEXPR_MEMBER_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("SlicerFilterExpr", Integer.valueOf(OLAPEXPR_SLICER_FILTER));
    // Short names such as "Between", "Compare" and "In" are relational conditional expressions.
    // Their constants select the SimpleConditionalExpression_* classes in the switch.
    ELEMENT_TO_SWITCH_VALUE.put("Between", Integer.valueOf(RELEXPR_BETWEEN));
   	ELEMENT_TO_SWITCH_VALUE.put("Compare", Integer.valueOf(RELEXPR_COMPARISON));
	ELEMENT_TO_SWITCH_VALUE.put("ContainsExpr", Integer.valueOf(RELEXPR_CONTAINS));
	ELEMENT_TO_SWITCH_VALUE.put("In", Integer.valueOf(RELEXPR_IN));
	ELEMENT_TO_SWITCH_VALUE.put("LikeExpr", Integer.valueOf(RELEXPR_LIKE));
  	ELEMENT_TO_SWITCH_VALUE.put("NullTest", Integer.valueOf(RELEXPR_TEST_FOR_NULL));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemRelationalRankFilter", Integer.valueOf(RELATIONAL_DATA_ITEM_RANK_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryDataBasedFilter", Integer.valueOf(OLAP_BUSINESS_QUERY_DATA_BASED_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryRankFilter", Integer.valueOf(OLAP_BUSINESS_QUERY_RANK_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemDataBasedFilter", Integer.valueOf(OLAP_DATA_ITEM_DATA_BASED_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemMemberFilter", Integer.valueOf(OLAP_DATA_ITEM_MEMBER_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemMemberPropertiesFilter", Integer.valueOf(OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemNavigationFilter", Integer.valueOf(OLAP_DATA_ITEM_NAVIGATION_FILTER));
	// The OLAP rank filter uses "DataItemOLAPRankFilter", separate from
	// "DataItemRelationalRankFilter" above. The two create classes of the same simple name from
	// different packages.
	ELEMENT_TO_SWITCH_VALUE.put("DataItemOLAPRankFilter", Integer.valueOf(OLAP_DATA_ITEM_RANK_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeFirstLastPeriodsFilter", Integer.valueOf(OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeNParallelPeriodsFilter", Integer.valueOf(OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeNPeriodsFilter", Integer.valueOf(OLAP_DATA_ITEM_TIME_NPERIODS_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeRangeFilter", Integer.valueOf(OLAP_DATA_ITEM_TIME_RANGE_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("PromptedTimeRangeFilter", Integer.valueOf(OLAP_PROMPTED_TIME_RANGE_FILTER));
    // The prompted time range filter and its expression have separate keys and constants (96 and
    // 100). One name is the other plus "Expr".
    ELEMENT_TO_SWITCH_VALUE.put("PromptedTimeRangeFilterExpr", Integer.valueOf(OLAP_PROMPTED_TIME_RANGE_FILTER_EXP));
    ELEMENT_TO_SWITCH_VALUE.put("CompoundStep", Integer.valueOf(OLAP_COMPOUND_STEP));
	ELEMENT_TO_SWITCH_VALUE.put("ConditionalExprAdapter", Integer.valueOf(CONDITIONAL_EXPR_ADAPTER));
	ELEMENT_TO_SWITCH_VALUE.put("DataItemFormattingExpr", Integer.valueOf(DATA_ITEM_FORMATTING_EXPRESSION));
	ELEMENT_TO_SWITCH_VALUE.put("RelativeDateValueExpr", Integer.valueOf(RELATIVE_DATE_VALUE_EXPRESSION));
	ELEMENT_TO_SWITCH_VALUE.put("RelativeTimestampValueExpr", Integer.valueOf(RELATIVE_TIMESTAMP_VALUE_EXPRESSION));

	// The time filter expression names map to the TIME_*_FILTER_EXP constants, apart from the
	// DataItemTime* step filters above.
	ELEMENT_TO_SWITCH_VALUE.put("TimeFirstLastPeriodsFilterExpr", Integer.valueOf(TIME_FIRST_LAST_PERIODS_FILTER_EXP));
	ELEMENT_TO_SWITCH_VALUE.put("TimeNParallelPeriodsFilterExpr", Integer.valueOf(TIME_N_PARELLEL_PERIODS_FILTER_EXP));
	ELEMENT_TO_SWITCH_VALUE.put("TimeNPeriodsFilterExpr", Integer.valueOf(TIME_N_PERIODS_FILTER_EXP));
	ELEMENT_TO_SWITCH_VALUE.put("TimeRangeFilterExpr", Integer.valueOf(TIME_RANGE_FILTER_EXP));
	ELEMENT_TO_SWITCH_VALUE.put("RequiredDataSources", Integer.valueOf(REQUIRED_DATASOURCES));
	ELEMENT_TO_SWITCH_VALUE.put("FilterSet", Integer.valueOf(FILTER_SET));
	ELEMENT_TO_SWITCH_VALUE.put("FilterSetRules", Integer.valueOf(FILTERSET_RULES));
    ELEMENT_TO_SWITCH_VALUE.put("FilterSetRuleItems", Integer.valueOf(FILTERSETRULE_ITEMS));
	// For "Locale" the switch builds no model class. It calls a PersistenceProvider factory
	// method, as it also does for LinkedHashMap, MapEntry, SortCriteria and AssociatedPrompt.
	ELEMENT_TO_SWITCH_VALUE.put("Locale", Integer.valueOf(LOCALE));

	ELEMENT_TO_SWITCH_VALUE.put("SelectedItem", Integer.valueOf(SELECTED_ITEM));
    ELEMENT_TO_SWITCH_VALUE.put("StringOnlyKeyValuesMapping", Integer.valueOf(STRING_ONLY_KEY_VALUES_MAPPING));
    ELEMENT_TO_SWITCH_VALUE.put("OlapDataItemSortCriteria", Integer.valueOf(OLAP_DATA_ITEM_SORT_CRITERIA));
    // "LinkedHashMap" and "MapEntry" are persisted container elements. Like the other names, they
    // must be registered so the reader gets a non-null object for them.
    ELEMENT_TO_SWITCH_VALUE.put("LinkedHashMap", Integer.valueOf(LINKED_HASHMAP));
    ELEMENT_TO_SWITCH_VALUE.put("MapEntry", Integer.valueOf(MAP_ENTRY));
    ELEMENT_TO_SWITCH_VALUE.put("QueryProperties", Integer.valueOf(QUERY_PROPERTIES));
    ELEMENT_TO_SWITCH_VALUE.put("OverriddenQueryProperties", Integer.valueOf(OVERRIDDEN_QUERY_PROPERTIES));
    ELEMENT_TO_SWITCH_VALUE.put("InformationMap", Integer.valueOf(INFORMATION_MAP));
    ELEMENT_TO_SWITCH_VALUE.put("DataSelection", Integer.valueOf(DATA_SELECTION));
	ELEMENT_TO_SWITCH_VALUE.put("DataSelectionWithEmbedded", Integer.valueOf(DATA_SELECTION_WITH_EMBEDDED));
	ELEMENT_TO_SWITCH_VALUE.put("LookThroughDataSelection", Integer.valueOf(LOOK_THROUGH_DATA_SELECTION));
	ELEMENT_TO_SWITCH_VALUE.put("LookThroughDataSelectionWithEmbedded", Integer.valueOf(LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED));
	// "SortCriteria" feeds the OLAP query sort criteria constant, apart from
	// "OlapDataItemSortCriteria" above.
	ELEMENT_TO_SWITCH_VALUE.put("SortCriteria", Integer.valueOf(OLAP_QUERY_SORT_CRITERIA));
	ELEMENT_TO_SWITCH_VALUE.put("CompareWithQueryResults", Integer.valueOf(EXPR_COMPARE_WITH_QUERY_RESULTS));
	ELEMENT_TO_SWITCH_VALUE.put("InQueryResults", Integer.valueOf(EXPR_IN_QUERY_RESULTS));
	ELEMENT_TO_SWITCH_VALUE.put("AllLevel", Integer.valueOf(OLAP_ALL_LEVEL));
	ELEMENT_TO_SWITCH_VALUE.put("MemberStringExpr", Integer.valueOf(OLAPEXPR_MEMBER_STRING_EXPRESSION));
	ELEMENT_TO_SWITCH_VALUE.put("MemberTuple", Integer.valueOf(OLAPEXPR_MEMBERTUPLE));
	ELEMENT_TO_SWITCH_VALUE.put("OlapResourceAwareStringExpr", Integer.valueOf(OLAPEXPR_RASE));
	ELEMENT_TO_SWITCH_VALUE.put("AssociatedPrompt", Integer.valueOf(ASSOCIATED_PROMPT));
	ELEMENT_TO_SWITCH_VALUE.put("ColumnMgr", Integer.valueOf(COLUMN_MANAGER));
	ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryTupleFilter", Integer.valueOf(OLAP_BUSINESS_QUERY_TUPLE_FILTER));
	ELEMENT_TO_SWITCH_VALUE.put("TupleFilterMemberQualifier", Integer.valueOf(OLAP_BUSINESS_QUERY_TUPLE_MEMBER_QUALIFIER));
	ELEMENT_TO_SWITCH_VALUE.put("Association", Integer.valueOf(ASSOCIATION));
	ELEMENT_TO_SWITCH_VALUE.put("AssociationRule", Integer.valueOf(ASSOCIATION_RULE));
	ELEMENT_TO_SWITCH_VALUE.put("AssociationMatrix", Integer.valueOf(ASSOCIATION_MATRIX));
	ELEMENT_TO_SWITCH_VALUE.put("ReposCalculatedMember", Integer.valueOf(OMA_CALCULATED_MEMBER));
	ELEMENT_TO_SWITCH_VALUE.put("ReposNamedSet", Integer.valueOf(OMA_NAMED_SET));
	// "Group" creates a GroupImpl business item, while "GroupFilterExpr" below creates a
	// BusinessGroupMemberFilterExpression. These are different constants despite the shared
	// prefix.
	ELEMENT_TO_SWITCH_VALUE.put("Group", Integer.valueOf(BUSINESS_GROUP_ITEM));
	ELEMENT_TO_SWITCH_VALUE.put("DrillStateInfo", Integer.valueOf(DRILL_STATE_INFO));
	ELEMENT_TO_SWITCH_VALUE.put("GroupFilterExpr", Integer.valueOf(OLAPEXPR_ELASTIC_MEMBER_FILTER));

		// Runs only after the last put, because it checks the map's final contents. Moved earlier,
		// it would fail on the missing values.
		verifyFactoryIntegrity();
	}
	
	/**
	 * This returns a new Information Map object instance if passed a persistable
	 * element name for an Information Map object.  If it's not an Information Map
	 * XML element name then null is always returned.
	 * @param elementName the persisted XML element name
	 * @return the new instance of the appropriate class.
	 */
	public AbstractBase newObject(String elementName)
	{
		// Delegates to the static method, so the instance adds no behaviour beyond being the
		// shared entry point.
		return pvtStaticNewObject(elementName);
	}
	
	private static AbstractBase pvtStaticNewObject(String elementName)
	{
		// Tests the level first so the message string is not concatenated on every call while
		// debug is off.
		if (_perfRFDLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogReadFlowDetails("   ReadFactoryV2 is creating new item for element name: " + elementName);
		}
		
		// Note: The "null check" on indexObj below handles an elementName that is not an expected/valid
		// element name in the new persistence model.  In such cases the returned object instance
		// remains null.
		
		AbstractBase out = null;
		
		// HashMap.get returns null for a name with no entry, and also for a null elementName,
		// since no null key is ever stored. Both cases skip the switch and return null.
		Integer indexObj = ELEMENT_TO_SWITCH_VALUE.get(elementName);
		
		if (indexObj != null)
		{
			// Unboxes the Integer. This is safe only after the null test above.
			int switchValue = indexObj.intValue();
			// Case order need not follow the numbers (INMEMORY_LIBRARY is handled before
			// INMEMORY_COLUMN, for example). A repeated case label would be a compile error, which
			// guards the constants from the switch side.
			switch(switchValue)
			{
			case CHANGE_HISTORY_ITEM:
				out = new ChangeHistoryItem();
				break;
			case COMPOUND_FILTER:
				out = new CompoundFilterImpl();
				break;
			case DATA_ITEM:
				out = new DataItemImpl();
				break;
			case DATA_ITEM_REFERENCE:
				out = new DataItemReferenceImpl();
				break;
			case DATA_SOURCE_CUBE:
				out = new DataSourceCubeImpl();
				break;
			case DATA_SOURCE_TABLE:
				out = new DataSourceTableImpl();
				break;
			case DRILL_THROUGH_TO_DETAIL:
				out = new DrillThroughToDetailImpl();
				break;
			case FILTER_ITEM:
				out = new FilterItemImpl();
				break;
			case GOVERNING:
				out = new GoverningImpl();
				break;
			case JOIN:
				out = new JoinImpl();
				break;
	        case LOOKUP_BY_DATA_ITEM:
	        	// Assigns the object held in the static VALUE field instead of constructing one,
	        	// so every "LookupByDataItem" element yields that same object.
	        	out = LookupByDataItem.VALUE;
	        	break;
			case LOOKUP_LIST:
				out = new LookupList();
				break;
			case LOOKUP_NOT_ALLOWED:
				// Like LookupByDataItem, returns the object in LookupNotAllowed.VALUE rather than
				// a new instance per element.
				out = LookupNotAllowed.VALUE;
				break;
			case LOOKUP_VALUE:
				out = new LookupValue();
				break;
			case MAP_FOLDER:
				out = new MapFolderImpl();
				break;
			case PROMPT:
				out = new PromptImpl();
				break;
			case DATA_SOURCE_COLUMN:
				out = new QualifiedColumnImpl();
				break;
			case RUN_STORED_PROCESS:
				out = new RunStoredProcessImpl();
				break;
			case OMA_CALCULATED_MEASURE:
				out = new OMACalculatedMeasure();
				break;
			case OMA_COLUMN:
				out = new OMAColumn();
				break;
			case OMA_CUBE:
				out = new OMACube();
				break;
			case OMA_DATABASE_SCHEMA:
				out = new OMADatabaseSchema();
				break;
			case OMA_DIMENSION:
				out = new OMADimension();
				break;
			case OMA_HIERARCHY:
				out = new OMAHierarchy();
				break;
			case OMA_OLAP_SCHEMA:
				out = new OMAOlapSchema();
				break;
			case OMA_QUALIFIED_LEVEL:
				out = new OMAQualifiedLevel();
				break;
			case OMA_MEASURE:
				out = new OMAMeasure();
				break;
			case OMA_SAS_LIBRARY:
				out = new OMASASLibrary();
				break;
			case OMA_SAS_OLAP_SERVER:
				out = new OMASASOlapServer();
				break;
			case OMA_SAS_WORKSPACE_SERVER:
				out = new OMASASWorkspaceServer();
				break;
			case OMA_TABLE:
				out = new OMATable();
				break;
			case JFS_STORED_PROCESS:
				out = new JFSStoredProcess();
				break;
			case INMEMORY_TABLE:
				out = new InMemoryTable();
				break;
			case INMEMORY_LIBRARY:
				out = new InMemorySASLibrary();
				break;
			case INMEMORY_QUERY_TABLE:
				out = new InMemoryQueryTable();
				break;
			case INMEMORY_COLUMN:
				out = new InMemoryColumn();
				break;
			case EXPR_COMPOUND_CONDITIONAL:
				out = new CompoundConditionalExpression();
				break;
			case EXPR_CONSTANT:
				out = new ConstantExpression();
				break;
			case EXPR_DATE_VALUE:
				out = new DateValueExpression();
				break;
			case EXPR_TIME_VALUE:
				out = new TimeValueExpression();
				break;
			case EXPR_TIMESTAMP_VALUE:
				out = new TimestampValueExpression();
				break;
			case EXPR_FRACTION_OF_TOTAL:
				out = new FractionOfTotalExpression();
				break;
			case OLAP_TIME_MEASURE:
				out = new TimeExpressionMeasure();
				break;
			case EXPR_FUNCTION_CALL:
				out = new FunctionCall();
				break;
			case EXPR_MULTIPLE_CONDITIONAL:
				out = new MultipleConditionalExpression();
				break;
			case EXPR_RASE:
				out = new ResourceAwareStringExpression();
				break;
			case EXPR_STRING_EXPRESSION:
				out = new StringExpression();
				break;
			case OLAPEXPR_DATA_BASED_FILTER_BETWEEN:
				out = new DataBasedFilterExpression_Between();
				break;
			case OLAPEXPR_DATA_BASED_FILTER:
				out = new DataBasedFilterExpression();
				break;
			case OLAPEXPR_MEMBER_FILTER:
				out = new MemberFilterExpression();
				break;
			// Placed beside the member filter case, although its constant is the highest value.
			// The switch matches by value, not position.
			case OLAPEXPR_ELASTIC_MEMBER_FILTER:
				out = new BusinessGroupMemberFilterExpression();
				break;
			case OLAPEXPR_SLICER_FILTER:
				out = new SlicerFilterExpression();
				break;
			case RELEXPR_BETWEEN:
				out = new SimpleConditionalExpression_Between();
				break;
			case RELEXPR_COMPARISON:
				out = new SimpleConditionalExpression_Comparison();
				break;
			case RELEXPR_CONTAINS:
				out = new SimpleConditionalExpression_Contains();
				break;
			case RELEXPR_IN:
				out = new SimpleConditionalExpression_In();
				break;
			case RELEXPR_LIKE:
				out = new SimpleConditionalExpression_Like();
				break;
			case RELEXPR_TEST_FOR_NULL:
				out = new SimpleConditionalExpression_TestForNull();
				break;
			case RELATIONAL_DATA_ITEM_RANK_FILTER:
				out = new DataItemRankFilter();
				break;
			case OLAP_BUSINESS_QUERY_DATA_BASED_FILTER:
				out = new BusinessQueryDataBasedFilter();
				break;
			case OLAP_BUSINESS_QUERY_RANK_FILTER:
				out = new BusinessQueryRankFilter();
				break;
			case OLAP_BUSINESS_QUERY_TUPLE_FILTER:
				out = new BusinessQueryTupleFilter();
				break;
			case OLAP_BUSINESS_QUERY_TUPLE_MEMBER_QUALIFIER:
				out = new TupleFilterMemberQualifier();
				break;
			case OLAP_DATA_ITEM_DATA_BASED_FILTER:
				out = new DataItemDataBasedFilter();
				break;
			case OLAP_DATA_ITEM_MEMBER_FILTER:
				out = new DataItemMemberFilter();
				break;
			case OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER:
				out = new DataItemMemberPropertiesFilter();
				break;
			case OLAP_DATA_ITEM_NAVIGATION_FILTER:
				out = new DataItemNavigationFilter();
				break;
			case OLAP_DATA_ITEM_RANK_FILTER:
				// Fully qualified because the simple name DataItemRankFilter is already imported
				// from the relational package for case 54.
				out = new com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter();
				break;
			case OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER:
				out = new DataItemTimeFirstLastPeriodsFilter();
				break;
			case OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER:
				out = new DataItemTimeNParallelPeriodsFilter();
				break;
			case OLAP_DATA_ITEM_TIME_NPERIODS_FILTER:
				out = new DataItemTimeNPeriodsFilter();
				break;
			case OLAP_DATA_ITEM_TIME_RANGE_FILTER:
				out = new DataItemTimeRangeFilter();
				break;
			case OLAP_PROMPTED_TIME_RANGE_FILTER:
				out = new PromptedTimeRangeFilter();
				break;
			case OLAP_PROMPTED_TIME_RANGE_FILTER_EXP:
				out = new PromptedTimeRangeFilterExpression();
				break;
			case OLAP_COMPOUND_STEP:
				out = new CompoundStep();
				break;
			case CONDITIONAL_EXPR_ADAPTER:
				out = new ConditionalExpressionAdapter();
				break;
			case DATA_ITEM_FORMATTING_EXPRESSION:
				out = new DataItemFormattingExpression();
				break;
			case  RELATIVE_DATE_VALUE_EXPRESSION:
				out = new RelativeDateValueExpression();
				break;
			case RELATIVE_TIMESTAMP_VALUE_EXPRESSION:
				out = new RelativeTimestampValueExpression();
				break;
			case TIME_FIRST_LAST_PERIODS_FILTER_EXP:
				out = new TimeFilterFirstLastPeriodsExpression();
				break;
			case TIME_N_PARELLEL_PERIODS_FILTER_EXP:
				out = new TimeFilterNParallelPeriodsExpression();
				break;
			case TIME_N_PERIODS_FILTER_EXP:
				out = new TimeFilterNPeriodsExpression();
				break;
			case TIME_RANGE_FILTER_EXP:
				out = new TimeRangeFilterExpression();
				break;
			case  REQUIRED_DATASOURCES:
				out = new RequiredDataSourcesImpl();
				break;
		    case FILTER_SET:
		    	out = new FilterSetImpl();
				break;
			case FILTERSET_RULES:
				out = new FilterSetRulesImpl();
				break;
			case FILTERSETRULE_ITEMS:
				out = new FilterSetRuleItemsImpl();
				break;
			case LOCALE:
				// The object comes from a PersistenceProvider factory method. How it reads the
				// locale is decided there, not in this switch.
				out = PersistenceProvider.newProviderForReadingLocale();
				break;
			case SELECTED_ITEM:
				out = new SelectedItem();
				break;
			case STRING_ONLY_KEY_VALUES_MAPPING:
				out = new StringOnlyKeyValuesMapping();
				break;
			case OLAP_DATA_ITEM_SORT_CRITERIA:
				out = new OlapDataItemSortCriteria();
				break;
			case DRILL_STATE_INFO:
				out = new Drill();
				break;
			case LINKED_HASHMAP:
				// LinkedHashMap and MapEntry elements get reader objects from PersistenceProvider
				// rather than a model class constructed here.
				out = PersistenceProvider.newProviderForReadingLinkedHashMap();
				break;
			case MAP_ENTRY:
				out = PersistenceProvider.newProviderForReadingMapEntry();
				break;

			case QUERY_PROPERTIES:
				out = new QueryProperties();
                break;
            case OVERRIDDEN_QUERY_PROPERTIES:
                out = new OverriddenQueryProperties();
                break;
			case INFORMATION_MAP:
				out = new InformationMapImpl();
				break;
			case DATA_SELECTION:
				out = new DataSelectionImpl();
				break;
			case LOOK_THROUGH_DATA_SELECTION:
				out = new LookThroughDataSelectionImpl();
				break;
			case DATA_SELECTION_WITH_EMBEDDED:
				// The two embedded data selection classes come from the strategies.combined
				// package, unlike the *Impl data selections above.
				out = new DataSelectionWithEmbedded();
				break;
			case LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED:
				out = new LookThroughDataSelectionWithEmbedded();
				break;
			case OLAP_QUERY_SORT_CRITERIA:
				// One reader object is built per SortCriteria element, as the provider method's
				// name says ("ReadingOne").
				out = PersistenceProvider.newProviderForReadingOneOlapQuerySortCriteria();
				break;
			case EXPR_COMPARE_WITH_QUERY_RESULTS:
				out = new CompareWithQueryResultsExpression();
				break;
			case EXPR_IN_QUERY_RESULTS:
				out = new InQueryResultsExpression();
				break;
			case FILTER_CASCADE_RULE:
				out = new FilterCascadeRuleImpl();
				break;
			case FILTER_CASCADE:
				out = new FilterCascade();
				break;
			case OLAP_ALL_LEVEL:
				out = new AllLevel();
				break;
			case ASSOCIATED_PROMPT:
				out = PersistenceProvider.newProviderForReadingAssociatedPrompt();
				break;
			case OLAPEXPR_MEMBER_STRING_EXPRESSION :
				out = new OLAPMemberStringExpression();
				break;
			case OLAPEXPR_MEMBERTUPLE :
				out = new MemberTuple();
				break;
			case OLAPEXPR_RASE :
				out = new OLAPResourceAwareStringExpression();
				break;
			case COLUMN_MANAGER :
				out = new ColumnManagerImpl();
				break;
			case ASSOCIATION:
				out = new AssociationImpl();
				break;
			case ASSOCIATION_RULE:
				out = new AssociationRuleImpl();
				break;
			case ASSOCIATION_MATRIX:
				out = new AssociationMatrixImpl();
				break;
			case OMA_CALCULATED_MEMBER:
				out = new OMACalculatedMember();
				break;
			case OMA_NAMED_SET:
				out = new OMANamedSet();
				break;
			case BUSINESS_GROUP_ITEM :
				out = new GroupImpl();
				break;
			default:
				// Reached only when a name is mapped to a value that has no case here. Unknown
				// names never get this far, so this branch signals a gap between the map and the
				// switch.
				throw new IQueryServicesRuntimeException("Code bug in ReadFactoryV2.  No logic for creating a model item for the element named \"" + elementName + "\" (switchValue="+switchValue+")");
			} // End of switch statement
		}	// End of if (indexObj != null) code block (i.e. an expected element name)

		// Null when the name was not in the map. Otherwise this is the object built by the
		// matching case.
		return out;
	}

	/*
	 * Verifies the factory integrity when the class is loaded, so that errors such as
	 * duplicate or non-contiguous index values, or element names without a mapping,
	 * are reported immediately.
	 */
	private static void verifyFactoryIntegrity()
	{
		// Starts at Integer.MAX_VALUE so the first value always lowers it. If the map were empty,
		// min would stay there and the contiguity test below would throw.
		int min = Integer.MAX_VALUE;
		// Starting at 0 is enough because negative values are rejected before max is updated.
		int max = 0;
		// Sized at twice the entry count so inserting every value does not force the table to
		// grow.
		Map<Integer,Integer> tempMap = new HashMap<Integer,Integer>(ELEMENT_TO_SWITCH_VALUE.size() * 2);

		for (Integer valueObject : ELEMENT_TO_SWITCH_VALUE.values())
		{
			int value = valueObject.intValue();
			if (value < 0)
			{
				throw new IQueryServicesRuntimeException("Code bug in ReadFactoryV2:  All switch values must be non-negative.  Found: " + value );
			}
			min = Math.min(value, min);
			max = Math.max(value, max);
			// put returns the value previously stored under that key. A non-null result means an
			// earlier element name already used the same integer.
			Object previousKey = tempMap.put(valueObject, valueObject);
			if (previousKey != null)
			{
				throw new IQueryServicesRuntimeException("IQ code bug in the ReadFactoryV2 class:  More than one element name is mapped to the same integer value.  The integer value is: " + valueObject.intValue());
			}
		}

		// Gaps are found by comparing the span with the entry count. With values 0..117 and 118
		// unique entries, the span is 118 and the check passes. If one number were skipped, the
		// 118 entries would run 0..118, the span would be 119, and the check would throw.
		int span = (max-min) + 1;
		if (min != 0 || span != ELEMENT_TO_SWITCH_VALUE.size())
		{
			throw new IQueryServicesRuntimeException("IQ code bug in the ReadFactoryV2 class:  All switch values are not contiguous starting with 0.");
		}

		// The list comes from XMLV2. Only its names are required to be keys; extra map keys that
		// are not in the list are allowed.
		List<String> objectElementNames = XMLV2.getIQObjectElementNames();

		// Next, check that there is a switch value for every Information Map element name
		for (String objElementName : objectElementNames)
		{
			// Each listed name must have a mapping, or pvtStaticNewObject would silently return
			// null for an element the XML side treats as valid.
			if ( ! ELEMENT_TO_SWITCH_VALUE.containsKey(objElementName) )
			{
				throw new IQueryServicesRuntimeException("No element name-to-index mapping found for element \"" + objElementName + "\" in the ReadFactoryV2 class." );
			}
		}
	}

}
