package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 * An OLAP data set opened on an OLAP connection, which it knows so that it can be given back to
 * the session it came from.
 */
public interface IQOLAPDataSetInterface extends OLAPDataSetInterface
{
    /**
     * @return the connection the data set was opened on, may be null.
     */
    OLAPConnectionResource getRelatedConnection();

    /**
     * @param relatedConnection the connection the data set was opened on.
     */
    void setRelatedConnection(OLAPConnectionResource relatedConnection);
}
