package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.text.LocalizableException;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.RBBase;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import net.jcip.annotations.Immutable;

/**
 * This class represents the reason that a business object is "invalid". This
 * information is aimed at two audiences - 1) end users and 2) clients (ie:
 * Web application). For end users a reason message is returned. For clients
 * a reason code and sub-reason code can be returned so that the client can
 * make use of this information.
 * <p>
 * A list of reason types are defined and the subreason types are context
 * sensitive, based on the reason given.
 * </p>
 * @preview
 * @threadsafe
 */
@SASScope("ALL")
@SubjectToChange
@Immutable
public class Reason implements LocalizableToStringInterface {
	//
	// Each reason code can have one or more sub-reason codes. The
	// subreason and reason combination gives more information for use by the
	// client to identify the problem. If a subReason is invalid or not
	// specified, the reason should be understood as a whole too.
	//
	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_NOT_PERSISTABLE = 1;

	/**
	 * Reason codes 1 to 11 form one number space. Sub-reason codes form a separate space, so the
	 * same int in the two spaces means different things. For example, 1 is REASON_NOT_PERSISTABLE
	 * and also SUBREASON_OBJECT_HAS_INVALID_ID.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_NOT_USABLE_IN_QUERY = 2;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_ROLE_ASSIGNMENT_NOT_VALID = 3;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_FILTER_ASSIGNMENT_NOT_VALID = 4;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_VALIDATE_RULE_FAILED = 5;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_PHYSICAL_QUERY_FAILED = 6;

	/**
	 * This reason code is used to indicate that a piece of metadata is not
	 * deletable because other metadata items have a reference (reference to
	 * delete object or a child of the delete object) to the object being
	 * deleted.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_METADATA_NOT_DELETABLE = 7;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_INVALID_MODELING = 8;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_NOT_READABLE = 9;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_JOIN_TRAP_DETECTED = 10;

	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_JOIN_MODEL_NOT_VALID = 11;

	/* Generic sub-reason codes. */

	/** No subreason specified. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NOT_SPECIFIED = 0;

	/** Object has an invalid id. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_HAS_INVALID_ID = 1;

	/** Object has invalid type of references to another context. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_HAS_INVALID_REFERENCES = 2;

	/** Identifier should be set. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ID_NOT_SET = 3;

	/** Object is incompletely defined. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED = 4;

	/** Object has a reference that is not resolved. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES = 5;

	/** Object is not contained in business model. */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL = 6;

	// REASON_ROLE_ASSIGNMENT_NOT_VALID
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED = 10;

	/** All Level Info Data Items must be of the same role */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_ROLE_RULE_1 = 11;

	/** Level role is valid only with a non-aggregating usage */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_ROLE_RULE_2 = 12;

	/** Measure role is valid only with an aggregating usage */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_ROLE_RULE_3 = 13;

	/** Measure role is required to be specified for an expression */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_ROLE_RULE_4 = 14;

	/** 'Value' role is not valid in the 'Axes' tab */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_ROLE_RULE_5 = 15;

	/** Expression for Property data item is not defined */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_EXPRESSION_NOT_SET = 16;

	/** 'Level' role is valid only with a simple Data Item Expression */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_ROLE_RULE_6 = 17;

