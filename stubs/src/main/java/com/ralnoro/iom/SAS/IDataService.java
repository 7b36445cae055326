// Stand-in for the workspace server's data service interface.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine;
import com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse;
import com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
import com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * Assigns librefs in a workspace and reaches their data.
 */
public interface IDataService extends org.omg.CORBA.Object {
	/**
	 * @param names receives the assigned librefs
	 * @throws GenericError if they cannot be listed
	 */
	void ListLibrefs(StringSeqHolder names) throws GenericError;

	/**
	 * Assigns (or reassigns) a libref.
	 * @param name the libref
	 * @param engine the library engine, empty for the default one
	 * @param physicalName the library's path
	 * @param options engine options
	 * @return the assigned libref
	 * @throws InvalidLName if the name is not a valid libref
	 * @throws LNameNoAssign if the libref may not be assigned
	 * @throws InvalidPName if the path is not valid
	 * @throws NoAccessMethod if the library cannot be reached
	 * @throws InvalidEngine if the engine is unknown
	 * @throws GenericError for any other failure
	 */
	ILibref AssignLibref(String name, String engine, String physicalName, String options) throws GenericError,
			InvalidLName, LNameNoAssign, InvalidPName, NoAccessMethod, InvalidEngine;

	/**
	 * @param name an assigned libref
	 * @return the libref
	 * @throws NoLibrary if it is not assigned
	 * @throws GenericError for any other failure
	 */
	ILibref UseLibref(String name) throws GenericError, NoLibrary;

	/**
	 * @param name an assigned libref
	 * @throws NoLibrary if it is not assigned
	 * @throws NoWorkDeassign if it is WORK
	 * @throws LibraryInUse if members of it are open
	 * @throws GenericError for any other failure
	 */
	void DeassignLibref(String name) throws GenericError, NoLibrary, NoWorkDeassign, LibraryInUse;

	/**
	 * Opens a connection that runs queries.
	 * @param engine the engine to reach (SQLVIEW queries the workspace's own librefs)
	 * @param options engine options
	 * @param warning receives a warning code, 0 for none
	 * @param warningMessage receives the warning's text
	 * @return the connection; release it when done
	 * @throws GenericError if it cannot be opened
	 */
	IDBMSConnection ConnectToDBMS(String engine, String options, IntHolder warning, StringHolder warningMessage)
			throws GenericError;
}
