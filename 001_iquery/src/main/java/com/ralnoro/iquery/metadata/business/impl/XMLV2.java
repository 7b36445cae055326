/*
 * Holds the element and attribute names of the IQ XML form and, when the class loads, reads its
 * own String constants through reflection to build lookup tables and check them. The static
 * initializer creates the maps and calls validateXMLAndInitialize, which hands each declared field
 * to validateField. The field's name prefix routes its value to initObjectElement,
 * initRelationshipElement or initAttributeName, and the bit each call returns is OR-ed into a mask
 * that must reach 15. Object element names stay in two permanent maps that the package-level
 * accessors query by DOM tag name, while relationship and attribute names sit in temporary maps
 * that are dropped once checking ends. A small factory also builds a GMT timestamp formatter for
 * the XML.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Defines constants that represent the names of the elements and attributes used
 * in the IQ XML representation of an IQ object.
 * 
 * When the class is loaded, the constants are read through reflection to build
 * the set of XML elements that represent IQ objects (each with a matching
 * xxxUse element) and to validate the constants.
 * 
 * The prefix of a public static String constant's name tells what it defines:
 * 
 *       MODEL_ELEMENT_ defines elements that represent saved models.
 *       
 *       ITEM_ELEMENT_ and NATIVE_ITEM_ELEMENT_ define elements that represent IQ objects.
 *       
 *       ELEMENT_ defines elements that represent relationships between IQ objects.
 *       
 *       ATTR_ defines attributes.
 *       
 * The validation checks that:
 *    Element values start with an upper-case character and attribute values
 *       with a lower-case character.
 *    
 *    No element value and no attribute value is defined twice (the element
 *       SortCriteria is the only exception).
 *    
 *    Constants of every kind above are present.
 */
public class XMLV2 {
	
	/************************************************************************************
	 ************************************************************************************
	 ***************** Information Map Identification Constant Elements *****************
	 ************************************************************************************
	 ***********************************************************************************/
	
	public static final String MODEL_ELEMENT_INFORMATION_MAP = 
			"InformationMap";
	
	/**
	 * Each MODEL_ELEMENT_ value is registered as an object element with a Use twin, so
	 * "DataSelection" also makes "DataSelectionUse" known. Any constant of this kind sets bit 1 of
	 * the validation mask.
	 */
	public static final String MODEL_ELEMENT_DATA_SELECTION = 
			"DataSelection";
	
	public static final String MODEL_ELEMENT_DATA_SELECTION_WITH_EMBEDDED = 
			"DataSelectionWithEmbedded";
	
	public static final String MODEL_ELEMENT_LOOK_THROUGH_DATA_SELECTION = 
			"LookThroughDataSelection";
	
	/**
	 * If every MODEL_ELEMENT_ constant were removed, bit 1 would never be set and class
	 * initialization would fail the mask check.
	 */
	public static final String MODEL_ELEMENT_LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED = 
			"LookThroughDataSelectionWithEmbedded";
	
	/************************************************************************************
	 ************************************************************************************
	 ************************** Business View Item XML Elements *************************
	 ************************************************************************************
	 ***********************************************************************************/
	
	public static final String ITEM_ELEMENT_ALL_LEVEL = 
			"AllLevel";
	
	/**
	 * ITEM_ELEMENT_ values go through the same path as model elements and set bit 2. For example,
	 * "Association" makes both "Association" and "AssociationUse" recognised by the accessors.
	 */
	public static final String ITEM_ELEMENT_ASSOCIATION = 
			"Association";
	
	public static final String ITEM_ELEMENT_ASSOCIATION_RULE = 
			"AssociationRule";
	
	public static final String ITEM_ELEMENT_BUSINESS_QUERY_DATA_BASED_FILTER_STEP = 
			"BusinessQueryDataBasedFilter";
	
	public static final String ITEM_ELEMENT_BUSINESS_QUERY_RANK_FILTER_STEP = 
			"BusinessQueryRankFilter";
	
	public static final String ITEM_ELEMENT_BUSINESS_QUERY_TUPLE_FILTER_STEP =
			"BusinessQueryTupleFilter";
			
	public static final String ITEM_ELEMENT_BUSINESS_QUERY_TUPLE_MEMBERQUALIFIER = 
			"TupleFilterMemberQualifier";
	
	public static final String ITEM_ELEMENT_CHANGE = 
			"Change";
	
	public static final String ITEM_ELEMENT_COLUMN_MGR = 
			"ColumnMgr";
	
	public static final String ITEM_ELEMENT_COMPOUND_FILTER = 
			"CompoundFilter";

	public static final String ITEM_ELEMENT_COMPOUND_STEP = 
			"CompoundStep";
	
	public static final String ITEM_ELEMENT_FILTER_CASCADE_RULE = 
			"FilterCascadeRule";
	
	public static final String ITEM_ELEMENT_FILTER_CASCADE = 
			"FilterCascade";
	
	public static final String ITEM_ELEMENT_COMPARE_WITH_QUERY_RESULTS_EXPR = 
		"CompareWithQueryResults";

	public static final String ITEM_ELEMENT_CONDITIONAL_EXPR_ADAPTER = 
			"ConditionalExprAdapter";
	
	public static final String ITEM_ELEMENT_DATA_ITEM = 
			"DataItem";
	
	public static final String ITEM_ELEMENT_DATA_ITEM_FORMATTING = 
			"DataItemFormattingExpr";
	
	public static final String ITEM_ELEMENT_DATA_ITEM_REFERENCE = 
			"DataItemReference";
	
	/**
	 * Only the String value is registered, not the field name. Tags are therefore matched as
	 * "DSColumn" and "DSColumnUse".
	 */
	public static final String ITEM_ELEMENT_DATA_SOURCE_COLUMN = 
			"DSColumn";
	
	public static final String ITEM_ELEMENT_DATA_SOURCE_CUBE = 
			"DataSourceCube";
	
	public static final String ITEM_ELEMENT_DATA_SOURCE_TABLE = 
			"DataSourceTable";
	
	public static final String ITEM_ELEMENT_DRILL_THROUGH_TO_DETAIL = 
			"DrillThroughToDetail";
	
	public static final String ITEM_ELEMENT_EXPR_COMPOUND_CONDITIONAL = 
			"CompoundConditionalExpr";
	
	public static final String ITEM_ELEMENT_EXPR_CONSTANT = 
			"Constant";
	
	public static final String ITEM_ELEMENT_EXPR_DATE_VALUE =
		"DateValue";
	
	public static final String ITEM_ELEMENT_EXPR_TIME_VALUE =
		"TimeValue";
	
	public static final String ITEM_ELEMENT_EXPR_TIMESTAMP_VALUE =
		"TimestampValue";
	
	public static final String ITEM_ELEMENT_EXPR_FRACTION_OF_TOTAL =
		"FractionOfTotal";

