// Stand-in for the workspace server's UUID sequence holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the UUID sequence a server call hands back through an out parameter.
 */
public final class UUIDSeqHolder {
	/** The value set by the call. */
	public UUID[] value;

	/** Creates an empty holder. */
	public UUIDSeqHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public UUIDSeqHolder(UUID[] initial) {
		value = initial;
	}
}
