/*
 * Turns expression objects from the metadata model into text, either as code-like text or, in
 * description mode, as localized readable sentences built from resource-bundle patterns. Every
 * public entry point funnels into one private dispatcher that picks a type-specific getText
 * overload by instanceof tests. Those overloads call back into the dispatcher for their operands,
 * so nested conditions, filters and function calls render bottom-up. The only shared instance
 * state is the default time zone and locale, which the convenience overloads read at call time.
 * Literal values pass through a format chain that tries the caller's format, then a type default,
 * then a locale-aware toString.
 */
package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.PromptedTimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Every getText overload takes the same trailing parameters (scope, model, container map,
 * description flag, format, time zone, locale) and passes them on unchanged, except where a data
 * item's own format or a null format is substituted on purpose. A new overload should keep that
 * shape so it fits the recursion.
 */
public class StringExpressionUtilImpl extends StringExpressionUtil {

    /**
     * Returns the zone used when a caller does not pass one; it starts as GMT and changes only
     * through setFormatTimeZone.
     */
    public TimeZone getFormatTimeZone()
    {
        return _FORMAT_TimeZone;
    }

    /**
     * Initialised to GMT rather than the JVM default, so temporal values render the same on every
     * host until a caller overrides it.
     */
    private TimeZone _FORMAT_TimeZone = TimeZone.getTimeZone( "GMT" );

    /**
     * Calls already running keep the zone they read on entry, since each public method reads the
     * field once and passes the value down.
     */
    public void setFormatTimeZone(TimeZone timezone ) {
        _FORMAT_TimeZone = timezone;
    }


	/**
	 * Used only by newExpression when the model is missing and by the FunctionCall renderer when a
	 * template rejects its arguments.
	 */
	private static final Logger _logger = Logger.getLogger( StringExpressionUtilImpl.class );

    /**
     * Null means use the JVM default locale; getFormatLocale resolves this on every call, so a
     * later change of the JVM default is picked up.
     */
    private Locale _FORMAT_Locale = null;

	/**
	 * Literal placed into the scope error message when a business object is rendered in a
	 * physical-only scope.
	 */
	private static final String BUSINESS_OBJ="Business Object";
	/**
	 * Each of the following keys names a resource in IQMetadataResourceBundle. The renderers look
	 * them up per call with the caller's locale, and each _NOT key is the counterpart chosen when
	 * the expression reports isNegated.
	 */
	private static final String EXPR_INVALID_IN_SCOPE="StringExpressionUtil.ExprInvalidInScope.txt";
	private static final String UNSUPPORTED_EXPR_TYPE = "StringExpressionUtil.UnsupportedExpressionType.txt";
	/**
	 * Text used whenever a value, list, operator or sub-expression is missing; many renderers
	 * return it on null instead of throwing.
	 */
	private static final String FORMAT_NULL_OBJECT = "StringExpressionUtil.FormatNullObject.txt";
	/**
	 * Member-list pattern trio: the outer pattern wraps the finished list, the join pattern
	 * combines accumulated text, separator and next item, and the separator fills the join's
	 * middle slot.
	 */
	private static final String FORMAT_QUALIFIED_MEMBER = "StringExpressionUtil.FormatQualifiedMember.txt";
	private static final String FORMAT_QUALIFIED_MEMBER_SEPR = "StringExpressionUtil.FormatQualifiedMemberSeparator.txt";
	private static final String FORMAT_QUALIFIED_MEMBER_JOIN = "StringExpressionUtil.FormatQualifiedMemberJoin.txt";
	/**
	 * The value-list trio has the same three roles as the member-list trio and is used for IN
	 * comparison lists.
	 */
	private static final String FORMAT_LIST_OF_VALUES = "StringExpressionUtil.FormatListOfValues.txt";
	private static final String FORMAT_LIST_OF_VALUES_SEPR = "StringExpressionUtil.FormatListOfValuesSeparator.txt";
	private static final String FORMAT_LIST_OF_VALUES_JOIN = "StringExpressionUtil.FormatListOfValuesJoin.txt";
	private static final String FORMAT_CCE_GROUP = "StringExpressionUtil.FormatCompoundConditionalExpression_Group.txt";
	private static final String FORMAT_CCE_GROUP_NOT = "StringExpressionUtil.FormatCompoundConditionalExpression_Group_Negated.txt";
	private static final String FORMAT_CCE = "StringExpressionUtil.FormatCompoundConditionalExpression.txt";
	private static final String FORMAT_CCE_NOT = "StringExpressionUtil.FormatCompoundConditionalExpression_Negated.txt";
	private static final String FORMAT_DBFE = "StringExpressionUtil.FormatDataBasedFilterExpression.txt";
	private static final String FORMAT_DBFE_NOT = "StringExpressionUtil.FormatDataBasedFilterExpression_Negated.txt";
	private static final String FORMAT_DBFE_BETWEEN = "StringExpressionUtil.FormatDataBasedFilterExpression_BetweenValues.txt";
	private static final String FORMAT_DBFE_BETWEEN_NOT = "StringExpressionUtil.FormatDataBasedFilterExpression_BetweenValues_Negated.txt";
	private static final String FORMAT_MFE = "StringExpressionUtil.FormatMemberFilterExpresson.txt";
	private static final String FORMAT_MFE_NOT = "StringExpressionUtil.FormatMemberFilterExpression_Negated.txt";
	private static final String FORMAT_SFE = "StringExpressionUtil.FormatSlicerFilterExpresson.txt";
	private static final String FORMAT_SFE_NOT = "StringExpressionUtil.FormatSlicerFilterExpression_Negated.txt";
	private static final String FORMAT_MCE = "StringExpressionUtil.FormatMultipleConditionalExpression.txt";
	private static final String FORMAT_MCE_NOT = "StringExpressionUtil.FormatMultipleConditionalExpression_Negated.txt";
	/**
	 * Join pattern for MultipleConditionalExpression lists; its separator is the rendered relation
	 * type rather than a bundle resource.
	 */
	private static final String FORMAT_MCE_LIST_JOIN = "StringExpressionUtil.FormatCompoundConditionalExpressionJoin.txt";
	private static final String FORMAT_SCE_BETWEEN = "StringExpressionUtil.FormatSimpleConditionalExpression_Between.txt";
	private static final String FORMAT_SCE_BETWEEN_NOT = "StringExpressionUtil.FormatSimpleConditionalExpression_Between_Negated.txt";
	private static final String FORMAT_SCE_COMPARE = "StringExpressionUtil.FormatSimpleConditionalExpression_Compare.txt";
	private static final String FORMAT_SCE_COMPARE_NOT = "StringExpressionUtil.FormatSimpleConditionalExpression_Compare_Negated.txt";
	private static final String FORMAT_SCE_CONTAINS = "StringExpressionUtil.FormatSimpleConditionalExpression_Contains.txt";
	private static final String FORMAT_SCE_CONTAINS_NOT = "StringExpressionUtil.FormatSimpleConditionalExpression_Contains_Negated.txt";
	private static final String FORMAT_SCE_IN = "StringExpressionUtil.FormatSimpleConditionalExpression_In.txt";
	private static final String FORMAT_SCE_IN_NOT = "StringExpressionUtil.FormatSimpleConditionalExpression_In_Negated.txt";
	private static final String FORMAT_SCE_LIKE = "StringExpressionUtil.FormatSimpleConditionalExpression_Like.txt";
	private static final String FORMAT_SCE_LIKE_NOT =  "StringExpressionUtil.FormatSimpleConditionalExpression_Like_Negated.txt";
	private static final String FORMAT_SCE_ISNULL = "StringExpressionUtil.FormatSimpleConditionalExpression_IsNull.txt";
	private static final String FORMAT_SCE_ISNULL_NOT = "StringExpressionUtil.FormatSimpleConditionalExpression_IsNull_Negated.txt";
	private static final String FORMAT_RELATIONAL_TYPE_AND = "StringExpressionUtil.FormatRelationalType_AND.txt";
	private static final String FORMAT_RELATIONAL_TYPE_OR = "StringExpressionUtil.FormatRelationalType_OR.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_LT = "StringExpressionUtil.ComparisonOperator_LessThan.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_LE = "StringExpressionUtil.ComparisonOperator_LessThanOrEquals.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_GT = "StringExpressionUtil.ComparisonOperator_GreaterThan.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_GE = "StringExpressionUtil.ComparisonOperator_GreaterThanOrEquals.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_EQ = "StringExpressionUtil.ComparisonOperator_Equals.txt";
	private static final String FORMAT_COMPARISON_OPERATOR_NEQ = "StringExpressionUtil.ComparisonOperator_NotEquals.txt";

	/**
	 * Forward and backward patterns are picked by search direction; both receive the compared
	 * item, the period count text and the date text.
	 */
	private static final String FORMAT_TF_N_PERIODS_FORWARD = "StringExpressionUtil.TimeFilterNPeriodsExpression.Forward.fmt.txt";
	private static final String FORMAT_TF_N_PERIODS_BACKWARD =
			"StringExpressionUtil.TimeFilterNPeriodsExpression.Backward.fmt.txt";

	private static final String FORMAT_TF_FIRST_LAST_PERIODS_FORWARD =
			"StringExpressionUtil.TimeFilterFirstLastPeriodsExpression.Forward.fmt.txt";
	private static final String FORMAT_TF_FIRST_LAST_PERIODS_BACKWARD =
			"StringExpressionUtil.TimeFilterFirstLastPeriodsExpression.Backward.fmt.txt";