	/**
	 * Sub-reason values have gaps (7 to 9, 18 and 19, 115 to 199). Reusing a value already in use
	 * makes the two codes impossible for clients to tell apart.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_OBJECT_TYPE = 20;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_IS_ORPHANED = 21;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_IS_UNRESOLVED = 22;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_RESULTSET_ID_CONFLICT = 23;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_MULTIPLE_DATAITEM_USE = 24;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE = 25;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY = 26;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_FORMAT = 27;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_FORMAT_MODIFIED_BUT_NOT_ALLOWED = 28;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE = 29;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS = 30;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_EXPRESSION_REFERENCES_EXPRESSION_WITH_INVALID_TYPE = 31;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION = 32;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_CONSTANT_EXPRESSION_HAS_NULL_VALUE = 33;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_CONSTANT_EXPRESSION_HAS_NO_EXPRESSION_TYPE_SET = 34;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_LEFT_EXPRESSION_LIST = 35;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_RIGHT_EXPRESSION_LIST = 36;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR = 37;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_SCHEMA_DEFINED_FOR_DATA_SOURCE = 38;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_CUBE_DEFINED_FOR_DATA_SOURCE = 39;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_SERVER_DEFINED_FOR_DATA_SOURCE = 40;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_TABLE_DEFINED_FOR_DATA_SOURCE = 41;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_FUNCTION_CALL_HAS_NULL_FUNCTION = 42;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_FUNCTION_CALL_HAS_NO_FUNCTION_SIGNATURE_FOR_ARGUMENTS_GIVEN = 43;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_LEFT_DATA_SOURCE_DEFINED_FOR_JOIN = 44;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_RIGHT_DATA_SOURCE_DEFINED_FOR_JOIN = 45;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_RELATIONSHIP_TYPE_NOT_SET = 46;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_CARDINALITY_NOT_SET = 47;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_TYPE_NOT_SET = 48;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_CONDITION_TYPE_NOT_SET = 49;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_TABLE_DATA_SOURCE_DEFINED_FOR_QUALIFIED_COLUMN = 50;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_COLUMN_DEFINED_FOR_COLUMN = 51;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_HIERARCHY_DEFINED_FOR_QUALIFIED_LEVEL = 52;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_LEVEL_DEFINED_FOR_QUALIFIED_LEVEL = 53;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_COMPARISON_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR = 54;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_IN_EXPRESSION_HAS_EMPTY_COMPARISON_LIST = 55;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_MEMBER_FILTER_EXPRESSION_HAS_EMPTY_MEMBER_NAME_LIST = 56;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_AGGREGATION_FUNCTION_MODIFIED_WITH_ILLEGAL_VALUE = 57;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_USAGE_MODIFIED_BUT_NOT_ALLOWED = 58;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SORT_DIRECTION_MODIFIED_BUT_NOT_ALLOWED = 59;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SORT_CRITERIA_MODIFIED_BUT_NOT_ALLOWED = 60;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_DATA_BASED_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 61;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_DATA_BASED_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 62;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_MEMBER_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST = 63;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_NULL_LEVEL_NAME = 64;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_NULL_NAVIGATION_NAME = 65;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_INVALID_FILTER_TYPE = 66;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_BUSINESS_MODEL_OBJECT_REFERENCES_UNUSABLE_OBJECTS = 67;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ATTRIBUTE_DESCRIPTOR_NOT_SET = 68;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SORT_BY_UNRELATED_MEASURE = 69;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_USAGE = 70;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_DATA_SOURCES_IN_QUERY = 71;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_NON_HIDDEN_RESULT_ITEMS_IN_QUERY = 72;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_CONSTANT_EXPRESSION_HAS_INVALID_VALUE = 73;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_BUSINESS_QUERY_DATA_BASED_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 74;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_BUSINESS_QUERY_DATA_BASED_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 75;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ACCESS_PATH_HAS_NO_SCHEMA_SPECIFIED = 76;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SCHEMA_TYPE = 77;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ACCESS_PATH_HAS_NO_SERVER_SPECIFIED = 78;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SERVER_TYPE = 79;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND = 80;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_FOLDER_NOT_EMPTY = 81;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SET_OPERATION_REQUIRES_TWO_SELECTIONS = 82;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SET_OPERATION_REQUIRES_SAME_NUMBER_OF_NONHIDDEN_ITEMS = 83;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SET_OPERATION_NONHIDDEN_ITEM_TYPES_MUST_MATCH = 84;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SET_OPERATION_ONLY_RELATIONAL_QUERIES_SUPPORTED = 85;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SET_OPERATION_FORMATS_DO_NOT_MATCH = 86;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ = 87;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_MULTI_VALUE_PROMPT_NOT_SUPPORTED = 88;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NUMERATOR_IS_NULL = 89;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NUMERATOR_IS_NOT_NUMERIC = 90;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DENOMINATOR_IS_NOT_CATEGORY = 91;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DENOMINATOR_IS_NULL = 92;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_PATH_INVALID = 93;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 94;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 95;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST = 96;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_PAGE_ROLE_IN_OLAP_IS_NOT_PERMITTED = 97;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_CALCULATED_TIME_MEASURE_NAME_IS_NULL = 98;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NULL = 99;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_FUNCTION_NAME_IS_NULL = 100;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_PERIOD_IS_NULL = 101;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_SEARCH_DIRECTION_IS_INVALID = 102;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_LEVEL_NAME_IS_NULL = 103;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_DATE_MEMBER_IS_NULL = 104;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES = 105;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_EXPRESSION_TYPE_IS_NOT_BOOLEAN = 106;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_JOIN_EXPRESSION_HAS_TOO_FEW_TABLES = 107;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_FILTERSETRULES_DEFINED_FOR_FILTERSET = 108;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_READ_ONLY_OBJECT = 109;

	/**
	 * This subreason is added when a label has been given with a length
	 * larger than is allowed by the meta data.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_LABEL_LENGTH = 110;

	/**
	 * This subreason is added when a expression is present to represent
	 * the result item but is not allowed for that given result item maybe
	 * because, for example, it is a prompt.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_RESULT_ITEM = 111;

	/**
	 * This subreason is added when a fraction of the total is used in a
	 * filter.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER = 112;

	/**
	 * This subreason is added when a prompt's definition is not set
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_PROMPT_DEFINITION_NOT_SET = 113;

	/**
	 * This subreason is added when a prompt definition validation error
	 * occurs
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_PROMPT_DEFINITION_VALIDATION_ERROR = 114;

	/**
	 * This subreason is added when an object has a cycle in its definition
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION = 200;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_STARTING_PERIOD_IS_NULL = 201;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NOT_A_MEASURE = 202;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_TIME_DIM_FOR_TIME_MEASURE = 203;

    /**
     * This subreason is added when Measure has not RolapMeasuremdescription.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_NO_ROLAP_MEASURE = 204;

    /**
     * This Usage setting is not allowed to be used with ROLAP Data Item.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_ROLAP_USAGE_NO_ALLOWED = 205;

    /**
     * This Summarization setting is not allowed to be used with ROLAP Data Item.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_ROLAP_COUNT_DISTINCT_NOT_ALLOWED = 206;

    /**
     * This Summarization setting is not allowed to be used with ROLAP Data Item.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_ROLAP_AGGREGATION_NOT_SUPPORTED = 206;
    /**
	 * This subreason is added when a non unique imid is found.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int REASON_NON_UNIQUE_IMID = 207;
	
	
	/**
     * This subreason is added when object is not persistably reachable BO Query
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_OBJECT_IS_NOT_PERSISTABLY_REACHABLE = 208;
    
    /**
	 * This subreason is added when a referenced query in a comparison expression 
	 * has a non relational output type
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_QUERY_HAS_NON_RELATIONAL_OUTPUT = 209;
	
	/**
	 * This subreason is added when a referenced query in a comparison expression 
	 * is not defined to return a single aggregated column of data
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_QUERY_NOT_DEFINED_TO_RETURN_SINGLE_AGGREGATED_COLUMN_OF_DATA = 210;
	
	/**
	 * This subreason is added when a subquery comparison expression contains no comparison type 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_TYPE_SET = 211;
	
	/**
	 * This subreason is added when a subquery comparison expression contains no comparison operator
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_OPERATOR_SET = 212;
	
	/**
	 * This subreason is added when a subquery comparison expression contains no query
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_QUERY_SET = 213;
	
	/**
	 * This subreason is added when a subquery has been used across a business query boundary
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_ILLEGAL_USAGE_OF_PRIVATE_QUERY = 214;
	
	/**
	 * This sub-reason and 216 are plain codes. Their meaning comes only from the constant names.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_NO_READ_PERMISSION = 215;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OBJECT_NOT_FOUND = 216;

	/**
	 * This subreason is added when multiple metadata objects exist with the
	 * same id.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_MULTIPLE_OBJECTS_EXIST = 217;
	
    /**
     * This subreason is added when the parent aggregate trap is detected.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_PARENT_AGGREGATE_TRAP_DETECTED = 218;
   
    /**
     * This subreason is added when the sibling aggregate trap is detected.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_SIBLING_AGGREGATE_TRAP_DETECTED = 219;
    
    /**
     * This subreason is added when a loop is detected
     * a base query. (ex: query1 referenced in query2 and query2 referenced in query1).
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_LOOP_DETECTED = 220;

    /**
     * This subreason is added when a Pattern-Match Spec (for like statement) has the MatchMany and MatchOne chars being the same.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_LIKE_CONDITION_SAME_MATCHMANY_AND_MATCHONE_CHAR = 221;

    /**
     * This subreason is added when a Pattern-Match Spec (for like statement) has the MatchMany and Escape chars being the same.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_LIKE_CONDITION_SAME_MATCHMANY_AND_ESCAPE_CHAR = 222;

    /**
     * This subreason is added when a Pattern-Match Spec (for like statement) has the MatchOne and Escape chars being the same.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_LIKE_CONDITION_SAME_MATCHONE_AND_ESCAPE_CHAR = 223;

    /**
     * This subreason is added when a Pattern-Match Spec (for like statement) has the MatchOne, MatchMany and Escape chars being the same.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_LIKE_CONDITION_SAME_MATCHONE_MATCHMANY_AND_ESCAPE_CHAR = 224;
    
	/**
	 * This subreason is added when an invalid prompt
	 * is found in either the filter or prompt set. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_PROMPT = 225;
	
	/**
	 * This subreason is added when an Expression contains an invalid Expression type for
	 * the operation. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_EXPRESSION_TYPE = 226;
	
	/**
	 * This subreason is added when not able get the starting level
	 * in a measure expression query.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_UNABLE_TO_GET_STARTING_LEVEL = 227;
	
	/**
	 * This subreason is added when at least one starting level is invalid
	 * in a measure expression query.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_STARTING_LEVEL = 228;
	
	/**
	 * This subreason is added when the result set id of some RSI in the given query
	 * is invalid, i.e. there is no other RSI having that result set ID.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_INVALID_RESULTSETID = 229;

	/**
	 * Denotes the main sub-reason why a physical server and its dependents
	 * can't be loaded.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SERVER_IN_PATH_NOT_FOUND = 230;

	/**
	 * This constant and the MAJOR and MINOR version constants below are separate codes with
	 * different values, so a client must test all of them to detect a version increase on save.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_VERSION = 231;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_OLAP_DDL_FILTER_RULE = 232;

	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_FILTERTUPLE_HAS_NONAME = 233;

    /**
     * Saving the Business Query would result in the Business Query's major
     * version being increased.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MAJOR_VERSION = 234;

    /**
     * Saving the Business Query would result in the Business Query's minor
     * version being increased.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MINOR_VERSION = 235;

    /**
     * An IMLE Data Source has no kept columns.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_NO_KEPT_COLUMNS_IN_IMLE_DATA_SOURCE = 236;

	/**
	 * This subreason is added when a kept column of an IMLE Data Source
	 * is unresolved.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_KEPT_COLUMN_IS_UNRESOLVED = 237;

    /**
     * An OLAP Query contains a DataItem with more categories than are
     * supported.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_ROLAP_GT_31CATEGORIES_NOT_SUPPORTED = 238;	
    
	/**
     * A Relational Query contains a DataItem with more categories than are
     * supported.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_RELATIONAL_GT_31CATEGORIES_NOT_SUPPORTED = 239;

	/**
	 * Query containing non-dataitem measures that have the same label
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_SAME_LABEL_FOR_MEASURES = 240;
	
	/**
	 * Datatem is not in axis for tuple selection filter
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_DATAITEM_NOT_IN_AXIS_FOR_TUPLE_FILTER = 241;
	
	/**
	 * An expression is not supported in the join model chosen.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final int SUBREASON_EXPRESSION_NOT_SUPPORTED_IN_THIS_JOIN_MODEL = 245;
    
    /**
     * If the join model chosen by the user does not support more than one measure table
     * in the query, this reason code is applied to a business query that contains more
     * than one measure table.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY = 244;

    /**
     * If the join model chosen by the user does not support outer joins in the query, this reason code 
     * is applied to a business query that contains at least one outer join.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL = 246;
    
    /**
     * If the join model chosen by the user does not support within calculations, then we may
     * use this reason code when we encounter this case. 
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED = 247;

    /**
     * These two values, 242 and 243, are declared after 244 to 247. Declaration order does not
     * follow the numbers, so check the whole class before picking a new value.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_GROUP_FORMATTING_MODIFIED_BUT_NOT_ALLOWED = 242;

    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_SORT_FORMATTING_MODIFIED_BUT_NOT_ALLOWED = 243;
    
    /**
     * A measure DataItem can only be in one group.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_GROUPED_MEASURES_CANNOT_BE_IN_MULTIPLE_GROUPS = 248;

    /**
     * A report should not contain a group that is nested.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_GROUPED_MEASURES_CANNOT_BE_NESTED = 249;

    /**
     * A report should not contain any dataitems other than measures within a group.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final int SUBREASON_GROUPED_MEASURES_CAN_ONLY_HAVE_MEASURES = 250;


    /**
     * The fields are final. The class counts as immutable only as far as object and
     * causeDescription are not changed by the code that supplied them, since they are stored by
     * reference.
     */
    private final Object object;
	/**
	 * The two codes are not checked against the constants. Any int is accepted and reported
	 * unchanged.
	 */
	private final int reasonCode;
	private final int subReasonCode;

