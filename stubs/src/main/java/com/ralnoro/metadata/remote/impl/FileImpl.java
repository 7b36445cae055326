// Stand-in for the metadata server's file object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.File;

/** A metadata object of type File. */
public class FileImpl extends MdObjectImpl implements File
{
    public FileImpl()
    {
        super("File");
    }
}