	/**
	 * Chosen when the range prompt or its definition is missing; that pattern then receives the
	 * level name instead of the prompt.
	 */
	private static final String FORMAT_PROMPTED_TIME_RANGE_NULL_PROMPT =
			"StringExpressionUtil.PromptedTimeRangeFilterExpression.NullPrompt.fmt.txt";
	private static final String FORMAT_PROMPTED_TIME_RANGE =
			"StringExpressionUtil.PromptedTimeRangeFilterExpression.fmt.txt";

	/**
	 * One pattern per combination of missing start and end member; all four receive the same four
	 * arguments.
	 */
	private static final String FORMAT_TIME_RANGE_NULL_STATE_AND_END =
			"StringExpressionUtil.TimeRangeFilterExpression.NullStartAndEnd.fmt.txt";
	private static final String FORMAT_TIME_RANGE_NULL_START =
			"StringExpressionUtil.TimeRangeFilterExpression.NullStart.fmt.txt";
	private static final String FORMAT_TIME_RANGE_NULL_END =
			"StringExpressionUtil.TimeRangeFilterExpression.NullEnd.fmt.txt";
	private static final String FORMAT_TIME_RANGE =
			"StringExpressionUtil.TimeRangeFilterExpression.fmt.txt";

	/**
	 * Each sub-pattern renders one parallel period, and the results are embedded into
	 * FORMAT_TF_N_PARALLEL_PERIODS. The zero pattern replaces that whole construction when zero
	 * periods are asked for.
	 */
	private static final String FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_FORWARD =
			"StringExpressionUtil.TimeFilterNParallelPeriodsExpression.SubPattern.Forward.fmt.txt";
	private static final String FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_BACKWARD =
			"StringExpressionUtil.TimeFilterNParallelPeriodsExpression.SubPattern.Backward.fmt.txt";
	private static final String FORMAT_TF_N_PARALLEL_PERIODS_ZERO =
			"StringExpressionUtil.TimeFilterNParallelPeriodsExpression.SubPattern.Zero.fmt.txt";
	private static final String FORMAT_TF_N_PARALLEL_PERIODS =
			"StringExpressionUtil.TimeFilterNParallelPeriodsExpression.fmt.txt";

	/**
	 * Receives the compared item, the trimmed period text and the raw search direction string.
	 */
	private static final String FORMAT_TIME_FILTER_EXPRESSION = "StringExpressionUtil.TimeFilterExpression.fmt.txt";


    // get locale
    public Locale getFormatLocale()
    {
        // Resolved per call rather than cached, so a null field always tracks the current JVM
        // default.
        if (_FORMAT_Locale == null) {
            return Locale.getDefault();
        }
        return _FORMAT_Locale;
    }

   // set locale
   public void setFormatLocale(Locale locale) {
    // Passing null restores the fallback to the JVM default locale.
    _FORMAT_Locale = locale;
   }



	// factory method for expressions
	public ExpressionInterface newExpression( BusinessModel bm, String text, int type, ResourceScope scope )
            throws MetadataException
	{
		// The model decides the concrete class: an OLAP structure yields the OLAP-aware
		// expression, any other structure the relational one.
		if ( bm != null )
		{
			return (bm.getStructure().isOLAP()) ?
				new OLAPResourceAwareStringExpression( bm, text, type, scope ) :
				new ResourceAwareStringExpression( bm, text, type, scope );
		}
		else
		{
			// A missing model is logged, not rejected; the expression is still built with a null
			// model and returned.
			if ( _logger.isEnabledFor( org.apache.log4j.Level.ERROR ) )
			{
				// The message pairs the expression text with the localized null-model notice, so
				// the log shows which text had no model.
				Object[] msgArgs = {text, IQMetadataResourceBundle.getStringResource( "StringExpressionUtilNullModel.txt" )};
				ArrayMessageFormatter msF = new ArrayMessageFormatter( 2, msgArgs );
				_logger.error( msF.toString() );
			}
			return new ResourceAwareStringExpression( bm, text, type, scope );
		}
	}

	public ExpressionInterface newExpression( BusinessModel bm, String text, int type ) throws MetadataException
	{
		// Defaults the scope to business-only; the type is passed through unchanged.
		return newExpression( bm, text, type, ResourceScope.BUSINESS_SCOPE );
	}

	public ExpressionInterface newExpression( BusinessModel m, String t)  throws MetadataException
	{
		// Fixes the expression type at 2 and the scope at business-only.
		return newExpression( m, t, 2, ResourceScope.BUSINESS_SCOPE );
	}

	public synchronized String getText( ExpressionInterface expr ) throws MetadataException
	{
		// Code-text mode with business-and-physical scope and no model. shouldQualifyPhysicalItem
		// then returns true for every column and OLAP item, so each comes out with the physical::
		// prefix.
		return getText( expr,
						ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
						null,
						null,
						false,
						null,
						getFormatTimeZone(),
						getFormatLocale());
	}

	public synchronized String getText( ExpressionInterface expr, ResourceScope scope, BusinessModel parentModel ) throws MetadataException
	{
		// Same code-text mode, but with the caller's scope and model. With a model, physical items
		// are prefixed only when a business item shares their identifier, and a physical-only
		// scope makes business objects other than data-source tables throw.
		return getText( expr,
						scope,
						parentModel,
						null,
						false,
						null,
						getFormatTimeZone(),
						getFormatLocale() );
	}

	public synchronized String getReadableText( ExpressionInterface expr )
		throws MetadataException
	{
		// The getReadableText family differs from getText only in setting isDescription, which
		// switches to labels, localized patterns and value formatting. Each overload fills a
		// missing format, zone or locale from the instance defaults.
		return getReadableText( expr, null, getFormatTimeZone(), getFormatLocale() );
	}

	public synchronized String getReadableText( ExpressionInterface expr, String format )
		throws MetadataException
	{
		return getReadableText( expr, format, getFormatTimeZone(), getFormatLocale() );
	}

	public synchronized String getReadableText( ExpressionInterface expr, TimeZone timezone )
		throws MetadataException
	{
		return getReadableText( expr, null, timezone, getFormatLocale() );
	}

	public synchronized String getReadableText( ExpressionInterface expr, String format, TimeZone timezone )
		throws MetadataException
	{
		return getReadableText( expr, format, timezone, getFormatLocale() );
	}

	public synchronized String getReadableText( ExpressionInterface expr, Locale locale )
		throws MetadataException
	{
		return getReadableText( expr, null, getFormatTimeZone(), locale );
	}

	public synchronized String getReadableText( ExpressionInterface expr, String format, Locale locale )
		throws MetadataException
	{
		return getReadableText( expr, format, getFormatTimeZone(), locale );
	}

	public synchronized String getReadableText( ExpressionInterface expr, TimeZone timezone, Locale locale )
		throws MetadataException
	{
		return getReadableText( expr, null, timezone, locale );
	}

	public synchronized String getReadableText( ExpressionInterface expr, String format, TimeZone timezone, Locale locale )
		throws MetadataException
	{
		// Description mode with no model: columns use labels, prompts show their label, and the
		// physical:: prefix is never added because the prefix test is skipped when isDescription
		// is true.
		return getText(	expr,
						ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
						null,
						null,
						true,
						format,
						timezone,
						locale );
	}

	/**
	 * The map links business model resources to precomputed text. Resource identifiers found in it
	 * take that text instead of being resolved, which lets a caller substitute text for data
	 * items.
	 */
	public synchronized String getText( ResourceAwareStringExpression expr, Map containerList ) throws MetadataException
	{
		return getText(	expr,
						ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
						null,
						containerList,
						false,
						null,
						getFormatTimeZone(),
						getFormatLocale() );
	}


