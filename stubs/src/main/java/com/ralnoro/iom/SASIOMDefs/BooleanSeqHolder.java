// Stand-in for the workspace server's boolean sequence holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the boolean sequence a server call hands back through an out parameter.
 */
public final class BooleanSeqHolder {
	/** The value set by the call. */
	public boolean[] value;

	/** Creates an empty holder. */
	public BooleanSeqHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public BooleanSeqHolder(boolean[] initial) {
		value = initial;
	}
}
