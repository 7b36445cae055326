package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An expression that represents a time of day, ie "13:45:00". The value is held as a
 * java.sql.Time; only its time of day (in GMT) is significant.
 *
 * @see AbstractTimeValueExpression
 */
@SASScope("ALL")
@SubjectToChange
public final class TimeValueExpression extends AbstractTimeValueExpression {

	/**
	 * An ANSI SQL 99 time literal, escaped for the formatter, such as TIME '13:45:00'.
	 */
	private static final String SQL99_TIME_PATTERN = "'TIME '''HH:mm:ss''";

	/**
	 * A SAS time literal, such as '13:45:00't.
	 */
	private static final String SAS_TIME_PATTERN = "''HH:mm:ss'''t'";

	private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * Instantiates a TimeValueExpression in an undefined state. The value must be set
	 * before the object is persisted.
	 */
	public TimeValueExpression() {
		super();
	}

	/**
	 * Instantiates a TimeValueExpression with the time of day of the given value.
	 *
	 * @param timeValue the time to use
	 */
	public TimeValueExpression(Date timeValue) {
		super();
		setValue(timeValue);
	}

	/**
	 * Returns a time holding only the time of day of the given value (in GMT), on
	 * 1 January 1970, so that the date part does not take part in formatting or
	 * comparisons.
	 *
	 * @param value a date and time, may be null
	 * @return the time of day, or null for null
	 */
	public static Time newTimeOnlyValue(Date value) {
		if (value == null) {
			return null;
		}
		// Java's % keeps the sign of the dividend, so an instant before 1970 gives a negative
		// remainder. For example, -1000 ms (23:59:59 GMT on 31 December 1969) becomes 86399000,
		// which is 23:59:59.
		long millis = value.getTime() % MILLIS_PER_DAY;
		if (millis < 0) {
			millis += MILLIS_PER_DAY;
		}
		return new Time(millis);
	}

	/**
	 * Gets the time value.
	 *
	 * @return the time of this expression
	 */
	public Time getTimeValue() {
		return (Time) getValue();
	}

	/* overrides superclass */
	@SASScope
	protected SimpleDateFormat getFormatter() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		// GMT matches the time of day that newTimeOnlyValue keeps. A local zone would shift the
		// shown time by its offset.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter;
	}

	@SASScope
	protected String getPattern(DataSelection ds, ConnectionType cnxnType) throws MetadataException {
		// An IOM_TSSQL connection gets the ANSI SQL literal, and every other connection gets the
		// SAS literal. In these patterns, '' is a literal apostrophe.
		return (cnxnType == ConnectionType.IOM_TSSQL) ? SQL99_TIME_PATTERN : SAS_TIME_PATTERN;
	}

	@SASScope
	java.util.Date newCoreObject(long value) {
		// The value is built as a Time, which is what getTimeValue casts it to.
		return new Time(value);
	}

	/**
	 * Returns ExpressionTypes.EXP_TYPE_TIME.
	 *
	 * @return the expression type
	 * @see ExpressionTypes
	 */
	public int getExpressionType() {
		return ExpressionTypes.EXP_TYPE_TIME;
	}

	protected String getDefinitionElementName() {
		return "TimeValue"; //$NON-NLS-1$
	}
}
