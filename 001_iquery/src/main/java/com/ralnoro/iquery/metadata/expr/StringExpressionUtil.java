package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionUtilImpl;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.text.SASFormat;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Turns expressions into text and text into expressions. The text form of an expression
 * is the one its parser reads back: resources are written as &lt;&lt;path&gt;&gt;, prompts as
 * prompt::&lt;&lt;id&gt;&gt;, physical items as physical::&lt;&lt;path&gt;&gt;. The readable form
 * is meant for people and uses labels and SAS formats instead.
 * <p>
 * The single instance is obtained with getInstance(). The static helpers convert between
 * Java temporal values and SAS date, time and datetime numbers (days or seconds counted
 * from 1 January 1960) and find the SAS format used by default for an expression type.
 */
public abstract class StringExpressionUtil {

	private static final Logger _logger = Logger.getLogger(StringExpressionUtil.class);

	/** Milliseconds per day. */
	private static final long MS_PER_DAY = 86400000L;

	/** Seconds per day. */
	private static final double SECONDS_PER_DAY = 86400.0;

	/** Days from 1 January 1960 (the SAS epoch) to 1 January 1970 (the Java epoch). */
	private static final long SAS_EPOCH_OFFSET_DAYS = 3653L;

	/**
	 * Created on first use by getInstance and kept for the life of the class.
	 */
	private static StringExpressionUtil _instance = null;

	/**
	 * Returns the shared instance.
	 *
	 * @return the instance
	 */
	public static synchronized StringExpressionUtil getInstance() {
		// The check runs under the class lock, so concurrent first calls still create only one
		// instance.
		if (_instance == null) {
			_instance = new StringExpressionUtilImpl();
		}
		return _instance;
	}

	/**
	 * Subclasses only.
	 */
	protected StringExpressionUtil() {
	}

	// ------------------------------------------------------------ expressions from text

	/**
	 * Parses the text into an expression of the given model: an OLAP-aware expression for an
	 * OLAP model, a resource aware string expression otherwise.
	 *
	 * @param bm the model whose resources the text may name; may be null
	 * @param text the expression text
	 * @param type the expression type of the result, see ExpressionTypes
	 * @param scope the kinds of resources the text may name
	 * @return the expression
	 * @throws MetadataException if the text cannot be parsed or a resource is not found
	 */
	public abstract ExpressionInterface newExpression(BusinessModel bm, String text, int type, ResourceScope scope)
		throws MetadataException;

	/**
	 * As newExpression(bm, text, type, scope) with business scope.
	 */
	public abstract ExpressionInterface newExpression(BusinessModel bm, String text, int type) throws MetadataException;

	/**
	 * As newExpression(bm, text, type, scope) with a numeric type and business scope.
	 */
	public abstract ExpressionInterface newExpression(BusinessModel m, String t) throws MetadataException;

	// ------------------------------------------------------------ text from expressions

	/**
	 * Returns the text of the expression, naming business and physical resources.
	 */
	public abstract String getText(ExpressionInterface expr) throws MetadataException;

	/**
	 * Returns the text of the expression for the given scope, as short as the given model
	 * allows.
	 */
	public abstract String getText(ExpressionInterface expr, ResourceScope scope, BusinessModel parentModel)
		throws MetadataException;

	/**
	 * Returns the text of the expression with each resource replaced by its entry in the map.
	 */
	public abstract String getText(ResourceAwareStringExpression expr, Map containerList) throws MetadataException;

	/** Returns the readable text of the expression. */
	public abstract String getReadableText(ExpressionInterface expr) throws MetadataException;

	/** Returns the readable text of the expression, values shown with the given SAS format. */
	public abstract String getReadableText(ExpressionInterface expr, String format) throws MetadataException;

	/** Returns the readable text of the expression, times shown in the given time zone. */
	public abstract String getReadableText(ExpressionInterface expr, TimeZone timezone) throws MetadataException;

	/** Returns the readable text of the expression. */
	public abstract String getReadableText(ExpressionInterface expr, String format, TimeZone timezone)
		throws MetadataException;

	/** Returns the readable text of the expression for the given locale. */
	public abstract String getReadableText(ExpressionInterface expr, Locale locale) throws MetadataException;

	/** Returns the readable text of the expression. */
	public abstract String getReadableText(ExpressionInterface expr, String format, Locale locale)
		throws MetadataException;

