// Stand-in for the workspace server's a library engine is unknown exception.
package com.ralnoro.iom.SAS.IDataServicePackage;

/**
 * Raised by the workspace server when a library engine is unknown.
 */
public final class InvalidEngine extends org.omg.CORBA.UserException {
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public InvalidEngine() {
		super();
	}

	/**
	 * @param reason what went wrong
	 */
	public InvalidEngine(String reason) {
		super(reason);
	}
}
