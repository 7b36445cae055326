// Stand-in for the workspace server's workspace interface.
package com.ralnoro.iom.SAS;

/**
 * A workspace: one server session that runs submitted code and holds librefs and data.
 */
public interface IWorkspace extends org.omg.CORBA.Object {
	/** @return the service that runs submitted code and keeps its log */
	ILanguageService LanguageService();

	/** @return the service that assigns librefs and reaches their data */
	IDataService DataService();

	/** @return the workspace's name */
	String Name();

	/** @return the workspace's unique identifier */
	String UniqueIdentifier();
}
