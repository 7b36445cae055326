// Stand-in for the value provider API's checked exception.
package com.ralnoro.storage.valueprovider;

/** Raised when a value provider cannot give its values. */
public class ValueProviderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValueProviderException(String message)
    {
        super(message);
    }

    public ValueProviderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
