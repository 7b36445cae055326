// Stand-in for the metadata server's relational schema object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.RelationalSchema;

/** A metadata object of type RelationalSchema. */
public class RelationalSchemaImpl extends MdObjectImpl implements RelationalSchema
{
    public RelationalSchemaImpl()
    {
        super("RelationalSchema");
    }
}
