package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * The unique and foreign keys of the data source tables of a map, from which the joins the
 * tables could be joined by are proposed.
 */
@SASScope("ALL")
@SubjectToChange
public interface KeyRelationships {

    /**
     * Records the keys of a table.
     * @param dataSourceTable the table
     * @param uniqueKeys its unique keys ({@link UniqueKey})
     * @param foreignKeys its foreign keys ({@link ForeignKey})
     * @throws MetadataException if they cannot be recorded
     */
    @SASScope("ALL")
    public void addTableAndKeys(DataSourceTable dataSourceTable, List uniqueKeys, List foreignKeys) throws MetadataException;

    /**
     * @param dataSourceTable a table
     * @return the joins its keys suggest that the model does not have yet
     * @throws MetadataException if they cannot be built
     */
    @SASScope("ALL")
    public List getPotentialJoins(DataSourceTable dataSourceTable) throws MetadataException;
}
