// Stand-in for the workspace server JDBC driver's exception.
package com.ralnoro.rio;

import java.sql.SQLException;

/**
 * Raised by the workspace server's JDBC connection when a request fails.
 */
public class RIOException extends SQLException {
	private static final long serialVersionUID = 1L;

	/** @param reason what failed */
	public RIOException(String reason) {
		super(reason);
	}

	/**
	 * @param reason what failed
	 * @param cause the failure underneath
	 */
	public RIOException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