	public static final String ITEM_ELEMENT_EXPR_TIME_MEASURE = 
			"TimeExpressionMeasure";	
	
	public static final String ITEM_ELEMENT_EXPR_OLAP_RASE =
		"OlapResourceAwareStringExpr";	
	
	public static final String ITEM_ELEMENT_EXPR_MULTIPLE_CONDITIONAL =
			"MultipleConditionalExpr";
	
	public static final String ITEM_ELEMENT_EXPR_RESOURCE_AWARE_STRING = 
			"ResourceAwareStringExpr";
	
	public static final String ITEM_ELEMENT_EXPR_STRING = 
			"StringExpr";
	
	public static final String ITEM_ELEMENT_FILTER = 
			"Filter";
	
	public static final String ITEM_ELEMENT_FILTERSET = 
		"FilterSet";	

	public static final String ITEM_ELEMENT_FILTERSETRULES = 
			"FilterSetRules";

	public static final String ITEM_ELEMENT_FILTERSETRULEITEMS = 
			"FilterSetRuleItems";
	
	public static final String ITEM_ELEMENT_FUNCTION_CALL = 
		"FunctionCall";

	public static final String ITEM_ELEMENT_GOVERNING = 
			"Governing";
	
	public static final String ITEM_ELEMENT_IN_MEMORY_LIBRARY = 
			"InMemoryLibrary";
	
	public static final String ITEM_ELEMENT_IN_MEMORY_TABLE = 
			"InMemoryTable";
	
	public static final String ITEM_ELEMENT_IN_MEMORY_QUERY_TABLE = 
			"InMemoryQueryTable";
	    
	public static final String ITEM_ELEMENT_IN_MEMORY_COLUMN = 
			"InMemoryColumn";  
	
	public static final String ITEM_ELEMENT_IN_QUERY_RESULTS_EXPR = 
			"InQueryResults";
	
	public static final String ITEM_ELEMENT_JOIN = 
			"Join";

	public static final String ITEM_ELEMENT_JFS_STORED_PROCESS = 
			"JFSStoredProcess";	
	
	public static final String ITEM_ELEMENT_LOOKUP_BY_DATA_ITEM = 
			"LookupByDataItem";
	
		/**
		 * The deeper indentation has no effect, because reflection finds these constants by their
		 * name prefix like all the others.
		 */
		public static final String ITEM_ELEMENT_LOOKUP_LIST = 
		"LookupList";
		
		public static final String ITEM_ELEMENT_LOOKUP_NOT_ALLOWED = 
		"LookupNotAllowed";
		
	
	public static final String ITEM_ELEMENT_LOOKUP_VALUE = 
			"LookupValue";
	
	public static final String ITEM_ELEMENT_MAP_FOLDER = 
			"MapFolder";
	public static final String ITEM_ELEMENT_ASSOCIATION_MATRIX = 
			"AssociationMatrix";
	public static final String ITEM_ELEMENT_OLAPEXP_MEMBERTUPLE = 
		"MemberTuple";
	
	public static final String ITEM_ELEMENT_OLAPEXPR_DATABASED_FILTER_BETWEEN = 
			"OLAPBetweenExpr";
	
	public static final String ITEM_ELEMENT_OLAPEXPR_DATABASED_FILTER = 
			"DataBasedFilterExpr";
	
	public static final String ITEM_ELEMENT_OLAPEXPR_MEMBER_FILTER = 
			"MemberFilterExpr";
 
    /**
     * The value "GroupFilterExpr" is what gets registered and checked for uniqueness, whatever the
     * field name says.
     */
    public static final String ITEM_ELEMENT_OLAPEXPR_ELASTIC_FILTER = 
            "GroupFilterExpr";
	
	public static final String ITEM_ELEMENT_OLAPEXPR_MEMBER_STRING = 
		"MemberStringExpr";
	
	public static final String ITEM_ELEMENT_OLAPEXPR_SLICER_FILTER = 
		"SlicerFilterExpr";
	
	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_DATA_BASED_FILTER = 
		"DataItemDataBasedFilter";
	
	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_MEMBER_FILTER = 
		"DataItemMemberFilter";
	
	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_MEMBER_PROPERTIES_FILTER = 
		"DataItemMemberPropertiesFilter";

	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_NAVIGATION_FILTER = 
		"DataItemNavigationFilter";

	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_RANK_FILTER = 
		"DataItemOLAPRankFilter";

	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_FIRST_LAST_PERIODS_FILTER = 
		"DataItemTimeFirstLastPeriodsFilter";

	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_NPARALLEL_PERIODS_FILTER = 
		"DataItemTimeNParallelPeriodsFilter";

	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_NPERIODS_FILTER = 
		"DataItemTimeNPeriodsFilter";

	public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_RANGE_FILTER = 
		"DataItemTimeRangeFilter";
	
	public static final String ITEM_ELEMENT_OLAPSTEP_PROMPTED_TIME_RANGE_FILTER = 
		"PromptedTimeRangeFilter";

	public static final String ITEM_ELEMENT_OMA_CALCULATED_MEASURE = 
		"ReposCalculatedMeasure";

	public static final String ITEM_ELEMENT_OMA_CALCULATED_MEMBER = 
		"ReposCalculatedMember";

	public static final String ITEM_ELEMENT_OMA_COLUMN = 
			"ReposColumn";

	public static final String ITEM_ELEMENT_OMA_CUBE = 
		"ReposCube";

	public static final String ITEM_ELEMENT_OMA_DATABASE_SCHEMA = 
			"ReposDatabaseSchema";	
	  
	public static final String ITEM_ELEMENT_OMA_DIMENSION = 
			"ReposDimension";

	public static final String ITEM_ELEMENT_OMA_HIERARCHY = 
			"ReposHierarchy";

	public static final String ITEM_ELEMENT_OMA_QUALIFIED_LEVEL = 
			"ReposLevel";
	
	public static final String ITEM_ELEMENT_OMA_MEASURE = 
			"ReposMeasure";

	public static final String ITEM_ELEMENT_OMA_NAMED_SET = 
			"ReposNamedSet";
	
	public static final String ITEM_ELEMENT_OMA_OLAP_SCHEMA = 
			 "ReposOlapSchema";

	public static final String ITEM_ELEMENT_OMA_SAS_LIBRARY = 
			"ReposSASLibrary";
	
	public static final String ITEM_ELEMENT_OMA_SAS_OLAP_SERVER = 
			"ReposSASOlapServer";
	
	public static final String ITEM_ELEMENT_OMA_SAS_WORKSPACE_SERVER = 
		 	"ReposWorkspaceServer";

	public static final String ITEM_ELEMENT_OMA_TABLE = 
			"ReposTable";
	
	public static final String ITEM_ELEMENT_OLAP_DATA_ITEM_SORT_CRITERIA = 
		"OlapDataItemSortCriteria";
	
