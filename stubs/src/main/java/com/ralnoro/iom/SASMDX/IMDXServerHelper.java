// Stand-in for the helper that narrows a server object to IMDXServer.
package com.ralnoro.iom.SASMDX;

/** Narrows server object references to {@link IMDXServer}. */
public final class IMDXServerHelper
{
    private IMDXServerHelper()
    {
    }

    /**
     * @return the reference as {@link IMDXServer}, or null for null
     * @throws org.omg.CORBA.BAD_PARAM if the object is not one
     */
    public static IMDXServer narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        // Unlike a generated CORBA helper, this never asks the remote object (_is_a) or wraps it
        // in a stub.
        if (obj instanceof IMDXServer)
        {
            return (IMDXServer) obj;
        }
        throw new org.omg.CORBA.BAD_PARAM("Not an IMDXServer: " + obj.getClass().getName());
    }
}
