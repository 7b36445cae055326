/*
 * Builds localized, readable descriptions of the filters on a data selection, with one public path
 * for OLAP selections and one for relational ones. Filter items, the steps on result data items,
 * and row or column steps are dispatched by runtime type to text helpers. Those helpers fill
 * message patterns fetched by key through IQUtilResourceBundle. OLAP member names become labels
 * through the given MetadataInterface, with an MDX fallback for first and last members, while
 * relational expressions are rendered recursively. List results place the localized AND label
 * between non-empty entries, then swap the span placeholder tokens for markup.
 */
package com.ralnoro.iquery.util.impl;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.dataselectors.filterandrank.RankOrderEnum;
import com.ralnoro.dataselectors.filterandrank.RankTypeEnum;
import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterValueFormatter;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.metadata.Hierarchy;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

/**
 * Utility to get description of the different filters (OLAP and relational) being applied to the business query.
 * All of the filters are returned as text strings.
 */
@SubjectToChange
@SASScope("ALL")
public class AppliedFilter {

	/**
	 * Most message keys below are built as PROP_PREFIX + name + PROP_POSTFIX, so ROWS becomes
	 * "AppliedFiltersUtil.rows.fmt.txt"; the time-level, boolean and parallel-period keys are
	 * plain strings without this wrapping.
	 */
	private final static String PROP_PREFIX = "AppliedFiltersUtil.";
	private final static String PROP_POSTFIX = ".fmt.txt";


	/**
	 * Property key for "measures" text in slicer.
	 */
	public final static String OLAP_MEASURES = PROP_PREFIX + "measures" + PROP_POSTFIX;

	/**
	 * Property key for "periods" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_PERIODS	= "OLAPTimeFilterUtil.periods.txt";
	/**
	 * Property key for "period" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_PERIOD = "OLAPTimeFilterUtil.period.txt";
	/**
	 * Property key for "years" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_YEARS = "OLAPTimeFilterUtil.years.txt";
	/**
	 * Property key for "year" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_YEAR = "OLAPTimeFilterUtil.year.txt";
	/**
	 * Property key for "weeks" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_WEEKS = "OLAPTimeFilterUtil.weeks.txt";
	/**
	 * Property key for "week" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_WEEK = "OLAPTimeFilterUtil.week.txt";
	/**
	 * Property key for "seconds" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_SECONDS = "OLAPTimeFilterUtil.seconds.txt";
	/**
	 * Property key for "second" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_SECOND = "OLAPTimeFilterUtil.second.txt";
	/**
	 * Property key for "quarters" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_QTRS = "OLAPTimeFilterUtil.quarters.txt";
	/**
	 * Property key for "quarter" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_QTR = "OLAPTimeFilterUtil.quarter.txt";
	/**
	 * Property key for "months" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_MONTHS = "OLAPTimeFilterUtil.months.txt";
	/**
	 * Property key for "month" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_MONTH = "OLAPTimeFilterUtil.month.txt";
	/**
	 * Property key for "minutes" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_MINUTES = "OLAPTimeFilterUtil.minutes.txt";
	/**
	 * Property key for "minute" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_MINUTE = "OLAPTimeFilterUtil.minute.txt";
	/**
	 * Property key for "hours" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_HOURS = "OLAPTimeFilterUtil.hours.txt";
	/**
	 * Property key for "hour" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_HOUR = "OLAPTimeFilterUtil.hour.txt";
	/**
	 * Property key for "halfYears" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_HALF_YEARS = "OLAPTimeFilterUtil.halfYears.txt";
	/**
	 * Property key for "halfYear" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_HALF_YEAR = "OLAPTimeFilterUtil.halfYear.txt";
	/**
	 * Property key for "days" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_DAYS = "OLAPTimeFilterUtil.days.txt";
	/**
	 * Property key for "day" label of relative time filter
	 */
	public final static String OLAP_TIME_FILTER_DAY = "OLAPTimeFilterUtil.day.txt";

	/**
	 * Property key for "columns" in report summary for business query and step filters applied on columns
	 */
	public final static String COLUMNS =  PROP_PREFIX + "columns" + PROP_POSTFIX;
	/**
	 * Property key for "rows" in report summary for business query and step filters applied on rows
	 */
	public final static String ROWS = PROP_PREFIX + "rows" + PROP_POSTFIX;
	
	/**
	 * Base name for boolean 'OR' string (as in '1=1 OR 2=2')
	 */
	public final static String UTIL_BOOLEAN_OR =  "Util.Boolean.OR.Label.txt";
	/**
	 * Base name for boolean 'AND' string (as in '1=1 AND 2=2')
	 */
	public final static String UTIL_BOOLEAN_AND =  "Util.Boolean.AND.Label.txt";

