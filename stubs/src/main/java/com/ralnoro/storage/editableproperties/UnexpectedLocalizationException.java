// Stand-in for the editable properties API's localization failure.
package com.ralnoro.storage.editableproperties;

/** An unchecked failure while reading or writing localizable properties. */
public class UnexpectedLocalizationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnexpectedLocalizationException(Throwable cause)
    {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    public UnexpectedLocalizationException(String message)
    {
        super(message);
    }
}
