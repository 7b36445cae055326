// Stand-in for the OLAP server's top object.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/** The OLAP server: it opens MDX sessions on its cubes. */
public interface IMDXServer extends org.omg.CORBA.Object
{
    /**
     * Opens a session.
     *
     * @param locale the session's locale as text (e.g. "en_US"), null or "" for the server's
     */
    ISession OpenSession(String locale) throws GenericError;
}
