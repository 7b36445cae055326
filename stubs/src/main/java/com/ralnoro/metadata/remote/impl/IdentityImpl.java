// Stand-in for the metadata server's identity (person or group) object (types Identity, Person and IdentityGroup), as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Identity;

/** An identity object: a Person or an IdentityGroup. */
public class IdentityImpl extends MdObjectImpl implements Identity
{
    public IdentityImpl()
    {
        super("Person");
    }

    /** @param type "Person" or "IdentityGroup" */
    public IdentityImpl(String type)
    {
        super(type);
    }
}
