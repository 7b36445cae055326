package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Checked exception raised while executing a query against a server: submitting code, reading
 * a result set, connecting or building an OLAP data set. It carries the message (plain or
 * localizable), the root cause and, where the failure has one, a return code such as
 * <code>CancelQuerySupport.RC_CANCELLEDQUERY</code>. It is a data services exception, so that the
 * data services methods, which declare only DataServicesException, pass it on as it is.
 */
@SASScope("ALL")
public class ExecutionException extends DataServicesException {

    private static final long serialVersionUID = 1L;

    /** Return code used when the failure carries none. */
    public static final int RC_NONE = 0;

    /**
     * Fixed at construction. Every constructor that takes no code sets RC_NONE, so an explicit
     * code of 0 and no code at all read the same.
     */
    private final int _returnCode;

    /**
     * Creates an exception with a plain message.
     *
     * @param message the message
     */
    public ExecutionException(String message) {
        super(message);
        _returnCode = RC_NONE;
    }

    /**
     * Creates an exception with a plain message and a return code.
     *
     * @param message the message
     * @param returnCode the return code of the failure
     */
    public ExecutionException(String message, int returnCode) {
        super(message);
        _returnCode = returnCode;
    }

    /**
     * Creates an exception caused by another throwable.
     *
     * @param rootCause the cause
     * @param message the message, or null to take the cause's message
     */
    public ExecutionException(Exception rootCause, String message) {
        super(rootCause, message);
        _returnCode = RC_NONE;
    }

    /**
     * Creates an exception with a localizable message.
     *
     * @param message the message formatter
     */
    public ExecutionException(MessageFormatter message) {
        super(message);
        _returnCode = RC_NONE;
    }

    /**
     * Creates an exception with a localizable message caused by another throwable.
     *
     * @param message the message formatter, or null to take the cause's message
     * @param cause the cause
     */
    public ExecutionException(MessageFormatter message, Exception cause) {
        // The message comes first here and the cause first in the plain-message form. The two
        // overloads differ in the message type, so they never clash.
        super(message, cause);
        _returnCode = RC_NONE;
    }

    /**
     * Returns the return code given with the failure.
     *
     * @return the return code, {@link #RC_NONE} when none was given
     */
    public int getReturnCode() {
        return _returnCode;
    }
}
