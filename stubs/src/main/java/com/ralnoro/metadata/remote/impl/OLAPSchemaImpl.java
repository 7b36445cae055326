// Stand-in for the metadata server's OLAP schema object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.OLAPSchema;

/** A metadata object of type OLAPSchema. */
public class OLAPSchemaImpl extends MdObjectImpl implements OLAPSchema
{
    public OLAPSchemaImpl()
    {
        super("OLAPSchema");
    }
}
