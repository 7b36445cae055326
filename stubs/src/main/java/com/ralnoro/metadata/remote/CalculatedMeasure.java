// Stand-in for the metadata server's calculated measure object.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** Typed view of a metadata object of type CalculatedMeasure; the values live in the generic object (see CMetadata). */
public interface CalculatedMeasure extends Measure
{
    default String getExpression() throws RemoteException
    {
        return getAttribute("Expression");
    }

    default void setExpression(String value) throws RemoteException
    {
        setAttribute("Expression", value);
    }
}
