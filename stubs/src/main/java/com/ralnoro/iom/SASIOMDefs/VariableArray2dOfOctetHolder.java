// Stand-in for the workspace server's two-dimensional octet array holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the two-dimensional octet array a server call hands back through an out parameter.
 */
public final class VariableArray2dOfOctetHolder {
	/** The value set by the call. */
	public byte[][] value;

	/** Creates an empty holder. */
	public VariableArray2dOfOctetHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public VariableArray2dOfOctetHolder(byte[][] initial) {
		value = initial;
	}
}
