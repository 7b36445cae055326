// Stand-in for the workspace server's a library has no member of the requested name exception.
package com.ralnoro.iom.SAS.ILibrefPackage;

/**
 * Raised by the workspace server when a library has no member of the requested name.
 */
public final class NoMember extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public NoMember() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public NoMember(String reason) {
		super(reason);
	}
}
