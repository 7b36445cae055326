package com.ralnoro.iquery.metadata.physical;

/**
 * A table that can be linked, while unresolved, to the SAS library that accesses it.
 */
public interface TableResource {

    /**
     * Sets the SAS library that accesses this unresolved table.
     */
    void setAccessingSASLibraryWhenUnresolved(SASLibrary lib);
}
