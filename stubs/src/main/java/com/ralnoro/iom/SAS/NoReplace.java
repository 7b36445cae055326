// Stand-in for the workspace server's a member may not be replaced exception.
package com.ralnoro.iom.SAS;

/**
 * Raised by the workspace server when a member may not be replaced.
 */
public final class NoReplace extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public NoReplace() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public NoReplace(String reason) {
		super(reason);
	}
}
