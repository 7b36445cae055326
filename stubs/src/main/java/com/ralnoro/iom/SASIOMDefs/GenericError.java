// Stand-in for the workspace server's general error exception.
package com.ralnoro.iom.SASIOMDefs;

/**
 * The error a workspace server object raises when a call fails for a reason that has no more
 * specific exception.
 */
public final class GenericError extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates an error without a message. */
	public GenericError() {
		super();
	}

	/**
	 * Creates an error with the given message.
	 * @param reason what failed
	 */
	public GenericError(String reason) {
		super(reason);
	}
}
