// Stand-in for the OLAP server's InvalidMask exception.
package com.ralnoro.iom.SASMDX;

/** Raised by the OLAP server for a field mask of the wrong length. */
public final class InvalidMask extends org.omg.CORBA.UserException
{
    private static final long serialVersionUID = 1L;

    public InvalidMask()
    {
        super();
    }

    public InvalidMask(String reason)
    {
        super(reason);
    }
}
