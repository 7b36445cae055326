// Stand-in for the metadata server's column object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Column;

/** A metadata object of type Column. */
public class ColumnImpl extends MdObjectImpl implements Column
{
    public ColumnImpl()
    {
        super("Column");
    }
}
