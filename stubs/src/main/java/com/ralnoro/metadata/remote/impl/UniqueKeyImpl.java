// Stand-in for the metadata server's unique key object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.UniqueKey;

/** A metadata object of type UniqueKey. */
public class UniqueKeyImpl extends MdObjectImpl implements UniqueKey
{
    public UniqueKeyImpl()
    {
        super("UniqueKey");
    }
}
