// Stand-in for the metadata server's logical server object.
package com.ralnoro.metadata.remote;

/** Typed view of a metadata object of type LogicalServer; the values live in the generic object (see CMetadata). */
public interface LogicalServer extends ServerComponent
{
}
