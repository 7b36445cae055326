// Stand-in for the workspace server's a library to deassign still has open members exception.
package com.ralnoro.iom.SAS.IDataServicePackage;

/**
 * Raised by the workspace server when a library to deassign still has open members.
 */
public final class LibraryInUse extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public LibraryInUse() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public LibraryInUse(String reason) {
		super(reason);
	}
}
