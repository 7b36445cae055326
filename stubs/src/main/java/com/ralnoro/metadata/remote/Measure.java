// Stand-in for the metadata server's measure object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Measure; the values live in the generic object (see CMetadata). */
public interface Measure extends Root
{
    default String getUniqueName() throws RemoteException
    {
        return getAttribute("UniqueName");
    }

    default void setUniqueName(String value) throws RemoteException
    {
        setAttribute("UniqueName", value);
    }

    default String getStatistic() throws RemoteException
    {
        return getAttribute("Statistic");
    }

    default void setStatistic(String value) throws RemoteException
    {
        setAttribute("Statistic", value);
    }

    default String getSASFormat() throws RemoteException
    {
        return getAttribute("SASFormat");
    }

    default void setSASFormat(String value) throws RemoteException
    {
        setAttribute("SASFormat", value);
    }

    default Dimension getOwningDimension() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("OwningDimension");
        return l.isEmpty() ? null : (Dimension) l.get(0);
    }

    default AssociationList getCubes() throws RemoteException, MdException
    {
        return getAssociation("Cubes");
    }

    /**
     * Ignores fetch and returns the held list; in the client library, true reads the association
     * from the server when not yet loaded.
     */
    default AssociationList getCubes(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Cubes");
    }
}
