// Stand-in for the OLAP server's cube metadata rowset.
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/** The cubes a session's cube metadata request found; closed when read. */
public interface ICubeSet extends org.omg.CORBA.Object
{
    /** The names of the cubes found. */
    String[] CubeNames();

    void Close() throws GenericError;
}