	/**
	 * "SortCriteria" is also the value of ELEMENT_SORT_CRITERIA, and verifyUniqueElementName
	 * exempts exactly this value. Because this declaration puts it in the object map,
	 * isIQObjectOrObjectUseElement is true for any SortCriteria tag, including one used as a
	 * relationship.
	 */
	public static final String ITEM_ELEMENT_ONE_OLAP_QUERY_SORT_CRITERIA = 
		"SortCriteria";
	
	public static final String ITEM_ELEMENT_PROMPT = 
		"Prompt";
	
	public static final String ITEM_ELEMENT_QUERY_PROPERTIES = 
			"QueryProperties";
	
	public static final String ITEM_ELEMENT_OVERRIDDEN_QUERY_PROPERTIES = 
		"OverriddenQueryProperties";

	public static final String ITEM_ELEMENT_RELATIVE_DATE_VALUE_EXPRESSION = 
		"RelativeDateValueExpr";
	
	public static final String ITEM_ELEMENT_RELATIVE_TIMESTAMP_VALUE_EXPRESSION = 
		"RelativeTimestampValueExpr";

	public static final String ITEM_ELEMENT_RELEXPR_BETWEEN = 
			"Between";
	
	public static final String ITEM_ELEMENT_RELEXPR_COMPARISON = 
			"Compare";
	
	public static final String ITEM_ELEMENT_RELEXPR_CONTAINS = 
			"ContainsExpr";
	
	/**
	 * The validation checks only the first character, so a two-letter value such as "In" passes as
	 * long as it starts with 'A' to 'Z'.
	 */
	public static final String ITEM_ELEMENT_RELEXPR_IN = 
			"In";
	
	public static final String ITEM_ELEMENT_RELEXPR_LIKE = 
			"LikeExpr";
	
	public static final String ITEM_ELEMENT_RELEXPR_NULL_TEST = 
			"NullTest";
	
	public static final String ITEM_ELEMENT_RELSTEP_DATAITEM_RANK_FILTER = 
		"DataItemRelationalRankFilter";

	public static final String ITEM_ELEMENT_REQUIRED_DATASOURCES = 
			"RequiredDataSources";

	public static final String ITEM_ELEMENT_RUN_STORED_PROCESS = 
			"RunStoredProcess";
	
	public static final String ITEM_ELEMENT_SELECTED_ITEM = 
		"SelectedItem";
	
	public static final String ITEM_ELEMENT_STRING_ONLY_KEY_VALUES_MAPPING = 
		"StringOnlyKeyValuesMapping";
	
	public static final String ITEM_ELEMENT_TIME_FIRST_LAST_PERIODS_FILTER_EXP = 
		"TimeFirstLastPeriodsFilterExpr";

	public static final String ITEM_ELEMENT_TIME_N_PARELLEL_PERIODS_FILTER_EXP = 
		"TimeNParallelPeriodsFilterExpr";

	public static final String ITEM_ELEMENT_TIME_N_PERIODS_FILTER_EXP = 
		"TimeNPeriodsFilterExpr";

	public static final String ITEM_ELEMENT_TIME_RANGE_FILTER_EXP = 
		"TimeRangeFilterExpr";
	public static final String ITEM_ELEMENT_PROMPTED_TIME_RANGE_FILTER_EXP = 
		"PromptedTimeRangeFilterExpr";

	/**
	 * This registers "Group" and "GroupUse". A relationship constant with the value "Group" would
	 * now be rejected as a duplicate.
	 */
	public static final String ITEM_ELEMENT_GROUP = 
		"Group";
	
	public static final String ITEM_ELEMENT_DRILL_STATE_INFO =
		"DrillStateInfo";

	/************************************************************************************
	 ************************************************************************************
	 ************************** Native PS/JFS XML Element Names *************************
	 ************************************************************************************
	 ***********************************************************************************/
	
	public static final String NATIVE_ITEM_ELEMENT_LOCALE = 
			"Locale";
	
	/**
	 * NATIVE_ITEM_ELEMENT_ is treated exactly like ITEM_ELEMENT_: it sets bit 2 and gets a Use
	 * twin, here "LinkedHashMapUse".
	 */
	public static final String NATIVE_ITEM_ELEMENT_LINKED_HASHMAP =
			"LinkedHashMap";
	
	public static final String NATIVE_ITEM_ELEMENT_MAP_ENTRY = 
			"MapEntry";
	
	/************************************************************************************
	 ************************************************************************************
	 ******************************** Relationship XML Elements *************************
	 ************************************************************************************
	 ***********************************************************************************/
	
	public static final String ELEMENT_ARGS = 
			"Args";
	
	/**
	 * ELEMENT_ constants are relationship elements. They set bit 4, get no Use twin and are kept
	 * only for the uniqueness check, so getObjectUseElementName returns null for "Associations".
	 */
	public static final String ELEMENT_ASSOCIATIONS = 
			"Associations";
	
	public static final String ELEMENT_BASE_MODEL = 
			"BaseModel";
	
	public static final String ELEMENT_BASE_DATAITEM = 
			"BaseDataItem";
	
	public static final String ELEMENT_CALCULATED_MEMBERS = 
			"CalculatedMembers";
	
	public static final String ELEMENT_CHANGE_HISTORY = 
			"ChangeHistory";
	
	public static final String ELEMENT_COLUMN = 
			"Column";
	
	public static final String ELEMENT_COLUMNS = 
	"Columns";

	public static final String ELEMENT_COLUMN_STEPS = 
			"ColumnSteps";		
	
	public static final String ELEMENT_COLUMN_MANAGEMENT_INFO = 
						"ColumnManagementInfo";
		
	public static final String ELEMENT_COMPARISON_LIST = 
			"ComparisonList";
	
	public static final String ELEMENT_CONTAINED_ITEMS = 
		"ContainedItems";
	
	public static final String ELEMENT_CUBE = 
			"Cube";
	
	public static final String ELEMENT_CUBES = 
		"Cubes";

	public static final String ELEMENT_DATA_LOCALE = 
		"DataLocale";
			

	public static final String ELEMENT_DATA_SOURCES = 
			"DataSources";
	
	public static final String ELEMENT_DEPENDENT_FILTER = 
			"DependentFilter";
	
	public static final String ELEMENT_DENOMINATOR = 
			"Denominator";
	
	public static final String ELEMENT_DIMENSIONS = 
			"Dimensions";
	
	public static final String ELEMENT_DIMENSION = 
			"Dimension";
	
	public static final String ELEMENT_ENTRIES = 
			"Entries";
	
	public static final String ELEMENT_EXPRESSION = 
			"Expr";
	
	public static final String ELEMENT_EXPRESSIONS = 
			"Exprs";
	
	public static final String ELEMENT_EXTENDED_ATTRIBUTES = 
			"ExtendedAttributes";

	public static final String ELEMENT_EXTERNAL_ASSOCIATED_PROMPTS = 
			"ExternalAssociatedPrompts";

	public static final String ELEMENT_EXTERNAL_RESOURCES = 
			"ExternalResources";

