// Stand-in for the client library's converter from interface ids to connection point ids.
package com.ralnoro.iom.orb;

import com.ralnoro.iom.SASIOMDefs.CP_ID;

/**
 * Turns the interface id of an event interface into the id its connection point is found by.
 */
public final class CP_IDConverter {
	private CP_IDConverter() {
	}

	/**
	 * @param id the interface id of an event interface
	 * @return the connection point id for it
	 * @throws org.omg.CORBA.BAD_PARAM for a null or empty id
	 */
	public static CP_ID stringToCP_ID(String id) {
		if (id == null || id.trim().length() == 0) {
			throw new org.omg.CORBA.BAD_PARAM("empty interface id");
		}
		return new CP_ID(id.trim());
	}
}
