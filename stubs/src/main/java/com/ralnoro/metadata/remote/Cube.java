// Stand-in for the metadata server's cube object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type Cube; the values live in the generic object (see CMetadata). */
public interface Cube extends PrimaryType
{
    default String getCubeName() throws RemoteException
    {
        return getAttribute("CubeName");
    }

    default void setCubeName(String value) throws RemoteException
    {
        setAttribute("CubeName", value);
    }

    default String getCubeType() throws RemoteException
    {
        return getAttribute("CubeType");
    }

    default void setCubeType(String value) throws RemoteException
    {
        setAttribute("CubeType", value);
    }

    default AssociationList getDimensions() throws RemoteException, MdException
    {
        return getAssociation("Dimensions");
    }

    default AssociationList getDimensions(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Dimensions");
    }

    default AssociationList getMeasures() throws RemoteException, MdException
    {
        return getAssociation("Measures");
    }

    default AssociationList getMeasures(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("Measures");
    }

    default AssociationList getCalculatedMeasures() throws RemoteException, MdException
    {
        return getAssociation("CalculatedMeasures");
    }

    default AssociationList getCalculatedMeasures(boolean fetch) throws RemoteException, MdException
    {
        return getAssociation("CalculatedMeasures");
    }

    default OLAPSchema getAssociatedOLAPSchema() throws RemoteException, MdException
    {
        AssociationList l = getAssociation("AssociatedOLAPSchema");
        return l.isEmpty() ? null : (OLAPSchema) l.get(0);
    }
}
