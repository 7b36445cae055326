package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.MissingValues;

/**
 * Recognizes the missing values as constants of a query write them: a blank for a missing
 * character value, a dot for a missing number, and the special missing numbers .A to .Z and ._
 * (in either case).
 */
public final class QueryMissingValues {

	private QueryMissingValues() {
	}

	/**
	 * Checks whether the text of a constant is one of the missing forms.
	 * @param value the text of the constant, may be null
	 * @return whether the text is a missing value; false for null
	 */
	public static boolean isMissing(String value) {
		if (value == null) {
			return false;
		}
		// a blank is the missing character value; the forms of numbers may carry spaces around
		String text = (value.trim().length() == 0) ? value : value.trim();
		// Only a text that is all spaces is passed untrimmed, so "   " stays a blank, while " .A "
		// becomes ".A".
		return MissingValues.fromQueryString(text) != null;
	}
}
