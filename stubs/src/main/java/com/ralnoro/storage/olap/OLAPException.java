// Stand-in for the OLAP storage API's checked exception.
package com.ralnoro.storage.olap;

/**
 * Raised by the OLAP storage API and by the stand-in OLAP server when a metadata look-up or a
 * query cannot be answered.
 */
public class OLAPException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OLAPException()
    {
        super();
    }

    public OLAPException(String message)
    {
        super(message);
    }

    public OLAPException(Throwable cause)
    {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    /**
     * @param cause the underlying failure
     * @param reason the text reported as this exception's message
     */
    public OLAPException(Throwable cause, String reason)
    {
        super(reason, cause);
    }
}
