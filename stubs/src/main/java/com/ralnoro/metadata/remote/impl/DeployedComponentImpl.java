// Stand-in for the metadata server's deployed component object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.DeployedComponent;

/** A metadata object of type DeployedComponent. */
public class DeployedComponentImpl extends MdObjectImpl implements DeployedComponent
{
    public DeployedComponentImpl()
    {
        super("DeployedComponent");
    }
}