	/* RELATIONAL FILTERS */
	
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn Contains mycolumn
	 */
	public final static String CONTAINS =  PROP_PREFIX + "CONTAINS" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn Not (mycolumn Contains mycolumn)
	 */
	public final static String DOES_NOT_CONTAIN =  PROP_PREFIX + "DOES_NOT_CONTAIN" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn Like mycolumn
	 */
	public final static String LIKE =  PROP_PREFIX + "LIKE" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn Not (mycolumn Like mycolumn)
	 */
	public final static String NOT_LIKE =  PROP_PREFIX + "NOT_LIKE" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn in (mycolumn, mycolumn)
	 */
	public final static String IS_IN_LIST_OR_EQUAL_TO =  PROP_PREFIX + "IS_IN_LIST_OR_EQUAL_TO" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn not in (mycolumn, mycolumn)
	 */
	public final static String IS_NOT_IN_LIST_OR_EQUAL_TO =  PROP_PREFIX + "IS_NOT_IN_LIST_OR_EQUAL_TO" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn is NULL
	 */
	public final static String IS_NULL =  PROP_PREFIX + "IS_NULL" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for operator:
	 * mycolumn is not NULL
	 */
	public final static String IS_NOT_NULL =  PROP_PREFIX + "IS_NOT_NULL" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for MultipleConditionalExpression:
	 * (mycolumn)
	 */
	public final static String GROUP =  PROP_PREFIX + "GROUP" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for MultipleConditionalExpression:
	 * not (mycolumn)
	 */
	public final static String NOT_GROUP =  PROP_PREFIX + "NOT_GROUP" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for CompoundConditionalExpression:
	 * (mycolumn) AND (mycolumn)
	 */
	public final static String COMPOUND =  PROP_PREFIX + "COMPOUND" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for CompoundConditionalExpression:
	 * not (mycolumn) AND (mycolumn)
	 */
	public final static String NOT_COMPOUND =  PROP_PREFIX + "NOT_COMPOUND" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for CompoundConditionalExpression (applied to
	 * items in a ConditionalExpression list):
	 * (mycolumn) AND (mycolumn)
	 */
	public final static String COMPOUND_JOIN =  PROP_PREFIX + "COMPOUND_JOIN" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for lists of values that have been enclosed in parentheses:
	 * (1, 2, 3) 
	 */
	public final static String LIST_OF_VALUES =  PROP_PREFIX + "LIST_OF_VALUES" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for lists of values that have been separated by commas and spaces:
	 * 1, 2, 3 
	 */
	public final static String LIST_OF_VALUES_SEPARATOR =  PROP_PREFIX + "LIST_OF_VALUES_SEPARATOR" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) for lists of values that have been separated by AND :
	 * (1=1) AND (2=2)
	 */
	public final static String LIST_OF_VALUES_JOIN =  PROP_PREFIX + "LIST_OF_VALUES_JOIN" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) when a character data item is being filtered:
	 * Last Name EQ ‘Smith’
	 */
	public final static String CHARACTER_DI =  PROP_PREFIX + "CHARACTER_DI" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) when a aggregate data item is being filtered:
	 * COUNT(FINANCIAL.SALES.QUANTITY)
	 */
	public final static String AGGREGATE_DI =  PROP_PREFIX + "AGGREGATE_DI" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) when a aggregate data item is being filtered:
	 * Not (MAXIMUM(FINANCIAL.SALES.QUANTITY)
	 */
	public final static String AGGREGATE_DI_MISSING_FUNCTION =  PROP_PREFIX + "AGGREGATE_DI_MISSING_FUNCTION" + PROP_POSTFIX;
	/**
	 * Base name for filter text (relational filters) when any other dataitem is being filtered:
	 * Not ((Sales/Costs) EQ 1)
	 */
	public final static String DETAIL_DI =  PROP_PREFIX + "DETAIL_DI" + PROP_POSTFIX;

	// For FINANCIAL.SALES (ranking):
	public final static String RANK_SUM = PROP_PREFIX + "RANK_SUM" + PROP_POSTFIX;
	/**
	 * Rank type labels, together with RANK_SUM, are looked up with getStringResource and passed as
	 * the third argument of the rank message patterns; the data item rank helpers pick them from
	 * integer codes 0, 1 and 2, the business query rank helpers from the strings "Count",
	 * "Percent" and "Sum".
	 */
	public final static String RANK_PERCENT = PROP_PREFIX + "RANK_PERCENT" + PROP_POSTFIX;
	public final static String RANK_COUNT = PROP_PREFIX + "RANK_COUNT" + PROP_POSTFIX;
	/**
	 * Rank order labels, resolved to text and passed as the first message argument; data item rank
	 * filters choose RANK_TOP only for order code 0, business query rank filters only for the
	 * exact string "Top".
	 */
	public final static String RANK_TOP = PROP_PREFIX + "RANK_TOP" + PROP_POSTFIX;
	public final static String RANK_BOTTOM = PROP_PREFIX + "RANK_BOTTOM" + PROP_POSTFIX;


	/**
	 * Three-argument rank patterns (order, value, type) used by the BusinessQueryRankFilter
	 * overload of getRankStepText when its qualifiers produce only blank text; RANK_WITH_TIES and
	 * RANK_WITHOUT_TIES take a fourth argument for the qualifier text.
	 */
	public final static String OLAP_RANK_WITH_TIES = PROP_PREFIX + "OLAP_RANK_WITH_TIES" + PROP_POSTFIX;
	public final static String OLAP_RANK_WITHOUT_TIES = PROP_PREFIX + "OLAP_RANK_WITHOUT_TIES" + PROP_POSTFIX;

	
	/* Escape character in 'Like' operator:
	 * Last Name Like matching pattern:”Bake#_” escape:”#”
	 */
	public final static String ESCAPE =  PROP_PREFIX + "ESCAPE" + PROP_POSTFIX;
	/*
	 * Between operator:
	 * FINANCIAL.PRODUCT_STORAGE.STORED_QTY LE 2”1”  AND FINANCIAL.PRODUCT_STORAGE.STORED_QTY GT 1
	 */
	public final static String IS_BETWEEN =  PROP_PREFIX + "IS_BETWEEN" + PROP_POSTFIX;
	/*
	 * Not (Between operator):
	 * Not (FINANCIAL.PRODUCT_STORAGE.STORED_QTY LE 2”1”  AND FINANCIAL.PRODUCT_STORAGE.STORED_QTY GT 1)
	 */
	public final static String IS_NOT_BETWEEN =  PROP_PREFIX + "IS_NOT_BETWEEN" + PROP_POSTFIX;
	/*
	 * Data Based FE Between operator:
	 * YEAR Between Min(TD_DATE.YEAR) And Max(TD_DATE.YEAR)
	 */
	public final static String DBFE_BETWEEN =  PROP_PREFIX + "DBFE_BETWEEN" + PROP_POSTFIX;
	/*
	 * DBFE Not (Between operator):
	 * YEAR Not (Between Min(TD_DATE.YEAR) And Max(TD_DATE.YEAR))
	 */
	public final static String DBFE_NOT_BETWEEN =  PROP_PREFIX + "DBFE_NOT_BETWEEN" + PROP_POSTFIX;


	/*
	 * Expression EQ value	
	 *  (Sales/Costs) EQ 1        
	 */
	public final static String IS_EQUAL =  PROP_PREFIX + "IS_EQUAL" + PROP_POSTFIX;
	/*
	 * Expression GT value
	 *  (Sales/Costs) GT 3       
	 */
	public final static String IS_GREATER_THAN =  PROP_PREFIX + "IS_GREATER_THAN" + PROP_POSTFIX;

	/*
	 * Expression GE value	
	 * (Sales/Costs) GE 3
	 */
	public final static String IS_GREATER_THAN_OR_EQUAL =  PROP_PREFIX + "IS_GREATER_THAN_OR_EQUAL" + PROP_POSTFIX;
	/*
	 * Expression LT value	
	 * (Sales/Costs) LT 3
	 */
	public final static String IS_LESS_THAN =  PROP_PREFIX + "IS_LESS_THAN" + PROP_POSTFIX;
	/*
	 * Expression LE value	
	 * (Sales/Costs) LE 3
	 */
	public final static String IS_LESS_THAN_OR_EQUAL =  PROP_PREFIX + "IS_LESS_THAN_OR_EQUAL" + PROP_POSTFIX;

	/*
	 * Expression NE value 	 
	 * (Sales/Costs) NE 3
	 */
	public final static String IS_NOT_EQUAL =  PROP_PREFIX + "IS_NOT_EQUAL" + PROP_POSTFIX;


	/* With Ties */
	public final static String RANK_WITH_TIES = PROP_PREFIX + "RANK_WITH_TIES" + PROP_POSTFIX;
	/* Without Ties */
	public final static String RANK_WITHOUT_TIES = PROP_PREFIX + "RANK_WITHOUT_TIES" + PROP_POSTFIX;

	/**
	 * Fallback comparison pattern taking three arguments (left text, the operator's toString(),
	 * right text), used wherever getFormatForOperator returns an empty key for an operator outside
	 * its six cases.
	 */
	public final static String TEXT_FORMAT = PROP_PREFIX + "TEXT_FORMAT" + PROP_POSTFIX;
	//	ROW_FILTER_FOR_ROWS= <filterText>
	//	COLUMN_FILTER_FOR_COLUMNS= <filterText>
	public final static String ROW_COLUMN_FILTER = PROP_PREFIX + "ROW_COLUMN_FILTER" + PROP_POSTFIX;
	//	STEP_FILTER_FOR_DATA_ITEM= <filterText>
	public final static String STEP_FILTER = PROP_PREFIX + "STEP_FILTER" + PROP_POSTFIX;

	/**
	 * Pattern filled by getOLAPTimeFilterNPeriodsText with the period count, the singular or
	 * plural level label and the member label when the search direction is anything other than
	 * "BACKWARD".
	 */
	public final static String TIME_FIRST_PERIODS_FILTER = PROP_PREFIX + "TIME_FIRST_PERIODS_FILTER" + PROP_POSTFIX;
	//	FIRST_n_PERIODS_RELATIVE_FILTER= <n>, <period>, <startDate>
	public final static String TIME_FIRST_PERIODS_RELATIVE_FILTER = PROP_PREFIX + "TIME_FIRST_PERIODS_RELATIVE_FILTER" + PROP_POSTFIX;
	//	LAST_n_PERIODS_FILTER= <n>, <period>, <endDate>
	public final static String TIME_LAST_PERIODS_FILTER = PROP_PREFIX + "TIME_LAST_PERIODS_FILTER" + PROP_POSTFIX;
	//	LAST_n_PERIODS_RELATIVE_FILTER= <n>, <period>, <endDate>
	public final static String TIME_LAST_PERIODS_RELATIVE_FILTER = PROP_PREFIX + "TIME_LAST_PERIODS_RELATIVE_FILTER" + PROP_POSTFIX;
	//	ABSOLUTE_TO_ABSOLUTE_TIMERANGE_FILTER= <period>, <startDate>, <endDate>
	public final static String TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER = PROP_PREFIX + "TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER" + PROP_POSTFIX;
	//	ABSOLUTE_TO_RELATIVE_TIMERANGE_FILTER= <period>, <startDate>, <endDate>
	public final static String TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER = PROP_PREFIX + "TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER" + PROP_POSTFIX;
	//	RELATIVE_TO_ABSOLUTE_TIMERANGE_FILTER= <period>, <startDate>, <endDate>
	public final static String TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER = PROP_PREFIX + "TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER" + PROP_POSTFIX;
	//	RELATIVE_TO_RELATIVE_TIMERANGE_FILTER= <period>, <startDate>, <endDate>
	public final static String TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER = PROP_PREFIX + "TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER" + PROP_POSTFIX;

	// Used for member and data based filter
	//	EQUAL_TO= <value>
	public final static String OLAP_EQUAL_TO = PROP_PREFIX + "OLAP_EQUAL_TO" + PROP_POSTFIX;
	//	IS_NOT_EQUAL_TO= <value>
	public final static String OLAP_IS_NOT_EQUAL_TO = PROP_PREFIX + "OLAP_IS_NOT_EQUAL_TO" + PROP_POSTFIX;

	// Keys for Time Parallel Periods filters
	public final static String TIME_PARALLEL_PERIODS_ABSOLUTE_TO_ABSOLUTE_FILTER = "Time_Parallel_Periods_Asolute_To_Absolute_Filter";
	/**
	 * These parallel-period keys, like the first one above, are plain strings and are not wrapped
	 * with PROP_PREFIX and PROP_POSTFIX.
	 */
	public final static String TIME_PARALLEL_PERIODS_ABSOLUTE_TO_RELATIVE_FILTER = "Time_Parallel_Periods_Asolute_To_Relative_Filter";
	public final static String TIME_PARALLEL_PERIODS_RELATIVE_TO_ABSOLUTE_FILTER = "Time_Parallel_Periods_Relative_To_Absolute_Filter";
	public final static String TIME_PARALLEL_PERIODS_RELATIVE_TO_RELATIVE_FILTER = "Time_Parallel_Periods_Relative_To_Relative_Filter";


	// used to mark up spans: use special string here so doesn't conflict with '<'
	private final static String START_SPAN_BEGIN = "XAF_#$%$#"; // <span 
	private final static String START_SPAN_END = "XAF_!!789"; // >
	private final static String NBSPACE = "XAF_%@$x$*"; // &#160;
	private final static String END_SPAN = "XAF_$$**"; // </span>

	/**
	 * Shared singleton used by getReadableText and getReadableTextForMembers to turn
	 * StringExpression and other expressions into display text.
	 */
	private static StringExpressionUtil expressionUtil = StringExpressionUtil.getInstance();
	/**
	 * Empty text is the "nothing to show" result throughout; the list builders drop any entry
	 * whose length is zero.
	 */
	private	static final String EMPTY_STRING = "";

	/**
	 * Errors caught in this class are logged here at error level, after which the method carries
	 * on with its default, usually empty, result.
	 */
	@SASScope
	private final static Logger _logger = Logger.getLogger("AppliedOLAPFilter.class");

	// Given filterText and labelText, return a string formatted appropriately
	private static String addLabelTextToFilterText(final String filterText,
			String labelText, final String labelSepStr, final Locale locale) {
		// Returns empty text when filterText is null, and the callers' length checks then drop
		// that entry. Otherwise it fills the STEP_FILTER pattern with {label, filterText}.
		String completeText = EMPTY_STRING;

		if (filterText != null) {
			// The separator is appended only to a non-empty label and only when a separator is
			// given. With label "Product" and separator ", " the first argument becomes "Product,
			// ", while an empty label is passed on unchanged.
			if ((null != labelText) && (labelText.length() > 0)
					&& (null != labelSepStr)) {
				labelText = labelText + labelSepStr;
			}
			final Object[] msgArgs = new Object[] { labelText, filterText };
			completeText = getMessageString(STEP_FILTER, msgArgs, locale);
		}
		return completeText;
	}

	// Strings should not contain "<span " etc, but placeholders. These are
	// replaced here with the actual markup, for a single string or for each
	// string of a list.
	private static Object encodeFilterText(final Object toEncode) {
		// A String is decoded directly. For a List, a new list in the same order is built:
		// non-empty String elements are decoded, and every other element (empty strings,
		// non-strings) is copied as is. Any other object is returned unchanged.
		if (toEncode instanceof String) {
			return encodeSpecialCharacters((String) toEncode);
		} else if (toEncode instanceof List) {
			final List listToEncode = (List) toEncode;
			final List encodedList = new ArrayList(listToEncode.size());
			final int size = listToEncode.size();
			for (int i = 0; i < size; i++) {
				final Object obj = listToEncode.get(i);
				if ((obj instanceof String) && (((String) obj).length() > 0)) {
					encodedList.add(encodeSpecialCharacters((String) obj));
				} else {
					encodedList.add(obj);
				}
			}
			return encodedList;
		}
		return toEncode;
	}

	private static String encodeSpecialCharacters(String string) {

		// Null and empty strings are returned unchanged, which also keeps the length - 1 bound
		// below from becoming -1.
		if ((null == string) || (string.length() == 0)) {
			return string;
		}

		// The length is taken once from the incoming string, and the same 0 to length - 1 range is
		// passed to all four Strings.replace calls. Each call replaces one placeholder token with
		// its markup: span opening, tag close, span close and the non-breaking space entity.
		final int length = string.length();
		string = Strings.replace(string, 0, length - 1, START_SPAN_BEGIN, "<span ");
		string = Strings.replace(string, 0, length - 1, START_SPAN_END, ">");
		string = Strings.replace(string, 0, length - 1, END_SPAN, "</span>");
		string = Strings.replace(string, 0, length - 1, NBSPACE, "&#160;");

		return string;
	}

	/**
	 * Public OLAP entry point; returns an empty list for a null model, a model without a business
	 * model, or a non-OLAP structure. Otherwise it resolves the cube name, gathers the OLAP filter
	 * texts, puts the localized AND label between the non-empty ones and replaces the span
	 * placeholders in every entry.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getAllOLAPAppliedFilterDescription(
			DataSelection model, MetadataInterface metadata,
			boolean applyPromptValues, Locale locale, boolean showByGroupFilter) {
		List<String> filters = new ArrayList<String>();
		if ( (model == null) ||
				(model.getBusinessModel() == null) ||
				(model.getBusinessModel().getStructure().isOLAP() == false) ) {
			return filters;
		}

		// A failure to find the cube or its name is only logged; cubeName then stays null and is
		// passed down to the metadata filters as is.
		DataSourceCube cube = null;
		String cubeName = null;
		try {
			cube = OLAPConnectionInfoUtil.getCube(model);
		} catch (GenerationException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		if (cube != null) {
			try {
				cubeName = cube.getCubeName();
			} catch (MetadataException e) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		}

		// Protect against the locale being null.
		if (locale == null) {
			// A null locale is replaced by the model's computational locale before any message
			// lookup.
			locale = model.getComputationalLocale();
		}

		// ", " is the separator placed between a data item label and its step text inside
		// getAppliedOLAPFilters.
		List<String> olapFilters = getAppliedOLAPFilters(model, ", ", metadata,
				cubeName, applyPromptValues, locale, showByGroupFilter);
		// Joining example: texts ["A", "", "B"] produce ["A", AND, "B"]. Empty texts are skipped,
		// and the AND label goes before an entry only when the list already holds something, so no
		// AND leads or trails.
		String andString = getStringResource(UTIL_BOOLEAN_AND, locale);
		Iterator<String> it = olapFilters.iterator();
		while (it.hasNext()) {
			String obj = it.next();
			if (obj.length() > 0) {
				if (filters.size() > 0) {
					filters.add(andString);
				}
				filters.add(obj);
			}
		}
		// encodeFilterText returns a new list built from these String entries, which is what the
		// unchecked cast relies on.
		filters = (List<String>) encodeFilterText(filters);
		return filters;
	}

	/**
	 * Public relational entry point; returns an empty list for a null model, a model without a
	 * business model, or a non-relational structure. It starts from the non-step filter-item
	 * descriptions, then adds texts for row and column steps and for each result data item's
	 * steps, all joined with the localized AND label and encoded.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getAllRelationalAppliedFilterDescription(
			final DataSelection model, MetadataInterface metadata,
			boolean applyPromptValues, Locale locale, boolean showByGroupFilter) {
		List<String> filters = new ArrayList<String>();
		if ( (model == null) ||
				(model.getBusinessModel() == null) ||
				(model.getBusinessModel().getStructure().isRelational() == false) ) {
			return filters;
		}

		// Protect against the locale being null.
		if (locale == null) {
			locale = model.getComputationalLocale();
		}

		// These non-step entries are already joined with AND, so the step texts appended below
		// follow them with another AND label.
		filters.addAll(getAllNonStepRelationalAppliedFilterDescriptions(model,
				locale, showByGroupFilter, applyPromptValues));
		List<String> olapFilters = new ArrayList<String>();
		// Row steps come first, then column steps, because the column list is added into the list
		// returned for Role.ROW.
		List<StepInterface> rowAndColSteps = model.getSteps(Role.ROW);
		rowAndColSteps.addAll(model.getSteps(Role.COLUMN));
		// Navigation steps are skipped. OLAP and business-query rank filters get localized rank
		// text, and every other step type falls back to its toString().
		for (int j = 0; j < rowAndColSteps.size(); j++) {
			String text = EMPTY_STRING;
			final StepInterface step = rowAndColSteps.get(j);

			// DataItemNavigationFilter must be ignored
			if (step instanceof DataItemNavigationFilter) {
				continue;
			} else if (step instanceof DataItemRankFilter) {
				text = getRankStepText(model, (DataItemRankFilter) step, locale,
						applyPromptValues);
			} else if (step instanceof BusinessQueryRankFilter) {
				text = getRankRelationalStepTextForBQRF(model,
						(BusinessQueryRankFilter) step, locale, applyPromptValues);

			} else {
				text = step.toString();
			}
			olapFilters.add(text);
		}

		List<DataItem> items = model.getResultItems();

		// Each data item's steps are walked from last to first, so their texts appear in reverse
		// step order. Unlike the OLAP path, every non-navigation step is described, not just one
		// per class.
		for (DataItem di : items) {
			String text = EMPTY_STRING;
			List<StepInterface> diSteps = di.getSteps();
			// steps may have their own filter so loop through all of them except one
			// that's typically associated with step for navigation
			for (int j = diSteps.size() - 1; j >= 0; j--) {
				final StepInterface step = diSteps.get(j);

				// DataItemNavigationFilter must be ignored
				if (step instanceof DataItemNavigationFilter) {
					continue;
				} else if (step instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter) {
					text = getRankRelationalStepText(di,
							(com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter) step,
							locale);
				} else if (step instanceof DataItemRankFilter) {
					text = getRankStepText(model, (DataItemRankFilter) step, locale,
							applyPromptValues);
				} else {
					text = step.toString();
				}

				olapFilters.add(text);
			}
		}

		// Example: a non-step entry "X" followed by step texts "" and "R" gives ["X", AND, "R"];
		// step texts of length zero are dropped.
		String andString = getStringResource(UTIL_BOOLEAN_AND, locale);
		Iterator<String> it = olapFilters.iterator();
		while (it.hasNext()) {
			String obj = it.next();
			if (obj.length() > 0) {
				if (filters.size() > 0) {
					filters.add(andString);
				}
				filters.add(obj);
			}
		}
		filters = (List<String>) encodeFilterText(filters);
		return filters;
	}

	/**
	 * Collects OLAP descriptions in three groups, in this order: filter items, the steps of each
	 * result data item, then at most one business-query step description each for columns and for
	 * rows. Each entry is a label combined with text through STEP_FILTER or ROW_COLUMN_FILTER, and
	 * empty results are left out.
	 */
	private static List<String> getAppliedOLAPFilters(DataSelection model,
			String labelSepStr, MetadataInterface metadata, String cubeName,
			boolean applyPromptValues, Locale locale, boolean showByGroupFilter) {

		List<String> filters = new ArrayList<String>();

		List<FilterItem> filterItems = model.getFilters();
		for (FilterItem filter : filterItems) {
			boolean showFilter = true;
			// By-group filters are hidden unless showByGroupFilter is true.
			if (!showByGroupFilter && ByGroupCreator.isByGroupFilter(model, filter)) {
				showFilter = false;
			}
			if (showFilter) {
				String expressionText = getTextForOLAPExpression(model, cubeName,
						filter.getExpression(), metadata, locale, applyPromptValues);
				List<DataItem> dataItems = filter.getDataItems(1);
				DataItem dataItem = null;
				// The label comes from the filter's first non-measure data item. If every item is
				// a measure, or there are none, the label is null and only the expression text is
				// shown.
				for (DataItem di : dataItems) {
					if (di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
						dataItem = di;
						break;
					}
				}
				String dataItemLabel = dataItem != null ? dataItem.getLabel() : null;
				// An empty separator is passed, so label and text are joined only by the
				// STEP_FILTER pattern itself.
				String description = addLabelTextToFilterText(expressionText,
						dataItemLabel, EMPTY_STRING, locale);
				if (description != null && description.length() > 0) {
					filters.add(description);
				}
			}
		}

		List<DataItem> items = model.getResultItems();

		for (final DataItem di : items) {
			String text = null;

			List<StepInterface> diSteps = di.getSteps();
			// steps may have their own filter so loop through all of them except one
			// that's typically
			// associated with step for navigation
			List<Class> stepTypesList = new ArrayList<Class>(4);
			// Steps are walked from last to first, and stepTypesList holds the classes already
			// seen, so the step described for each class is the last one in the list. Example:
			// [member filter a, rank filter, member filter b] yields texts for b and the rank
			// filter, while a is skipped.
			for (int j = diSteps.size() - 1; j >= 0; j--) {
				final StepInterface step = diSteps.get(j);
				Class stepClass = step.getClass();
				// Only the first step of each step class is described
				if (!stepTypesList.contains(stepClass)) {
					// The class is recorded before the navigation check, so any further navigation
					// steps are also skipped by the class test.
					stepTypesList.add(stepClass);
					// DataItemNavigationFilter must be ignored
					if (step instanceof DataItemNavigationFilter) {
						continue;
					}
					text = getTextForStep(model, cubeName, step, metadata, locale,
							applyPromptValues);
					// Whitespace-only step text is dropped before the label is added.
					if (text.trim().length() > 0) {
						final String completeText = addLabelTextToFilterText(text,
								di.getLabel(), labelSepStr, locale);
						if (completeText != null && completeText.length() > 0) {
							filters.add(completeText);
						}
					}
				}
			}
		}
		// Filters defined in column and rows
		filters.addAll(getBusinessQueryFiltersForRole(model, Role.COLUMN, metadata,
				applyPromptValues, locale));
		// Column steps are described before row steps, and each role adds at most one entry.
		filters.addAll(getBusinessQueryFiltersForRole(model, Role.ROW, metadata,
				applyPromptValues, locale));

		return filters;
	}

	private static List<String> getBusinessQueryFiltersForRole(
			final DataSelection model, final Role role,
			MetadataInterface metadata, boolean applyPromptValues, Locale locale) {
		// Returns a list of zero or one entries. getOLAPBusinessQueryStepFilterDescription falls
		// back to step.toString(), so a step without specific text can still end the loop with
		// that string.
		List<String> filters = new ArrayList<String>();
		// Filters defined in column and rows
		List<StepInterface> steps = model.getSteps(role);
		Iterator<StepInterface> stepIter = steps.iterator();
		while (stepIter.hasNext()) {
			StepInterface step = stepIter.next();
			String messageText = getOLAPBusinessQueryStepFilterDescription(model,
					role, step, metadata, applyPromptValues, locale);
			if (messageText != null && messageText.length() > 0) {
				filters.add(messageText);
				// only the first non-empty description per role is kept
				break;
			}
		}
		return filters;
	}

	// Queries the MDX server for the first or last member of a level
	private static String getFirstLastMemberUniqueNameViaMDX(
			boolean isFirstWanted, String cubeName, String uniqueLevelName,
			Object connection) {
		// Returns null when the cube name or level name is blank, when the connection is null, or
		// when the query fails or returns no members.
		String firstLastMemberUniqueName = null;

		// Need to do an MDX Query
		StringBuffer query = null;

		if ((null != cubeName) && !cubeName.trim().equals(EMPTY_STRING)
				&& (null != uniqueLevelName)
				&& !uniqueLevelName.trim().equals(EMPTY_STRING) && (connection != null)) {
			// Example: with isFirstWanted, level L and cube C this builds "SELECT OPENINGPERIOD(L)
			// ON COLUMNS FROM [C]"; otherwise CLOSINGPERIOD is used. The cube name is wrapped in
			// brackets here, while the level name is inserted exactly as given.
			query = new StringBuffer("SELECT ");
			if (isFirstWanted) {
				query.append("OPENINGPERIOD(");
			} else {
				query.append("CLOSINGPERIOD(");
			}
			query.append(uniqueLevelName).append(") ON COLUMNS FROM ").append("[")
			.append(cubeName).append("]");
		}
		if (query == null) {
			return firstLastMemberUniqueName;
		}
		OLAPDataSet olapDataSet = null;
		try {
			// The result is read from the first axis, and the name of the first element of its
			// first tuple is taken as the member's unique name.
			olapDataSet = new OLAPDataSet(connection, query.toString());

			// Get the axis with open or closing member data
			AxisInterface columnAxis = olapDataSet.getResultSetMetadata().getAxes(0,
					1)[0];

			// Get the tuples for the one member
			TupleInterface[] tempTuples = columnAxis.getTuples(0, -1);
			if (tempTuples.length > 0) {
				TupleElementInterface[] tupleElements = tempTuples[0].getElements(0, -1);
				if (tupleElements.length > 0) {
					firstLastMemberUniqueName = tupleElements[0].getName();
				}
			}
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} finally {
			if (olapDataSet != null) {
				try {
					olapDataSet.close();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
		}
		return firstLastMemberUniqueName;
	}

	/**
	 * Maps the six comparison operators to their message keys. Any other operator, or null, gives
	 * empty text, which callers take as the cue to use TEXT_FORMAT with the operator's toString().
	 */
	private static String getFormatForOperator(ComparisonOperator operator) {
		String format = EMPTY_STRING;

		if (operator == ComparisonOperator.COMPARE_EQ) {
			format = IS_EQUAL;
		} else if (operator == ComparisonOperator.COMPARE_NEQ) {
			format = IS_NOT_EQUAL;
		} else if (operator == ComparisonOperator.COMPARE_GT) {
			format = IS_GREATER_THAN;
		} else if (operator == ComparisonOperator.COMPARE_GE) {
			format = IS_GREATER_THAN_OR_EQUAL;
		} else if (operator == ComparisonOperator.COMPARE_LT) {
			format = IS_LESS_THAN;
		} else if (operator == ComparisonOperator.COMPARE_LE) {
			format = IS_LESS_THAN_OR_EQUAL;
		}
		return format;
	}

	private static String getFormattedDataValueFromExpression(final Object filter,
			final Locale locale) {
		// The left and right expression lists are read from whichever of the three filter types is
		// given; any other object, or null, leaves the result empty.
		String returnValue = EMPTY_STRING;
		if (filter != null) {
			List leftExps = filter instanceof DataItemDataBasedFilter
					? ((DataItemDataBasedFilter) filter).getLeftExpression()
							: filter instanceof BusinessQueryDataBasedFilter
							? ((BusinessQueryDataBasedFilter) filter).getLeftExpression()
									: filter instanceof DataBasedFilterExpression ? ((DataBasedFilterExpression) filter).getLeftExpression() : null;
							List rightExps = filter instanceof DataItemDataBasedFilter
									? ((DataItemDataBasedFilter) filter).getRightExpression()
											: filter instanceof BusinessQueryDataBasedFilter
											? ((BusinessQueryDataBasedFilter) filter).getRightExpression()
													: filter instanceof DataBasedFilterExpression ? ((DataBasedFilterExpression) filter).getRightExpression() : null;
													DataItem di = null;
													// The data item whose format is used is the sole
													// left element, or the second of exactly two. For
													// example, left [x, di] picks di, while [di, x]
													// picks none.
													if (leftExps != null) {
														if ((leftExps.size() == 1) && (leftExps.get(0) instanceof DataItem)) {
															di = (DataItem) leftExps.get(0);
														} else if ((leftExps.size() == 2) && (leftExps.get(1) instanceof DataItem)) {
															di = (DataItem) leftExps.get(1);
														}
													}
													if (di != null) {
														// newSASFormat returns null for a blank format name
														// or for a format that fails to load, and then no
														// numeric formatting is attempted.
														SASFormat sasFormat = newSASFormat(di.getFormat(), locale);
														// After this check we could also use instance of SASDataTypeInterface if we
														// wanted rather than check data type to be Numeric
														if ((sasFormat != null) && (rightExps != null) && (rightExps.size() == 1)
																&& (rightExps.get(0) instanceof StringExpression)) {
															try {
																String valueAsString = ((StringExpression) rightExps.get(0))
																		.getText();
																Double doubleValue = Double.valueOf(valueAsString);
																returnValue = sasFormat.format(doubleValue).trim();
															} catch (MetadataException e) {
																_logger.error(e.getLocalizedMessage(), e);
															}
														}
													}
													if (rightExps != null) {
														returnValue = getReadableText(rightExps, locale);
													}
		}
		return returnValue;
	}

	private static LevelInterface getLevel(final BusinessQuery model,
			final MetadataInterface metadata, final String cubeName,
			final String uniqueLevelName, final String uniqueMemberName) {
		// Returns null when both names are null, when the query has no business model, when
		// metadata is null, or when the OLAP lookup fails.
		LevelInterface level = null;

		BusinessModel bm = model.getBusinessModel();
		if (((null == uniqueLevelName) && (null == uniqueMemberName))
				|| (null == bm)) {
			return null;
		}

		try {
			if (metadata != null) {
				// A level name takes precedence. Only when it is null is the member looked up with
				// the self tree operator, and the level of the first member returned is used
				// instead.
				if (null != uniqueLevelName) {
					Filter filter = new Filter();
					filter.setUniqueLevelName(uniqueLevelName);
					filter.setCubeName(cubeName);
					level = metadata.getLevel(filter);
				} else {
					Filter filter = new Filter();
					filter.setTreeOperator(Filter.SELF_TREE_OPERATOR);
					filter.setUniqueMemberName(uniqueMemberName);
					filter.setCubeName(cubeName);
					MemberInterface[] members = metadata.getMembers(filter, 0, 1);
					if (members.length > 0) {
						level = members[0].getLevel();
					}
				}
			}
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return level;
	}

	/**
	 * @param model - business query with OLAP query type
	 * @param role
	 *          - the role (row or column) the step belongs to
	 * @param step
	 *          - the step to be processed
	 * @param metadata
	 *          - the metadata instance need to perform filter operations
	 * @return text of the step filter suitable to be used in "Applied Filters"
	 *         section of summary panel
	 */
	public static String getOLAPBusinessQueryStepFilterDescription(
			final DataSelection model, Role role, final StepInterface step,
			MetadataInterface metadata, boolean applyPromptValues, Locale locale) {
		// Starts from the step's toString() as the result and replaces it only when a specific
		// message could be built; a failure to get the cube also leaves this fallback in place.
		String messageText = EMPTY_STRING;
		String filterDescriptionText = step.toString();
		DataSourceCube cube = null;
		String cubeName = EMPTY_STRING;
		try {
			cube = OLAPConnectionInfoUtil.getCube(model);
			cubeName = cube.getCubeName();

			if (locale == null) {
				locale = model.getComputationalLocale();
			}

			// The left side is rendered from member names joined by ".", and the right side
			// through getFormattedDataValueFromExpression. The operator then picks either a
			// dedicated pattern or the three-argument TEXT_FORMAT.
			if (step instanceof BusinessQueryDataBasedFilter) {
				String leftText = getReadableTextForMembers(model, cubeName,
						((BusinessQueryDataBasedFilter) step).getLeftExpression(),
						metadata, locale, ".", applyPromptValues);
				String rightText = getFormattedDataValueFromExpression(step, locale);
				ComparisonOperator operator = ((BusinessQueryDataBasedFilter) step)
						.getOperator();
				String operatorText = ((BusinessQueryDataBasedFilter) step).getOperator()
						.toString();
				String format = getFormatForOperator(operator);
				if (format != null && format.length() > 0) {
					Object[] args = { leftText, rightText };
					messageText = getMessageString(format, args, locale);
				} else {
					Object[] args = { leftText, operatorText, rightText };
					messageText = getMessageString(TEXT_FORMAT, args, locale);
				}
			} else if (step instanceof BusinessQueryTupleFilter) {
				// Don't have a specific case for this yet; fall back to standard text
			} else if (step instanceof BusinessQueryRankFilter) {
				messageText = getRankStepText(model, cubeName,
						(BusinessQueryRankFilter) step, metadata, locale, applyPromptValues);
			}

			// Specific text is prefixed through ROW_COLUMN_FILTER with the localized rows or
			// columns label plus ", "; for any other role the prefix is just ", ".
			if ((messageText != null) && (messageText.length() > 0)) {
				String label = EMPTY_STRING;

				if (role == Role.ROW) {
					label = getStringResource(ROWS, locale);
				} else if (role == Role.COLUMN) {
					label = getStringResource(COLUMNS, locale);
				}
				label = label + ", ";
				Object[] args = { label, messageText };
				filterDescriptionText = getMessageString(ROW_COLUMN_FILTER, args, locale);
			}
		} catch (GenerationException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return filterDescriptionText;
	}

	/**
	 * @param dataSelection - business query with OLAP query type
	 * @param dataItem - the data item the step belongs to
	 * @param step - the step to be processed
	 * @param metadata - the metadata instance need to perform filter operations
	 * @return text of the step filter suitable to be used in "Applied Filters" section of summary panel
	 */
	public static String getOLAPDataItemStepFilterDescription(
			final DataSelection dataSelection, final DataItem dataItem,
			final StepInterface step, MetadataInterface metadata,
			boolean applyPromptValues, Locale locale) {

		if (locale == null) {
			locale = dataSelection.getComputationalLocale();
		}

		String description = EMPTY_STRING;
		DataSourceCube cube = null;
		String cubeName = EMPTY_STRING;


		try {
			cube = OLAPConnectionInfoUtil.getCube(dataSelection);
			cubeName = cube.getCubeName();

			// An empty cube name gives an empty description without the step being described.
			if (cubeName.length() > 0) {
				String stepText = getTextForStep(dataSelection, cubeName, step, metadata, locale, applyPromptValues);
				if (stepText.trim().length() > 0) {

					String dataItemLabel = dataItem != null ? dataItem.getLabel() : null;
					description = addLabelTextToFilterText(stepText, dataItemLabel, EMPTY_STRING, locale);
					if (description != null && description.length() > 0) {
						// Unlike the list-returning methods, this single description is encoded on
						// its own before being returned.
						description = (String) encodeFilterText(description);
					}
				}
			}
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} catch (GenerationException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return description;
	}

	public static String getOLAPParentFilterDescription(DataSelection model,
			ExpressionInterface filter, MetadataInterface metadata,
			boolean applyPromptValues, Locale locale) {
		// Describes a parent filter only when it is a BaseFilterExpression comparing a DataItem,
		// and labels it with that item. Any other filter, or a failed cube lookup, returns empty
		// text.
		DataSourceCube cube = null;
		String cubeName = EMPTY_STRING;
		String description = EMPTY_STRING;

		if (locale == null) {
			locale = model.getComputationalLocale();
		}

		try {
			cube = OLAPConnectionInfoUtil.getCube(model);
			cubeName = cube.getCubeName();

			if (filter instanceof BaseFilterExpression) {
				final ExpressionInterface expression = ((BaseFilterExpression) filter)
						.getWhatToCompare();
				if (expression instanceof DataItem) {
					String expressionText = getTextForOLAPExpression(model, cubeName,
							filter, metadata, locale, applyPromptValues);
					description = addLabelTextToFilterText(expressionText,
							((DataItem) expression).getLabel(), EMPTY_STRING, locale);
				}
			}
		} catch (GenerationException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return description;
	}

	private static String getOLAPTimeFilterFirstLastPeriodsText(
			BusinessQuery model, String cubeName, MetadataInterface metadata,
			Locale locale, int n, String searchDirection, String levelName) {
		String text = "";

		try {
			// Level labels come back as [singular, plural]; any other list size leaves both labels
			// empty.
			List<String> levelTextNames = getReadableTextForTimeLevel(model,
					metadata, cubeName, levelName, null, locale);
			// The relative member is the level's last member for "BACKWARD" and its first member
			// for any other direction, returned as its label path.
			String currentMemberText = queryMetadataForRelativeMemberText(model,
					metadata, cubeName, levelName, searchDirection);

			String singularLevelName = EMPTY_STRING;
			String pluralLevelName = EMPTY_STRING;

			if ((levelTextNames != null) && (levelTextNames.size() == 2)) {
				singularLevelName = levelTextNames.get(0);
				pluralLevelName = levelTextNames.get(1);
			}

			LevelInterface level = getLevel(model, metadata, cubeName, levelName,
					null);
			// 32768 is the type passed to the formatter when no level, or no level type, can be
			// read.
			int type = 32768;
			if (level != null) {
				try {
					type = level.getType();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}

			// 0 = first, 1 = last
			String firstLevelText = RelativeTimeFilterValueFormatter
					.getReadableTextForTimeLevel(type, 0, locale);
			String lastLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(
					type, 1, locale);
			// Example: n = 3 picks the plural label, while n = 1 or n = 0 picks the singular one.
			String levelString = n > 1 ? pluralLevelName : singularLevelName;

			// Any direction other than "BACKWARD" is treated as forward. When no current member
			// label is found, the result stays empty. Otherwise the arguments are {n, level label,
			// first or last text, member label}.
			if (searchDirection.equals("BACKWARD")) {
				if (currentMemberText.length() > 0) {
					Object[] args = { n, levelString, lastLevelText, currentMemberText };
					text = getMessageString(TIME_LAST_PERIODS_RELATIVE_FILTER, args, locale);
				}
			} else { // default is FORWARD
				if (currentMemberText.length() > 0) {
					Object[] args = { n, levelString, firstLevelText, currentMemberText };
					text = getMessageString(TIME_FIRST_PERIODS_RELATIVE_FILTER, args, locale);
				}
			}
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return text;
	}

	/*
	 * Gets text for OLAPTimeFilter case where n periods specified, with a start
	 * member
	 */
	private static String getOLAPTimeFilterNPeriodsText(BusinessQuery model,
			String cubeName, MetadataInterface metadata, Locale locale, int n,
			String searchDirection, String dateMember, boolean applyPromptValues) {
		String text = "";
		// The single member name is wrapped in a list so it can go through
		// getReadableTextForMembers.
		List memberList = new ArrayList(1);
		memberList.add(dateMember);
		String memberText = getReadableTextForMembers(model, cubeName, memberList,
				metadata, locale, ",", applyPromptValues);

		// The level labels come from the member's own level, because no level name is given here.
		List<String> levelTextNames = getReadableTextForTimeLevel(model, metadata,
				cubeName, null, dateMember, locale);

		String singularLevelName = EMPTY_STRING;
		String pluralLevelName = EMPTY_STRING;

		if ((levelTextNames != null) && (levelTextNames.size() == 2)) {
			singularLevelName = levelTextNames.get(0);
			pluralLevelName = levelTextNames.get(1);
		}

		// Text is built even when the member label is empty; the pattern always gets {n, level
		// label, member label}.
		String format = (searchDirection.equals("BACKWARD") ? TIME_LAST_PERIODS_FILTER
				: TIME_FIRST_PERIODS_FILTER);
		String levelStringText = n > 1 ? pluralLevelName : singularLevelName;

		Object[] args = { n, levelStringText, memberText };
		return getMessageString(format, args, locale);
	}

	private static String getOLAPTimeRangeFilterText(BusinessQuery model,
			String cubeName, MetadataInterface metadata, Locale locale,
			String startDateMember, String endDateMember, String levelName,
			boolean applyPromptValues) {
		// A null start or end member means that end of the range is relative: it resolves to the
		// level's first or last member.
		boolean isStartMemberRelative = (startDateMember == null);
		boolean isEndMemberRelative = (endDateMember == null);

		String text = EMPTY_STRING;
		try {
			String pluralLevelText = EMPTY_STRING;

			List<String> levelTextNames = null;
			LevelInterface level = null;

			// When no level name is given, the level is read from the start member, or from the
			// end member if the start is null.
			if (levelName != null) {
				levelTextNames = getReadableTextForTimeLevel(model, metadata,
						cubeName, levelName, null, locale);
				level = getLevel(model, metadata, cubeName, levelName, null);
			} else {
				// No level specified: query the metadata using one of the members instead.
				String memberName = startDateMember != null ? startDateMember
						: endDateMember;
				levelTextNames = getReadableTextForTimeLevel(model, metadata, cubeName,
						null, memberName, locale);
				level = getLevel(model, metadata, cubeName, null, memberName);
			}
			// Only the plural level label is used by the range patterns.
			if ((levelTextNames != null) && (levelTextNames.size() == 2)) {
				pluralLevelText = levelTextNames.get(1).toString();
			}
			int type = 32768;
			if (level != null) {
				try {
					type = level.getType();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
			// 0 = first, 1 = last
			String firstLevelText = RelativeTimeFilterValueFormatter
					.getReadableTextForTimeLevel(type, 0, locale);
			String lastLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(
					type, 1, locale);

			String startDateMemberText = EMPTY_STRING;
			// A relative start resolves to the label of the level's first member ("FORWARD") and a
			// relative end to its last member ("BACKWARD"). Both look up the level by levelName.
			if ( isStartMemberRelative ) {
				startDateMemberText = queryMetadataForRelativeMemberText(model,
						metadata, cubeName, levelName, "FORWARD");
			} else {
				List startMemberList = new ArrayList(1);
				startMemberList.add(startDateMember);
				startDateMemberText = getReadableTextForMembers(model, cubeName, startMemberList,
						metadata, locale, ",", applyPromptValues);
			}

			String endDateMemberText = EMPTY_STRING;
			if ( isEndMemberRelative ) {
				endDateMemberText = queryMetadataForRelativeMemberText(model,
						metadata, cubeName, levelName, "BACKWARD");
			} else {
				List endMemberList = new ArrayList(1);
				endMemberList.add(endDateMember);
				endDateMemberText = getReadableTextForMembers(model, cubeName, endMemberList,
						metadata, locale, ",", applyPromptValues);
			}
			
			// Four cases by which ends are relative, each with its own pattern and arguments:
			// absolute to absolute {plural, start, end}; relative to relative {plural, first text,
			// start, last text, end}; relative start {plural, first text, start, end}; relative
			// end {plural, start, last text, end}.
			if (!isStartMemberRelative && !isEndMemberRelative) {
				Object[] args = { pluralLevelText, startDateMemberText, endDateMemberText };
				text = getMessageString(TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER, args, locale);
			} else if (isStartMemberRelative && isEndMemberRelative) {
				Object[] args = { pluralLevelText, firstLevelText, startDateMemberText, lastLevelText, endDateMemberText };
				text = getMessageString(TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER, args, locale);
			} else if (isStartMemberRelative && !isEndMemberRelative) {
				Object[] args = { pluralLevelText, firstLevelText, startDateMemberText, endDateMemberText };
				text = getMessageString(TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER, args, locale);
			} else if (!isStartMemberRelative && isEndMemberRelative) {
				Object[] args = { pluralLevelText, startDateMemberText, lastLevelText, endDateMemberText };
				text = getMessageString(TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER, args, locale);
			}
		} catch (MetadataException e) {
			_logger.error(e.getLocalizedMessage(), e);
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return text;
	}

	/**
	 * Exact, case-sensitive match. Any other string, including null, returns null, and the caller
	 * then leaves the order key empty.
	 */
	private static RankOrderEnum getRankOrder(String iqRankOrder) {
		RankOrderEnum order = null;
		if ("Top".equals(iqRankOrder)) {
			order = RankOrderEnum.TOP;
		} else if ("Bottom".equals(iqRankOrder)) {
			order = RankOrderEnum.BOTTOM;
		}
		return order;
	}

	// Given a DataItem, and DataItemRankFilter return the string that defines the
	// relational filter
	// E.g., Top 3 counts by Max {FINANCIAL.SALES.QUANTITY} With Ties
	private static String getRankRelationalStepText(final DataItem di,
			final com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter filter,
			Locale locale) {
		// Builds {order, value, type, label}. Code 0 is top and any other code is bottom. The data
		// item's locale label is used, or its toString() when that label is null or empty.
		String rankTypeString = getRelationalRankTypeString(filter, locale);
		// rank order 0 is top
		String rankOrder = (filter.getRankOrder() == 0) ? RANK_TOP : RANK_BOTTOM;
		rankOrder = getStringResource(rankOrder, locale);
		int rankValue = filter.getValue();
		String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES : RANK_WITHOUT_TIES;
		String byRankName = di.getLabel(locale);
		if ( (byRankName == null) || (byRankName.length() == 0) ) {
			byRankName = di.toString();
		}
		Object[] args = { rankOrder, rankValue, rankTypeString, byRankName };
		return getMessageString(msgPattern, args, locale);
	}

	// Builds the text of a relational top/bottom <n> business query rank filter
	private static String getRankRelationalStepTextForBQRF(
			final BusinessQuery model, final BusinessQueryRankFilter filter,
			Locale locale, boolean applyPromptValues) {
		// The known rank type strings "Sum", "Count" and "Percent" are replaced with localized
		// labels, and any other string is shown as is. The order is top only for the exact string
		// "Top". Qualifiers are rendered as a parenthesized relational value list, or as empty
		// text when there are none.
		String rankType = filter.getRankType();
		if (rankType.equals("Sum")) {
			rankType = getStringResource(RANK_SUM, locale);
		} else if (rankType.equals("Count")) {
			rankType = getStringResource(RANK_COUNT, locale);
		} else if (rankType.equals("Percent")) {
			rankType = getStringResource(RANK_PERCENT, locale);
		}
		String rankOrder = ("Top".equals(filter.getRankOrder()) ? RANK_TOP
				: RANK_BOTTOM);
		rankOrder = getStringResource(rankOrder, locale);
		int rankValue = filter.getValue();
		String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES
				: RANK_WITHOUT_TIES;


		List qualifiers = filter.getRankQualifiers();
		String byRankName = getTextForValueList(qualifiers, model, locale,
				LIST_OF_VALUES, LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);

		Object[] args = { rankOrder, rankValue, rankType, byRankName };
		return getMessageString(msgPattern, args, locale);

	}

	private static String getRelationalRankTypeString(
			final com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter filter,
			Locale locale) {
		// Codes 0, 1 and 2 select count, percent and sum; any other code leaves the key empty
		// before the lookup.
		String rankTypeString = EMPTY_STRING;

		switch (filter.getRankType()) {
		case 0: // count
			rankTypeString = RANK_COUNT;
			break;
		case 1: // percent
			rankTypeString = RANK_PERCENT;
			break;
		case 2: // sum
			rankTypeString = RANK_SUM;
			break;
		}
		rankTypeString = getStringResource(rankTypeString, locale);
		return rankTypeString;
	}

	// Convert a DataItemRankFilter into an English string
	private static String getRankStepText(BusinessQuery model,
			DataItemRankFilter filter, Locale locale, boolean applyPromptValues) {
		// Same code mapping as the relational variant, but the qualifiers are rendered through
		// getTextForValueList as a relational value list rather than as OLAP member labels.
		String rankTypeString = EMPTY_STRING;

		switch (filter.getRankType()) {
		case 0: // count
			rankTypeString = RANK_COUNT;
			break;
		case 1: // percent
			rankTypeString = RANK_PERCENT;
			break;
		case 2: // sum
			rankTypeString = RANK_SUM;
			break;
		}
		rankTypeString = getStringResource(rankTypeString, locale);
		// rank order 0 is top
		String rankOrder = (filter.getRankOrder() == 0) ? RANK_TOP
				: RANK_BOTTOM;
		rankOrder = getStringResource(rankOrder, locale);
		int rankValue = filter.getValue();
		String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES
				: RANK_WITHOUT_TIES;
		List rankQualifiers = filter.getRankQualifiers();

		String readableTextForMembers = getTextForValueList(rankQualifiers, model,
				locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, LIST_OF_VALUES_SEPARATOR, applyPromptValues);

		Object[] msgArgs = { rankOrder, rankValue, rankTypeString,
				readableTextForMembers };
		return getMessageString(msgPattern, msgArgs, locale);

	}

	// Convert a BusinessQueryRankFilter into an English string
	@SuppressWarnings("deprecation")
	private static String getRankStepText(final BusinessQuery model,
			final String cubeName, final BusinessQueryRankFilter filter,
			MetadataInterface metadata, Locale locale, boolean applyPromptValues) {
		// Order and type come from the filter's string values via getRankOrder and getRankType,
		// and an unknown string leaves the key empty before the lookup. Qualifier member labels
		// are joined with ".".
		String rankOrderString = EMPTY_STRING;
		String rankTypeString = EMPTY_STRING;

		RankOrderEnum roe = getRankOrder(filter.getRankOrder());
		if (roe == RankOrderEnum.TOP) {
			rankOrderString = RANK_TOP;
		} else if (roe == RankOrderEnum.BOTTOM) {
			rankOrderString = RANK_BOTTOM;
		}
		rankOrderString = getStringResource(rankOrderString, locale);

		RankTypeEnum rte = getRankType(filter.getRankType());
		if (rte == RankTypeEnum.COUNT) {
			rankTypeString = RANK_COUNT;
		} else if (rte == RankTypeEnum.PERCENT) {
			rankTypeString = RANK_PERCENT;
		} else if (rte == RankTypeEnum.SUM) {
			rankTypeString = RANK_SUM;
		}
		rankTypeString = getStringResource(rankTypeString, locale);

		int rankValue = filter.getValue();
		String msgPattern = filter.isIncludeTies() ? RANK_WITH_TIES
				: RANK_WITHOUT_TIES;

		String readableTextForMembers = getReadableTextForMembers(model, cubeName,
				filter.getRankQualifiers(), metadata, locale, ".", applyPromptValues);
		
		// When the qualifiers give only blank text, the OLAP patterns without a qualifier argument
		// are used, so no empty slot is shown.
		if (readableTextForMembers.trim().length() == 0) {
			// No qualifier text: use the OLAP patterns without members
			msgPattern = filter.isIncludeTies() ? OLAP_RANK_WITH_TIES
					: OLAP_RANK_WITHOUT_TIES;
			Object[] args = { rankOrderString, rankValue, rankTypeString };
			return getMessageString(msgPattern, args, locale);
		} else {
			Object[] args = { rankOrderString, rankValue, rankTypeString, readableTextForMembers };
			return getMessageString(msgPattern, args, locale);
		}

	}

	/**
	 * Any exception from the bundle lookup, including a missing key, is logged and turned into
	 * empty text.
	 */
	private static String getStringResource(String key, Locale locale) {
		try {
			return IQUtilResourceBundle.getStringResource(key, locale);
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return EMPTY_STRING;
	}
	
	/**
	 * Exact, case-sensitive match; anything else gives null.
	 */
	private static RankTypeEnum getRankType(String iqRankType) {
		RankTypeEnum type = null;
		if ("Count".equals(iqRankType)) {
			type = RankTypeEnum.COUNT;
		} else if ("Percent".equals(iqRankType)) {
			type = RankTypeEnum.PERCENT;
		} else if ("Sum".equals(iqRankType)) {
			type = RankTypeEnum.SUM;
		}
		return type;

	}

	// Generate and return a string that contains a list of the members of the
	// supplied list
	private static String getReadableText(final List list, final Locale locale) {
		// Joins readable texts with ", " in list order. Elements whose text is null, or whose
		// rendering throws MetadataException, are left out.
		final StringBuilder sb = new StringBuilder();
		final int kSize = list.size();

		for (int k = 0; k < kSize; ++k) {
			try {
				final ExpressionInterface stringExpression = (ExpressionInterface) list.get(k);
				final String readableText = expressionUtil.getReadableText(
						stringExpression);
				if (readableText != null) {
					if (k != 0) {
						sb.append(", ");
					}
					sb.append(readableText);
				}
			} catch (MetadataException ex) {
				_logger.error(ex.getLocalizedMessage(), ex);
			}
		}
		return sb.toString();
	}

	// Generate and return a string that contains a list of labels, joined by the
	// given separator, for the supplied unique member names (list)
	private static String getReadableTextForMembers(BusinessQuery model,
			String cubeName, List list, MetadataInterface metadata, Locale locale,
			String separator, boolean applyPromptValue) {
		// Joins member labels with the given separator, and a null list gives empty text. Each
		// element is rendered by type: StringExpression text and plain or constant unique names
		// are looked up in the metadata, data items and prompts give their labels, and other types
		// contribute nothing. Errors are logged per element, so the rest of the list is still
		// rendered.
		final StringBuilder sb = new StringBuilder();
		final BusinessQuery bq = model;
		if (list != null) {
			final int kSize = list.size();
			for (int k = 0; k < kSize; ++k) {
				try {
					String memberText = null;
					Object obj = list.get(k);
					if (obj instanceof StringExpression) {
						String readableText = expressionUtil
								.getReadableText((StringExpression) obj);
						memberText = queryMetadataForMemberText(bq, metadata, cubeName,
								readableText);
					} else if (obj instanceof DataItem) {
						memberText = ((DataItem) obj).getLabel();
					} else if (obj instanceof String) {
						String uniqueMemberName = (String) obj;
						if (uniqueMemberName.length() > 0) {
							memberText = queryMetadataForMemberText(bq, metadata, cubeName,
									uniqueMemberName);
						}
					} else if (obj instanceof Prompt) {
						// The prompt's value or definition label is used when available; otherwise
						// the prompt's own label.
						memberText = getPromptDescription((Prompt) obj, bq, locale,
								applyPromptValue);
						if (memberText == null) {
							memberText = ((Prompt) obj).getLabel();
						}
					} else if (obj instanceof ConstantExpression) {
						ConstantExpression cont = (ConstantExpression) obj;
						String uniqueMemberName = cont.getValue();
						if (uniqueMemberName.length() > 0) {
							memberText = queryMetadataForMemberText(bq, metadata, cubeName,
									uniqueMemberName);
						}
					}

					if ( (memberText != null) && (memberText.length() > 0) ) {
						if (k != 0) {
							// Separate multiple members
							sb.append(separator);
						}
						sb.append(memberText);
					}
				} catch (MetadataException ex) {
					_logger.error(ex.getLocalizedMessage(), ex);
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
		}
		return sb.toString();
	}

	// Generate and return a list of labels for the supplied Time level.
	// The first entry in the list is the singular version, e.g., "Year", and the
	// plural
	// entry is "Years". Note that if for some reason this function can't generate
	// the
	// text it returns a list with zero entries.
	private static List<String> getReadableTextForTimeLevel(
			final BusinessQuery model, final MetadataInterface metadata,
			final String cubeName, final String uniqueLevelName,
			final String uniqueMemberName, final Locale locale) {
		final LevelInterface level = getLevel(model, metadata, cubeName,
				uniqueLevelName, uniqueMemberName);

		// A type outside the switch, including the default 32768 used when the type can't be read,
		// returns an empty list. Callers detect this by checking for a size of 2.
		List<String> levelNameList = new ArrayList<String>(2);

		if (level != null) {
			int type = 32768;
			try {
				type = level.getType();
			} catch (OLAPException e) {
				_logger.error(e.getLocalizedMessage(), e);
			}
			// Each case adds the singular label and then the plural label for one level type code,
			// as the case comments name them.
			switch (type) {
			case 32: // year
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_YEAR, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_YEARS, locale));
				break;

			case 64: // half year
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_HALF_YEAR, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_HALF_YEARS, locale));
				break;

			case 128: // quarter
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_QTR, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_QTRS, locale));
				break;

			case 256: // month
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_MONTH, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_MONTHS, locale));
				break;

			case 512: // week
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_WEEK, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_WEEKS, locale));
				break;
			case 1024: // day
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_DAY, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_DAYS, locale));
				break;
			case 2048: // hour
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_HOUR, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_HOURS, locale));
				break;
			case 4096: // minute
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_MINUTE, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_MINUTES, locale));
				break;
			case 8192: // second
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_SECOND, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_SECONDS, locale));
				break;
			case 16384: // period
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_PERIOD, locale));
				levelNameList.add(getStringResource(OLAP_TIME_FILTER_PERIODS, locale));
				break;
			default:
				break;
			}
		}
		return levelNameList;
	}

	/**
	 * Returns applied filters on the slicer in a List
	 *
	 * @param model
	 *          - business query with OLAP query type
	 * @param labelSepStr
	 *          - String used to separate column label from a list of its filters
	 * @return List of applied slicer filters
	 */
	private static List<String> getSlicerContentUnencoded(final DataSelection model, 
			final String labelSepStr, final Locale locale, MetadataInterface metadata) {
		List<String> filters = new ArrayList<String>();
		if ((null != model) && model.getInputStructure().isOLAP()) {
			final List<DataItem> hiddenResultItems = new ArrayList<DataItem>();
			try {
				// Moves BACKGROUND to first dataitems so it is appended in proper location
				final List<DataItem> backGround = model.getResultItems(Role.BACKGROUND);
				hiddenResultItems.addAll(backGround);

				final List<DataItem> hidden = model.getResultItems(Role.HIDDEN);
				hiddenResultItems.addAll(hidden);
			} catch (MetadataException e) {
				_logger.error(e.getLocalizedMessage(), e);
			}

			if (hiddenResultItems.size() == 0) {
				return filters;
			}
			String cubeName = null;
			DataSourceCube cube = null;
			try {
				cube = OLAPConnectionInfoUtil.getCube(model);
				cubeName = cube.getCubeName();
			} catch (GenerationException e) {
				_logger.error(e.getLocalizedMessage(), e);
			} catch (MetadataException e) {
				_logger.error(e.getLocalizedMessage(), e);
			}

			final String measuresText = getStringResource(OLAP_MEASURES, locale);

			IQDataServices dataService = null;

			try {
				dataService = IQDataServicesFactory.newService();
				for (final DataItem di : hiddenResultItems) {
					String text = EMPTY_STRING;
					String labelText = EMPTY_STRING;

					// Measures contained in the hidden result items are skipped
					if (( di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE ) &&
							(( di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) ||
							hiddenResultItems.contains(di))) {
						continue;
					}

					final List<StepInterface> diSteps = di.getSteps();

					// Don't need to add filter items that have stuff besides a navigation
					// step
					if (diSteps.size() > 0) {
						final StepInterface step = diSteps.get(diSteps.size() - 1);
						if (!(step instanceof DataItemNavigationFilter)) {
							continue;
						}
					}

					if (di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
						labelText = measuresText;
						text = di.getLabel();
					} else {
						labelText = di.getLabel();
						final List<StepInterface> steps = di.getSteps();
						final ExpressionInterface expression = di.getExpression();
						if ((expression instanceof Hierarchy) && (steps.size() == 0)) {
							continue;
						}
						final List<TupleElementInterface> tupleElements = dataService.getMembers(di, -999);

						final StringBuilder sb = new StringBuilder();
						final int kSize = tupleElements.size();

						for (int k = 0; k < kSize; ++k) {
							final TupleElementInterface element = tupleElements.get(k);
							String memberText = null;
							final String memberUniqueName = element.getName();
							if (memberUniqueName != null) {
								memberText = queryMetadataForMemberText(model, metadata,
										cubeName, memberUniqueName);
							}
							if (memberText != null && memberText.length() > 0) {
								if (k != 0) {
									sb.append(", ");
								}
								sb.append(memberText);
							}
						}
						text = text + sb.toString();
					}
					String completeText = addLabelTextToFilterText(text, labelText,
							labelSepStr, locale);
					if (completeText != null && completeText.length() > 0) {
						filters.add(completeText);
					}
				}
			} catch (DataServicesException e) {
				_logger.error(e.getLocalizedMessage(), e);
			} catch (OLAPException e) {
				_logger.error(e.getLocalizedMessage(), e);
			} catch (MetadataException e) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		}
		return filters;
	}

	private static String getTextForOLAPExpression(BusinessQuery model,
			String cubeName, ExpressionInterface expression,
			MetadataInterface metadata, Locale locale, boolean applyPromptValues) {
		// Dispatches on the OLAP filter expression type; parallel-period expressions and any
		// unknown type return empty text.
		String text = EMPTY_STRING;
		// Member filters list member labels joined by ", " and wrap them in the equal-to or
		// not-equal-to pattern, chosen by the negation flag.
		if (expression instanceof MemberFilterExpression) {
			List members = ((MemberFilterExpression) expression).getMemberNames();
			text = getReadableTextForMembers(model, cubeName, members, metadata,
					locale, ", ", applyPromptValues);
			Object[] msgArgs = { text };
			if (((MemberFilterExpression) expression).isNegated()) {
				text = getMessageString(OLAP_IS_NOT_EQUAL_TO, msgArgs, locale);
			} else {
				text = getMessageString(OLAP_EQUAL_TO, msgArgs, locale);
			}
		} else if (expression instanceof DataBasedFilterExpression) {
			// Left members are joined with "."; the right side is plain readable text, without the
			// data item's numeric format.
			String leftText = getReadableTextForMembers(model, cubeName,
					((DataBasedFilterExpression) expression).getLeftExpression(),
					metadata, locale, ".", applyPromptValues);
			String rightText = getReadableText(
					((DataBasedFilterExpression) expression).getRightExpression(), locale);
			ComparisonOperator operator = ((DataBasedFilterExpression) expression)
					.getComparisonOperator();
			String operatorText = ((DataBasedFilterExpression) expression)
					.getComparisonOperator().toString();
			String format = getFormatForOperator(operator);
			if (format.length() > 0) {
				Object[] args = { leftText, rightText };
				text = getMessageString(format, args, locale);
			} else {
				Object[] args = { leftText, operatorText, rightText };
				text = getMessageString(TEXT_FORMAT, args, locale);
			}
		} else if (expression instanceof TimeFilterNPeriodsExpression) {
			TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) expression;
			ExpressionInterface periods = timeFilter.getPeriods();
			// The period count is parsed from the expression's string form, and a null periods
			// expression gives n = 0.
			int n = 0;
			if (periods != null) {
				String per = periods.toString();
				n = Integer.parseInt(per);
			}
			String searchDirection = timeFilter.getSearchDirection();
			ExpressionInterface date = timeFilter.getDate();
			String dateMember = null;
			if (date != null) {
				dateMember = date.toString();
			}
			text = getOLAPTimeFilterNPeriodsText(model, cubeName, metadata, locale, n,
					searchDirection, dateMember, applyPromptValues);

		} else if (expression instanceof TimeFilterFirstLastPeriodsExpression) {
			TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) expression;
			ExpressionInterface periods = timeFilter.getPeriods();
			int n = 0;
			if (periods != null) {
				String per = periods.toString();
				n = Integer.parseInt(per);
			}
			String searchDirection = timeFilter.getSearchDirection();
			ExpressionInterface level = timeFilter.getLevel();
			String levelName = null;
			if (level != null) {
				levelName = level.toString();
			}
			text = getOLAPTimeFilterFirstLastPeriodsText(model, cubeName, metadata,
					locale, n, searchDirection, levelName);

		} else if (expression instanceof TimeFilterNParallelPeriodsExpression) {
			// Don't have a generic case for this so fall through
		} else if (expression instanceof TimeRangeFilterExpression) {
			// A null start or end member is passed on as null, which getOLAPTimeRangeFilterText
			// treats as a relative end.
			TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) expression;
			ExpressionInterface startDate = timeFilter.getStartMember();
			ExpressionInterface endDate = timeFilter.getEndMember();
			ExpressionInterface level = timeFilter.getLevelName();
			String startDateMember = null;
			String endDateMember = null;
			String levelName = null;
			if (startDate != null) {
				startDateMember = startDate.toString();
			}
			if (endDate != null) {
				endDateMember = endDate.toString();
			}
			if (level != null) {
				levelName = level.toString();
			}
			text = getOLAPTimeRangeFilterText(model, cubeName, metadata, locale,
					startDateMember, endDateMember, levelName, applyPromptValues);
		}
		return text;
	}

	private static String getTextForStep(BusinessQuery model, String cubeName,
			StepInterface step, MetadataInterface metadata, Locale locale, boolean applyPromptValues) {
		// Step counterpart of getTextForOLAPExpression; returns empty text for navigation,
		// parallel-period and unknown step types.
		String text = EMPTY_STRING;
		// Compound steps are rendered recursively. Each non-blank sub-step text is bracketed when
		// there are several sub-steps, and the string form of condition k follows the k-th
		// sub-step when that condition exists. Example: sub-steps a and b with conditions [AND]
		// give "(a) AND (b)".
		if (step instanceof CompoundStep) {
			List<StepInterface> steps  = ((CompoundStep) step).getSteps();
			List<StepInterface> stepConditions = ((CompoundStep) step).getStepsConditions();
			int conditionSize = stepConditions.size();
			int kSize = steps.size();
			for (int k = 0; k < kSize; k++) {
				StepInterface cStep = steps.get(k);
				String newText = getTextForStep(model, cubeName, cStep, metadata, locale, applyPromptValues);
				if ((newText != null) && (newText.trim().length() > 0)) {

					if (kSize > 1) {
						newText = "(" + newText + ")";
					}
					if (text.length() == 0) {
						text = newText;
					} else {
						text = text + newText;
					}
					if (conditionSize > k) {
			            text = text + " " + stepConditions.get(k) + " ";
					}
				}
			}
		} else if (step instanceof DataItemMemberFilter) {
			List<String> members = ((DataItemMemberFilter) step).getMemberNames();
			text = getReadableTextForMembers(model, cubeName, members, metadata,
					locale, ", ", applyPromptValues);
			Object[] msgArgs = { text };
			if (((DataItemMemberFilter) step).isNegated()) {
				text = getMessageString(OLAP_IS_NOT_EQUAL_TO, msgArgs, locale);
			} else {
				text = getMessageString(OLAP_EQUAL_TO, msgArgs, locale);
			}
		} else if (step instanceof DataItemRankFilter) {
			text = getRankStepText(model, (DataItemRankFilter) step, locale, applyPromptValues);
		} else if (step instanceof DataItemMemberPropertiesFilter) {
			// The property's label is read from the metadata. With no metadata the label stays
			// empty, but the comparison text is still built.
			String propertyName = ((DataItemMemberPropertiesFilter) step).getMemberPropertyName();
			Filter filter = new Filter();
			filter.setPropertyName(propertyName);
			filter.setCubeName(cubeName);
			String propertyLabel;
			try {
				propertyLabel = EMPTY_STRING;
				if (metadata != null) {
					PropertyInterface[] properties = metadata.getProperties(filter);
					propertyLabel = properties[0].getLabel();
				}
				String rightText = getReadableText(((DataItemMemberPropertiesFilter) step).getRightExpression(), locale);
				ComparisonOperator operator = ((DataItemMemberPropertiesFilter) step).getOperator();
				String operatorText = ((DataItemMemberPropertiesFilter) step).getOperator().toString();
				String format = getFormatForOperator(operator);
				if (format.length() > 0) {
					Object[] args = { propertyLabel, rightText };
					text = getMessageString(format, args, locale);
				} else {
					Object[] args = { propertyLabel, operatorText, rightText };
					text = getMessageString(TEXT_FORMAT, args, locale);
				}
			} catch (OLAPException e) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		} else if (step instanceof DataItemDataBasedFilter) {
			// Handled like the business-query data-based filter: left member labels joined by ".",
			// and the right value from getFormattedDataValueFromExpression.
			String leftText = getReadableTextForMembers(model, cubeName,
					((DataItemDataBasedFilter) step).getLeftExpression(), metadata, locale, ".", applyPromptValues);
			String rightText = getFormattedDataValueFromExpression(step, locale);
			ComparisonOperator operator = ((DataItemDataBasedFilter) step).getOperator();
			String operatorText = ((DataItemDataBasedFilter) step).getOperator().toString();
			String format = getFormatForOperator(operator);
			if (format != null && format.length() > 0) {
				Object[] args = { leftText, rightText };
				text = getMessageString(format, args, locale);
			} else {
				Object[] args = { leftText, operatorText, rightText };
				text = getMessageString(TEXT_FORMAT, args, locale);
			}
		} else if (step instanceof DataItemTimeNPeriodsFilter) {
			DataItemTimeNPeriodsFilter timeFilter = (DataItemTimeNPeriodsFilter) step;
			ExpressionInterface periods = timeFilter.getPeriods();
			int n = 0;
			if (periods != null) {
				String per = periods.toString();
				n = Integer.parseInt(per);
			}
			String searchDirection = timeFilter.getSearchDirection();
			// The anchor member's string form is passed on as its unique name.
			String dateMember = timeFilter.getMember().toString();
			text = getOLAPTimeFilterNPeriodsText(model, cubeName, metadata, locale, n, searchDirection, dateMember, applyPromptValues);
		} else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
			DataItemTimeFirstLastPeriodsFilter timeFilter = (DataItemTimeFirstLastPeriodsFilter) step;
			ExpressionInterface periods = timeFilter.getPeriods();
			int n = 0;
			if (periods != null) {
				String per = periods.toString();
				n = Integer.parseInt(per);
			}
			String searchDirection = timeFilter.getSearchDirection();
			// The level's string form is passed on as the unique level name.
			String levelName = timeFilter.getLevel().toString();
			text = getOLAPTimeFilterFirstLastPeriodsText(model, cubeName, metadata, locale, n, searchDirection, levelName);
		} else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
			// Don't have a generic case for this so fall through
		} else if (step instanceof DataItemTimeRangeFilter) {
			DataItemTimeRangeFilter timeFilter = (DataItemTimeRangeFilter) step;
			ExpressionInterface startDate = timeFilter.getStartMember();
			ExpressionInterface endDate = timeFilter.getEndMember();
			ExpressionInterface level = timeFilter.getLevelName();
			String startDateMember = null;
			String endDateMember = null;
			String levelName = null;
			if (startDate != null) {
				startDateMember = startDate.toString();
			}
			if (endDate != null) {
				endDateMember = endDate.toString();
			}
			if (level != null) {
				levelName = level.toString();
			}
			text = getOLAPTimeRangeFilterText(model, cubeName, metadata, locale,
					startDateMember, endDateMember, levelName, applyPromptValues);
		}
		return text;
	}

	private static SASFormat newSASFormat(String formatName, final Locale locale) {
		// Returns null for a null or blank format name, or when SASFormat.getInstance throws a
		// RuntimeException. A null locale falls back to the JVM default.
		SASFormat theSASFormat = null;

		final Locale antiqueLocale = (locale == null) ? Locale.getDefault() : locale;
		if (formatName != null) {
			formatName = formatName.trim();
			if (formatName.length() > 0) {
				try {
					theSASFormat = SASFormat.getInstance(formatName, antiqueLocale);
				} catch (RuntimeException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
		}

		return theSASFormat;
	}

	private static String queryMetadataForMemberText(BusinessQuery bq,
			MetadataInterface metadata, String cubeName, String uniqueMemberName)
					throws MetadataException, OLAPException {

		// Builds a dotted label path for a member from the member and its ancestors, sorted with
		// MemberLevelComparator. Example: sorted labels "Europe" and "France" give
		// "Europe.France". Null metadata gives empty text.
		String memberText = EMPTY_STRING;
		Filter filter = new Filter();
		filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR
				| Filter.SELF_TREE_OPERATOR);
		filter.setUniqueMemberName(uniqueMemberName);
		filter.setCubeName(cubeName);
		if (metadata != null) {
			MemberInterface[] members = metadata.getMembers(filter, 0, -1);
			Arrays.sort(members, MemberLevelComparator.defaultInstance);

			for (MemberInterface member : members) {
				/*
				 * if we are looking for all members of a level, then it will return the
				 * level (member type 2) in our list of members, we are not interested in
				 * adding that to our displayed label, unless it has no other members in
				 * the list.
				 */
				if (! (member.getType() == 2 && members.length != 1)) {
					String label = member.getLabel().trim();
					// Labels are trimmed; the first one is taken as is, and each later one is
					// preceded by ".".
					if (memberText != null) {
						if (memberText.length() > 0) {
							memberText += ("." + label);
						} else {
							memberText += label;
						}
					} else {
						memberText = label;
					}
				}
			}

		}
		return memberText;
	}

	// Given a level name and a specified member relative position query OLAP to
	// find text for member
	private static String queryMetadataForRelativeMemberText(
			BusinessQuery bq,
			MetadataInterface metadata,
			String cubeName,
			String uniqueLevelName,
			String direction)
					throws MetadataException, OLAPException {

		// Finds the last member of a level for "BACKWARD", or the first member for any other
		// direction, and returns its label path. Returns empty text if the metadata, level or
		// direction is null.
		String memberText = EMPTY_STRING;
		String memberUniqueName = null;
		Filter filter = new Filter();
		filter.setUniqueLevelName(uniqueLevelName);
		filter.setCubeName(cubeName);
		if (metadata != null) {
			LevelInterface level = metadata.getLevel(filter);
			if ((null != level) && (direction != null)) {
				MemberInterface[] members = null;
				int index = 0;
				// For "BACKWARD" the index is memberCount - 1, so 12 members give index 11. If the
				// count can't be read, index -1 skips the direct fetch and the MDX CLOSINGPERIOD
				// query is used instead. A count of 0 also gives -1 and no member.
				if (direction.equals("BACKWARD")) {
					try {
						index = level.getMemberCount() - 1;
					} catch (OLAPException e) {
						index = -1;
						_logger.error(e.getLocalizedMessage(), e);
						// Fall back to an MDX query to get the last member. This
						// query could take a while
						memberUniqueName = getFirstLastMemberUniqueNameViaMDX(false, cubeName,
								uniqueLevelName, metadata.getConnection());
					}
				}
				// A failed direct fetch falls back to an MDX query for the opening or closing
				// member, depending on direction.
				if (index >= 0) {
					try {
						members = metadata.getMembers(filter, index, 1);
					} catch (OLAPException e) {
						_logger.error(e.getLocalizedMessage(), e);
						// Fall back to an MDX query to get the first (or last) member.
						// This query could take a while
						memberUniqueName = direction.equals("BACKWARD") ?
								getFirstLastMemberUniqueNameViaMDX(false, cubeName, uniqueLevelName, metadata.getConnection()) :
									getFirstLastMemberUniqueNameViaMDX(true, cubeName, uniqueLevelName, metadata.getConnection());
					}
				}
				// A member from the direct fetch overrides any fallback name.
				if ((null != members) && (members.length > 0)) {
					memberUniqueName = members[0].getUniqueName();
				}
			}
		}
		if (memberUniqueName != null) {
			memberText = queryMetadataForMemberText(bq, metadata, cubeName,
					memberUniqueName);
		}
		return memberText;

	}

	/**
	 * Utility method to get the text for a prompt.
	 * @param prompt - the prompt to describe
	 * @param businessQuery - the query holding the prompt values
	 * @param locale - the locale used for the text
	 * @param applyPromptValue - whether an available prompt value replaces the prompt label
	 * @return String - the prompt label (or description), or its value if it has been
	 * found and is to be applied.
	 */
	@SuppressWarnings( "unused" )
	private static String getPromptDescription(final Prompt prompt,
			final BusinessQuery businessQuery, final Locale locale,
			boolean applyPromptValue) {
		// The text is the definition's label, or its description when the label is blank. When
		// applyPromptValue is set and the query holds a value for this prompt, its non-empty
		// display string replaces that text. Returns null when there is no definition and no
		// usable value.
		String promptValueString = null;
		String promptText = null;
		final PromptDefinitionInterface promptDefinition = prompt.getPromptDefinition();
		if (promptDefinition != null) {
			promptText = promptDefinition.getPromptLabel(locale);
			if ((promptText == null) || (promptText.trim().length() == 0)) {
				promptText = promptDefinition.getPromptDescription(locale);
			}
		}
		if (applyPromptValue && (businessQuery != null)) {
			final PromptValuesInterface promptValues = businessQuery.getPromptValues();
			if (promptValues != null) {
				try {
					if (promptValues.isPromptValueAvailable(prompt.getPromptDefinition())) {
						final Object value = promptValues.getPromptValue(prompt.getPromptDefinition());
						final DataTypeInterface promptDataType = prompt.getPromptDefinition().getPromptDataType();
						promptValueString = promptDataType.getDisplayString(value, locale);
						if ((promptValueString != null) && (promptValueString.length() > 0)) {
							promptText = promptValueString;
						}
					}
				} catch (PromptValueNotFoundException e) {
					_logger.error(e.getLocalizedMessage(), e);
				}
			}
		}
		return promptText;
	}

	// ----------- getTextForXXXX - take an expression and return text

	private static String getTextForMultipleConditionalExpression(MultipleConditionalExpression expression,
			BusinessQuery model, Locale locale, boolean applyPromptValues) {
		// Renders the expression list as a value list: items are joined with COMPOUND_JOIN using
		// the AND or OR label, then wrapped in GROUP or NOT_GROUP according to negation.
		boolean isNegated = expression.isNegated();
		String outerFormat = isNegated ? NOT_GROUP : GROUP;
		List list = expression.getExpressionList();
		String seprFormat = getConditionalRelationTypeText(expression.getRelationType());
		return getTextForValueList(list, model, locale, outerFormat, COMPOUND_JOIN, seprFormat, applyPromptValues);
	}

	private static String getTextForConditionalExpression_Contains(SimpleConditionalExpression_Contains expression,
			BusinessQuery model, Locale locale, boolean applyPromptValues) {
		// The negation flag only picks the pattern; both operands are rendered recursively.
		String msgFormat = expression.isNegated() ? DOES_NOT_CONTAIN : CONTAINS;
		String whatToCompare = getTextForRelationalExpression(expression.getWhatToCompare(), model, locale, applyPromptValues);
		String whatToContain = getTextForRelationalExpression(expression.getWhatToContain(), model, locale, applyPromptValues);
		Object[] args = {whatToCompare, whatToContain};
		return getMessageString(msgFormat, args, locale);
	}

	private static String getTextForConditionalExpression_Between(
			SimpleConditionalExpression_Between expression,
			BusinessQuery model, Locale locale,
			boolean applyPromptValues) {
		// With only one bound present, the between becomes an IS_EQUAL comparison (IS_NOT_EQUAL
		// when negated) against that bound; for example, left null and right 5 fills IS_EQUAL with
		// the compared text and 5. With both bounds or neither, the between pattern is used, and a
		// missing bound renders as empty text.
		boolean isNegated = expression.isNegated();
		ExpressionInterface what = expression.getWhatToCompare();
		ExpressionInterface left = expression.getLeftExpression();
		ExpressionInterface right = expression.getRightExpression();

		if ( ((left == null) && (right != null)) ||
				((right == null) && (left != null)) ) {
			String msgFormat = isNegated ? getFormatForOperator(ComparisonOperator.COMPARE_NEQ) : getFormatForOperator(ComparisonOperator.COMPARE_EQ);
			return getTextForComparisonExpression(what, msgFormat, (left == null) ? right : left, model, locale, applyPromptValues);
		}
		return getTextForBetweenExpression(isNegated, what, left, right, model, locale, applyPromptValues);
	}

	private static String getTextForConditionalExpression_In(SimpleConditionalExpression_In expression, BusinessQuery model,
			Locale locale, boolean applyPromptValues) {
		// The comparison list is rendered as a parenthesized value list using the list separator.
		String msgFormat = expression.isNegated() ? IS_NOT_IN_LIST_OR_EQUAL_TO : IS_IN_LIST_OR_EQUAL_TO;
		String whatToCompare = getTextForRelationalExpression(expression.getWhatToCompare(), model, locale, applyPromptValues);
		String comparisonList = getTextForValueList(expression.getComparisonList(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, 
				LIST_OF_VALUES_SEPARATOR, applyPromptValues);
		Object[] args = {whatToCompare, comparisonList};
		return getMessageString(msgFormat, args, locale);
	}

	private static String getTextForConditionalExpression_Like(SimpleConditionalExpression_Like expression, 
			BusinessQuery model,
			Locale locale, boolean applyPromptValues) {
		String msgFormat = expression.isNegated() ? NOT_LIKE : LIKE;
		String whatToCompare = getTextForRelationalExpression(expression.getWhatToCompare(), model, locale, applyPromptValues);
		String likePattern = getTextForRelationalExpression(expression.getPatternExpression(), model, locale, applyPromptValues);

		// When an escape character is set, the ESCAPE pattern's text is appended to the pattern
		// text before the whole filter is formatted.
		Character escape = expression.getEscapeCharacter();
		if (escape != null) {
			Object[] args = {escape};
			likePattern = likePattern.concat(getMessageString(ESCAPE, args, locale));
		}
		Object[] args = {whatToCompare, likePattern};			
		return getMessageString(msgFormat, args, locale);
	}

	private static String getTextForConditionalExpression_TestForNull(SimpleConditionalExpression_TestForNull expression,
			BusinessQuery model, Locale locale, boolean applyPromptValues) {
		// Uses IS_NULL or IS_NOT_NULL according to negation, with the compared expression as the
		// sole argument.
		String msgFormat = expression.isNegated() ? IS_NOT_NULL : IS_NULL;
		String whatToCompare = getTextForRelationalExpression(expression.getWhatToCompare(), model, locale, applyPromptValues);
		Object[] args = {whatToCompare};			
		return getMessageString(msgFormat, args, locale);
	}

	private static String getTextForCompoundConditionalExpression(
			CompoundConditionalExpression expression,
			BusinessQuery model,
			Locale locale,
			boolean applyPromptValues) {

		boolean isNegated = expression.isNegated();
		ExpressionInterface left = expression.getLeftExpression();
		ConditionalRelationType type = expression.getRelationType();
		ExpressionInterface right = expression.getRightExpression();
		// With no relation type and exactly one side set, that side is wrapped in GROUP or
		// NOT_GROUP. Otherwise COMPOUND or NOT_COMPOUND receives {left, localized relation label,
		// right}, where a missing side renders as empty text.
		if (type == null && ( ((left == null) && (right != null)) ||
				((right == null) && (left != null)) ) ) {
			String msgFormat = isNegated ? NOT_GROUP : GROUP;
			String text = EMPTY_STRING;
			if (left != null) {
				text = getTextForRelationalExpression(left, model, locale, applyPromptValues);
			} else {
				text = getTextForRelationalExpression(right, model, locale, applyPromptValues);
			}
			Object[] args = {text};
			return getMessageString(msgFormat, args, locale);
		}
		String msgFormat = isNegated ? NOT_COMPOUND : COMPOUND;
		String leftExpression = getTextForRelationalExpression(left, model, locale, applyPromptValues);
		String typeString = getStringResource(getConditionalRelationTypeText(type), locale);
		String rightExpression = getTextForRelationalExpression(right, model, locale, applyPromptValues);
		Object[] args = {leftExpression, typeString, rightExpression};
		return getMessageString(msgFormat, args, locale);
	}
	
	/**
	 * Only MissingResourceException is caught and turned into empty text; other exceptions
	 * propagate to the caller.
	 */
	private static String getMessageString(String key, Object [] args, Locale locale) {
		try {
			return IQUtilResourceBundle.getMessageString(key, args, locale);
		} catch (MissingResourceException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return "";
	}
	
	/**
	 * Formats with MessageFormat; an invalid pattern is logged and gives empty text, and an empty
	 * pattern formats to empty text.
	 */
	private static String format(String pattern, Object [] textArray) {
		try {
			return MessageFormat.format(pattern, textArray);
		} catch (IllegalArgumentException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return "";
	}		
	
	/**
	 * Returns a message key, not text: UTIL_BOOLEAN_AND or UTIL_BOOLEAN_OR, or empty for null or
	 * any other type. Callers resolve it with getStringResource.
	 */
	private static String getConditionalRelationTypeText(ConditionalRelationType relType) {
		if (relType == null) {
			return EMPTY_STRING;
		}
		if (relType.equals(ConditionalRelationType.AND)) {
			return UTIL_BOOLEAN_AND;
		} else if (relType.equals(ConditionalRelationType.OR)) {
			return UTIL_BOOLEAN_OR;
		}
		return EMPTY_STRING;
	}

	/**
	 * Negation is folded into the chosen pattern by getOperatorString, so the operands are
	 * rendered without a separate NOT.
	 */
	private static String getTextForConditionalExpression_Comparison(SimpleConditionalExpression_Comparison expression, 
			BusinessQuery model, Locale locale, boolean applyPromptValues) {
		return getTextForComparisonExpression(expression.getLeftExpression(), 
				getOperatorString(expression.isNegated(), expression.getComparisonOperator(), locale),
				expression.getRightExpression(),
				model, locale, applyPromptValues);
	}

	private static String getTextForComparisonExpression(ExpressionInterface left, String comparisonOperatorPattern, ExpressionInterface right, 
			BusinessQuery model, Locale locale, boolean applyPromptValues) {
		String leftExpression = getTextForRelationalExpression(left, model, locale, applyPromptValues);
		String rightExpression = getTextForRelationalExpression(right, model, locale, applyPromptValues);
		Object[] args = {leftExpression, rightExpression};			
		return getMessageString(comparisonOperatorPattern, args, locale);
	}

	private static String getTextForBetweenExpression(boolean isNegated, ExpressionInterface what, ExpressionInterface left, ExpressionInterface right, 
			BusinessQuery model, Locale locale, boolean applyPromptValues) {
		// Fills {what, lower, upper} into IS_BETWEEN or IS_NOT_BETWEEN.
		String msgFormat = isNegated ? IS_NOT_BETWEEN : IS_BETWEEN;
		String whatExpression = getTextForRelationalExpression(what, model, locale, applyPromptValues);
		String leftExpression = getTextForRelationalExpression(left, model, locale, applyPromptValues);
		String rightExpression = getTextForRelationalExpression(right, model, locale, applyPromptValues);
		Object[] args = {whatExpression, leftExpression, rightExpression};			
		return getMessageString(msgFormat, args, locale);
	}



	/**
	 * Chooses the key for the operator and inverts it when negated: EQ and NE swap, GT becomes LE,
	 * LE becomes GT, GE becomes LT and LT becomes GE. A null or unmatched operator gives empty
	 * text.
	 */
	private static String getOperatorString(boolean isNegated, ComparisonOperator operator, Locale locale) {
		if (operator != null) {
			if (!isNegated) {
				return getFormatForOperator(operator);
			} else if (operator == ComparisonOperator.COMPARE_EQ) {
				return IS_NOT_EQUAL;
			} else if (operator == ComparisonOperator.COMPARE_NEQ) {
				return IS_EQUAL;
			} else if (operator == ComparisonOperator.COMPARE_GT) {
				return IS_LESS_THAN_OR_EQUAL;
			} else if (operator == ComparisonOperator.COMPARE_LE) {
				return IS_GREATER_THAN;
			} else if (operator == ComparisonOperator.COMPARE_GE) {
				return IS_LESS_THAN;
			} else if (operator == ComparisonOperator.COMPARE_LT) {
				return IS_GREATER_THAN_OR_EQUAL;
			}			
		}
		return "";
	}
	
	private static String getTextForValueList(List expressionList, BusinessQuery model, Locale locale, String outer, String join, String sepr, boolean applyPromptValues) {
		// A null or empty list gives empty text before any pattern is used.
		if ((expressionList == null) || (expressionList.size() == 0)) {
			return EMPTY_STRING;
		}
		// The separator argument arrives as a key and is replaced here with its localized text.
		sepr = getStringResource(sepr, locale); 
		String text = "";
		
		Iterator iter = expressionList.iterator();
		Object obj = iter.next();
		ExpressionInterface expr = null;
		if (obj instanceof ExpressionInterface) {
			expr = (ExpressionInterface) obj;
			text = getTextForRelationalExpression(expr, model, locale, applyPromptValues);
		} else {
			text = obj.toString();
		}
		String temp = null;
		// Left fold: each further item is combined with the text so far through the join pattern
		// {text, separator, item}. For example, [a, b, c] becomes join(join(a, sep, b), sep, c),
		// which is then wrapped once with the outer pattern. Non-expression items use toString().
		while (iter.hasNext()) {
			obj = iter.next();
			temp = null;
			if (obj instanceof ExpressionInterface) {
				expr = (ExpressionInterface) obj;
				temp = getTextForRelationalExpression(expr, model, locale, applyPromptValues);
			} else {
				temp = obj.toString();
			}
			text = getMessageString(join, new Object[] {text, sepr, temp}, locale);
		}
		return getMessageString(outer, new Object[] {text}, locale);
	}
	

	/**
	 * A non-null column label wins; otherwise the text is the table label, ".", and the SAS name,
	 * such as "SALES.QTY". Any exception is logged, and whatever was appended so far is returned.
	 */
	private static String getColumnText(Column column, Locale locale) {
		String text = column.getLabel();
		if (text != null) {
			return text;
		}
		StringBuffer relationalText = new StringBuffer();
		try {
			Table table = column.getOwningTable();
			relationalText.append(table.getLabel());
			relationalText.append(".");
			relationalText.append(column.getSasName());
		} catch (Exception e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return relationalText.toString();
	}
	
	/**
	 * String constants are quoted, and every other constant uses its toString().
	 */
	private static String getConstantExpressionText(ConstantExpressionInterface constantExpression) {
		// expression type 3 is a string constant
		if (constantExpression.getExpressionType() == 3) {
			return generateQuotedLiteral(constantExpression.getValue());
		} 
		return constantExpression.toString();
	}
	
	/**
	 * Wraps the value in single quotes and doubles any embedded quotes, so O'Brien becomes
	 * 'O''Brien'. A null value gives the unquoted word null.
	 */
	private static String generateQuotedLiteral(String s) {
        if (s == null) return "null";

        StringBuffer result = new StringBuffer();
        result.append("'");
        s = s.replaceAll("'", "''");
        result.append(s).append("'");
        return result.toString();
    }
	
	/**
	 * The function signature supplies a MessageFormat template for these arguments, and each
	 * argument is rendered recursively into its slot. Without a signature the template is empty,
	 * and so is the result.
	 */
	private static String getTextForFunctionCall(FunctionCall expr, BusinessQuery model, Locale locale, boolean applyPromptValues) {
		String msgFormat = "";
		List<ExpressionInterface> args = expr.getArguments();
		FunctionSignature signature = expr.getFunctionSignature();
		if (signature != null) {
			msgFormat = signature.getSyntaxTemplateFor(args);
		}
		Object [] argText = new Object[args.size()];
		int i = 0;
		Iterator<ExpressionInterface> iter = args.iterator();
		while (iter.hasNext()) {
			argText[i++] = getTextForRelationalExpression(iter.next(), model, locale, applyPromptValues);
		}
		return format(msgFormat, argText);
	}
	
	/**
	 * Dispatches on the conditional expression type, testing CompoundConditionalExpression first.
	 * Any unlisted type falls back to its toString(), and null gives empty text.
	 */
	private static String getTextForConditionalExpression(ConditionalExpression cond, BusinessQuery model, Locale locale, boolean applyPromptValues) {
		if (cond == null) {
			return "";
		}
		if (cond instanceof CompoundConditionalExpression) {
			return getTextForCompoundConditionalExpression((CompoundConditionalExpression) cond, model, locale, applyPromptValues);
		} else if (cond instanceof SimpleConditionalExpression_Comparison) {
			return getTextForConditionalExpression_Comparison((SimpleConditionalExpression_Comparison) cond, model, locale, applyPromptValues);
		} else if (cond instanceof SimpleConditionalExpression_Between) {
			return getTextForConditionalExpression_Between((SimpleConditionalExpression_Between) cond, model, locale, applyPromptValues);
		} else if (cond instanceof SimpleConditionalExpression_Contains) {
			return getTextForConditionalExpression_Contains((SimpleConditionalExpression_Contains) cond, model, locale, applyPromptValues);
		} else if (cond instanceof SimpleConditionalExpression_In) {
			return getTextForConditionalExpression_In((SimpleConditionalExpression_In) cond, model, locale, applyPromptValues);
		} else if (cond instanceof SimpleConditionalExpression_Like) {
			return getTextForConditionalExpression_Like((SimpleConditionalExpression_Like) cond, model, locale, applyPromptValues);
		} else if (cond instanceof SimpleConditionalExpression_TestForNull) {
			return getTextForConditionalExpression_TestForNull((SimpleConditionalExpression_TestForNull) cond, model, locale, applyPromptValues);
		} else if (cond instanceof MultipleConditionalExpression) {
			return getTextForMultipleConditionalExpression((MultipleConditionalExpression) cond, model, locale, applyPromptValues);
		} else if (cond instanceof DataBasedFilterExpression) {
				return getTextForDataBasedFilterExpression((DataBasedFilterExpression)cond, model, locale, applyPromptValues); 
		} else if (cond instanceof DataBasedFilterExpression_Between) {
			return getTextForDataBasedFilterExpression_Between((DataBasedFilterExpression_Between)cond, model, locale, applyPromptValues);
		}
		// Fall back to the toString() method of the whole expression
		return cond.toString();
	}
	
	/**
	 * Relational form of the data-based filter: the left list is rendered as a parenthesized
	 * relational value list and the right side as comma-joined readable text. The operator selects
	 * the pattern as in getFormatForOperator.
	 */
	private static String getTextForDataBasedFilterExpression(final DataBasedFilterExpression expression, BusinessQuery model,
			Locale locale, boolean applyPromptValues) {
		String leftText = getTextForValueList(expression.getLeftExpression(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, 
				LIST_OF_VALUES_SEPARATOR, applyPromptValues);
		String rightText = getReadableText(expression.getRightExpression(), locale);
		ComparisonOperator operator = expression.getComparisonOperator();
		String operatorText = expression.getComparisonOperator().toString();
		String format = getFormatForOperator(operator);
		if (format.length() > 0) {
			Object[] args = { leftText, rightText };
			return getMessageString(format, args, locale);
		} else {
			Object[] args = { leftText, operatorText, rightText };
			return getMessageString(TEXT_FORMAT, args, locale);
		}
	}
	
	private static String getTextForDataBasedFilterExpression_Between(
			final DataBasedFilterExpression_Between expression, 
			BusinessQuery model,
			Locale locale, boolean applyPromptValues) {
		boolean isNegated = expression.isNegated();
		String msgFormat = isNegated ? DBFE_NOT_BETWEEN : DBFE_BETWEEN;
		String outer = LIST_OF_VALUES;
		String join = LIST_OF_VALUES_JOIN;
		String sepr = LIST_OF_VALUES_SEPARATOR;
		String whatToFilter = getTextForRelationalExpression(expression.getWhatToFilter(), model, locale, applyPromptValues); 				
		String whatToCompare = getTextForValueList(expression.getWhatToCompare(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, 
				LIST_OF_VALUES_SEPARATOR, applyPromptValues);
		String lowerBound = getTextForValueList(expression.getLowerBound(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, 
				LIST_OF_VALUES_SEPARATOR, applyPromptValues);
		String upperBound = getTextForValueList(expression.getUpperBound(), model, locale, LIST_OF_VALUES, LIST_OF_VALUES_JOIN, 
				LIST_OF_VALUES_SEPARATOR, applyPromptValues);
		// Fills {filtered item, compared values, lower bound, upper bound}; each list is a
		// parenthesized value list, and an empty list gives empty text.
		Object[] args = {whatToFilter, whatToCompare, lowerBound, upperBound};
		return getMessageString(msgFormat, args, locale);
	}
	
	/**
	 * Aggregate items get their label plus the aggregation token, or the missing-function pattern
	 * when the token is empty. Detail items use DETAIL_DI, and any other usage uses CHARACTER_DI.
	 */
	private static String getDataItemText(DataItem di, final Locale locale) {
		String label = di.getLabel(locale);
		String msgFormat = "";
		if (di.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
			msgFormat = AGGREGATE_DI;
			String function = di.getAggregationType().getSyntaxToken();
			if (function.length() > 0) {
				Object[] args = {label, function};
				return getMessageString(msgFormat, args, locale);
			} else {
				Object[] args = {label};
				return getMessageString(AGGREGATE_DI_MISSING_FUNCTION, args, locale);
			}
		} else if (di.getUsage() == DataItemActionType.USAGE_DETAIL) {
			msgFormat = DETAIL_DI;
		} else {
			msgFormat = CHARACTER_DI;
		}
		Object[] args = {label};
		return getMessageString(msgFormat, args, locale);
	}
	/**
	 * Central recursive renderer for relational expressions. Null gives empty text, and unknown
	 * types fall back to toString().
	 */
	private static String getTextForRelationalExpression(ExpressionInterface expression, BusinessQuery model, Locale locale, boolean applyPromptValues) {
		String text = EMPTY_STRING;
		if (expression == null) {
			return text;
		}
		if (expression instanceof DataItem) {
			text = getDataItemText((DataItem) expression, locale);
		} else if (expression instanceof StringExpression) {
			// Errors while reading a string expression's text are swallowed and leave empty text.
			try {
				text = ((StringExpression) expression).getText();
			} catch (Exception e) {
				// Ignore exception - don't even log it
			}
		} else if (expression instanceof Prompt) {
			text = getPromptDescription((Prompt) expression, model, locale, applyPromptValues);
		} else if (expression instanceof Column) {
			text = getColumnText((Column) expression, locale);
		} else if (expression instanceof FunctionCall) {
			text = getTextForFunctionCall((FunctionCall) expression, model, locale, applyPromptValues);
		} else if (expression instanceof ConditionalExpression) {
			text = getTextForConditionalExpression((ConditionalExpression) expression, model, locale, applyPromptValues);
		} else if (expression instanceof ConstantExpressionInterface) { 
			text = getConstantExpressionText((ConstantExpressionInterface) expression);
		} else {
			// Unsupported expression type
			text =  expression.toString();
		}
		return text;
	}

	/**
	 * This method returns all Non-Step filters applied in or out of these components:
	 * row, column, slicer.
	 * This method is relational-specific and is used only for relational Information
	 * Maps.
	 *
	 * @param model - the data selection
	 * @param locale - the locale used for the text
	 * @param showByGroupFilter - whether by-group filters are included
	 * @param applyPromptValues - whether prompt values replace prompt labels
	 *
	 * @return List<String> - the filter descriptions, joined by the AND label
	 */
	private static List<String> getAllNonStepRelationalAppliedFilterDescriptions(
			final DataSelection model, Locale locale, boolean showByGroupFilter,
			boolean applyPromptValues) {

		// Renders the expression of each shown filter item, hiding by-group filters unless
		// showByGroupFilter is set. The non-empty texts are then joined with the localized AND
		// label and the list is encoded.
		List<String> filters = new ArrayList<String>();
		List<String> relFilters = new ArrayList<String>();
		List<FilterItem> filterItems = model.getFilters();

		Iterator<FilterItem> iter = filterItems.iterator();
		while (iter.hasNext()) {
			boolean showFilter = true;
			FilterItem filter = iter.next();
			if (!showByGroupFilter && ByGroupCreator.isByGroupFilter(model, filter)) {
				showFilter = false;
			}
			if (showFilter) {
				relFilters.add(getTextForRelationalExpression(filter.getExpression(), model, locale, applyPromptValues));
			}
		}

		String andString = getStringResource(UTIL_BOOLEAN_AND, locale);
		Iterator<String> it = relFilters.iterator();
		while (it.hasNext()) {
			String obj = it.next();
			if (obj.length() > 0) {
				if (filters.size() > 0) {
					filters.add(andString);
				}
				filters.add(obj);
			}
		}
		return (List<String>) encodeFilterText(filters);
	}
}
