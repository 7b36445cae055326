// Stand-in for the metadata server's key column pair object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.KeyAssociation;

/** A metadata object of type KeyAssociation. */
public class KeyAssociationImpl extends MdObjectImpl implements KeyAssociation
{
    public KeyAssociationImpl()
    {
        super("KeyAssociation");
    }
}
