// Stand-in for the metadata server's level object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Level;

/** A metadata object of type Level. */
public class LevelImpl extends MdObjectImpl implements Level
{
    public LevelImpl()
    {
        super("Level");
    }
}
