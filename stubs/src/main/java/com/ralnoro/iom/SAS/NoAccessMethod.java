// Stand-in for the workspace server's a library cannot be reached by its engine exception.
package com.ralnoro.iom.SAS;

/**
 * Raised by the workspace server when a library cannot be reached by its engine.
 */
public final class NoAccessMethod extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public NoAccessMethod() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public NoAccessMethod(String reason) {
		super(reason);
	}
}
