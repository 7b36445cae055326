// Stand-in for the metadata server's login (user id and password) object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Login;

/** A metadata object of type Login. */
public class LoginImpl extends MdObjectImpl implements Login
{
    public LoginImpl()
    {
        super("Login");
    }
}
