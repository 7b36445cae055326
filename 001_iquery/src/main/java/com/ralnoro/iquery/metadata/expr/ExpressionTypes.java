package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;

/**
 * Allowed values for an expression's type.
 *
 * @see com.ralnoro.iquery.metadata.expr.ExpressionInterface
 *
 */
@SASScope("ALL")
@SubjectToChange
public interface ExpressionTypes {

	/** The expression type for an unset expression type */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_NOT_SET = 0;
	/** The expression type for a bit string */
	@SASScope
	static final int EXP_TYPE_BITSTRING = 1;
	/** The expression type for numbers */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_NUMERIC = 2;
	/** The expression type for character */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_CHARACTER = 3;
	/** The expression type for date */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_DATE = 4;
	/** The expression type for time of day */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_TIME = 5;
	/** The expression type for date-and-time */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_TIMESTAMP = 6;
	/** The expression type for year-month intervals (months, years,
	 * etc.)
	 */
	@SASScope
	static final int EXP_TYPE_INTERVAL_YM = 7;
	/** The expression type for day-time intervals (days, hours,
	 * minutes, seconds, etc.)
	 */
	@SASScope
	static final int EXP_TYPE_INTERVAL_DT = 8;

	/**
	 * The expression type for Boolean data types
	 */
	@SASScope("ALL")
	@SubjectToChange
	static final int EXP_TYPE_BOOLEAN = 9;

	/** The expression type for enumeration types */
	@SASScope
	static final int EXP_TYPE_ENUMERATION = 10;

	/** The expression type for unquoted character data, used where a
	 * value is known to be character but not whether it is quoted.
	 */
	@SASScope
	static final int EXP_TYPE_UNQUOTED_CHARACTER = 11;
	}
