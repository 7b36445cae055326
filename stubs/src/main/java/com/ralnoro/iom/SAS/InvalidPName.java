// Stand-in for the workspace server's a physical name (a library path) is not valid exception.
package com.ralnoro.iom.SAS;

/**
 * Raised by the workspace server when a physical name (a library path) is not valid.
 */
public final class InvalidPName extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public InvalidPName() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public InvalidPName(String reason) {
		super(reason);
	}
}
