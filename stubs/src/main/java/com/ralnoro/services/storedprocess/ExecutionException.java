// Stand-in for the stored process service's exception for a failed run.
package com.ralnoro.services.storedprocess;

/** An exception raised by running a stored process. */
public class ExecutionException extends com.ralnoro.services.ServiceException
{
    private static final long serialVersionUID = 1L;

    public ExecutionException() { super(); }
    public ExecutionException(String message) { super(message); }
    public ExecutionException(String message, Throwable cause) { super(message, cause); }
    public ExecutionException(Throwable cause) { super(cause); }
}