	/** Returns the readable text of the expression. */
	public abstract String getReadableText(ExpressionInterface expr, TimeZone timezone, Locale locale)
		throws MetadataException;

	/** Returns the readable text of the expression. */
	public abstract String getReadableText(ExpressionInterface expr, String format, TimeZone timezone, Locale locale)
		throws MetadataException;

	/** Returns the locale of readable texts. */
	public abstract Locale getFormatLocale();

	/** Sets the locale of readable texts; null means the JVM default. */
	public abstract void setFormatLocale(Locale locale);

	/** Returns the time zone of readable texts. */
	public abstract TimeZone getFormatTimeZone();

	/** Sets the time zone of readable texts. */
	public abstract void setFormatTimeZone(TimeZone timezone);

	// ------------------------------------------------------------ formats

	/**
	 * Returns the SAS format used by default to show a value of the given expression type:
	 * DATE9. for a date (4), TIME8. for a time (5), DATETIME20. for a timestamp (6), BEST12.
	 * for a number (2); null for the other types, which are shown as they are.
	 *
	 * @param expressionType the expression type
	 * @return the SAS format text, or null
	 */
	public static String getDefaultSASFormatText(int expressionType) {
		// Types not listed here get null, and callers show those values as they are.
		switch (expressionType) {
			case ExpressionTypes.EXP_TYPE_NUMERIC:
				return "BEST12."; //$NON-NLS-1$
			case ExpressionTypes.EXP_TYPE_DATE:
				return "DATE9."; //$NON-NLS-1$
			case ExpressionTypes.EXP_TYPE_TIME:
				return "TIME8."; //$NON-NLS-1$
			case ExpressionTypes.EXP_TYPE_TIMESTAMP:
				return "DATETIME20."; //$NON-NLS-1$
			default:
				return null;
		}
	}

