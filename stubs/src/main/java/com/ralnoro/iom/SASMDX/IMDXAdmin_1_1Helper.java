// Stand-in for the helper that narrows a server object to IMDXAdmin_1_1.
package com.ralnoro.iom.SASMDX;

/** Narrows server object references to {@link IMDXAdmin_1_1}. */
public final class IMDXAdmin_1_1Helper
{
    private IMDXAdmin_1_1Helper()
    {
    }

    /**
     * @return the reference as {@link IMDXAdmin_1_1}, or null for null
     * @throws org.omg.CORBA.BAD_PARAM if the object is not one
     */
    public static IMDXAdmin_1_1 narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        // Unlike a generated CORBA helper, this never asks the remote object (_is_a) or wraps it
        // in a stub.
        if (obj instanceof IMDXAdmin_1_1)
        {
            return (IMDXAdmin_1_1) obj;
        }
        throw new org.omg.CORBA.BAD_PARAM("Not an IMDXAdmin_1_1: " + obj.getClass().getName());
    }
}