	/**
	 * This is declared as Object because it holds whichever cause form the constructor received: a
	 * String, an Exception, or a MessageFormatter. getReasonString branches on its runtime type.
	 */
	private final Object causeDescription;

	/**
	 * Constructor for all provided data.
	 * @param obj reason is for
	 * @param reason code of reason
	 * @param subReason more detailed reason code
	 * @param reasonText text explaining the reason
	 */
	@SASScope
	public Reason(final Object obj, final int reason, final int subReason, final String reasonText) {
		// Each constructor sets all four final fields, which keeps every instance fully
		// initialised.
		super();
		object = obj;
		reasonCode = reason;
		subReasonCode = subReason;
		// The text is stored as a plain String. Because String matches none of the typed branches
		// in getReasonString, the text comes back unchanged through the toString() fallback, with
		// no localization.
		causeDescription = reasonText;
	}

    /**
     * @param obj             -- object that is generating the reason
     * @param reason          -- category of reason
     * @param subReason       -- detail reason
     * @param msgKey          -- the message key in the resources bundle
     * @param msgArgs         -- arguments in the message
     */
    @SASScope("ALL")
	@SubjectToChange
    public Reason(final Object obj, final int reason, final int subReason, final String msgKey, final Object[] msgArgs) {
        // The module's default resource bundle is supplied here. The private overload takes the
        // bundle explicitly.
        this(obj, reason, subReason, msgKey, msgArgs, IQMetadataResourceBundle.defaultBundle);
    }

