package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A really simple data source for relational data.
 * This data source holds onto the business query that is to be used to supply
 * data to the relevant multi-dimensional cube.
 * We have this a sub-interface to DataSourceTable so that the code that makes reference to data
 * source tables can reuse the same code for all the capabilities.
 */
@SASScope
public interface DataSourceRelationalQuery extends DataSourceTable
{
    /**
     * Sets the <code>BusinessQuery</code> that selects the is to be used for
     * this cube.
     */
    void setBusinessQuery( BusinessQuery businessQuery ) throws MetadataException;

    /**
     * Gets the <code>BusinessQuery</code> that selects the is to be used for
     * this cube.
     */
    BusinessQuery getBusinessQuery();
}
