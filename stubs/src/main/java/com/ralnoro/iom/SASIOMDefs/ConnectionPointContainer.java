// Stand-in for the workspace server's connection point container.
package com.ralnoro.iom.SASIOMDefs;

/**
 * A server object that raises events, through one connection point per event interface.
 */
public interface ConnectionPointContainer extends org.omg.CORBA.Object {
	/**
	 * Finds the connection point of an event interface.
	 * @param id the event interface
	 * @param cp receives the connection point, or null when the object raises no such events
	 */
	void FindConnectionPoint(CP_ID id, ConnectionPointHolder cp);
}