	public static final String ELEMENT_FILTERS = 
			"Filters";

	public static final String ELEMENT_FILTER_CASCADES = 
			"FilterCascades";
	
	public static final String ELEMENT_FILTERSET_PREQUERY_RULES = 
			"PreQueryRules";
	
	public static final String ELEMENT_FILTERSETRULES_RULEMAP = 
			"RulesMap";
	
	public static final String ELEMENT_FOLDER_ITEMS = 
			"FolderItems";
	
	public static final String ELEMENT_GENERAL_FILTERSET = 
		"GeneralFilterSet";
	
	public static final String ELEMENT_HIERARCHIES = 
			"Hierarchies";

	public static final String ELEMENT_HIERARCHY = 
			"Hierarchy";
	
	public static final String ELEMENT_ITEM = 
			"Item";
	
	public static final String ELEMENT_ITEMS = 
			"Items";
	
	public static final String ELEMENT_JOIN_CONDITION = 
			"JoinCondition";
	
	public static final String ELEMENT_EXPLICIT_JOIN_PATH = 
		"ExplicitJoinPath";
		
	public static final String ELEMENT_KEPT_COLUMNS = 
			"KeptColumns";

	public static final String ELEMENT_KEY = 
			"Key";
	
	public static final String ELEMENT_KEY_VALUE_ATTRIBUTES = 
			"KeyValueAttributes";

	public static final String ELEMENT_LEFT_DATA_SOURCE = 
			"LeftDataSource";

	public static final String ELEMENT_LEFT_FILTER = 
			"LeftFilter";
	
	public static final String ELEMENT_LEFT_EXPR = 
			"LeftExpr";
	
	public static final String ELEMENT_LEFT_EXPRS = 
			"LeftExprs";
	
	public static final String ELEMENT_LEVELS = 
			"Levels";
	
	public static final String ELEMENT_LOCALIZABLE_DESCS = 
			"Descs";
	
	public static final String ELEMENT_LOCALIZABLE_LABELS = 
			"Labels";
	
	public static final String ELEMENT_LOOKUP = 
		"Lookup";

	public static final String ELEMENT_LOOKUP_VALUES = 
			"LookupValues";
	
	public static final String ELEMENT_MATRIX = 
			"Matrix";
	
	public static final String ELEMENT_MEASURE = 
			"Measure";
	
	public static final String ELEMENT_MEASURES = 
			"Measures";
	
	public static final String ELEMENT_MEMBER_FILTERS = 
	"MemberFilters";
	
	/**
	 * Uniqueness is checked on the value "MemberInfoSnapshot", not on the field name.
	 */
	public static final String ELEMENT_MEMBER_TUPLES =  
			"MemberInfoSnapshot";
	
	public static final String ELEMENT_MEMBER_NAMES = 
			"MemberNames";
	
	public static final String ELEMENT_NAMED_SETS = 
			"NamedSets";
	
	public static final String ELEMENT_NUMERATOR = 
			"Numerator";	
	
	public static final String ELEMENT_OLAP_QUERY_SORT_COLUMN_CRITERIA = 
			"OLAPQuerySortColumnCriteria";	
	
	public static final String ELEMENT_OLAP_QUERY_SORT_ROW_CRITERIA = 
			"OLAPQuerySortRowCriteria";	
	
	public static final String ELEMENT_OVERRIDDEN_QUERY_PROPS = 
			"OverriddenQueryProps";
	
	public static final String ELEMENT_QUERY = 
			"Query";
	
	public static final String ELEMENT_QUERIES = 
			"Queries";
	
	public static final String ELEMENT_DEPENDENT_PROMPT =
			"DependentPrompt";
	
	public static final String ELEMENT_PROMPT_MODEL = 
			"PromptModel";
	
	public static final String ELEMENT_PROMPT_ORDERING = 
			"PromptOrdering";
	
	public static final String ELEMENT_QUERY_ENTITY = 
			"QueryEntity";
	
	public static final String ELEMENT_QUERY_PROMPTS = 
			"QueryPrompts";
	
	public static final String ELEMENT_QUERY_PROPS = 
			"QueryProps";
	
	public static final String ELEMENT_RANK_BY_QUALIFIERS = 
			"RankByQualifiers";
	public static final String ELEMENT_TUPLE_QUALIFIERS = 
			"TupleFilterMembers";
	
	public static final String ELEMENT_TUPLE_MEASURE = 
			"TupleFilterMeasure";
	
	public static final String ELEMENT_TUPLE_MEMBEREXPRESSION = 
			"TupleFilterExpression";
	
	public static final String ELEMENT_TUPLE_MEMBER = 
			"TupleFilterMember";
	
	public static final String ELEMENT_REFERENCED_ITEMS = 
			"ReferencedItems";
	
	public static final String ELEMENT_RESOURCES = 
			"Resources";

	public static final String ELEMENT_RIGHT_DATA_SOURCE = 
			"RightDataSource";

	public static final String ELEMENT_RIGHT_EXPR = 
			"RightExpr";
			
	public static final String ELEMENT_RIGHT_EXPRS = 
			"RightExprs";
	
	public static final String ELEMENT_RIGHT_FILTER = 	
			"RightFilter";
	
	public static final String ELEMENT_ROOT_FOLDER = 
			"RootFolder";

	public static final String ELEMENT_ROW_STEPS = 
			"RowSteps";
	

	public static final String ELEMENT_SAS_LIBRARY = 
			"SASLibrary";
	
	public static final String ELEMENT_SAS_LIBRARIES = 
			"SASLibraries";
	
	public static final String ELEMENT_SCHEMA = 
			"Schema";

	public static final String ELEMENT_SCHEMAS = 
			"Schemas";


	public static final String ELEMENT_SELECTED_ITEMS = 
		"SelectedItems";
	
	public static final String ELEMENT_SERVER = 
			"Server";
	
	public static final String ELEMENT_SHIFTING_FROM_NAME =
		"ShiftingFrom";

	public static final String ELEMENT_SOURCE_ITEM =
			"SourceItem";
	
	public static final String ELEMENT_SOLVE_ORDER_PRECEDENCE = 
		"SolveOrderPrecedence";
	
	/**
	 * This is the second definition of "SortCriteria". It is tolerated only because
	 * verifyUniqueElementName skips this one value; any other repeated element value throws during
	 * class loading.
	 */
	public static final String ELEMENT_SORT_CRITERIA = 
			"SortCriteria";
	
	public static final String ELEMENT_SORT_ORDER_PRECEDENCE = 
			"SortOrderPrecedence";
	
	public static final String ELEMENT_STARTING_LEVEL = 
			"StartingLevel";
	
	public static final String ELEMENT_STEPS = 
			"Steps";
	
	public static final String ELEMENT_STORED_PROCESS = 
			"StoredProcess";
	
	public static final String ELEMENT_STORED_PROCESSES = 
			"StoredProcesses";
	
