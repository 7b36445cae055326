// Stand-in for the helper that narrows a server object to ISession_1_1.
package com.ralnoro.iom.SASMDX;

/** Narrows server object references to {@link ISession_1_1}. */
public final class ISession_1_1Helper
{
    private ISession_1_1Helper()
    {
    }

    /**
     * @return the reference as {@link ISession_1_1}, or null for null
     * @throws org.omg.CORBA.BAD_PARAM if the object is not one
     */
    public static ISession_1_1 narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        // Unlike a generated CORBA helper, this never asks the remote object (_is_a) or wraps it
        // in a stub.
        if (obj instanceof ISession_1_1)
        {
            return (ISession_1_1) obj;
        }
        throw new org.omg.CORBA.BAD_PARAM("Not an ISession_1_1: " + obj.getClass().getName());
    }
}
