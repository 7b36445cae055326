package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A SAS library: a relational schema assigned under a libref.
 */
public interface SASLibrary extends RelationalSchema {

    /**
     * Returns the libref of the library.
     */
    String getLibref() throws MetadataException;

    /**
     * Returns the engine of the library.
     */
    String getEngine() throws MetadataException;

    /**
     * Whether the library is preassigned on the server, so that no LIBNAME statement is needed.
     */
    boolean isPreassigned() throws MetadataException;

    /**
     * Returns the LIBNAME statement that assigns the library, or null if it is preassigned.
     */
    String getLibnameStatement() throws MetadataException;

    /**
     * Returns the LIBNAME statement that assigns the library; when ignorePreassigned is true the statement is given even for a preassigned library.
     */
    String getLibnameStatement(boolean ignorePreassigned) throws MetadataException;

    /**
     * Returns the LIBNAME statement that assigns the library, read-only when createAsReadonly is true.
     */
    String getLibnameStatement(boolean ignorePreassigned, boolean createAsReadonly) throws MetadataException;

    /**
     * Returns the tables that can be read through this library.
     */
    List<Table> getAccessibleTables() throws MetadataException;

    /**
     * Returns the table of this library with the given label, or null.
     */
    Table getTableWithLabel(String tableLabel) throws MetadataException;
}
