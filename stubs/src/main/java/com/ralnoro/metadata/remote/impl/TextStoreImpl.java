// Stand-in for the metadata server's stored-text object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.TextStore;

/** A metadata object of type TextStore. */
public class TextStoreImpl extends MdObjectImpl implements TextStore
{
    public TextStoreImpl()
    {
        super("TextStore");
    }
}