    /**
     * This is the only constructor that takes a bundle. It is private, so outside callers are
     * always bound to the default bundle.
     */
    private Reason(final Object obj, final int reason, final int subReason, final String msgKey, final Object[] msgArgs,
    	final RBBase rbb) {
    	super();
    	object = obj;
    	reasonCode = reason;
    	subReasonCode = subReason;
    	// The message is not resolved here. The key and arguments are kept in a formatter and
    	// looked up for each locale in getReasonString, so a missing key shows up only then, and
    	// is caught there.
    	causeDescription = new RBMessageFormatter(rbb, msgKey, msgArgs);
    }
    
	/**
	 * Constructor with an exception as the cause of the reason.
	 *
	 * @param obj         - object that is generating the reason
	 * @param reason      - category of reason
	 * @param subReason   - detail reason
	 * @param e           - the exception describing the cause
	 */
	@SASScope("ALL")
	@SubjectToChange
	public Reason(final Object obj, final int reason, final int subReason, final Exception e) {
		super();
		// The exception is kept as the cause, and its message is resolved only when
		// getReasonString is called. A null exception leads to the "null/reason/subreason" form.
		object = obj;
		// Reason-code.
		reasonCode = reason;
		// Sub-reason code.
		subReasonCode = subReason;
		// Exception as the cause.
		causeDescription = e;
	}

