// Stand-in for the helper that narrows a server object to a connection point container.
package com.ralnoro.iom.SASIOMDefs;

/**
 * Narrows server object references to {@link ConnectionPointContainer}.
 */
public final class ConnectionPointContainerHelper {
	private ConnectionPointContainerHelper() {
	}

	/**
	 * @param obj a server object reference
	 * @return the reference as a connection point container, or null for null
	 * @throws org.omg.CORBA.BAD_PARAM if the object raises no events
	 */
	public static ConnectionPointContainer narrow(org.omg.CORBA.Object obj) {
		if (obj == null) {
			return null;
		}
		// Stub accepts instances only; generated helpers also accept references passing _is_a.
		if (obj instanceof ConnectionPointContainer) {
			return (ConnectionPointContainer) obj;
		}
		throw new org.omg.CORBA.BAD_PARAM("Not a ConnectionPointContainer: " + obj.getClass().getName());
	}
}
