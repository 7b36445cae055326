// Stand-in for the metadata server's server context (application server) object.
package com.ralnoro.metadata.remote;

/** Typed view of a metadata object of type ServerContext; the values live in the generic object (see CMetadata). */
public interface ServerContext extends ServerComponent
{
}
