package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An expression that represents a point in time, a date with a time of day, ie
 * "1995-01-27 13:45:00". The value is held as a java.sql.Timestamp.
 *
 * @see AbstractTimeValueExpression
 */
@SASScope("ALL")
@SubjectToChange
public final class TimestampValueExpression extends AbstractTimeValueExpression {

	/**
	 * An ANSI SQL 99 timestamp literal, escaped for the formatter, such as
	 * TIMESTAMP '1995-01-27 13:45:00'.
	 */
	private static final String SQL99_TIMESTAMP_PATTERN = "'TIMESTAMP '''yyyy-MM-dd HH:mm:ss''";

	/**
	 * A SAS datetime literal, such as '27Jan1995:13:45:00'dt.
	 */
	private static final String SAS_DATETIME_PATTERN = "''ddMMMyyyy:HH:mm:ss'''dt'";

	/**
	 * Instantiates a TimestampValueExpression in an undefined state. The value must be set
	 * before the object is persisted.
	 */
	public TimestampValueExpression() {
		super();
	}

	/**
	 * Instantiates a TimestampValueExpression with the given point in time.
	 *
	 * @param timestampValue the date and time to use
	 */
	public TimestampValueExpression(Date timestampValue) {
		super();
		setValue(timestampValue);
	}

	/**
	 * Gets the timestamp value.
	 *
	 * @return the timestamp of this expression
	 */
	public Timestamp getTimestampValue() {
		return (Timestamp) getValue();
	}

	/* overrides superclass */
	@SASScope
	protected SimpleDateFormat getFormatter() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// GMT makes the text independent of the JVM's default zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter;
	}

	@SASScope
	protected String getPattern(DataSelection ds, ConnectionType cnxnType) throws MetadataException {
		// An IOM_TSSQL connection gets TIMESTAMP '...', and every other connection gets the SAS
		// '...'dt literal.
		return (cnxnType == ConnectionType.IOM_TSSQL) ? SQL99_TIMESTAMP_PATTERN : SAS_DATETIME_PATTERN;
	}

	@SASScope
	java.util.Date newCoreObject(long value) {
		// The value is built as a Timestamp, which is what getTimestampValue casts it to.
		return new Timestamp(value);
	}

	/**
	 * Returns ExpressionTypes.EXP_TYPE_TIMESTAMP.
	 *
	 * @return the expression type
	 * @see ExpressionTypes
	 */
	public int getExpressionType() {
		return ExpressionTypes.EXP_TYPE_TIMESTAMP;
	}

	protected String getDefinitionElementName() {
		return "TimestampValue"; //$NON-NLS-1$
	}
}
