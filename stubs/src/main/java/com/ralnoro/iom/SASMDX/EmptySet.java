// Stand-in for the OLAP server's EmptySet exception.
package com.ralnoro.iom.SASMDX;

/** Raised by the OLAP server for no cube matches the names given to a cube metadata request. */
public final class EmptySet extends org.omg.CORBA.UserException
{
    private static final long serialVersionUID = 1L;

    public EmptySet()
    {
        super();
    }

    public EmptySet(String reason)
    {
        super(reason);
    }
}
