// Stand-in for the metadata server's extension (name/value) object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Extension;

/** A metadata object of type Extension. */
public class ExtensionImpl extends MdObjectImpl implements Extension
{
    public ExtensionImpl()
    {
        super("Extension");
    }
}
