package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 * An OLAP data set opened on an OLAP connection, which it knows so that it can be given back to
 * the session it came from. It also tells the business query its statement was generated for
 * (show detail starts from there).
 */
public interface IQOLAPDataSetInterface extends OLAPDataSetInterface, BusinessQueryProviderInterface
{
    /**
     * @param businessQuery the business query the data set's statement was generated for.
     */
    void setBusinessQuery(BusinessQuery businessQuery);

    /**
     * @return the connection the data set was opened on, may be null.
     */
    OLAPConnectionResource getRelatedConnection();

    /**
     * @param relatedConnection the connection the data set was opened on.
     */
    void setRelatedConnection(OLAPConnectionResource relatedConnection);
}