	/**
	 * Constructor with a message formatter describing the cause.
	 *
	 * @param obj           -- object that is generating the reason
	 * @param reason        -- category of reason
	 * @param subReason     -- detail reason
	 * @param messageFormatter -- the message formatter
	 */
	@SASScope
	public Reason(final Object obj, final int reason, final int subReason, final MessageFormatter messageFormatter) {
		super();
		// The formatter is stored as is and asked for a message per locale. A null formatter gives
		// the "null/reason/subreason" form.
		object = obj;
		reasonCode = reason;
		subReasonCode = subReason;
		causeDescription = messageFormatter;
	}

	/**
	 * Method to get the reason code for this Reason object.
	 *
	 * @preview
	 * @return int reason code
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getReason() {
		// This returns the value exactly as given to the constructor.
		return reasonCode;
	}


	/**
	 * Method to get the sub-reason code for this Reason object.
	 *
	 *
	 * @preview
	 * @return int sub-reason code
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getSubReason() {
		// 0 (SUBREASON_NOT_SPECIFIED) means no detail was given, and the reason code should then
		// be read on its own.
		return subReasonCode;
	}

	/**
	 * Method to get the reason String for this Reason object, using the
	 * default Locale.
	 *
	 * @preview
	 * @return summary String describing the reason this object was invalid.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getReasonString() {
		// The default locale is read on each call rather than at construction, so the same Reason
		// can render differently if the default changes.
		Locale loc = Locale.getDefault();
		return getReasonString(loc);
	}


	/**
     * Returns the object for which this reason was constructed.
     */
	@SASScope("ALL")
	@SubjectToChange
    public Object getObject() {
        // This may be null, and it may be any type. Use getNamedObject for the typed view.
        return object;
    }

