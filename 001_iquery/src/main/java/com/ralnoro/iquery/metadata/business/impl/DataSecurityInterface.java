package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;

/**
 * A security broker: decides, for the user of a session, whether the data of tables and columns
 * may be read, and which rows of a table (the row-level filter added to its WHERE clause).
 */
public interface DataSecurityInterface {

    /**
     * @param securedObject a table or column of a model
     * @return true if the user may read its data
     * @throws MetadataException if the permissions cannot be determined
     */
    public boolean isDataAccessible(SecuredObjectInterface securedObject) throws MetadataException;

    /**
     * @param resource an object of a model
     * @return true if the user may read the data of the object and of every secured object it uses
     * @throws MetadataException if the permissions cannot be determined
     */
    public boolean isDataAccessible(BusinessModelObject resource) throws MetadataException;

    /**
     * @param securedFilterableObject a table of a model
     * @return the condition the rows the user may read meet, "" if there is none, or null if it
     *  could not be determined
     * @throws MetadataException if the condition cannot be read
     */
    public String getDataFilter(SecuredObjectInterface securedFilterableObject) throws MetadataException;
}
