// Stand-in for the metadata server's deployed data package object, as held by the metadata server stand-in.
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.DeployedDataPackage;

/** A metadata object of type DeployedDataPackage. */
public class DeployedDataPackageImpl extends MdObjectImpl implements DeployedDataPackage
{
    public DeployedDataPackageImpl()
    {
        super("DeployedDataPackage");
    }
}
