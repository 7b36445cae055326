package com.ralnoro.iquery.metadata.impl;

/**
 * Thrown when a session-dependent cache cannot use the session it is given: the session's key
 * cannot be read, or the cache cannot listen for the end of the session.
 */
public class SessionContextDependentCacheException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param cause the failure of the session service
     * @param message the message, already localized
     */
    public SessionContextDependentCacheException(Throwable cause, String message)
    {
        // The arguments are taken as (cause, message) but passed to Exception in its (message,
        // cause) order.
        super(message, cause);
    }
}