    // the work is done in here.  all public methods end up calling here.
    private String getText( ExpressionInterface expr,
    						ResourceScope scope,
    						BusinessModel businessModel,
    						Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{

		// A null expression yields null here, unlike the typed renderers, which return the
		// null-object resource text.
		if ( expr == null )
		{
			return null;
		}

        String text = null;
        // The first matching instanceof test wins, so an object implementing several of these
        // types goes to the earliest branch, and moving a branch changes which renderer handles
        // it. Member and slicer filter expressions are caught before the general
        // ConditionalExpression branch, so their patterns apply even in code-text mode.
        if ( expr instanceof ResourceAwareStringExpression )
        {
            text = getText( (ResourceAwareStringExpression) expr,
            				scope,
            				businessModel,
            				containerList,
            				isDescription,
							applyFormat,
							timezone,
							locale);
           return text;
        } else if ( expr instanceof StringExpression ) {
            // Plain string expressions already carry their text and need no resolution.
            text = ((StringExpression) expr).getText();
            return text;
        } else if ( expr instanceof BusinessModelObject ) {
            text = getText( (BusinessModelObject) expr,
            				scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof Member ) {
            // Members are tested before the OlapItem branch, so at this level a member comes out
            // as its bare unique name, without << >> wrapping or a physical:: prefix.
            text = getText( (Member) expr,
            				scope,
            				businessModel,
            				containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof Column ) {
            text = getText( (Column) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof OlapItem ) {
            text = getText( (OlapItem) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof MemberFilterExpression ) {
        	// this method is for all member filter expressions
            text = getText( (MemberFilterExpression) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof TimeFilterNPeriodsExpression ) {
            text = getText( (TimeFilterNPeriodsExpression) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof TimeFilterFirstLastPeriodsExpression ) {
            text = getText( (TimeFilterFirstLastPeriodsExpression) expr,
                    		scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof PromptedTimeRangeFilterExpression ) {
            text = getText( (PromptedTimeRangeFilterExpression) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof TimeRangeFilterExpression ) {
            text = getText( (TimeRangeFilterExpression) expr,
                    		scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale );
            return text;
        } else if ( expr instanceof TimeFilterNParallelPeriodsExpression ) {
            text = getText( (TimeFilterNParallelPeriodsExpression) expr,
							scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale );
            return text;
        } else if ( expr instanceof TimeFilterExpression ) {
            text = getText( (TimeFilterExpression) expr,
							scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale );
            return text;
        } else if ( expr instanceof SlicerFilterExpression ) {
            text = getText( (SlicerFilterExpression) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof FunctionCall ) {
            text = getText( (FunctionCall) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof ConditionalExpression ) {
        	// this method is for all the conditional expressions in general
            text = getText( (ConditionalExpression) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof ConstantExpressionInterface ) {
            text = getText( (ConstantExpressionInterface) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        } else if ( expr instanceof AbstractTimeValueExpression ) {
            text = getText( (AbstractTimeValueExpression) expr,
                            scope,
                            businessModel,
                            containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
            return text;
        }
        // its pure expression.
        // if we dont know what type of expression we have this
        // is about the best we can do.

        text = _toStringWithLocalAndTimeZone(expr, timezone, locale);
        return text;
    }


	private String getText(	ResourceAwareStringExpression expr,
	  						ResourceScope scope,
	  						BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		// Rebuilds the text by concatenating each parsed identifier's rendering in order, so the
		// output follows the stored token sequence with resources replaced by their current text.
		Iterator exprIter = expr.getExpressionIdentifiers().iterator();
		while ( exprIter.hasNext() )
		{
			String tmp = null;

			ExpressionIdentifier identifier = (ExpressionIdentifier) exprIter.next();

			// An identifier of none of the four kinds leaves tmp null, and StringBuffer.append
			// then adds the four characters null.
			if ( identifier.isString() )
			{
				tmp = getText(	(StringIdentifier) identifier,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
			}
			else if ( identifier.isResource() )
			{
				// Both branches hand the identifier to the ResourceIdentifier renderer, which
				// itself decides whether to consult the container map.
				if ( containerList != null  )
				{
					tmp = getText(	(ResourceIdentifier) identifier,
									scope,
									businessModel,
									containerList,
									isDescription,
									applyFormat,
									timezone,
									locale);
				}
				else
				{
					tmp = getText(	(ResourceIdentifier) identifier,
									scope,
									businessModel,
									containerList,
									isDescription,
									applyFormat,
									timezone,
									locale );
				}
			}
			else if ( identifier.isOlapMember() )
			{
				tmp = getText(	(OlapMemberIdentifier) identifier,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
			}
			// if we come across an escape sequence <!-- -> then
			// we generate text that is an escape sequence
			else if ( identifier.isEscape() )
			{
				tmp = getText(	(EscapeIdentifier) identifier,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
			}
			buffer.append(tmp);
		}

		return buffer.toString();
	}


	private String getText(StringIdentifier stringIdentifier,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// Literal text between resources is returned verbatim.
		return stringIdentifier.getString();
	}

	private String getText(OlapMemberIdentifier identifier,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// OLAP member references return the member string held by the identifier; no lookup
		// happens.
		return identifier.getMemberString();
	}

	private String getText(EscapeIdentifier escapeIdentifier,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale )  throws MetadataException
	{
		StringBuffer buf = new StringBuffer();
		// Example: an escape string abc comes out as <!--abc-->.
		buf.append( "<!--" ).append( escapeIdentifier.getEscapeString() ).append( "-->" );
		return buf.toString();
	}


	private String getText(	ResourceIdentifier resourceIdentifier,
	 						ResourceScope scope,
	 						BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		String text = null;

		// Resolution order: an unresolved identifier falls back to its source text. With a
		// container map, the map wins. Without one, the resource's business object is rendered
		// through the dispatcher or the business-object renderer.
		Resource resource = resourceIdentifier.getResource();

		if ( resource != null )
		{
			BusinessModelResource bmr = resource.getBusinessModelResource();

			if ( containerList != null )
			{
				// The map is keyed by the BusinessModelResource itself, not by the identifier
				// text.
				text = (String) containerList.get( bmr );
				// On a miss, a data item whose expression is resource-aware is expanded
				// recursively with the same map, so nested data items also pick up substitutions.
				// Any other miss leaves text null.
				if ( (text == null) && (bmr instanceof DataItem) )
				{
					ExpressionInterface expr = ((DataItem) bmr).getExpression();
					if ( expr instanceof ResourceAwareStringExpression )
					{
						text = getText(	(ResourceAwareStringExpression) expr,
										scope,
										businessModel,
										containerList,
										isDescription,
										applyFormat,
										timezone,
										locale);
					}
				}
			}
			else if ( bmr instanceof ExpressionInterface )
			{
				// Business resources that are themselves expressions go back through the
				// dispatcher, so they render as their own types would.
				text = getText(	(ExpressionInterface) bmr,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale);
			}
			else if ( bmr instanceof BusinessModelObject )
			{
				text = getText(	(BusinessModelObject) bmr,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale);
			}
			else
			{
				// Resources that are neither expression nor business object keep the text written
				// in the source expression.
				text = resourceIdentifier.getResourceString();
			}
		}
		else
		{
			// no resolved resource, so just use the resource string
			text = resourceIdentifier.getResourceString();
		}

		return text;
	}


	private String getText(BusinessModel model,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// A model without an identifier still yields the four letters null, so the <<model.id>>
		// form never contains a Java null.
		String returnValue = model.getID();
		if(returnValue == null)
		{
			returnValue = "null";
		}
		return returnValue;
	}

	private String getText(BusinessModelObject bmo,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// In a physical-only scope the only business object allowed is a DataSourceTable. Anything
		// else fails with ResourceIdentificationException, carrying -1 for both positions.
		if ((ResourceScope.PHYSICAL_SCOPE == scope) && !(bmo instanceof DataSourceTable))
		{
			Object[] params = { BUSINESS_OBJ, scope.toString() };
			throw new ResourceIdentificationException( getMessageFormatter( EXPR_INVALID_IN_SCOPE, params ), scope, -1, -1 );
		}

		String text = null;
		// Prompts have their own syntax. Every other business object becomes
		// <<modelId.intraModelId>>; for example, a model with ID M1 and an object with intra-model
		// ID Region gives <<M1.Region>>.
		if ( bmo instanceof Prompt )
		{
			text = getText(	(Prompt) bmo,
							scope,
							businessModel,
							containerList,
							isDescription,
							applyFormat,
							timezone,
							locale);
		}
		else
		{
			StringBuffer temp = new StringBuffer();
			temp.append("<<").append(getText(bmo.getBusinessModel(),
											 scope,
											 businessModel,
											 containerList,
											 isDescription,
											 applyFormat,
											 timezone,
											 locale)).append('.').append(bmo.getIntraModelID()).append(">>");
			text = temp.toString();
		}
		return text;
	}

	private String getText(Prompt prompt,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		StringBuffer temp = new StringBuffer();
		// Code text references the prompt by intra-model ID, e.g. prompt::<<P1>>; description text
		// shows an ampersand and the label, e.g. &Year.
		if (!isDescription)
		{
			temp.append("prompt::").append("<<").append(prompt.getIntraModelID()).append(">>");
		}
		else
		{
			String label = prompt.getLabel();
			temp.append("&").append( label );
		}
		return temp.toString();
	}

	private String getText(Member member,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// Same fallback as for models: a missing unique name becomes the text null.
		String returnValue = member.getMemberUniqueName();
		if(returnValue == null)
		{
			returnValue = "null";
		}
		return returnValue;
	}

	private String getText(Hierarchy hierarchy,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// must be prefixed with dimension label
		StringBuffer temp = new StringBuffer();
		// Hierarchies are qualified by their dimension, e.g. dimension Geo and hierarchy GeoH give
		// Geo.GeoH.
		temp.append(getText(hierarchy.getOwningDimension(),
							scope,
							businessModel,
							containerList,
							isDescription,
							applyFormat,
							timezone,
							locale)).append('.').append(hierarchy.getLabel());
		return temp.toString();
	}

	private String getText(Measure measure,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		StringBuffer temp = new StringBuffer();

		// The prefix comes from a dimension found in one of two ways, and the literal Measures is
		// used when none is found.
		Dimension dimension = null;

		// An unresolved measure offers no owning dimension to use, so for an OMAMeasure the owning
		// cube is searched instead. Unresolved measures of other classes go straight to the
		// Measures prefix.
		if (measure.isUnresolved())
		{
			// Is it an OMAMeasure that we can try to get a dimension for?
			if (measure instanceof OMAMeasure)
			{
				OMAMeasure omaMeasure = (OMAMeasure) measure;

				// Can we get a reference to an owning cube and it does it have the measures dimensions
				Cube cube = omaMeasure.getOwningCube();
				if (cube != null && !cube.isUnresolved())
				{
					// We can, now find the measures dimension
					List dimensions = cube.getDimensions();

					Iterator iter = dimensions.iterator();
					// Stops at the first resolved dimension whose getDimensionType() returns 1,
					// visiting dimensions in the cube's list order.
					while (iter.hasNext() && dimension == null)
					{
						Dimension iterDimension = (Dimension) iter.next();
						if ((!iterDimension.isUnresolved()) &&
						     iterDimension.getDimensionType() == 1)
						{
							dimension = iterDimension;
						}
					}
				}
			}
		}
		else
		{
			dimension = measure.getOwningDimension();
		}

		if (dimension == null)
		{
			temp.append("Measures");
		}
		else
		{
			// With a dimension, the prefix is the full text of the first hierarchy's first real
			// level; an AllLevel at index 0 is skipped by taking index 1. If the hierarchy has no
			// levels, or the dimension no hierarchies, the dimension label is used.
			List hierarchies = dimension.getHierarchies();
			if (hierarchies.size() > 0)
			{
				Hierarchy hierarchy = (Hierarchy) hierarchies.get(0);

				List levels = hierarchy.getLevels();
				if (levels.size() > 0)
				{
					com.ralnoro.iquery.metadata.physical.Level level =
						(com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
					if (level instanceof AllLevel)
					{
						level = (com.ralnoro.iquery.metadata.physical.Level) levels.get(1);
					}
					temp.append(getText(level,
										scope,
										businessModel,
										containerList,
										isDescription,
										applyFormat,
										timezone,
										locale));
				}
				else
				{
					temp.append(getText(dimension,
										scope,
										businessModel,
										containerList,
										isDescription,
										applyFormat,
										timezone,
										locale));
				}
			}
			else
			{
				temp.append(getText(dimension,
									scope,
									businessModel,
									containerList,
									isDescription,
									applyFormat,
									timezone,
									locale));
			}
		}
		// Example: no dimension and label Sales give Measures.Sales; dimension Geo, hierarchy GeoH
		// and first level Region give Geo.GeoH.Region.Sales.
		temp.append('.').append(measure.getLabel());
		return temp.toString();
	}

	private String getText(Dimension dimension,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// Same null-to-text fallback as for models and members.
		String returnValue = dimension.getLabel();
		if(returnValue == null)
		{
			returnValue = "null";
		}
		return returnValue;
	}

	private String getText(NamedSet namedSet,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// must be prefixed with dimension.Hierarchy label
		StringBuffer temp = new StringBuffer();
		// Named sets and calculated members reuse the hierarchy renderer for their prefix, giving
		// dimension.hierarchy.label.
		temp.append(getText(namedSet.getOwningHierarchy(),
							scope,
							businessModel,
							containerList,
							isDescription,
							applyFormat,
							timezone,
							locale));
		temp.append('.').append(namedSet.getLabel());
		return temp.toString();
	}

	private String getText(CalculatedMember calMember,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// must be prefixed with dimension.Hierarchy label
		StringBuffer temp = new StringBuffer();
		temp.append(getText(calMember.getOwningHierarchy(),
							scope,
							businessModel,
							containerList,
							isDescription,
							applyFormat,
							timezone,
							locale));
		temp.append('.').append(calMember.getLabel());
		return temp.toString();
	}

	private String getText(com.ralnoro.iquery.metadata.physical.Level level,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// must be prefixed with dimension.Hierarchy label
		StringBuffer temp = new StringBuffer();
		// A qualified level knows its hierarchy. A plain level takes its prefix from index 0 of
		// its owning dimension's hierarchy list.
		if (level instanceof QualifiedLevel)
		{
			temp.append(getText(((QualifiedLevel) level).getOwningHierarchy(),
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale));
		}
		else
		{
			Dimension dimension = level.getOwningDimension();
			Hierarchy hierarchy =(Hierarchy) dimension.getHierarchies().get(0);
			temp.append(getText(hierarchy,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale));
		}
		// Example: dimension Time, first hierarchy Cal and level Month give Time.Cal.Month.
		temp.append('.').append(level.getLabel());
		return temp.toString();
	}


	private String getText(	Column column,
                            ResourceScope scope,
                            BusinessModel businessModel,
                            Map containerList,
                            boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		StringBuffer text = new StringBuffer();
		StringBuffer relationalText = new StringBuffer();
        // Data-source tables are identified by intra-model ID and other tables by label; both
        // kinds yield table.column text.
        Table table = column.getOwningTable();
        if ( table instanceof DataSourceTable ) {
            // prefix the table with the id as defined in the datasource
            relationalText.append( ((DataSourceTable) table).getIntraModelID() );
        } else {
            relationalText.append( table.getLabel() );
        }
        relationalText.append( '.' );
		// Code text uses the getSasName value, while description text uses the column label.
		if (!isDescription )
		{
				relationalText.append( column.getSasName() );
		}
		else
		{
			relationalText.append( column.getLabel() );
		}
		// The physical:: prefix is added only in code text, and only when
		// shouldQualifyPhysicalItem says the bare id needs it. Example: with no model in
		// business-and-physical scope, table T and column C give physical::<<T.C>>.
		if ( (!isDescription) && (shouldQualifyPhysicalItem( relationalText.toString(), businessModel, scope ) ) )
		{
			text.append( "physical::" );
		}
        text.append("<<").append(relationalText).append(">>");
        return text.toString();
    }


	private String getText(	OlapItem olapItem,
						    ResourceScope scope,
						   	BusinessModel businessModel,
						   	Map containerList,
						   	boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		StringBuffer text = new StringBuffer();
		String olapText;

		// Each supported OLAP class renders through its own overload; the branch order matters
		// only for objects implementing more than one of these types.
		if (olapItem instanceof Dimension )
		{
			olapText = getText(	(Dimension) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else if (olapItem instanceof Measure)
		{
			olapText = getText( (Measure) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else if (olapItem instanceof Hierarchy)
		{
			olapText = getText(	(Hierarchy) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else if (olapItem instanceof com.ralnoro.iquery.metadata.physical.Level)
		{
			olapText = getText(	(com.ralnoro.iquery.metadata.physical.Level) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else if (olapItem instanceof Member)
		{
			olapText = getText(	(Member) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else if (olapItem instanceof NamedSet)
		{
			olapText = getText(	(NamedSet) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else if (olapItem instanceof CalculatedMember)
		{
			olapText = getText( (CalculatedMember) olapItem,
								scope,
								businessModel,
								containerList,
								isDescription,
								applyFormat,
								timezone,
								locale );
		}
		else
		{
			// unsupported kind of OLAP item
			Object[] params = { olapItem.getClass() };
			// The exception message names the unsupported class, and both positions are -1.
			throw new ResourceIdentificationException( getMessageFormatter( UNSUPPORTED_EXPR_TYPE, params ), scope, -1, -1 );
		}

		// The qualification test runs on the rendered dotted text, e.g. Geo.GeoH, which is
		// compared against business item IDs.
		if ( (!isDescription) && (shouldQualifyPhysicalItem( olapText, businessModel, scope ) ) )
		{
			text.append( "physical::" );
		}
        text.append("<<").append(olapText).append(">>");

        return text.toString();

	}


	private String getText(FunctionCall expr,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		// Without a function signature, the null-object text serves as the template.
		String syntaxTemplate = IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		List args = expr.getArguments();

		if ( expr != null )
		{
			FunctionSignature signature = expr.getFunctionSignature();
			if( signature != null )
			{
				// The template is chosen for this particular argument list, so it can vary with
				// the arguments supplied.
				syntaxTemplate = signature.getSyntaxTemplateFor( args );
			}
		}

		// Each argument is rendered recursively in order, and argument i fills placeholder {i};
		// with two arguments A and B, a template F({0}, {1}) yields F(A, B).
		String[] argText = new String[args.size()];
		int i = 0;
		Iterator iter = args.iterator();
		while(iter.hasNext())
		{
			argText[i++] = getText((ExpressionInterface) iter.next(),
								   scope,
								   businessModel,
								   containerList,
								   isDescription,
								   applyFormat,
								   timezone,
								   locale);
		}
		try
		{
			// MessageFormat treats quotes and braces in the template as syntax, so a malformed
			// template throws IllegalArgumentException. The exception is logged at debug level
			// with the template and arguments, then rethrown unchanged.
			return MessageFormat.format(syntaxTemplate, (Object[])argText);
		}
		catch(IllegalArgumentException e)
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Failed to getText. "+e +
							"\nsyntaxTemplate="+syntaxTemplate +
							"\ntemplate=["+syntaxTemplate+"] args="+ new ArrayMessageFormatter(2,argText),e);
			}
			throw e;
		}
	}


	private boolean shouldQualifyPhysicalItem( String id, BusinessModel businessModel, ResourceScope scope )
		throws MetadataException
	{
		boolean rval = false;
		// Only the business-and-physical scope can be ambiguous, so any other scope returns false
		// and physical items are left unprefixed.
		if ( scope.isBusinessAndPhysical() )
		{
			// without a model we cannot check, so always qualify
			if ( businessModel == null )
			{
				rval = true;
			}
			else if ( doesExistBusinessItemWithSameID( id, businessModel ) )
			{
				rval = true;
			}
		}
		return rval;
	}


	private boolean doesExistBusinessItemWithSameID( String id, BusinessModel businessModel )
		throws MetadataException
	{
		// True when the model knows a business item whose ID exactly matches the rendered physical
		// id.
		return (businessModel.getBusinessItemByID( id ) != null);
	}


	private String getText(ConditionalExpression cond,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		if ( cond == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		// Code text uses the condition's own toString; only description mode builds localized
		// sentences below.
		if (!isDescription)
		{
			return cond.toString();
		}

		String text = "";
		// As in the dispatcher, the first matching branch wins; the last resort is the locale- and
		// zone-aware toString.
		if (cond instanceof CompoundConditionalExpression)
		{
			text = getText((CompoundConditionalExpression)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof DataBasedFilterExpression)
		{
			text = getText((DataBasedFilterExpression)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof DataBasedFilterExpression_Between)
		{
			text = getText((DataBasedFilterExpression_Between)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof MemberFilterExpression)
		{
			text = getText((MemberFilterExpression)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SlicerFilterExpression )
		{
			text = getText((SlicerFilterExpression)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof MultipleConditionalExpression)
		{
			text = getText((MultipleConditionalExpression)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SimpleConditionalExpression_Between)
		{
			text = getText((SimpleConditionalExpression_Between)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SimpleConditionalExpression_Comparison)
		{
			text = getText((SimpleConditionalExpression_Comparison)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SimpleConditionalExpression_Contains)
		{
			text = getText((SimpleConditionalExpression_Contains)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SimpleConditionalExpression_In)
		{
			text = getText((SimpleConditionalExpression_In)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SimpleConditionalExpression_Like)
		{
			text = getText((SimpleConditionalExpression_Like)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof SimpleConditionalExpression_TestForNull)
		{
			text = getText((SimpleConditionalExpression_TestForNull)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else if (cond instanceof ConditionalExpressionAdapter)
		{
			text = getText((ConditionalExpressionAdapter)cond,
						   scope,
						   businessModel,
						   containerList,
						   isDescription,
						   applyFormat,
						   timezone,
						   locale);
		}
		else
		{
			text = _toStringWithLocalAndTimeZone(cond, timezone, locale);
		}
		return text;
	}


	private String getText( CompoundConditionalExpression expr,
	  						ResourceScope scope,
	  						BusinessModel businessModel,
	  						Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		String msgFormat;
		boolean isNegated = expr.isNegated();

		ExpressionInterface left = expr.getLeftExpression();
		ConditionalRelationType type = expr.getRelationType();
		ExpressionInterface right = expr.getRightExpression();

		List values = new ArrayList();

		String saveApplyFormat = applyFormat;
		// not a and or or expression
		if ( type == null && (((left == null) && (right != null)) || ((right == null) && (left != null))) )
		{
			msgFormat = isNegated ? FORMAT_CCE_GROUP_NOT : FORMAT_CCE_GROUP;
			if ( left != null )
			{
				values.add( getText( left, scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
			}
			else
			{
				values.add( getText( right, scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
			}
		}
		else
		{
			msgFormat = isNegated ? FORMAT_CCE_NOT : FORMAT_CCE;

			// if the left side is a data item with its own format, use that format
			// for both operands
			String itemFormat = applyFormat;
			// If the left operand is a data item with a non-empty format, that format applies to
			// both operands, so a constant on the right shows in the left item's format. The
			// relation type keeps the caller's format.
			if ( left instanceof DataItem )
			{
				String checkFormat = ((DataItem)left).getFormat();
				if ( checkFormat != null && checkFormat.length() > 0 )
				{
					itemFormat = checkFormat;
				}
			}

			values.add(	 getText( left, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );
			values.add(	 getText( type, scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
			values.add(	 getText( right, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );
		}
		applyFormat = saveApplyFormat;

		// Values are positional: {0} left, {1} relation type and {2} right in the three-part form,
		// and {0} the grouped side in a group.
		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( DataBasedFilterExpression expr,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
	 						String applyFormat,
	 						TimeZone timezone,
	 						Locale locale )
		 throws MetadataException
   {
   		if ( expr == null )
   		{
   			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_DBFE_NOT : FORMAT_DBFE;

		List values = new ArrayList();

		// Pattern arguments are what to filter, left member list, operator and right member list;
		// both lists use the qualified-member list patterns.
		values.add( getText(	expr.getWhatToFilter(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		values.add( getTextForMemberList(expr.getLeftExpression(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		values.add( getText( expr.getComparisonOperator(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ));
		values.add( getTextForMemberList(expr.getRightExpression(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ));

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( DataBasedFilterExpression_Between expr,
							ResourceScope scope,
						  	BusinessModel businessModel,
						  	Map containerList,
						   	boolean isDescription,
	 						String applyFormat,
	 						TimeZone timezone,
	 						Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_DBFE_BETWEEN_NOT : FORMAT_DBFE_BETWEEN;

		List values = new ArrayList();

		// Arguments are what to filter, what to compare, lower bound and upper bound; the last
		// three are rendered as member lists.
		values.add( getText(expr.getWhatToFilter(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale) );
		values.add( getTextForMemberList(	expr.getWhatToCompare(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		values.add( getTextForMemberList(	expr.getLowerBound(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		values.add( getTextForMemberList(	expr.getUpperBound(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( MemberFilterExpression expr,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_MFE_NOT : FORMAT_MFE;

		List values = new ArrayList();

		// {0} is the compared item and {1} the member names joined by the member-list patterns.
		values.add( getText( expr.getWhatToCompare(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		values.add( getTextForMemberList( expr.getMemberNames(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( SlicerFilterExpression expr,
							ResourceScope scope,
						  	BusinessModel businessModel,
						  	Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_SFE_NOT : FORMAT_SFE;

		List values = new ArrayList();

		// Same two arguments as the member filter, filled into the slicer patterns.
		values.add( getText( expr.getWhatToCompare(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		values.add( getTextForMemberList( expr.getMemberNames(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( MultipleConditionalExpression expr,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_MCE_NOT : FORMAT_MCE;

		List list = expr.getExpressionList();

		// Of the three list pieces, the outer and join patterns come from the bundle, while the
		// separator is the rendered relation type. In description mode, members are therefore
		// joined by the localized AND or OR text.
		String outerFormat = IQMetadataResourceBundle.getStringResource( msgFormat, locale );
		String joinFormat = IQMetadataResourceBundle.getStringResource( FORMAT_MCE_LIST_JOIN, locale );
		String seprFormat = getText( expr.getRelationType(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale );

		String text = getText(list, outerFormat, joinFormat, seprFormat,scope, businessModel, containerList,isDescription,applyFormat,timezone, locale);

		return text;
	}


	private String getText( SimpleConditionalExpression_Between expr,
	   						ResourceScope scope,
	   						BusinessModel businessModel,
	   						Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		ExpressionInterface what = expr.getWhatToCompare();
		ExpressionInterface left = expr.getLeftExpression();
		ExpressionInterface right = expr.getRightExpression();

		String text = null;
		// not a real between expression
		if ( ((left == null) && (right != null)) || ((right == null) && (left != null)) )
		{
			text = getText(	isNegated,
							what,
							ComparisonOperator.COMPARE_EQ,
							((left == null) ? right : left),
							scope,
							businessModel,
							containerList,
							isDescription,
							applyFormat,
							timezone,
							locale );
		}
		else
		{
			// Both bounds present, or both missing, use the three-operand between pattern; missing
			// bounds then render as null through the dispatcher.
			text = getText(	isNegated,
							what,
							left,
							right,
							scope,
							businessModel,
							containerList,
							isDescription,
							applyFormat,
							timezone,
							locale );
		}

		return text;
	}


	private String getText( boolean isNegated,
							ExpressionInterface what,
							ExpressionInterface left,
							ExpressionInterface right,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		String msgFormat = isNegated ? FORMAT_SCE_BETWEEN_NOT : FORMAT_SCE_BETWEEN;

		List values = new ArrayList();

		// If this is a resource need to apply the step/hidden format if there is one
		String itemFormat = applyFormat;
		// A data item's own non-empty format overrides the caller's for the compared item and both
		// bounds, so a bound of 1000 is displayed in the item's format.
		if ( what instanceof DataItem )
		{
			String checkFormat = ((DataItem)what).getFormat();
			if ( checkFormat != null && checkFormat.length() > 0 )
			{
				itemFormat = checkFormat;
			}
		}

		values.add( getText( what, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );
		values.add( getText( left, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );
		values.add( getText( right, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( SimpleConditionalExpression_Comparison expr,
	   						ResourceScope scope,
	   						BusinessModel businessModel,
	   						Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		ExpressionInterface left = expr.getLeftExpression();
		ComparisonOperator operator = expr.getComparisonOperator();
		ExpressionInterface right = expr.getRightExpression();

		// Delegates to the shared comparison renderer, which also serves the single-bound between
		// case.
		return getText(	isNegated,
						left,
						operator,
						right,
						scope,
						businessModel,
						containerList,
						isDescription,
						applyFormat,
						timezone,
						locale );
	}


	private String getText( boolean isNegated,
							ExpressionInterface left,
							ComparisonOperator operator,
							ExpressionInterface right,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		String msgFormat = isNegated ? FORMAT_SCE_COMPARE_NOT : FORMAT_SCE_COMPARE;

		List values = new ArrayList();

		// If this is a resource need to apply the step/hidden format if there is one
		String itemFormat = applyFormat;
		// Same rule as for between: the left data item's format is used for both operands, while
		// the operator keeps the caller's.
		if ( left instanceof DataItem )
		{
			String checkFormat = ((DataItem)left).getFormat();
			if ( checkFormat != null && checkFormat.length() > 0 )
			{
				itemFormat = checkFormat;
			}
		}

		values.add( getText(	left,scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );
		values.add( getText(	operator, scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		values.add( getText(	right, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );

		// The pattern is filled with {0} left, {1} operator and {2} right.
		return MessageFormat.format( IQMetadataResourceBundle.getStringResource( msgFormat, locale ), values.toArray() );
	}


	private String getText( SimpleConditionalExpression_Contains expr,
	   						ResourceScope scope,
	   						BusinessModel businessModel,
	   						Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_SCE_CONTAINS_NOT : FORMAT_SCE_CONTAINS;

		List values = new ArrayList();

		// Contains uses the caller's format for both parts; no data item format is picked up here.
		values.add(	getText( expr.getWhatToCompare(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		values.add(	getText( expr.getWhatToContain(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( SimpleConditionalExpression_In expr,
							ResourceScope scope,
						  	BusinessModel businessModel,
						  	Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_SCE_IN_NOT : FORMAT_SCE_IN;

		List values = new ArrayList();

		// If this is a resource need to apply the step/hidden format if there is one
		ExpressionInterface what = expr.getWhatToCompare();
		// The compared item's format, if any, also applies to every value in the IN list.
		String itemFormat = applyFormat;
		if ( what instanceof DataItem )
		{
			String checkFormat = ((DataItem)what).getFormat();
			if ( checkFormat != null && checkFormat.length() > 0 )
			{
				itemFormat = checkFormat;
			}
		}

		values.add( getText( what, scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );
		// The comparison list is joined with the list-of-values patterns; values 1, 2 and 3 become
		// join(join(1, sepr, 2), sepr, 3), wrapped in the outer pattern.
		values.add( getTextForValueList(	expr.getComparisonList(), scope, businessModel, containerList,isDescription,itemFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText(SimpleConditionalExpression_Like expr,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale) throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_SCE_LIKE_NOT : FORMAT_SCE_LIKE;

		List values = new ArrayList();

		values.add(	getText( expr.getWhatToCompare(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );
		String likePattern = getText( expr.getPatternExpression(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale );
		Character escape = expr.getEscapeCharacter();
		// The escape clause is appended to the rendered pattern text; pattern text '%a!_%' with
		// escape ! gives '%a!_%' ESCAPE '!'.
		if (escape != null)
		{
			likePattern = likePattern.concat(" ESCAPE '" + escape.toString() + "'");
		}
		values.add(	likePattern );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText(SimpleConditionalExpression_TestForNull expr,
						   ResourceScope scope,
						   BusinessModel businessModel,
						   Map containerList,
						   boolean isDescription,
						   String applyFormat,
						   TimeZone timezone,
						   Locale locale ) throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		boolean isNegated = expr.isNegated();

		String msgFormat = isNegated ? FORMAT_SCE_ISNULL_NOT : FORMAT_SCE_ISNULL;

		List values = new ArrayList();

		// Single argument: the compared item.
		values.add(	getText( expr.getWhatToCompare(), scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getText( ConditionalExpressionAdapter expr,
						 	ResourceScope scope,
						 	BusinessModel businessModel,
						 	Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( expr == null )
		{
			return IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}

		List values = new ArrayList();
		boolean isNegated = expr.isNegated();
		ExpressionInterface innerExpr = expr.getExpression();

		// we treat this as a group.
		String msgFormat = isNegated ? FORMAT_CCE_GROUP_NOT : FORMAT_CCE_GROUP;

		// An adapter contributes one argument, its wrapped expression, rendered with the group
		// patterns like a one-sided compound expression.
		values.add(	getText( innerExpr, scope, businessModel, containerList,isDescription,applyFormat,timezone, locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}


	private String getTextForMemberList( List list,
										 ResourceScope scope,
										 BusinessModel businessModel,
										 Map containerList,
										 boolean isDescription,
										 String applyFormat,
										 TimeZone timezone,
										 Locale locale )
		throws MetadataException
	{
		// Member lists use the qualified-member trio, passed in the outer, join, separator order
		// the list renderer expects.
		return getText( list,
						IQMetadataResourceBundle.getStringResource( FORMAT_QUALIFIED_MEMBER, locale ),
						IQMetadataResourceBundle.getStringResource( FORMAT_QUALIFIED_MEMBER_JOIN, locale ),
						IQMetadataResourceBundle.getStringResource( FORMAT_QUALIFIED_MEMBER_SEPR, locale ),
						scope,
						businessModel,
						containerList,
						isDescription,
						applyFormat,
						timezone,
						locale );
	}


	private String getTextForValueList( List list,
										ResourceScope scope,
										BusinessModel businessModel,
										Map containerList,
										boolean isDescription,
										String applyFormat,
										TimeZone timezone,
										Locale locale )
		throws MetadataException
	{
		// Value lists use the list-of-values trio in the same outer, join, separator order.
		return getText( list,
						IQMetadataResourceBundle.getStringResource( FORMAT_LIST_OF_VALUES, locale ),
						IQMetadataResourceBundle.getStringResource( FORMAT_LIST_OF_VALUES_JOIN, locale ),
						IQMetadataResourceBundle.getStringResource( FORMAT_LIST_OF_VALUES_SEPR, locale ),
	  					scope,
	  					businessModel,
	  					containerList,
						isDescription,
						applyFormat,
						timezone,
						locale );
	}


	private String getText( List list,
						    String outer,
						    String join,
						    String sepr,
						    ResourceScope scope,
						    BusinessModel businessModel,
						    Map containerList,
						    boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		String text = "";
		// if the list is null.  Then nothing can be returned.
		if ( list == null )
		{
			text = IQMetadataResourceBundle.getStringResource( FORMAT_NULL_OBJECT, locale );
		}
		else
		{
			// An empty list differs from a null list: its null-object text is still wrapped in the
			// outer pattern below.
			if ( list.size() == 0 )
			{
				text = IQMetadataResourceBundle.getStringResource( FORMAT_NULL_OBJECT, locale );
			}
			else
			{
				Iterator iter = list.iterator();

				// The first element starts the accumulated text; elements that are not
				// expressions, such as raw values, go through the locale- and zone-aware toString.
				Object obj = iter.next();
				ExpressionInterface expr = null;
				if ( obj instanceof ExpressionInterface )
				{
					expr = (ExpressionInterface) obj;
					text = getText( expr, scope, businessModel, containerList, isDescription, applyFormat, timezone, locale );
				}
				else
				{
					text = _toStringWithLocalAndTimeZone( obj, timezone, locale );
				}

				while( iter.hasNext() )
				{
					obj = iter.next();
					String temp = null;
					if ( obj instanceof ExpressionInterface )
					{
						expr = (ExpressionInterface) obj;
						temp = getText( expr, scope, businessModel, containerList, isDescription, applyFormat, timezone, locale );
					}
					else
					{
						temp = _toStringWithLocalAndTimeZone( obj, timezone, locale );
					}
					// Join pattern arguments are {0} accumulated text, {1} separator and {2} next
					// element, so A, B, C fold to join(join(A, s, B), s, C).
					text = MessageFormat.format( join, text, sepr, temp );
				}
			}
			// The outer pattern receives the whole joined text as {0}.
			text = MessageFormat.format( outer, text );
		}
		return text;
	}


	private String getText( ConditionalRelationType relType,
							ResourceScope scope,
	 						BusinessModel businessModel,
	 						Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( relType == null )
		{
			return IQMetadataResourceBundle.getStringResource( FORMAT_NULL_OBJECT, locale );
		}

		// Code text uses the type's own toString. Description text maps AND and OR to localized
		// words and anything else to the locale-aware toString.
		if (!isDescription )
		{
			return relType.toString();
		}

		String text = null;
		if (relType.equals(ConditionalRelationType.AND))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_RELATIONAL_TYPE_AND, locale);
		}
		else if (relType.equals(ConditionalRelationType.OR))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_RELATIONAL_TYPE_OR, locale);
		}
		else
		{
			text = _toStringWithLocalAndTimeZone( relType, timezone, locale );
		}

		return text;
	}


	private String getText( ComparisonOperator oper,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale )
		throws MetadataException
	{
		if ( oper == null )
		{
			return IQMetadataResourceBundle.getStringResource( FORMAT_NULL_OBJECT, locale );
		}

		// Code text uses the operator's toString; description text maps the six known operators to
		// localized words.
		if (!isDescription )
		{
			return oper.toString();
		}

		String text;
		if (oper.equals(ComparisonOperator.COMPARE_LT))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_LT, locale);
		}
		else if (oper.equals(ComparisonOperator.COMPARE_LE))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_LE, locale);
		}
		else if (oper.equals(ComparisonOperator.COMPARE_GT))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_GT, locale);
		}
		else if (oper.equals(ComparisonOperator.COMPARE_GE))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_GE, locale);
		}
		else if (oper.equals(ComparisonOperator.COMPARE_EQ))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_EQ, locale);
		}
		else if (oper.equals(ComparisonOperator.COMPARE_NEQ))
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_COMPARISON_OPERATOR_NEQ, locale);
		}
		else
		{
			text = _toStringWithLocalAndTimeZone( oper, timezone, locale );
		}
		return text;
	}


	/**
	 *  Encloses the string in single quotes and escapes quotes as ''
	 */
	public String generateQuotedLiteral(String s)
	{
		// Null becomes the unquoted word null. Otherwise every single quote is doubled inside the
		// surrounding quotes, so it's becomes 'it''s'.
		if (s == null)
			return "null"; //$NON-NLS-1$

		StringBuffer result = new StringBuffer();
		result.append("\'"); //$NON-NLS-1$
		// replaceAll reads its first argument as a regular expression, but a single quote has no
		// special meaning there, so each quote is replaced literally.
		s = s.replaceAll("\'", "\'\'");//$NON-NLS-1$ //$NON-NLS-2$
		result.append(s).append("\'"); //$NON-NLS-1$

		return result.toString();
	}
	

	private String getText( ConstantExpressionInterface constantExpression,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale ) throws MetadataException
	{
		// In code text, type 3 constants are quoted with generateQuotedLiteral and every other
		// type uses toString; no format is applied.
		if (!isDescription ) {

           String text = null;
           if (constantExpression.getExpressionType() == 3) {
               // A String expression needs to be enclosed in single quotes
               // and single quotes in the string need to be escaped as ''
               text = generateQuotedLiteral(constantExpression.getValue());
           } else {
               // All other expression types can just be toString'd
               text = constantExpression.toString();
           }
           return text;
		}

		int type = constantExpression.getExpressionType();
		// The default format for the expression type is the fallback when the caller's format is
		// missing or fails.
		String defaultSASFormatText = getDefaultSASFormatText(type);
		Object value = constantExpression.getValue();

		// Numeric-looking strings are converted so numeric formats can apply, e.g. text 42.5
		// becomes Double 42.5. The single dot, types 3 and 11, and text that does not parse stay
		// strings.
		if ( value instanceof String &&
			 !((String)value).equals(".") &&
			 (type != 3) &&
			 (type != 11) )
		{
			try
			{
				value = new Double((String)value);
			} catch (NumberFormatException ignore) {}
		}
		return getText(value, defaultSASFormatText, isDescription, applyFormat, timezone, locale);
	}


	private String getText( AbstractTimeValueExpression abstractTimeValue,
	 						ResourceScope scope,
	 					  	BusinessModel businessModel,
	 					  	Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale)
			throws MetadataException
	{
		// Code text is the value's own toString.
		if (!isDescription ) {
			return abstractTimeValue.toString();
		}

		int type = abstractTimeValue.getExpressionType();
		String defaultSASFormatText = getDefaultSASFormatText(type);
		Object value = null;

		Double explicit = abstractTimeValue.getExplicitDoubleValue();
		// An explicit double goes through the converter matching the type: 5 through
		// convertSASTimeToJavaTime, 4 through convertSASDateToJavaDate and 6 through
		// convertSASDateTimeToJavaTimestamp. Any other type, or a null result, keeps the raw
		// Double.
		if (explicit != null)
		{
			double sasValue = explicit.doubleValue();
			if (type == 5)
				value = convertSASTimeToJavaTime(sasValue, timezone );
			else if (type == 4)
				value = convertSASDateToJavaDate(sasValue, timezone );
			else if (type == 6)
				value = convertSASDateTimeToJavaTimestamp(sasValue, timezone );
			if (value == null)
				value = explicit;
		}
		else
		{
			value = abstractTimeValue.getValue();
			// Values of a TimeValueExpression are rebuilt with newTimeOnlyValue; the cast throws
			// ClassCastException if getValue returns something other than a Date.
			if (abstractTimeValue instanceof TimeValueExpression)
				value = TimeValueExpression.newTimeOnlyValue((Date) value);
		}

		return getText(value, defaultSASFormatText, isDescription, applyFormat, timezone, locale);
	}

	private String getText( TimeFilterNPeriodsExpression expr,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
	 						Locale locale )
		throws MetadataException
	{

		String searchDirection = expr.getSearchDirection();

		List values = new ArrayList();

		ExpressionInterface periods = expr.getPeriods();
		// The period count is rendered with no format, so it stays plain text that parseInt can
		// read, and surrounding blanks are trimmed.
		String strPeriods = this.getText(periods,
										 scope,
										 businessModel,
										 containerList,
										 isDescription,
										 null,
										 timezone,
										 locale ).trim();

		// A prompted count cannot be inspected, so it counts as non-zero. Otherwise the text must
		// be an integer; text such as 2.0 makes parseInt throw NumberFormatException.
		boolean nPeriodsNonZero = true;
		if( !( periods instanceof Prompt ) )
		{
			if( strPeriods == null )
			{
				nPeriodsNonZero = false;
			}
			else
			{
				nPeriodsNonZero = ( Integer.parseInt( strPeriods ) != 0 );
			}
		}

		String msgFormat = null;
		// Forward is chosen only for a non-zero count with direction FORWARD in any letter case;
		// zero periods or any other direction use the backward pattern. For example, periods 3
		// with direction forward give the forward pattern with {what, 3, date}.
		if( searchDirection.equalsIgnoreCase( "FORWARD" ) && nPeriodsNonZero )
		{
			msgFormat = FORMAT_TF_N_PERIODS_FORWARD;
		}
		else{ msgFormat = FORMAT_TF_N_PERIODS_BACKWARD; }

		values.add( this.getText(expr.getWhatToCompare(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		// The period text is passed as a string, so the pattern shows it as written, including any
		// minus sign.
		values.add( strPeriods );
		values.add( this.getText( expr.getDate(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ));

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale);
	}

	private String getText( TimeFilterNParallelPeriodsExpression nParallelPeriods,
  							ResourceScope scope,
  							BusinessModel businessModel,
  							Map containerList,
  							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
	 						Locale locale)
		throws MetadataException
	{
		String searchDirection = nParallelPeriods.getSearchDirection();
		List values = new ArrayList();

		// Operands are rendered once up front, since the date member appears both in each
		// sub-message and in the outer pattern.
		String whatToCompare = this.getText(nParallelPeriods.getWhatToCompare(),
											scope,
											businessModel,
											containerList,
											isDescription,
											applyFormat,
											timezone,
											locale );

		ExpressionInterface periods = nParallelPeriods.getPeriods();
		String strPeriods = this.getText(periods,
										 scope,
										 businessModel,
										 containerList,
										 isDescription,
										 null,
										 timezone,
										 locale ).trim();
		String dateMember = this.getText(nParallelPeriods.getDate(),
										 scope,
										 businessModel,
										 containerList,
										 isDescription,
										 applyFormat,
										 timezone,
										 locale );

		// if 0 periods has been specified then don't render it
		// as empty {}.
		int nPeriods = 0;
		boolean nPeriodsPrompted = false;

		// A prompted period count cannot be parsed, so it is flagged and later shown as its prompt
		// text; a non-prompt count is parsed as an integer.
		if( periods instanceof Prompt )
		{
			nPeriodsPrompted = true;
		}
		else if( strPeriods != null )
		{
			nPeriods = Integer.parseInt( strPeriods );
		}

		String result = null;
		// Zero periods that are not prompted skip the level and sub-patterns and render only the
		// date member through the zero pattern.
		if( ( nPeriods == 0 ) && !nPeriodsPrompted )
		{
			values.add( dateMember );
			result = IQMetadataResourceBundle.getMessageString(
															   FORMAT_TF_N_PARALLEL_PERIODS_ZERO,
															   values.toArray(),
															   locale );
		}
		else
		{
			String levelName = this.getText(nParallelPeriods.getLevel(),
											scope,
											businessModel,
											containerList,
											isDescription,
											applyFormat,
											timezone,
											locale );

			String msgFormat = null;
			// Only FORWARD, ignoring case, picks the forward sub-pattern; every other direction
			// string picks the backward one.
			if( searchDirection.equalsIgnoreCase( "FORWARD" ) )
			{
				msgFormat = FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_FORWARD;
			}
			else{ msgFormat = FORMAT_TF_N_PARALLEL_PERIODS_SUB_PATTERN_BACKWARD; }

			List subMessages = new ArrayList();
			if( !nPeriodsPrompted )
			{
				// One sub-message per period regardless of sign: n = -2 gives sub-messages
				// numbered 1 and 2, each filled with {level, index, date member}.
				int absNPeriods = Math.abs( nPeriods );
				for( int pctr = 1; pctr <= absNPeriods; pctr++ )
				{
					MessageFormatter subMessage = IQMetadataResourceBundle
							.getMessageFormatter(
												  msgFormat,
												  new Object[]{
																levelName,
																Integer.valueOf( pctr ),
																dateMember } );
					subMessages.add( subMessage );
				}
			}
			else
			{
				// there will be one parallel period in this case
				// note: the formatter will be substitute the "strPeriods"
				// string rather than a numeric value - this is
				// intentional since this is a prompt and this ensure
				// that it is behaves as any other prompt where the text
				// that needs to be substituted is output rather than the actual value.
				MessageFormatter subMessage = IQMetadataResourceBundle
						.getMessageFormatter(
											  msgFormat,
											  new Object[]{
															levelName,
															strPeriods,
															dateMember } );
				subMessages.add( subMessage );

			}
			// The sub-messages travel together as one argument, so the outer pattern receives
			// {what, date member, embedded list} and is rendered with toString(locale).
			MessageFormatter embeddedPPs = new ArrayMessageFormatter( 0, subMessages
					.toArray() );
			result = IQMetadataResourceBundle
					.getMessageFormatter(
										  FORMAT_TF_N_PARALLEL_PERIODS,
										  new Object[]{
														whatToCompare,
														dateMember,
														embeddedPPs }
					).toString( locale );
		}
		return result;
	}

	private String getText( TimeFilterFirstLastPeriodsExpression lastPeriodsExpression,
							ResourceScope scope,
						   	BusinessModel businessModel,
						   	Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
	 					   	Locale locale )
		throws MetadataException
	{
		String searchDirection = lastPeriodsExpression.getSearchDirection();
		List values = new ArrayList();

		ExpressionInterface periods = lastPeriodsExpression.getPeriods();
		// Formatted with a null format and trimmed like the other period counts.
		String strPeriods = this.getText( periods,
										  scope,
										  businessModel,
										  containerList,
										  isDescription,
										  null,
										  timezone,
										  locale ).trim();
		if( strPeriods == null )
		{
			strPeriods = "0";
		}
		String msgFormat = null;
		// In the forward direction, a literal positive count gets a leading minus, so 3 becomes
		// -3. Zero and negative counts are kept, and prompted counts are never altered. The
		// backward direction keeps the text as rendered.
		if( searchDirection.equalsIgnoreCase( "FORWARD" ) )
		{
			if( !( periods instanceof Prompt ) )
			{
				strPeriods = Integer.parseInt( strPeriods ) <= 0 ? strPeriods
						: "-"+strPeriods;
			}
			msgFormat = FORMAT_TF_FIRST_LAST_PERIODS_FORWARD;
		}
		else{ msgFormat = FORMAT_TF_FIRST_LAST_PERIODS_BACKWARD; }

		values.add( this.getText(lastPeriodsExpression.getWhatToCompare(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		// Arguments are the compared item, the period text and the level.
		values.add( strPeriods );
		values.add( this.getText( lastPeriodsExpression.getLevel(),
								  scope,
								  businessModel,
								  containerList,
								  isDescription,
								  applyFormat,
								  timezone,
								  locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale );
	}

	private String getText( PromptedTimeRangeFilterExpression promptRangeExpression,
							ResourceScope scope,
							BusinessModel businessModel,
							Map containerList,
							boolean isDescription,
							String applyFormat,
							TimeZone timezone,
	 						Locale locale )
		throws MetadataException
	{
		List values = new ArrayList();

		values.add( this.getText(promptRangeExpression.getWhatToCompare(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		String msgFormat = null;
		Prompt rPrompt = promptRangeExpression.getRangePrompt();
		// A prompt that exists but has no definition is treated like a missing prompt.
		if( ( rPrompt != null ) && ( rPrompt.getPromptDefinition() != null ) )
		{
			msgFormat = FORMAT_PROMPTED_TIME_RANGE;
			// The prompt goes through the Prompt overload directly, so description mode shows
			// &label and code text prompt::<<id>>.
			values.add( this.getText( rPrompt,
									  scope,
									  businessModel,
									  containerList,
									  isDescription,
									  applyFormat,
									  timezone,
									  locale ) );


		}
		else
		{
			msgFormat = FORMAT_PROMPTED_TIME_RANGE_NULL_PROMPT;
			// The fallback pattern receives the level name in place of the prompt.
			values.add( this.getText( promptRangeExpression.getLevelName(),
									  scope,
									  businessModel,
									  containerList,
									  isDescription,
									  applyFormat,
									  timezone,
									  locale ) );
		}

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale);
	}

	private String getText( TimeRangeFilterExpression rangeFilterExpression,
							ResourceScope scope,
						 	BusinessModel businessModel,
						 	Map containerList,
						 	boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale)
		throws MetadataException
	{

		ExpressionInterface sMember = rangeFilterExpression.getStartMember();
		ExpressionInterface eMember = rangeFilterExpression.getEndMember();

		String msgFormat = null;
		// The pattern is chosen by which bounds exist, while the arguments are the same for all
		// four patterns: {what, level, start, end}. A missing member contributes null from the
		// dispatcher.
		if( ( sMember == null ) && ( eMember == null ) )
		{
			msgFormat = FORMAT_TIME_RANGE_NULL_STATE_AND_END;
		}
		else if( ( sMember != null ) && ( eMember == null ) )
		{
			msgFormat = FORMAT_TIME_RANGE_NULL_END;
		}
		else if( ( sMember == null ) && ( eMember != null ) )
		{
			msgFormat = FORMAT_TIME_RANGE_NULL_START;
		}
		else{ msgFormat = FORMAT_TIME_RANGE; }

		List values = new ArrayList();

		values.add( this.getText(rangeFilterExpression.getWhatToCompare(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		values.add( this.getText(rangeFilterExpression.getLevelName(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		values.add( this.getText(sMember,
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		values.add( this.getText(eMember,
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale);
	}

	private String getText( TimeFilterExpression timeFilterExpression,
							ResourceScope scope,
						 	BusinessModel businessModel,
						 	Map containerList,
						 	boolean isDescription,
							String applyFormat,
							TimeZone timezone,
							Locale locale)
		throws MetadataException
	{
		List values = new ArrayList();

		String msgFormat = FORMAT_TIME_FILTER_EXPRESSION;

		values.add( this.getText(timeFilterExpression.getWhatToCompare(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 applyFormat,
								 timezone,
								 locale ) );
		// Periods use no format and are trimmed; the search direction is passed as the raw string,
		// not as a localized word.
		values.add( this.getText(timeFilterExpression.getPeriods(),
								 scope,
								 businessModel,
								 containerList,
								 isDescription,
								 null,
								 timezone,
								 locale ).trim() );
		values.add( timeFilterExpression.getSearchDirection() );

		return IQMetadataResourceBundle.getMessageString( msgFormat, values.toArray(), locale);
	}


	private synchronized String getText( Object value, String defaultSasFormatText, boolean isDescription, String applyFormat, TimeZone timezone, Locale locale ) throws MetadataException
	{
		String result = null;

		// Value formatting chain: null gives the null-object text and code text uses toString.
		// Description text tries the caller's format, then the type default, then toString,
		// keeping the first result that is non-null and not an overflow string.
		if ( value == null )
		{
			result = IQMetadataResourceBundle.getStringResource( FORMAT_NULL_OBJECT, locale );
		}
		else if ( !isDescription )
		{
			result = _toStringWithLocalAndTimeZone( value, timezone, locale );
		}
		else
		{
			if ( applyFormat != null )
			{
				// The caller's format may first be widened by fixupFormatIfNeeeded; the widened
				// string is the one compared with the default below.
				applyFormat = fixupFormatIfNeeeded( value, applyFormat );
				Format format = getSASFormat(applyFormat, locale);

				String applyText = getText(value, format, timezone, locale);
				if ((applyText != null) && !isOverflowString(applyText)) result = applyText;
			}
			// The default is skipped when it equals the caller's possibly widened format, since
			// that attempt has already been made. Example: both are $. and the value is Boston.
			// The caller's format becomes $6., which no longer equals $., so the default is also
			// tried, widened to $6.
			if ((result == null) && (defaultSasFormatText != null) &&
				((applyFormat == null) || !(defaultSasFormatText.equals(applyFormat))))
			{
				defaultSasFormatText = fixupFormatIfNeeeded( value, defaultSasFormatText );
				Format format = getSASFormat(defaultSasFormatText, locale);

				String defaultText = getText(value, format, timezone, locale);
				if ((defaultText != null) && !isOverflowString(defaultText)) result = defaultText;
			}
			// Last resort when both formats are missing, fail or overflow.
			if ( result == null ) result = _toStringWithLocalAndTimeZone( value, timezone, locale );
		}
		return result;
	}

	/**
	 * Determine if the string represents a SAS overflow value
	 *
	 * @param str the string
	 * @return <code>true<code> if the string represents a SAS overflow value and
	 * <code>false<code> otherwise
	 */
	private boolean isOverflowString(String str)
	{
		// Example: **** is an overflow string and 12* is not. An empty string also counts as
		// overflow because the loop never runs, so empty formatted text falls through to the next
		// choice.
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			if (str.charAt(i) != '*') return false;
		}
		return true;
	}


	private String fixupFormatIfNeeeded( Object value, String sasFormatText )
	{
		// Only the bare $. form is widened, to the trimmed text length capped at 80: Boston gives
		// $6. and a 100-character value gives $80. Blank text keeps $. unchanged.
		if ( sasFormatText.equals( "$." ) )
		{
			int len = Math.min( (value+"").trim().length(), 80 );
			if (len > 0) sasFormatText = "$" + len + ".";
		}

		return sasFormatText;
	}




	private String getText( Object value, Format format, TimeZone timezone, Locale locale )
		throws MetadataException
	{
		String result = null;

		// no format so the caller will have to select a default
		if ( format == null ) return null;

		// if any Java temporal values are passed convert the value
		// to the corresponding SAS value so that the SAS format
		// can format it
		if (value instanceof Time)
		{
			double seconds = convertJavaTimeToSASTime( (Time) value, timezone );
			value = new Double( seconds );
		}
		else if (value instanceof Timestamp)
		{
			double seconds = convertJavaTimestampToSASDateTime( (Timestamp) value, timezone );
			value = new Double( seconds );
		}
		else if (value instanceof Date)
		{
			double seconds = convertJavaDateToSASDate( (Date) value, timezone );
			value = new Double( seconds );
		}

		// For a SASDateTimeFormat, the format's time zone is read before formatting and restored
		// in finally, under a lock on that class; other formats are used directly. Any exception
		// from format leaves result null, so the caller moves to its next choice.
		if (format instanceof SASDateTimeFormat)
		{
			synchronized (SASDateTimeFormat.class)
			{
				TimeZone save = ((SASDateTimeFormat)format).getTimeZone();
				try { result = format.format(value); } catch (Exception failedToFormat) { /*Don't care*/ }
				finally { ((SASDateTimeFormat)format).setTimeZone(save); }
			}
		}
		else
		{
			try {result = format.format(value);} catch (Exception failedToFormat) { /*Don't care*/ }
		}
		return result;
	}


	// Converts the object to text with the system default TimeZone temporarily
	// set to the given one.
	private String _toStringWithLocalAndTimeZone(Object obj, TimeZone timezone, Locale locale )
	{
		String text = null;
		if ( obj == null )
		{
			text = IQMetadataResourceBundle.getStringResource(FORMAT_NULL_OBJECT, locale);
		}
		else
		{
			// TimeZone.setDefault changes the zone for the whole JVM, so the swap is done under
			// the TimeZone class lock and undone in finally. An exception during conversion is
			// swallowed and cannot leave the default changed.
			synchronized( java.util.TimeZone.class )
			{
				TimeZone saveTZ = TimeZone.getDefault();

				try
				{
					TimeZone.setDefault( timezone );
					// Objects that can localize themselves do so; others go through
					// ObjectToStringTransform built with the locale.
					if ( obj instanceof LocalizableToStringInterface )
					{
						text = ((LocalizableToStringInterface) obj).toString( locale );
					}
					else
					{
						ObjectToStringTransform transform = new ObjectToStringTransform( locale );
						text = transform.transform(obj).toString();
					}
				}
				catch ( Exception failedtoTransform ) { }
				finally
				{
					TimeZone.setDefault( saveTZ );
				}
				// If conversion failed or gave null, plain toString is the fallback.
				if ( text == null )
				{
					text = obj.toString();
				}
			}
		}
		return text;
	}

}
