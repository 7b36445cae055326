// Stand-in for the workspace server's two-dimensional double array holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the two-dimensional double array a server call hands back through an out parameter.
 */
public final class VariableArray2dOfDoubleHolder {
	/** The value set by the call. */
	public double[][] value;

	/** Creates an empty holder. */
	public VariableArray2dOfDoubleHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public VariableArray2dOfDoubleHolder(double[][] initial) {
		value = initial;
	}
}