	public static final String ELEMENT_SUBFOLDERS = 
			"Subfolders";
	
	public static final String ELEMENT_TABLE = 
			"Table";
	
	public static final String ELEMENT_TABLES = 
			"Tables";
	
	public static final String ELEMENT_TARGET_ITEM =
			"TargetItem";
	
	public static final String ELEMENT_VALUE = 
			"Value";
	
	public static final String ELEMENT_WHAT_TO_COMPARE = 
			"WhatToCompare";
	
	public static final String ELEMENT_WHAT_TO_FILTER = 
			"WhatToFilter";
	
	public static final String ELEMENT_RANGE_PROMPT= 
			"RangePrompt";
	
	public static final String ELEMENT_PERIODS= 
			"Periods";
	
	public static final String ELEMENT_LEVEL= 
			"Level";
	
	public static final String ELEMENT_DATE_MEMBER= 
			"DateMember";
	
	public static final String ELEMENT_START_DATE_MEMBER= 
			"StartDateMember";
	
	public static final String ELEMENT_END_DATE_MEMBER= 
			"EndDateMember";
	
	public static final String ELEMENT_DRILL_STATE = 
	 		"DrillState";
	
	/**
	 * The prefix ASSOCIATION_ELEMENT_ matches none of the branches in validateField, so this value
	 * is neither case-checked nor registered. isIQObjectOrObjectUseElement returns false for an
	 * "AssociatedPrompt" tag.
	 */
	public static final String ASSOCIATION_ELEMENT_PROMPT = 
			"AssociatedPrompt";

	/************************************************************************************
	 ************************************************************************************
	 ******************************** Attribute XML Constants ***************************
	 ************************************************************************************
	 ***********************************************************************************/
	
