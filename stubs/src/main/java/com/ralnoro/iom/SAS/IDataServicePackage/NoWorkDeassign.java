// Stand-in for the workspace server's the WORK library is to be deassigned exception.
package com.ralnoro.iom.SAS.IDataServicePackage;

/**
 * Raised by the workspace server when the WORK library is to be deassigned.
 */
public final class NoWorkDeassign extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public NoWorkDeassign() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public NoWorkDeassign(String reason) {
		super(reason);
	}
}
