// Stand-in for the helper that narrows a server object to IMDXAdmin.
package com.ralnoro.iom.SASMDX;

/** Narrows server object references to {@link IMDXAdmin}. */
public final class IMDXAdminHelper
{
    private IMDXAdminHelper()
    {
    }

    /**
     * @return the reference as {@link IMDXAdmin}, or null for null
     * @throws org.omg.CORBA.BAD_PARAM if the object is not one
     */
    public static IMDXAdmin narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        // Unlike a generated CORBA helper, this never asks the remote object (_is_a) or wraps it
        // in a stub.
        if (obj instanceof IMDXAdmin)
        {
            return (IMDXAdmin) obj;
        }
        throw new org.omg.CORBA.BAD_PARAM("Not an IMDXAdmin: " + obj.getClass().getName());
    }
}
