package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * OLAP metadata opened for a business model on an OLAP connection: it knows the connection and
 * the session cache key it came from, so that it can be given back to its session, and the
 * business model it serves.
 */
public interface IQMetadataInterface extends MetadataInterface
{
    /**
     * @return the connection the metadata was opened on, may be null.
     */
    OLAPConnectionResource getRelatedConnection();

    /**
     * @param relatedConnection the connection the metadata was opened on.
     */
    void setRelatedConnection(OLAPConnectionResource relatedConnection);

    /**
     * @return the cache key of the session of the metadata.
     */
    String getCacheKey();

    /**
     * @param cacheKey the cache key of the session of the metadata.
     */
    void setCacheKey(String cacheKey);

    /**
     * @return the business model the metadata serves.
     */
    BusinessModel getRelatedBusinessModel();

    /**
     * @param relatedBusinessModel the business model the metadata serves.
     */
    void setRelatedBusinessModel(BusinessModel relatedBusinessModel);
}
