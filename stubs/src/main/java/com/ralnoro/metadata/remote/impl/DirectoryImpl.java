// Stand-in for the metadata server's directory object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Directory;

/** A metadata object of type Directory. */
public class DirectoryImpl extends MdObjectImpl implements Directory
{
    public DirectoryImpl()
    {
        super("Directory");
    }
}
