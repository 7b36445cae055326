// Stand-in for the workspace server's long (32-bit) sequence holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the long (32-bit) sequence a server call hands back through an out parameter.
 */
public final class LongSeqHolder {
	/** The value set by the call. */
	public int[] value;

	/** Creates an empty holder. */
	public LongSeqHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public LongSeqHolder(int[] initial) {
		value = initial;
	}
}
