// Stand-in for the workspace server's event connection point.
package com.ralnoro.iom.SASIOMDefs;

import org.omg.CORBA.IntHolder;

/**
 * The place where a client registers an event sink to receive one outgoing interface's events.
 */
public interface ConnectionPoint extends org.omg.CORBA.Object {
	/**
	 * Registers an event sink.
	 * @param sink the object that receives the events
	 * @param cookie receives the handle that {@link #Unadvise(int)} takes
	 */
	void Advise(org.omg.CORBA.Object sink, IntHolder cookie);

	/**
	 * Removes an event sink registered by {@link #Advise}.
	 * @param cookie the handle Advise handed back
	 */
	void Unadvise(int cookie);
}
