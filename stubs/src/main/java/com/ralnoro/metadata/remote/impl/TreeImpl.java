// Stand-in for the metadata server's tree (folder) object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Tree;

/** A metadata object of type Tree. */
public class TreeImpl extends MdObjectImpl implements Tree
{
    public TreeImpl()
    {
        super("Tree");
    }
}
