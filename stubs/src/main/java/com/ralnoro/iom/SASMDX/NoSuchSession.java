// Stand-in for the OLAP server's NoSuchSession exception.
package com.ralnoro.iom.SASMDX;

/** Raised by the OLAP server for a session identifier that names no open session. */
public final class NoSuchSession extends org.omg.CORBA.UserException
{
    private static final long serialVersionUID = 1L;

    public NoSuchSession()
    {
        super();
    }

    public NoSuchSession(String reason)
    {
        super(reason);
    }
}
