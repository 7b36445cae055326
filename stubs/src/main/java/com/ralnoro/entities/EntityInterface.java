// Stand-in for the entity framework's entity: attribute values checked against an attribute group.
package com.ralnoro.entities;

import java.rmi.RemoteException;
import java.util.Map;

/** Named attribute values, each described by a descriptor of the entity's attribute group. */
public interface EntityInterface
{
    /** The descriptors of the entity's attributes. */
    AttributeGroupInterface getAttributeGroup();

    /** The descriptors, in order. */
    AttributeDescriptorInterface[] getAttributeDescriptors() throws RemoteException;

    /**
     * The value of the attribute (its default when none is set).
     * @throws java.util.NoSuchElementException if the entity has no attribute of that name
     */
    Object getAttribute(String name) throws RemoteException;

    /** Sets an attribute; its descriptor must exist and the value must fit its type. */
    void setAttribute(String name, Object value) throws AttributeSetException, RemoteException;

    /** The values set, by attribute name. */
    Map<String, Object> getAttributes() throws RemoteException;

    /** Drops all attribute values (the descriptors stay). */
    void removeAllAttributes() throws RemoteException;
}
