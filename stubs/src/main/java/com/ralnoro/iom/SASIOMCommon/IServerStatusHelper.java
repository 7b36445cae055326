// Stand-in for the helper that narrows a server object to its server status interface.
package com.ralnoro.iom.SASIOMCommon;

/**
 * Narrows server object references to {@link IServerStatus}.
 */
public final class IServerStatusHelper {
	private IServerStatusHelper() {
	}

	/**
	 * @param obj a server object reference
	 * @return the reference as a server status, or null for null
	 * @throws org.omg.CORBA.BAD_PARAM if the object reports no status
	 */
	public static IServerStatus narrow(org.omg.CORBA.Object obj) {
		if (obj == null) {
			return null;
		}
		// Stub accepts instances only; generated helpers also accept references passing _is_a.
		if (obj instanceof IServerStatus) {
			return (IServerStatus) obj;
		}
		throw new org.omg.CORBA.BAD_PARAM("Not an IServerStatus: " + obj.getClass().getName());
	}
}