	public static final String ATTR_ABSOLUTE_PATH_LOCATION = "absolutePathLocation";
	/**
	 * ATTR_ constants set bit 8. Each value must be non-null and start with 'a' to 'z', and it is
	 * recorded in TEMP_ATTRS.
	 */
	public static final String ATTR_ACTION_TYPE = "actionType";
	public static final String ATTR_AGGREGATE_FUNCTION = "aggrFtn";
	public static final String ATTR_AGGREGATE_FUNCTION_MODIFIED = "aggrFtnModified";
	public static final String ATTR_AGGREGATE_IMLE_DATA = "aggrIMLEData";
	public static final String ATTR_ALLOWED_JOIN_TYPES = "allowJoinTypes";
	/**
	 * The value "type" is what is checked and recorded, not the longer field name.
	 */
	public static final String ATTR_ASSOCIATION_TYPE = "type";
	public static final String ATTR_AUTO_KEEP_NEW_COLUMNS = "autoKeepNewColumns";
	public static final String ATTR_BOGUS_ATTR = "testAttr";
	public static final String ATTR_CARDINALITY = "card";
	public static final String ATTR_CHARACTER_COLUMNS = "charCols";
	public static final String ATTR_CHARACTER_FORMATTED_WHEN_NO_FORMAT = "charFormattedWhenNoFormat";
	public static final String ATTR_COLUMNS_ARE_MANAGED = "columnsAreManaged";
	public static final String ATTR_COMPARISON_TYPE = "comparisonType";
	public static final String ATTR_CONDITIONS = "conditions";
	public static final String ATTR_COMPLEX = "complex";
	public static final String ATTR_COST = "cost";
	public static final String ATTR_DATE_MEMBER = "dateMember";
	public static final String ATTR_DATA_SOURCE_COLUMN_MAPPINGS = "dataSourceColumnMappings";
	public static final String ATTR_DBMS_LENGTH = "dbmsLength";
	public static final String ATTR_DBMS_NAME = "dbmsName";
	public static final String ATTR_DBMS_TYPE = "dbmsType";
	public static final String ATTR_DEFS = "defs";
	/**
	 * Only the first character is checked, so "dMM" passes because it starts with 'd', even though
	 * the rest is upper case.
	 */
	public static final String ATTR_DEFAULT_MEASURE_TO_MEASURE = "dMM";
	public static final String ATTR_DEFAULT_MEASURE_TO_CATEGORY = "dMC";
	public static final String ATTR_DEFAULT_CATEGORY_TO_MEASURE = "dCM";
	public static final String ATTR_DEFAULT_MEASURE_TO_FILTER = "dMF";
	public static final String ATTR_DESCRIPTION = "desc";
	public static final String ATTR_DESCRIPTION_MODIFIED = "descModified";
	public static final String ATTR_DENOMINATOR_TYPE = "denominatorType";
	public static final String ATTR_DISABLED_ACTIONS = "disabledActions";
	public static final String ATTR_DISABLED_AGGREGATE_FTNS = "disabledAggrFtns";
	public static final String ATTR_DRILL_THROUGH_ALLOWED = "allowed";
	public static final String ATTR_ENGINE = "engine";
	public static final String ATTR_ENABLED = "enabled";
	public static final String ATTR_EMPTY_DATA_FORMAT = "emptyDataFormat";
	public static final String ATTR_EMPTY_DATA_FORMAT_MODIFIED = "emptyDataFormatModified";
	public static final String ATTR_END_DATE_MEMBER = "endDateMember";
	public static final String ATTR_EQUIVALENT = "equiv";
	public static final String ATTR_ESCAPE_CHAR = "escape";
	public static final String ATTR_EXPLICIT_DOUBLE_VALUE = "explicitDoubleValue";
	public static final String ATTR_EXPR_TYPE = "exprType";
	public static final String ATTR_EXTENDED_ATTRIBUTES_MODIFIED = "extendedAttributesModified";
	public static final String ATTR_EXTENDED_TYPE = "extendedType";
	public static final String ATTR_EXTENDED_TYPE_MODIFIED = "extendedTypeModified";
	public static final String ATTR_FALSE_PROPERTIES = "falseProperties";
	public static final String ATTR_FF_OVERRIDDEN = "formattingForcedOverridden";
	public static final String ATTR_FF_OVERRIDE_VALUE = "formattingForcedOverrideValue";
	public static final String ATTR_FORMAT = "fmt";
	public static final String ATTR_FORMAT_MODIFIED = "fmtModified";
	public static final String ATTR_FORMAT_TYPE = "fmtType";
	public static final String ATTR_FORMATTED_VALUE = "fmtd";
	public static final String ATTR_FORMATTING_FORCED = "formattingForced";
	public static final String ATTR_FORMATTING_FORCED_MODIFIED = "formattingForcedModified";
	public static final String ATTR_FUNCTION = "ftn";
	public static final String ATTR_GOVERNING_OUTOBS = "outObs";
	public static final String ATTR_GOVERNING_INOBS = "inObs";
	public static final String ATTR_GOVERNING_SECONDS = "executionSeconds";
	public static final String ATTR_GRANDTOTAL_ROW_LABEL = "grandTotalRowLabel";
	public static final String ATTR_GRANDTOTAL_COLUMN_LABEL = "grandTotalColumnLabel";
	public static final String ATTR_GROUP_FORMATTING = "groupFormatting";
	public static final String ATTR_GROUP_FORMATTING_MODIFIED = "groupFormattingModified";
	public static final String ATTR_IDENTITY = "identity";
	public static final String ATTR_INCLUDE_TIES = "includeTies";
	public static final String ATTR_INPUT_STRUCTURE = "inputStructure";
	public static final String ATTR_INTER_MODEL_ID = "interModelID";
	public static final String ATTR_IS_FORMATTED = "isFormatted";
	public static final String ATTR_IS_HIDDEN = "hidden";
	public static final String ATTR_IS_QUOTED = "isQuoted";
	public static final String ATTR_ISUNIONLIST = "isUnionList";  
	public static final String ATTR_IQ_SVCS_JAR_VERSION = "iqSvcsJarVersion";
	public static final String ATTR_JOIN_BEHAVIOR = "joinBehavior";
	public static final String ATTR_JOIN_RELATIONSHIP_TYPE = "relationshipType";
	public static final String ATTR_JOIN_TYPE = "joinType";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_LABEL_MODIFIED = "labelModified";
	public static final String ATTR_LEVEL_NAME = "levelName";
	public static final String ATTR_LOCALE_LANGUAGE = "language";
	public static final String ATTR_LOCALE_COUNTRY = "country";
	public static final String ATTR_LOCALE_VARIANT = "variant";
	public static final String ATTR_LOCALIZABLE_DESCS_MODIFIED = "descsModified";
	public static final String ATTR_LOCALIZABLE_LABELS_MODIFIED = "labelsModified";
	public static final String ATTR_LOCALIZATION_ID = "lid";
	public static final String ATTR_LOCATION = "location";
	public static final String ATTR_LOOKUP_VALUES_TYPE = "lookupValues";
	public static final String ATTR_MATCH_MANY_CHAR = "matchMany";
	public static final String ATTR_MATCH_ONE_CHAR = "matchOne";
	public static final String ATTR_MEMBER_FILTER_TYPE = "filterMemberType";
	public static final String ATTR_MEMBER_NAME = "memberName";
	public static final String ATTR_MEMBER_PROPERTY_NAME = "memberPropertyName";
	public static final String ATTR_MEMBER_PROPERTIES = "memberProperties";
	public static final String ATTR_MEMBER_PROPERTIES_MODIFIED = "memberPropertiesModified";
	public static final String ATTR_MISSING_USAGE_ON_DATA_ITEMS = "missingUsageOnDataItems";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_NANOSECONDS = "nanoseconds";
	public static final String ATTR_NAVIGATION_FILTER_TYPE = "navFilterType";
	public static final String ATTR_NAVIGATION_NAME = "navName";
	public static final String ATTR_NEGATE = "negate";
	public static final String ATTR_NEXT_DEFAULT_ID = "nextDefaultID";
	public static final String ATTR_NPERIODS = "nPeriods";
	public static final String ATTR_NUMERIC_COLUMNS = "numCols";
	public static final String ATTR_NOTE = "note";
	public static final String ATTR_OBJECT = "obj";
	public static final String ATTR_OBJECT_REFERENCE = "ref";
	public static final String ATTR_OMITTED_COLUMNS = "omittedColumns";
	public static final String ATTR_OPERATOR = "operator";	
	public static final String ATTR_OLAP_AXIS_COALESCED = "axisOLAPCoalesced";
	public static final String ATTR_OLAP_ISMEASURE_RASE = "isMeasureOLAPRASE";
	public static final String ATTR_OLAP_HASMULTIPLEMEMBERS_RASE = "hasMultiMembers";
	public static final String ATTR_OLAP_IS_A_PARENT = "isParent";
	public static final String ATTR_OLAP_INCLUDE_ALL_DESCENDENTS = "includeAllDescendents";
	public static final String ATTR_OLAP_LIST_OF_MISSING_ANCESTORS = "missingAncestors";
	public static final String ATTR_OLAP_LEVEL_ROOT = "memberLevelRoot";
	public static final String ATTR_OPTIONS = "options";
	public static final String ATTR_ORPHANS_ARE_MARKED_AS_FIXED = "isOrphansFixed";
	public static final String ATTR_ORPHANS = "isOrphan";
	public static final String ATTR_UNIQUE_NAME = "uniqueName";
	public static final String ATTR_PARENT_PATH_DISPLAY_LABELS = "parentPathDisplayLabels";
	public static final String ATTR_PERIOD = "period";
	public static final String ATTR_POSTFILTERS = "postFilters";
	public static final String ATTR_PREASSIGNED = "preassigned";
	public static final String ATTR_QUERY_TEXT = "queryText";
	public static final String ATTR_RANK_BY = "rankBy";
	public static final String ATTR_RANK_INCLUDE_TIES = "rankIncludeTies";
	public static final String ATTR_RANK_ORDER = "rankOrder";
	public static final String ATTR_RANK_TYPE = "rankType";
	public static final String ATTR_RANK_VALUE = "rankValue";
	public static final String ATTR_RESULT_SET_ID = "rsID";
	public static final String ATTR_ROLE = "role";
	public static final String ATTR_SAS_TYPE = "sasType";
	public static final String ATTR_SAS_NAME = "sasName";
	public static final String ATTR_SAS_FORMAT = "sasFormat";
	public static final String ATTR_SAS_LENGTH = "sasLength";
	public static final String ATTR_SCHEMA_NAME = "schemaName";
	public static final String ATTR_SCHEMA_TYPE = "schemaType";
	public static final String ATTR_RESOURCE_SCOPE = "scope";
	public static final String ATTR_SEARCH_DIRECTION = "searchDirection";
	public static final String ATTR_SERVER_PROPS_ID = "serverPropsID";
	public static final String ATTR_SET_PROPERTIES = "setProperties";
	public static final String ATTR_SHIFT_ALIGNMENT_NAME = "shiftAlignment";
	public static final String ATTR_SHIFT_DIRECTION_NAME = "shiftDirection";
	public static final String ATTR_SHIFTING_MULTIPLIER_NAME = "shiftMultiplier";
	public static final String ATTR_SHIFTING_UNIT_NAME = "shiftUnit";
	public static final String ATTR_SOLVE_ORDER_PRECEDENCE_MODIFIED = "solveOrderPrecedenceModified";
	public static final String ATTR_SORT_COLUMN_DIRECTION = "sortColumnType"; 
	public static final String ATTR_SORT_CRITERIA_MODIFIED = "sortCriteriaModified";
	public static final String ATTR_SORT_DIRECTION = "sortDirection";
	public static final String ATTR_SORT_DIRECTION_MODIFIED = "sortDirectionModified";
	public static final String ATTR_SORT_FORMATTING = "sortFormatting";
	public static final String ATTR_SORT_FORMATTING_MODIFIED = "sortFormattingModified";
	public static final String ATTR_SORT_ORDER_PRECEDENCE_MODIFIED = "sortOrderPrecedenceModified";		
	public static final String ATTR_SORT_ROW_DIRECTION = "sortRowType";
	public static final String ATTR_START_DATE_MEMBER = "startDateMember";
	public static final String ATTR_STARTING_LEVEL_MODIFIED = "startingLevelModified";
	public static final String ATTR_STARTING_LEVEL_NAME = "startingLevelName";
	public static final String ATTR_STARTING_LEVEL_NAME_MODIFIED = "startingLevelNameModified";
	public static final String ATTR_STRUCTURE = "structure";
	public static final String ATTR_SUBTOTAL_COLUMN_LABEL = "subTotalColumnLabel";
	public static final String ATTR_SUBTOTAL_ROW_LABEL = "subTotalRowLabel";
	public static final String ATTR_TEXT = "text";
	public static final String ATTR_TIME_DATE_MEMBER = "timeDateMember";
	public static final String ATTR_TIME_END_DATE = "timeEndDate";
	public static final String ATTR_TIME_LEVEL_NAME = "timeLevelName";
	public static final String ATTR_TIME_NPERIODS = "timeNPeriods";
	public static final String ATTR_TIME_SEARCH_DIRECTION = "timeSearchDir";
	public static final String ATTR_TIME_START_DATE = "timeStartDate";
	public static final String ATTR_TIMESTAMP = "timestamp";
	public static final String ATTR_TOTAL_COLUMN= "totalColumn";
	public static final String ATTR_TOTAL_ROW = "totalRow";
	public static final String ATTR_TOTAL_LOCATION = "totalLocation";
	public static final String ATTR_TOTAL_MODE = "totalMode";
	public static final String ATTR_TOTAL_MODE_MODIFIED = "totalModeModified";
	public static final String ATTR_UNFORMATTED_VALUE = "ufmtd";
	public static final String ATTR_USAGE = "usage";
	public static final String ATTR_USAGE_MODIFIED = "usageModified";
	public static final String ATTR_USE_PLATFORM_SERVICES = "usePlatformServices";
	public static final String ATTR_USER = "user";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_VALUES = "values";
	/**
	 * Once this group is read, all four kinds of constant have been seen as long as the earlier
	 * groups are intact, which gives mask 1|2|4|8 = 15.
	 */
	public static final String ATTR_VERSION = "ver";


