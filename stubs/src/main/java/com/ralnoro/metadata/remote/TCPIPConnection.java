// Stand-in for the metadata server's TCP/IP connection object.
package com.ralnoro.metadata.remote;

/** Typed view of a metadata object of type TCPIPConnection; the values live in the generic object (see CMetadata). */
public interface TCPIPConnection extends Connection
{
}
