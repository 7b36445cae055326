// Stand-in for the workspace server's short sequence holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the short sequence a server call hands back through an out parameter.
 */
public final class ShortSeqHolder {
	/** The value set by the call. */
	public short[] value;

	/** Creates an empty holder. */
	public ShortSeqHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public ShortSeqHolder(short[] initial) {
		value = initial;
	}
}