	/** Suffix appended to an object element's name to form its Use element. */
	public static final String USE_ELEMENT_SUFFIX = "Use";

	/**
	 * Maps each model or item element name to its Use name, for example "DataItem" to
	 * "DataItemUse". The keys are the full set of IQ object element names returned by
	 * getIQObjectElementNames.
	 */
	private static final Map<String, String> OBJECT_TO_OBJECT_USE_ELEMENT;
	/**
	 * Used as a set of Use element names: the values are always null, so only containsKey is
	 * meaningful.
	 */
	private static final Map<String, Object> OBJECT_USE_ELEMENTS;
	/**
	 * Holds the relationship element names only so that verifyUniqueElementName can spot a clash
	 * between an object name and a relationship name. It is set to null after validation.
	 */
	private static Map<String, Object> TEMP_RELATIONSHIP_ELEMENTS;
	/**
	 * Holds the attribute names seen during validation. Like the relationship map, it is set to
	 * null when validation ends.
	 */
	private static Map<String, Object> TEMP_ATTRS;
	
	static {
		// This stuff will get populated through Reflection.
		OBJECT_TO_OBJECT_USE_ELEMENT = new HashMap<String, String>(150);
		// 150, 125 and 200 are only initial capacities; HashMap grows past them if more constants
		// are added.
		OBJECT_USE_ELEMENTS = new HashMap<String, Object>(150);
		// Only needed while validating; cleared afterwards.
		TEMP_RELATIONSHIP_ELEMENTS = new HashMap<String, Object>(125);
		TEMP_ATTRS = new HashMap<String, Object>(200);
		// This must run after all four maps exist, because the init methods write into them. Any
		// exception thrown here escapes the static initializer, so the first use of XMLV2 fails
		// with ExceptionInInitializerError and later uses with NoClassDefFoundError.
		validateXMLAndInitialize();
	}
	
	
	
	/**
	 * getTagName returns the qualified name, so a prefixed tag such as "x:DataItemUse" does not
	 * match. Only Use names are accepted: "DataItemUse" gives true and "DataItem" gives false.
	 */
	static boolean isIQObjectUseElement(Element element) {
		String elementName = element.getTagName();
		return OBJECT_USE_ELEMENTS.containsKey(elementName);
	}
	
	/**
	 * Accepts both forms of an IQ object. "DataItem" and "DataItemUse" give true, while a
	 * relationship tag such as "Columns" gives false.
	 */
	static boolean isIQObjectOrObjectUseElement(Element element) {
		String elementName = element.getTagName();
		return OBJECT_TO_OBJECT_USE_ELEMENT.containsKey(elementName) ||
				OBJECT_USE_ELEMENTS.containsKey(elementName);
	}
	
	/**
	 * Returns null for any name that is not a model or item element, including relationship names
	 * and Use names themselves.
	 */
	static String getObjectUseElementName(String objectElementName){
		return OBJECT_TO_OBJECT_USE_ELEMENT.get(objectElementName);
	}
	
	/**
	 * Copies the key set into a new list, so callers can change the result without touching the
	 * map. The order follows HashMap iteration and is not defined.
	 */
	static List<String> getIQObjectElementNames() {
		return new ArrayList<String>(OBJECT_TO_OBJECT_USE_ELEMENT.keySet());
	}
	
