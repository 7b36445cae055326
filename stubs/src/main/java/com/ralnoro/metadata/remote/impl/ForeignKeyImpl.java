// Stand-in for the metadata server's foreign key object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ForeignKey;

/** A metadata object of type ForeignKey. */
public class ForeignKeyImpl extends MdObjectImpl implements ForeignKey
{
    public ForeignKeyImpl()
    {
        super("ForeignKey");
    }
}