	/**
	 * Returns the SAS format of the given text for the locale, or null when the text names no
	 * format that can be had.
	 *
	 * @param sasFormatText the format text, e.g. "DATE9."
	 * @param locale the locale
	 * @return the format, or null
	 */
	public static SASFormat getSASFormat(String sasFormatText, Locale locale) {
		// Null text gives null without asking SASFormat.
		if (sasFormatText == null) {
			return null;
		}
		// Any failure to build the format is reported as null, so an unknown format text does not
		// stop the caller. The exception is logged only at debug level.
		try {
			return SASFormat.getInstance(sasFormatText, locale);
		} catch (Exception e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("No SAS format for " + sasFormatText, e); //$NON-NLS-1$
			}
			return null;
		}
	}

	// ------------------------------------------------------------ temporal conversions

	/**
	 * Converts the calendar date of a Java date, as seen in the time zone, to a SAS date: the
	 * number of days since 1 January 1960.
	 */
	protected static double convertJavaDateToSASDate(Date date, TimeZone timezone) {
		// The calendar date is read in the given zone, so one instant can give different SAS dates
		// in different zones.
		Calendar cal = calendar(timezone);
		cal.setTime(date);
		return daysSinceSASEpoch(cal);
	}

	/**
	 * Converts the time of day of a Java time, as seen in the time zone, to a SAS time: the
	 * number of seconds since midnight.
	 */
	protected static double convertJavaTimeToSASTime(Time time, TimeZone timezone) {
		Calendar cal = calendar(timezone);
		cal.setTime(time);
		return secondsOfDay(cal);
	}

	/**
	 * Converts a Java timestamp, as seen in the time zone, to a SAS datetime: the number of
	 * seconds since midnight of 1 January 1960.
	 */
	protected static double convertJavaTimestampToSASDateTime(Timestamp timestamp, TimeZone timezone) {
		Calendar cal = calendar(timezone);
		cal.setTime(timestamp);
		// Day count times 86400 plus the time of day. For example, 2 January 1960 at 01:00:00
		// gives 1 * 86400 + 3600 = 90000.
		return daysSinceSASEpoch(cal) * SECONDS_PER_DAY + secondsOfDay(cal);
	}

	/**
	 * Converts a SAS date to a Java date at midnight of that day in the time zone. Returns
	 * null for a missing (NaN or infinite) value.
	 */
	protected static java.sql.Date convertSASDateToJavaDate(double sasDate, TimeZone timezone) {
		// Without this check, casting NaN to long would give 0, which is 1 January 1960, and
		// infinity would give Long.MAX_VALUE.
		if (Double.isNaN(sasDate) || Double.isInfinite(sasDate)) {
			return null;
		}
		// Floor rather than a cast, so a negative fraction goes to the earlier day. For example,
		// -0.5 gives -1 (31 December 1959), where a cast would give 0.
		Calendar cal = fromSASDays((long) Math.floor(sasDate), timezone);
		return new java.sql.Date(cal.getTimeInMillis());
	}

	/**
	 * Converts a SAS time (seconds since midnight) to a Java time of 1 January 1970 in the
	 * time zone. Returns null for a missing value.
	 */
	protected static Time convertSASTimeToJavaTime(double sasTime, TimeZone timezone) {
		if (Double.isNaN(sasTime) || Double.isInfinite(sasTime)) {
			return null;
		}
		// SAS day 3653 is 1 January 1970. Its midnight in the zone is the base, and the seconds
		// are added to it as rounded milliseconds. For example, 3661.5 adds 3661500 ms and gives
		// 01:01:01.500.
		Calendar cal = fromSASDays(SAS_EPOCH_OFFSET_DAYS, timezone);
		cal.add(Calendar.MILLISECOND, (int) Math.round(sasTime * 1000.0));
		return new Time(cal.getTimeInMillis());
	}

	/**
	 * Converts a SAS datetime (seconds since 1 January 1960) to a Java timestamp in the time
	 * zone. Returns null for a missing value.
	 */
	protected static Timestamp convertSASDateTimeToJavaTimestamp(double sasDateTime, TimeZone timezone) {
		if (Double.isNaN(sasDateTime) || Double.isInfinite(sasDateTime)) {
			return null;
		}
		// The floor keeps the remaining seconds in the range [0, 86400). For example, -1.0 gives
		// day -1 and 86399 seconds, which is 31 December 1959 23:59:59.
		long days = (long) Math.floor(sasDateTime / SECONDS_PER_DAY);
		double seconds = sasDateTime - days * SECONDS_PER_DAY;
		Calendar cal = fromSASDays(days, timezone);
		// The other time fields are cleared. The lenient calendar carries a millisecond count
		// above 999 into seconds, minutes and hours, so 3600000 ms becomes 01:00:00.000.
		cal.set(Calendar.MILLISECOND, (int) Math.round(seconds * 1000.0));
		return new Timestamp(cal.getTimeInMillis());
	}

	// a Gregorian calendar of the zone; a null zone means the JVM default
	private static Calendar calendar(TimeZone timezone) {
		// A null zone means the JVM default.
		return new GregorianCalendar((timezone == null) ? TimeZone.getDefault() : timezone);
	}

	// whole days from 1 January 1960 to the calendar's date
	private static long daysSinceSASEpoch(Calendar cal) {
		// Only year, month and day are copied into a GMT calendar, so the zone's offset and
		// daylight saving cannot shift the day count.
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		utc.clear();
		utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// floorDiv keeps days before 1970 correct. For example, 31 December 1969 is -86400000 ms,
		// which gives -1 + 3653 = 3652.
		return Math.floorDiv(utc.getTimeInMillis(), MS_PER_DAY) + SAS_EPOCH_OFFSET_DAYS;
	}

	// seconds since midnight of the calendar's day, with milliseconds as fraction
	private static double secondsOfDay(Calendar cal) {
		// For example, 13:45:30.250 gives 49530.25.
		return cal.get(Calendar.HOUR_OF_DAY) * 3600.0 + cal.get(Calendar.MINUTE) * 60.0
			+ cal.get(Calendar.SECOND) + cal.get(Calendar.MILLISECOND) / 1000.0;
	}

	// midnight, in the zone, of the day that lies the given number of days after 1 January 1960
	private static Calendar fromSASDays(long sasDays, TimeZone timezone) {
		// The day count is turned into a year, month and day in GMT, where each day is exactly
		// MS_PER_DAY long. For example, 3653 gives 0 ms, which is 1 January 1970.
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		utc.setTimeInMillis((sasDays - SAS_EPOCH_OFFSET_DAYS) * MS_PER_DAY);
		Calendar cal = calendar(timezone);
		// Clearing leaves the time fields at zero, so the result is midnight of that date in the
		// target zone.
		cal.clear();
		cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
		return cal;
	}

	// ------------------------------------------------------------ messages

	/**
	 * Returns a formatter for the message of the metadata resource bundle.
	 */
	protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
		return IQMetadataResourceBundle.getMessageFormatter(key, args);
	}
}
