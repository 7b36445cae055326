package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A column of a physical table.
 */
public interface Column extends PhysicalResource, ExpressionInterface {

    /**
     * Returns the SAS name of the column.
     */
    String getSasName() throws MetadataException;

    /**
     * Returns the SAS type of the column: "C" for character, "N" for numeric.
     */
    String getSasType() throws MetadataException;

    /**
     * Returns the SAS length of the column.
     */
    int getSasLength() throws MetadataException;

    /**
     * Returns the SAS format of the column, or null if it has none.
     */
    String getSasFormat() throws MetadataException;

    /**
     * Returns the name of the column in the database.
     */
    String getDbmsName() throws MetadataException;

    /**
     * Returns the type of the column in the database, a {@link java.sql.Types} value.
     */
    int getDbmsType() throws MetadataException;

    /**
     * Returns the length of the column in the database.
     */
    int getDbmsLength() throws MetadataException;

    /**
     * Returns the table that holds this column.
     */
    Table getOwningTable() throws MetadataException;

    /**
     * Whether the column is part of a unique key of its table.
     */
    boolean isUniqueKey() throws MetadataException;

    /**
     * Whether the column is part of the primary key of its table.
     */
    boolean isPrimaryKey() throws MetadataException;

    /**
     * Whether the column is part of a foreign key of its table.
     */
    boolean isForeignKey() throws MetadataException;

    /**
     * Whether the column is part of an index of its table.
     */
    boolean isIndex() throws MetadataException;
}
