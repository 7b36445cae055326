package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

/**
 * The data set of an MDX statement run on an OLAP server for a business model, which also knows
 * the connection it was run on and the OLAP connection resource it belongs to.
 */
public class IQOLAPDataSet extends OLAPDataSet implements IQOLAPDataSetInterface
{
    /**
     * Null until setRelatedConnection is called; unlike the other fields it can change after
     * construction.
     */
    private final BusinessModel _businessModel;
    private final ConnectionInterface _connectionInterface;
    private OLAPConnectionResource _relatedConnection;
    private BusinessQuery _businessQuery;

    /**
     * Runs a statement on a server.
     *
     * @param mdxServer the OLAP server.
     * @param query the MDX statement.
     * @param contextType the context type of the data set.
     * @param businessModel the business model the statement was generated for.
     * @param connection the connection to the server, may be null.
     * @throws OLAPException if the statement cannot be run.
     */
    public IQOLAPDataSet(IMDXServer mdxServer, String query, int contextType, BusinessModel businessModel,
        ConnectionInterface connection) throws OLAPException
    {
        // The superclass runs the statement, so if it throws, no data set exists and the fields
        // below are never set.
        super(mdxServer, query, contextType);
        _businessModel = businessModel;
        _connectionInterface = connection;
    }

    /**
     * @return the business model the statement was generated for.
     */
    public BusinessModel getRelatedBusinessModel()
    {
        return _businessModel;
    }

    /**
     * @return the connection to the server, may be null.
     */
    public ConnectionInterface getConnectionInterface()
    {
        return _connectionInterface;
    }

    /** The business query set, else the business model when it is a query. */
    public BusinessQuery getBusinessQuery()
    {
        // An explicitly set business query always wins. The model stands in only while none is
        // set, so setting null brings the fallback back.
        if (_businessQuery == null && _businessModel instanceof BusinessQuery)
        {
            return (BusinessQuery) _businessModel;
        }
        return _businessQuery;
    }

    /** {@inheritDoc} */
    public void setBusinessQuery(BusinessQuery businessQuery)
    {
        _businessQuery = businessQuery;
    }

    /** {@inheritDoc} */
    public OLAPConnectionResource getRelatedConnection()
    {
        return _relatedConnection;
    }

    /** {@inheritDoc} */
    public void setRelatedConnection(OLAPConnectionResource relatedConnection)
    {
        _relatedConnection = relatedConnection;
    }
}
