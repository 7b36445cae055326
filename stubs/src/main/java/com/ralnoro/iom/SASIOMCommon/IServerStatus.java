// Stand-in for the server status interface of the workspace and OLAP servers.
package com.ralnoro.iom.SASIOMCommon;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

/**
 * Reports facts about a running server.
 */
public interface IServerStatus extends org.omg.CORBA.Object {
	/**
	 * @param info receives the facts; the first entry is the server's version
	 * @throws GenericError if the server cannot report them
	 */
	void ServerStatusGetInfo(StringSeqHolder info) throws GenericError;
}
