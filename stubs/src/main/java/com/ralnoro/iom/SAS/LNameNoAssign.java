// Stand-in for the workspace server's a libref name may not be assigned exception.
package com.ralnoro.iom.SAS;

/**
 * Raised by the workspace server when a libref name may not be assigned.
 */
public final class LNameNoAssign extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public LNameNoAssign() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public LNameNoAssign(String reason) {
		super(reason);
	}
}
