package com.ralnoro.iquery.metadata.physical;

/**
 * A library that can be linked, while unresolved, to the workspace server that accesses it.
 */
public interface LibraryResource {

    /**
     * Sets the workspace server that accesses this unresolved library.
     */
    void setAccessingServerWhenUnresolved(SASWorkspaceServer server);
}
