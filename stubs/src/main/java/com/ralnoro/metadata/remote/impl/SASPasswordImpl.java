// Stand-in for the metadata server's stored password object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.SASPassword;

/** A metadata object of type SASPassword. */
public class SASPasswordImpl extends MdObjectImpl implements SASPassword
{
    public SASPasswordImpl()
    {
        super("SASPassword");
    }
}
