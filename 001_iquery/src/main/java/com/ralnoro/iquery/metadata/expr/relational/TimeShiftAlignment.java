package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fixed set of alignments, each registered by persistent form in a shared map as its constant is
 * built.
 */
@SASScope("ALL")
@SubjectToChange
public class TimeShiftAlignment {
	private static Map _supportedTypes = Collections.synchronizedMap(new HashMap());

	/**
	 * NONE represents compare to the same day in the shifted period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftAlignment NONE = new TimeShiftAlignment("none", "sameday"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * BEGINNING_OF represents compare to the beginning of the shifted period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftAlignment BEGINNING_OF = new TimeShiftAlignment("beginning", "beginning"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * MIDDLE_OF represents compare to the middle of the shifted period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftAlignment MIDDLE_OF = new TimeShiftAlignment("middle", "middle"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * END_OF represents compare to the end of the shifted period
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static final TimeShiftAlignment END_OF = new TimeShiftAlignment("end", "end"); //$NON-NLS-1$ //$NON-NLS-2$

	/*
	 * The shorthand form of the type; to be used as input to TimeShiftAlignment.fromPersistentForm .
	 */
	private String _persistentForm;
	private String _queryText;

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private TimeShiftAlignment(String persistentForm, String queryText) {
		_persistentForm = persistentForm;
		_queryText = queryText;
		// The constructor registers each instance, so the map holds only the four constants; a
		// second one with the same persistent form would replace the first.
		_supportedTypes.put(persistentForm, this);
	}

	/**
	 * @return a list of possible types
	 */
	@SASScope("ALL")
	@SubjectToChange
	public static List getValues() {
		// A fresh mutable copy each call, in hash-map order, not declaration order; changes to it
		// never reach the registry.
		List types = new ArrayList(_supportedTypes.values());
		return types;

	}

	// fromPersistentForm(getPersistentForm()) returns the same instance.
	@SASScope
	protected String getPersistentForm() {
		return _persistentForm;
	}

	@SASScope
	protected static TimeShiftAlignment fromPersistentForm(String str) {
		TimeShiftAlignment result = null;
		if (str != null) {
			// An unknown or null form gives null rather than an exception.
			result = (TimeShiftAlignment) TimeShiftAlignment._supportedTypes.get(str);
		}
		return result;
	}

	/**
	 * @return the text used for this alignment in queries
	 */
	@SASScope
	protected String getQueryText() {
		return _queryText;
	}

	@SASScope
	public String toString() {
		// The resource key uses the query text, e.g. "TimeShiftAlignment.sameday.name.txt" for
		// NONE.
		return EMPTY_STRING + IQMetadataResourceBundle.getStringResource("TimeShiftAlignment." + _queryText + ".name.txt"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private int compareTo(Object o) {
		TimeShiftAlignment o1 = this;
		if (o1 == o) {
			return 0;
		}
		if (o == null) {
			return 1;
		}
		if (o instanceof TimeShiftAlignment) {
			TimeShiftAlignment o2 = (TimeShiftAlignment) o;
			return doCompare(o1, o2);
		}
		return 1;
	}

	private int doCompare(TimeShiftAlignment o1, TimeShiftAlignment o2) {
		// Equality compares query text only, while hashCode also mixes in the persistent form; the
		// two agree only while each query text belongs to one persistent form.
		return o1.getQueryText().compareTo(o2.getQueryText());
	}

	@SASScope
	public boolean equals(Object obj) {
		boolean returnValue = false;

		if (compareTo(obj) == 0)
			returnValue = true;

		return returnValue;
	}

	@SASScope
	public int hashCode() {
		int result = 179;
		result = 37 * result + ((_persistentForm == null) ? 0 : _persistentForm.hashCode());
		result = 37 * result + ((_queryText == null) ? 0 : _queryText.hashCode());
		result = 37 * result + 13;
		return result;
	}
}