	private static void validateXMLAndInitialize() {
		// getDeclaredFields also returns the private map fields and the timestamp pattern.
		// Non-String fields and Strings without a recognised prefix give 0 and leave the mask
		// unchanged.
		Field[] fields = XMLV2.class.getDeclaredFields();
		int mask = 0;
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i]; 
			// OR-ing keeps a bit set once any field of that kind has been seen. For example,
			// 1|2|2|4|8 gives 15, and repeated kinds add nothing.
			mask = mask | validateField(field);
		}
		// 15: model, item, relationship and attribute constants were all seen
		if (mask != 15) {
			// Example: if no ATTR_ constants were found, the mask would be 1|2|4 = 7 and this
			// exception would stop class loading.
			throw new IQueryServicesRuntimeException("Code bug in XMLV2: " +
					"integrity checking did not occur.");
		}
		// The temporary maps are only needed during validation.
		TEMP_RELATIONSHIP_ELEMENTS = null;
		TEMP_ATTRS = null;
	}
	
	/**
	 * Returns the bit for the kind of constant the field defines (1 model
	 * element, 2 item element, 4 relationship element, 8 attribute), or zero
	 * if the field is not a static String with one of those prefixes.
	 */
	private static int validateField(Field field) {
		// Stays 0 for any field that is not a String, not static, or has none of the four
		// prefixes.
		int mask = 0;
		String fieldName = field.getName();
		if (fieldName != null) {
			Class<?> c = field.getType();
			if (String.class.equals(c)) {
				boolean staticField = true;
				String fieldValue = null;
				try {
					// Reading with a null target works only for static fields. For an instance
					// field, Field.get throws NullPointerException, which the catch below treats
					// as "not static".
					fieldValue = (String)field.get(null);
				} catch (NullPointerException npe) {
					staticField = false;
				} catch (IllegalAccessException iae) {
					// Wraps the reflection failure with the field name, which also aborts class
					// initialization.
					throw new IQueryServicesRuntimeException(
							"Could not access field " + field.getName(), iae);
				}
				if (staticField) {
					// None of the four prefixes is a prefix of another: "ITEM_ELEMENT_X" does not
					// start with "ELEMENT_". So the order of these tests does not change which
					// branch a field takes.
					if (fieldName.startsWith("MODEL_ELEMENT_")) {
						initObjectElement(fieldName, fieldValue);
						mask = 1;
					} else if (fieldName.startsWith("ITEM_ELEMENT_") ||
							fieldName.startsWith("NATIVE_ITEM_ELEMENT_")) {
						initObjectElement(fieldName, fieldValue);
						mask = 2;
					} else if (fieldName.startsWith("ELEMENT_")) {
						initRelationshipElement(fieldName, fieldValue);
						mask = 4;
					} else if (fieldName.startsWith("ATTR_")) {
						initAttributeName(fieldName, fieldValue);
						mask = 8;
					}
				}
			}
		}
		return mask;
	}
	
	/**
	 * Registers an IQ object element together with its Use element, e.g.
	 * InformationMap and InformationMapUse.
	 */
	private static void initObjectElement(String variableName, String elementName) {
		// Validation must come before the puts. Otherwise verifyUniqueElementName would find the
		// name just added and report it as its own duplicate.
		validateElementAndVerifyUniqueness(variableName, elementName);
		// The Use name is always the element name plus "Use", for example "Filter" becomes
		// "FilterUse".
		String useElement = elementName + "Use";
		OBJECT_TO_OBJECT_USE_ELEMENT.put(elementName, useElement);
		// The value is null because only key membership is ever queried.
		OBJECT_USE_ELEMENTS.put(useElement, null);
	}
	
	private static void initRelationshipElement(String variableName, String elementName) {
		validateElementAndVerifyUniqueness(variableName, elementName);
		// The name is stored after the check, as in initObjectElement. A later object or
		// relationship constant with the same value will then be caught.
		TEMP_RELATIONSHIP_ELEMENTS.put(elementName, null);
	}
	
	private static void initAttributeName(String variableName, String attrName) {
		validateAttribute(variableName, attrName);
		// The stored value is null, as in the other set-like maps.
		Object prev = TEMP_ATTRS.put(attrName, null);
		if (prev != null) {
			duplicateAttrNameUsed(attrName);
		}
	}
	
	/**
	 * This always throws. Its void return lets callers invoke it as a plain statement.
	 */
	private static void duplicateElementNameUsed(String elementName) {
		throw new IQueryServicesRuntimeException("The element \"" + elementName +
				"\" should not be defined multiple times in the class XMLV2.");
	}
	
	private static void duplicateAttrNameUsed(String attrName) {
		throw new IQueryServicesRuntimeException("The attribute \"" + attrName +
				"\" should not be defined multiple times in the class XMLV2.");
	}
	

	private static void validateElementAndVerifyUniqueness(String variableName, String elementName) {
		// A null value is rejected with the variable name in the message, so the bad constant can
		// be located.
		if (elementName == null) {
			throw new IQueryServicesRuntimeException(
					"The variable " + "XMLV2." + variableName + " must have a non-null String value.");
		}
		// Only ASCII 'A' to 'Z' is accepted as the first character, so "dataItem" is rejected, and
		// so is a value starting with a non-ASCII capital letter.
		char firstChar = elementName.charAt(0);
		if (firstChar >= 'A' && firstChar <= 'Z') {
			verifyUniqueElementName(elementName);
		} else {
			throw new IQueryServicesRuntimeException("The " + "XMLV2." + variableName + " variable's value \"" +
					elementName + "\" does not start with an upper case character " +
					"(an industry standard for XML elements)");
		}
	}
	
	// Throws on a duplicate XML element definition; SortCriteria is allowed twice
	private static void verifyUniqueElementName(String elementName) {
		// containsKey works even though the stored values are null. Example: a second "Filter"
		// finds the first in the object map and throws, but a second "SortCriteria" is let
		// through.
		if ((OBJECT_TO_OBJECT_USE_ELEMENT.containsKey(elementName) ||
				TEMP_RELATIONSHIP_ELEMENTS.containsKey(elementName)) &&
				!"SortCriteria".equals(elementName)) {
			duplicateElementNameUsed(elementName);
		}
	}
	
	private static void validateAttribute(String variableName, String attrName) {
		if (attrName == null) {
			throw new IQueryServicesRuntimeException(
					"The variable " + "XMLV2." + variableName + " must have a non-null String value.");
		}
		char firstChar = attrName.charAt(0);
		// Only ASCII 'a' to 'z' passes. A value starting with an upper-case letter, a digit or a
		// symbol throws.
		if (firstChar >= 'a' && firstChar <= 'z') {
			return;
		} else {
			throw new IQueryServicesRuntimeException("The attribute " + "XMLV2." + variableName + " variable's value \"" +
					attrName + "\" does not start with an lower case character " +
					"(an industry standard for XML attributes)");
		}
	}

	/************************************************************************************
	 ************************************************************************************
	 *************************************** Misc ***************************************
	 ************************************************************************************
	 ***********************************************************************************/
	

	static SimpleDateFormat newXMLTimestampFormatterParser() {
		// A new instance is built on every call, and SimpleDateFormat is not thread-safe, so each
		// caller can keep its own without sharing. Locale.US keeps the digits and symbols
		// independent of the default locale.
		SimpleDateFormat out = new SimpleDateFormat(XML_GMT_TIMESTAMP_PATTERN_TO_MILLISECOND, Locale.US);
		// The trailing Z in the pattern is quoted literal text, not a zone field. Setting GMT here
		// is what makes formatted times really GMT and makes parsed text be read as GMT.
		TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
		out.setTimeZone(gmtTimeZone);
		return out;
	}

	/**
	 * The pattern gives a four-digit year, two-digit month and day, a literal T, 24-hour time to
	 * the second, a dot, three millisecond digits and a literal Z. It can be declared after its
	 * use above because it is only read when the method runs.
	 */
	private static final String XML_GMT_TIMESTAMP_PATTERN_TO_MILLISECOND = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'";



}
