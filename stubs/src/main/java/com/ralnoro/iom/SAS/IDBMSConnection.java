// Stand-in for the workspace server's query connection interface.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * A connection that runs queries and hands their results back as data sets.
 */
public interface IDBMSConnection extends org.omg.CORBA.Object {
	/**
	 * Runs a query.
	 * @param query the SQL query
	 * @param readOnly whether the result is only read
	 * @param bookmarkLength receives the length of a bookmark
	 * @param warning receives a warning code, 0 for none
	 * @param warningMessage receives the warning's text
	 * @return the result
	 * @throws GenericError if the query fails
	 */
	IDataSet ExecuteQuery(String query, boolean readOnly, IntHolder bookmarkLength, IntHolder warning,
			StringHolder warningMessage) throws GenericError;
}
