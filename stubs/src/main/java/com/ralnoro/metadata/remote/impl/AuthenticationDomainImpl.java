// Stand-in for the metadata server's authentication domain object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AuthenticationDomain;

/** A metadata object of type AuthenticationDomain. */
public class AuthenticationDomainImpl extends MdObjectImpl implements AuthenticationDomain
{
    public AuthenticationDomainImpl()
    {
        super("AuthenticationDomain");
    }
}
