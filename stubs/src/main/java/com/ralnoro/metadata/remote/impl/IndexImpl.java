// Stand-in for the metadata server's index object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Index;

/** A metadata object of type Index. */
public class IndexImpl extends MdObjectImpl implements Index
{
    public IndexImpl()
    {
        super("Index");
    }
}
