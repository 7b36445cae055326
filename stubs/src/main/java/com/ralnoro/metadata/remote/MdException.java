// Stand-in for the metadata server client's exception.
package com.ralnoro.metadata.remote;

/** Reports a metadata error of the metadata server stand-in. */
public class MdException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MdException()
    {
        super();
    }

    public MdException(String message)
    {
        super(message);
    }

    public MdException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MdException(Throwable cause)
    {
        super(cause);
    }
}
