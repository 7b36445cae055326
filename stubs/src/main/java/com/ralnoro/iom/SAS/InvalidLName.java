// Stand-in for the workspace server's a libref name is not a valid name exception.
package com.ralnoro.iom.SAS;

/**
 * Raised by the workspace server when a libref name is not a valid name.
 */
public final class InvalidLName extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public InvalidLName() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public InvalidLName(String reason) {
		super(reason);
	}
}
