// Stand-in for the OLAP storage API's member property interface.
package com.ralnoro.storage.olap;

/** A property defined on the members of a level. */
public interface PropertyInterface
{
    String getName() throws OLAPException;

    String getLabel() throws OLAPException;

    /** The Java class of the property's values (String.class, Double.class ...). */
    Class getDataType() throws OLAPException;

    LevelInterface getLevel() throws OLAPException;

    Filter getFilter() throws OLAPException;
}
