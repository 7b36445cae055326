// Stand-in for the workspace server's two-dimensional string array holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the two-dimensional string array a server call hands back through an out parameter.
 */
public final class VariableArray2dOfStringHolder {
	/** The value set by the call. */
	public String[][] value;

	/** Creates an empty holder. */
	public VariableArray2dOfStringHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public VariableArray2dOfStringHolder(String[][] initial) {
		value = initial;
	}
}
