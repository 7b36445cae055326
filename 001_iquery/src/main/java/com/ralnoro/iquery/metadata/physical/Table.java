package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A physical table (or view) of a relational schema.
 */
public interface Table extends PhysicalResource {

    /**
     * Returns the SAS name of the table.
     */
    String getSasName() throws MetadataException;

    /**
     * Returns the name of the table in the database.
     */
    String getDbmsName() throws MetadataException;

    /**
     * Returns the columns of the table, as {@link Column} objects.
     */
    List getColumns() throws MetadataException;

    /**
     * Returns all the keys of the table, as {@link Key} objects.
     */
    List getKeys() throws MetadataException;

    /**
     * Returns the keys of the table that are of the given {@link Key} type.
     */
    List getKeys(Class c) throws MetadataException;

    /**
     * Returns the schema (library) that holds the table.
     */
    RelationalSchema getRelationalSchema() throws MetadataException;

    /**
     * Returns the data set options of the table as text to put after its name, "" when there are none.
     */
    String getDataSetOptionsAsString() throws MetadataException;
}
