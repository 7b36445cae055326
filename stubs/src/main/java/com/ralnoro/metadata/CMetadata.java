// Stand-in for the local (in-process) metadata model's base object type.
package com.ralnoro.metadata;

/** A metadata object of the local metadata model: an id and a type name, read without remote calls. */
public interface CMetadata
{
    String getId();

    String getName();

    /** @return the metadata type name, e.g. "Level" */
    String getCMetadataType();
}
