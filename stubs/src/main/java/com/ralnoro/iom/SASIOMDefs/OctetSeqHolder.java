// Stand-in for the workspace server's octet sequence holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the octet sequence a server call hands back through an out parameter.
 */
public final class OctetSeqHolder {
	/** The value set by the call. */
	public byte[] value;

	/** Creates an empty holder. */
	public OctetSeqHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public OctetSeqHolder(byte[] initial) {
		value = initial;
	}
}
