package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution2.ExecutionException;

/**
 * Thrown when a summary ROLAP result would hold more tuples than the ROLAP options allow.
 */
public class MaxTuplesExceededException extends ExecutionException
{
    /**
     * Kept fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message, naming the limit.
     */
    public MaxTuplesExceededException(String message)
    {
        super(message);
    }
}
