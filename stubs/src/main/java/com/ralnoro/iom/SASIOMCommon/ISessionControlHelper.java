// Stand-in for the helper that narrows a server object to its session control interface.
package com.ralnoro.iom.SASIOMCommon;

/**
 * Narrows server object references to {@link ISessionControl}.
 */
public final class ISessionControlHelper {
	private ISessionControlHelper() {
	}

	/**
	 * @param obj a server object reference
	 * @return the reference as a session control, or null for null
	 * @throws org.omg.CORBA.BAD_PARAM if the object has no session control
	 */
	public static ISessionControl narrow(org.omg.CORBA.Object obj) {
		if (obj == null) {
			return null;
		}
		// Stub accepts instances only; generated helpers also accept references passing _is_a.
		if (obj instanceof ISessionControl) {
			return (ISessionControl) obj;
		}
		throw new org.omg.CORBA.BAD_PARAM("Not an ISessionControl: " + obj.getClass().getName());
	}
}
