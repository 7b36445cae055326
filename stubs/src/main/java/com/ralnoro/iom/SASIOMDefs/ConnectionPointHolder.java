// Stand-in for the workspace server's connection point holder (an out parameter).
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds the connection point a server call hands back through an out parameter.
 */
public final class ConnectionPointHolder {
	/** The value set by the call. */
	public ConnectionPoint value;

	/** Creates an empty holder. */
	public ConnectionPointHolder() {
	}

	/**
	 * Creates a holder with an initial value.
	 * @param initial the initial value
	 */
	public ConnectionPointHolder(ConnectionPoint initial) {
		value = initial;
	}
}