	/**
     * Convenience method to get the NamedObjectInterface for which this
     * reason was constructed.
     */
	@SASScope("ALL")
	@SubjectToChange
    public NamedObjectInterface getNamedObject() {
    	// This returns null when the object is absent or does not implement NamedObjectInterface.
    	// Callers must check for null before use.
    	NamedObjectInterface result = null;
        if (object instanceof NamedObjectInterface) {
            result = (NamedObjectInterface) object;
        }
        return result;
    }

	/**
	 * Method to get the reason String for this Reason object.
	 * <p>
	 * If the cause description yields no message, its toString() is used;
	 * if there is no cause description, "null/reason/subreason" is returned.
	 * 
	 * @param loc locale for the returned string
	 * @return string describing the reason this object was invalid with respect
     *         to the specified locale.
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getReasonString(final Locale loc) {

		String result = null;
        // The type of causeDescription decides how the message is built, and the order of the
        // checks matters: MessageFormatter comes first, then the exception types, then
        // LocalizableString and LocalizableToStringInterface, and plain Exception last.
        // IQueryServicesException and LocalizableException have to be tested before the generic
        // Exception branch, otherwise they would lose their locale-aware getMessage(loc) and fall
        // back to getLocalizedMessage(), which ignores the requested locale.
        if (causeDescription instanceof MessageFormatter) {
        	// Only a missing resource is caught here. Any other runtime failure inside the
        	// formatter reaches the caller.
        	try {
        		result = ((MessageFormatter) causeDescription).getMessage(loc);
        	} catch(MissingResourceException mre) {
        		// A missing bundle entry falls back to the message info and codes.
        		result = ((MessageFormatter)causeDescription).getMessageInfo() + "/" + reasonCode + "/" + subReasonCode;
        	}
		}
        else if (causeDescription instanceof IQueryServicesException) {
			// This branch and the LocalizableException branch come before the generic Exception
			// branch so that the requested locale is honoured.
			result = ((IQueryServicesException) causeDescription).getMessage(loc);
		}
        else if (causeDescription instanceof LocalizableException) {
			result = ((LocalizableException) causeDescription).getMessage(loc);
		}
        else if (causeDescription instanceof LocalizableString) {
			// A LocalizableString cause is rendered with getText(loc). A null result falls through
			// to toString().
			result = ((LocalizableString) causeDescription).getText(loc);
        } else if (causeDescription instanceof LocalizableToStringInterface) {
			// This covers any other locale-aware cause, including another Reason, which lets
			// Reasons be nested.
			result = ((LocalizableToStringInterface) causeDescription).toString(loc);
		/*
         * The generic Exception is handled. In this case, a locale based
         * message is obtained.
         */
		} else if (causeDescription instanceof Exception)
			result = ((Exception) causeDescription).getLocalizedMessage();



		// Any branch can leave result null: an exception with no message, a formatter that returns
		// null, or a cause of an unlisted type such as the plain String from the first
		// constructor. In that case toString() of the cause is used, so the String constructor's
		// text comes back unchanged for every locale.
		if (result == null && causeDescription != null) {
			result = causeDescription.toString();
		}
		// This is reached only when there is no cause description at all, or when the cause's own
		// toString() returned null. The caller still gets a non-null string that identifies the
		// codes. For example, reason 2 with sub-reason 58 gives "null/2/58".
		if (result == null) {
			result = "null/" + reasonCode + "/" + subReasonCode;
		}
  		// The result is never null.
  		return result;
	}


	/**
     * Returns the reason String using the default Locale.
     * @return the Reason in a human-readable String form.
     */
	@SASScope
	@Override
	public String toString() {
		// This delegates to the default-locale reason string, so it never returns null.
		return getReasonString();
	}


	/**
	 * Returns a human-readable representation of this object, based on
	 * the Locale specified.
	 * @param  loc The Locale to use; the default Locale is used if null.
	 * @return Some human-readable description of this object.
	 */
	@SASScope
	public String toString(final Locale loc) {
		// A null locale falls back to toString(), which uses the JVM default locale at the time of
		// the call.
		return loc == null ? toString() : getReasonString(loc);
	}


	/**
	 * Convience method for creating a MessageFormatter based on an Object and
	 * a set of reasons.
	 * This is implemented as an ArrayMessageFormatter whose arguments are
	 * the given List. Both list styles are fixed at 2.
	 *
     * @param message A leading message, preceding the list of the Reasons. The
     * object is acceptable as an argument of {@link java.text.MessageFormat#format format()}. The message
     * can be the summary of the reasons returned by this method.
     * @param reasons The list of reasons.
     * @param messageIsHeader If this is <code>true</code> the result message section is prepended to the list
     * of reasons. Otherwise, it is appended.
     * @return A localizable String.
     */
	@SASScope
	public static MessageFormatter getMessageFormatter(final Object message, final List<Reason> reasons, final boolean messageIsHeader) {
		// Both the message-to-list style and the list style are fixed at 2. Use the five-argument
		// overload to choose different ArrayMessageFormatter styles.
		return getMessageFormatter(message, 2, reasons, 2, messageIsHeader);
	}

	 /**
     * Convience method for creating a MessageFormatter based on an Object and
     * a set of reasons.
     * This is implemented as an ArrayMessageFormatter whose arguments are
     * the given List.
     *
     * @param message A leading message, preceding the list of the Reasons. The
     * object is acceptable as an argument of {@link java.text.MessageFormat#format format()}. The message
     * can be the summary of the reasons returned by this method.
     * @param messageToListStyle The {@link com.ralnoro.iquery.util.impl.ArrayMessageFormatter ArrayMessageFormatter} format style
     * for combining the message and the list of reasons.
     * @param reasons The list of reasons.
     * @param reasonsListstyle The {@link com.ralnoro.iquery.util.impl.ArrayMessageFormatter ArrayMessageFormatter} format style
     * for the list of reasons.
     * @param messageIsHeader If this is <code>true</code> the result message section is prepended to the list
     * of reasons. Otherwise, it is appended.
     * @return A localizable String.
	 */
	@SASScope
	public static MessageFormatter getMessageFormatter(final Object message, final int messageToListStyle, final List<Reason> reasons, final int reasonsListstyle, final boolean messageIsHeader) {
		// The reasons are copied into an array at this point, so later changes to the list do not
		// show up in the formatter. A null list throws NullPointerException. An empty list still
		// produces a formatter, just with no items. Each Reason is formatted through its own
		// LocalizableToStringInterface when the message is rendered.
		MessageFormatter plist = new ArrayMessageFormatter(reasonsListstyle, reasons.toArray());
		// A null message means only the list formatter is returned, and messageToListStyle and
		// messageIsHeader are both ignored.
		if (message != null) {
			Object[] allArgs = null;
			// The argument order decides whether the message appears before or after the list.
			// messageToListStyle then controls how the two parts are joined.
			if (messageIsHeader)
				allArgs = new Object[] {message, plist};
			else
				allArgs = new Object[] {plist, message};
			plist = new ArrayMessageFormatter(messageToListStyle, allArgs);
		}
		return plist;
	}
}
