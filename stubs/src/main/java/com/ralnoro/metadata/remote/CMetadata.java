// Stand-in for the metadata server's base metadata object type: type, id, name, attributes and named associations.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * A metadata object held by the metadata server stand-in. Besides the typed accessors of the
 * sub-interfaces, every object answers the generic calls below, which the typed accessors use.
 */
public interface CMetadata
{
    /** @return the object id, "RRRRRRRR.OOOOOOOO" (8-character repository id, dot, object id) */
    String getId() throws RemoteException;

    /** @return the fully qualified id of the object (the same as its id here) */
    String getFQID() throws RemoteException;

    /** @return the metadata type name, e.g. "PhysicalTable" */
    String getCMetadataType() throws RemoteException;

    String getName() throws RemoteException;

    void setName(String name) throws RemoteException;

    String getDesc() throws RemoteException;

    void setDesc(String desc) throws RemoteException;

    /** @return the store the object was created in or read into */
    MdStore getObjectStore() throws RemoteException;

    /** @return a copy of the attributes, name to text value, including Id and Name */
    Map getAttrs() throws RemoteException;

    /** @return the text value of an attribute, "" if it was never set */
    String getAttribute(String name) throws RemoteException;

    /** Sets the text value of an attribute. */
    void setAttribute(String name, String value) throws RemoteException;

    /** @return the live list of objects associated under the given name; adding to it associates */
    AssociationList getAssociation(String name) throws RemoteException;
}
