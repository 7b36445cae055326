// Stand-in for the workspace server's string sequence holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the string sequence a server call hands back through an out parameter.
 */
public final class StringSeqHolder {
	/** The value set by the call. */
	public String[] value;

	/** Creates an empty holder. */
	public StringSeqHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public StringSeqHolder(String[] initial) {
		value = initial;
	}
}
