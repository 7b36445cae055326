// Stand-in for the metadata server's calculated member object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CalculatedMember;

/** A metadata object of type CalculatedMember. */
public class CalculatedMemberImpl extends MdObjectImpl implements CalculatedMember
{
    public CalculatedMemberImpl()
    {
        super("CalculatedMember");
    }
}
