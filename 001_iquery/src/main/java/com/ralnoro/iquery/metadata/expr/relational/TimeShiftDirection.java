/*
 * Defines a closed set of three time-shift directions, each registered at construction in a static
 * map keyed by its persistent string. getValue maps a direction to 0, 1 or -1, and equality
 * compares those values. toString looks up a localized name, and the persistent string round-trips
 * through fromPersistentForm.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SASScope("ALL")
@SubjectToChange
public class TimeShiftDirection {
	/**
	 * Filled only by the private constructor, which runs for the three constants during class
	 * initialization.
	 */
	private static Map _supportedTypes = new HashMap();

	private static final String CURRENT_VALUE = "current"; //$NON-NLS-1$
	private static final String NEXT_VALUE = "next"; //$NON-NLS-1$
	private static final String PREVIOUS_VALUE = "previous"; //$NON-NLS-1$

	/**
	 * CURRENT represents the current period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftDirection CURRENT = new TimeShiftDirection(CURRENT_VALUE);
	/**
	 * NEXT represents the next period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftDirection NEXT = new TimeShiftDirection(NEXT_VALUE);
	/**
	 * PREVIOUS represents the previous period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftDirection PREVIOUS = new TimeShiftDirection(PREVIOUS_VALUE);

	private String type = null;

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private TimeShiftDirection(String current_value) {
		this.type = current_value;
		// Registration in the constructor is what makes getValues list all three constants.
		_supportedTypes.put(type, this);
	}

	@SASScope
	public String toString() {
		// Example: NEXT looks up the resource key "TimeShiftDirection.next.name.txt".
		return EMPTY_STRING + IQMetadataResourceBundle.getStringResource("TimeShiftDirection." + type + ".name.txt"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return 0 for CURRENT, 1 for NEXT, -1 for PREVIOUS
	 */
	@SASScope("ALL")
	@SubjectToChange
	public int getValue() {
		// Any type other than current or next maps to -1; among the constants, only PREVIOUS does.
		return this.type.equals(CURRENT_VALUE) ? 0 : this.type.equals(NEXT_VALUE) ? 1 : -1;
	}

	/**
	 * @return a list of possible types
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static List getValues() {
		// The list is a snapshot in the map's iteration order, which is not fixed, and it cannot
		// be modified by callers.
		List types = new ArrayList(_supportedTypes.values());
		return Collections.unmodifiableList(types);
	}

	@SASScope
	public boolean equals(Object obj) {
		// Equality uses getValue, so with only three private constants it matches identity.
		if (compareTo(obj) == 0)
			return true;
		return false;
	}

	private int compareTo(Object object2) {
		TimeShiftDirection o1 = this;
		if (o1 == object2) {
			return 0;
		}
		if (object2 == null) {
			return 1;
		}
		if (object2 instanceof TimeShiftDirection) {
			TimeShiftDirection o2 = (TimeShiftDirection) object2;
			return doCompare(o1, o2);
		}
		// Objects of other types compare as greater and are therefore never equal.
		return 1;
	}

	private int doCompare(TimeShiftDirection o1, TimeShiftDirection o2) {
		int value1 = o1.getValue();
		int value2 = o2.getValue();

		// Example: PREVIOUS against NEXT compares -1 with 1 and returns -1.
		return value1 == value2 ? 0 : value1 > value2 ? 1 : -1;
	}

	@SASScope
	protected String getPersistentForm() {
		return this.type;
	}

	@SASScope
	protected static TimeShiftDirection fromPersistentForm(String inValue) {
		// Matches literal strings instead of the map; an unknown string returns null.
		if (inValue.equals("current")) return CURRENT; //$NON-NLS-1$
		if (inValue.equals("previous")) return PREVIOUS; //$NON-NLS-1$
		if (inValue.equals("next")) return NEXT; //$NON-NLS-1$

		return null;
	}

	@SASScope
	public int hashCode() {
		int result = 179;
		// The hash uses only the type string, which matches equals, because equal values imply the
		// same type.
		result = 37 * result + ((this.type == null) ? 0 : this.type.hashCode());
		result = 37 * result + 13;
		return result;
	}
}
