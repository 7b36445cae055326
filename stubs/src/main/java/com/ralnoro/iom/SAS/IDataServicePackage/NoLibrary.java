// Stand-in for the workspace server's a libref is not assigned exception.
package com.ralnoro.iom.SAS.IDataServicePackage;

/**
 * Raised by the workspace server when a libref is not assigned.
 */
public final class NoLibrary extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public NoLibrary() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public NoLibrary(String reason) {
		super(reason);
	}
}
