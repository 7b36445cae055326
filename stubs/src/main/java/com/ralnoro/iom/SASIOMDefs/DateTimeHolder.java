// Stand-in for the workspace server's date-time (seconds since 1 Jan 1960) holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the date-time (seconds since 1 Jan 1960) a server call hands back through an out parameter.
 */
public final class DateTimeHolder {
	/** The value set by the call. */
	public long value;

	/** Creates an empty holder. */
	public DateTimeHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public DateTimeHolder(long initial) {
		value = initial;
	}
}
