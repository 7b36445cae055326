package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The unit by which a relative date or timestamp value is shifted: second, minute, hour,
 * day, week, month, quarter or year. Each unit knows the SAS interval name that the
 * generated query text uses for it (for example "qtr" for a quarter).
 */
@SASScope("ALL")
@SubjectToChange
public class TimeShiftUnit {

	/**
	 * Filled by the constructors of the constants during class initialization, in order from
	 * the smallest unit to the largest.
	 */
	private static final Map _supportedTypes = new LinkedHashMap();

	/** One second. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit SECOND = new TimeShiftUnit("second", "second", 0);
	/** One minute. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit MINUTE = new TimeShiftUnit("minute", "minute", 1);
	/** One hour. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit HOUR = new TimeShiftUnit("hour", "hour", 2);
	/** One day. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit DAY = new TimeShiftUnit("day", "day", 3);
	/** One week. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit WEEK = new TimeShiftUnit("week", "week", 4);
	/** One month. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit MONTH = new TimeShiftUnit("month", "month", 5);
	/** One quarter of a year. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit QUARTER = new TimeShiftUnit("quarter", "qtr", 6);
	/** One year. */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftUnit YEAR = new TimeShiftUnit("year", "year", 7);

	/** The persisted name, also used in the message keys. */
	private final String _type;

	/** The SAS interval name written into query text. */
	private final String _queryText;

	/** The rank used for ordering, smallest unit first. */
	private final int _rank;

	private TimeShiftUnit(String type, String queryText, int rank) {
		_type = type;
		_queryText = queryText;
		_rank = rank;
		// This runs during class initialization. It works only because _supportedTypes is declared
		// above the constants, so the map exists when their constructors run. A second unit with
		// the same type would replace the first.
		_supportedTypes.put(type, this);
	}

	/**
	 * Returns the name of the unit, as found in the message keys
	 * "TimeShiftUnit.&lt;name&gt;.name.txt" and "TimeShiftUnit.&lt;name&gt;.plural.name.txt".
	 *
	 * @return the type value, e.g. "month"
	 */
	@SASScope("ALL")
	@SubjectToChange
	public String getTypeValue() {
		return _type;
	}

	/**
	 * Returns the localized name of the unit.
	 */
	@SASScope
	public String toString() {
		// Example: QUARTER reads the key "TimeShiftUnit.quarter.name.txt".
		return IQMetadataResourceBundle.getStringResource("TimeShiftUnit." + _type + ".name.txt"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return a list of all units, smallest first
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static List getValues() {
		// Returns a fresh list each call, in declaration order from SECOND to YEAR; changes to it
		// are refused.
		return Collections.unmodifiableList(new ArrayList(_supportedTypes.values()));
	}

	/**
	 * Two units are equal when they are the same unit.
	 */
	@SASScope
	public boolean equals(Object obj) {
		// Equality goes by rank while hashCode goes by type. The two agree because each constant
		// has its own rank and type, and the constructor is private.
		return (obj instanceof TimeShiftUnit) && ((TimeShiftUnit) obj)._rank == _rank;
	}

	@SASScope
	public int hashCode() {
		return 181 * 37 + _type.hashCode();
	}

	/**
	 * Returns the SAS interval name of this unit, as used in INTNX calls, e.g. "qtr".
	 *
	 * @return the interval name
	 */
	@SASScope
	protected String getQueryText() {
		return _queryText;
	}

	/**
	 * Returns the form written to the metadata; fromPersistentForm(getPersistentForm()) returns
	 * the same instance.
	 *
	 * @return the persisted name
	 */
	@SASScope
	protected String getPersistentForm() {
		return _type;
	}

	/**
	 * Returns the unit for a persisted name, or null when the name is not known.
	 *
	 * @param inValue the persisted name
	 * @return the unit, or null
	 */
	@SASScope
	protected static TimeShiftUnit fromPersistentForm(String inValue) {
		// The lookup is exact and case-sensitive: "Month" gives null.
		return (inValue == null) ? null : (TimeShiftUnit) _supportedTypes.get(inValue);
	}
}
