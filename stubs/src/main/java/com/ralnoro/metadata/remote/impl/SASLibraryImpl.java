// Stand-in for the metadata server's SAS library object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.SASLibrary;

/** A metadata object of type SASLibrary. */
public class SASLibraryImpl extends MdObjectImpl implements SASLibrary
{
    public SASLibraryImpl()
    {
        super("SASLibrary");
    }
}
