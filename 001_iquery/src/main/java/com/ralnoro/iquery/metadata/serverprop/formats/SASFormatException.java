package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when a SAS format text is not valid (bad syntax, or a width or decimal width that its
 * format does not allow), or when the descriptions of the SAS formats cannot be read.
 */
@SASScope("ALL")
@SubjectToChange
public class SASFormatException extends IQueryServicesException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a localizable message.
     * @param message the message formatter
     */
    @SASScope("ALL")
    public SASFormatException(MessageFormatter message)
    {
        // Used for syntax and range errors; the formatter localizes the message and its arguments.
        super(message);
    }

    /**
     * Creates the exception with a localizable message and its cause.
     * @param message the message formatter
     * @param cause the cause
     */
    @SASScope("ALL")
    public SASFormatException(MessageFormatter message, Throwable cause)
    {
        // Used where a lower failure, such as XML parsing, is wrapped, so its stack trace is kept
        // as the cause.
        super(message, cause);
    }
}
