// Stand-in for the metadata server's database schema object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.DatabaseSchema;

/** A metadata object of type DatabaseSchema. */
public class DatabaseSchemaImpl extends MdObjectImpl implements DatabaseSchema
{
    public DatabaseSchemaImpl()
    {
        super("DatabaseSchema");
    }
}
