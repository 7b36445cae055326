// Stand-in for the metadata server's text object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Text;

/** A metadata object of type Text. */
public class TextImpl extends MdObjectImpl implements Text
{
    public TextImpl()
    {
        super("Text");
    }
}
