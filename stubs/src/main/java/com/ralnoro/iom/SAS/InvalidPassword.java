// Stand-in for the workspace server's a data set password does not match exception.
package com.ralnoro.iom.SAS;

/**
 * Raised by the workspace server when a data set password does not match.
 */
public final class InvalidPassword extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public InvalidPassword() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public InvalidPassword(String reason) {
		super(reason);
	}
}
