// Stand-in for the workspace server's session control interface.
package com.ralnoro.iom.SASIOMCommon;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/**
 * Controls the server session behind an object reference.
 */
public interface ISessionControl extends org.omg.CORBA.Object {
	/**
	 * Ends the session: running work is cancelled and the session's objects stop answering.
	 * @param timeout seconds the session may take to end its work
	 * @throws GenericError if the session cannot be ended
	 */
	void Kill(int timeout) throws GenericError;
}
