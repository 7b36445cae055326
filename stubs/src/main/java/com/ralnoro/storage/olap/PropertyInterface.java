// Stand-in for the OLAP storage API's member property interface.
package com.ralnoro.storage.olap;

/** A property defined on the members of a level. */
public interface PropertyInterface
{
    String getName() throws OLAPException;

    String getLabel() throws OLAPException;

    /** One of the java.sql.Types codes. */
    int getDataType() throws OLAPException;

    LevelInterface getLevel() throws OLAPException;

    Filter getFilter() throws OLAPException;
}
