// Stand-in for the local (in-process) metadata model's exception.
package com.ralnoro.metadata;

/** Reports an error of the local metadata model. */
public class MdException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MdException(String message)
    {
        super(message);
    }

    public MdException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
