package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.instructions.OLAPDataSetFactory;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * This class is a collection of utilities for obtaining
 * either metadata information or OLAP resources.
 * 
 */
public class OLAPConnectionInfoUtil 
{
	//
    // Static class variables.
    //
    private static final Logger _logger = Logger.getLogger(OLAPConnectionInfoUtil.class);
    /**
     * This logger is separate from _logger and is used only for cancel timing, so cancel
     * performance can be turned on without the general debug output.
     */
    private static final Logger _perfCLogger = Logger.getLogger("com.ralnoro.iquery.perf.Connections");     

	
	/**
	 * 
	 * Execute query takes the mdx set which is genereated and executes it on the server as well returning
	 * the OLAPDataSet.
	 * 
	 * @param model - the model which the mdx set was generated from as well as information is provided as
	 * to which cube to use etc.
	 * @param query - The mdx string provided to query for
	 * @param mdxServer - the OLAP server the query is executed on
	 * @param connection - the connection the server was obtained from
	 * @return OLAPDataSet the results from the query.
	 * @throws MetadataException 
	 * @throws IQueryServicesException 
	 */
        public static synchronized OLAPDataSet executeQuery(BusinessModel model, String query, com.ralnoro.iom.SASMDX.IMDXServer mdxServer, com.ralnoro.services.connection.ConnectionInterface connection) throws IQueryServicesException  
        {
            OLAPDataSet olapDS = null;
	
		    // These checks run in the same order in every executeQuery overload. They need a
		    // single cube with a non-null name that is an OMA cube marked as built, otherwise the
		    // method throws before any query is sent.
		    DataSourceCube cube = getCube(model);
		    String cubeName = null;
		    
			try {
				cubeName = cube.getCubeName();
			} catch (MetadataException e1) {
		    	 if ( _logger.isEnabledFor(Level.ERROR))
		    		 _logger.error(e1.getLocalizedMessage(), e1);
		    	throw e1;
			}
			
			if ( cubeName == null)
				throw new IQueryServicesException(  getMessage("OLAPConnectionInfoUtilBadSource.txt") );
			
			boolean isCubeBuilt = false;
			try
			{
				isCubeBuilt = isOLAPCubeBuilt(cube);
			}
			catch(MetadataException me)
			{
				 if ( _logger.isEnabledFor(Level.ERROR))
		    		 _logger.error(me.getLocalizedMessage(), me);
		    	throw me;
			}
			
			// A cube that is not an OMACube also counts as not built, so queries against such
			// sources are rejected here.
			if (isCubeBuilt == false)
			{
				String msgArgs1[] = new String[]{cubeName};
				throw new IQueryServicesException(IQDataServicesResourceBundle.getMessageString("OLAPConnectionInfoUtilBadCube.fmt.txt", msgArgs1));				
			}

			try
			{
		      // Offset 0 is passed to IQOLAPDataSet, and the model and connection are handed to it
		      // along with the query.
		      olapDS =new IQOLAPDataSet( mdxServer, query, 0, model, connection);
		      return olapDS;
			}catch (OLAPException oe)
			{
		      // The failing MDX is written to the debug output before the error, so the statement
		      // can be matched to the logged exception.
		      MDXGenerationUtil.applyDebugStatement(query, OLAPConnectionInfoUtil.class);
		      if ( _logger.isEnabledFor(Level.ERROR))
		    	  _logger.error(oe.getLocalizedMessage(), oe);
		      
		      IQueryServicesException ge = new IQueryServicesException(  getMessage("OLAPConnectionInfoUtilQueryFailed.txt"), oe);
			  throw ge;
			}
		}
	

    /**
     * Executes the mdx query on the connection of the given metadata interface. When no metadata
     * interface is given, one is obtained from the business model and released afterwards.
	 * 
	 * @param businessModel - the model which the mdx set was genereated from as well as information is provided as
	 * to which cube to use etc.
	 * @param query - The mdx string provided to query for
	 * @param metadataInterface - the metadata interface which we get the connection from, may be null
	 * @param contextType - the context type of the data set
	 * @param throwErrorMessage - whether a failed query is reported by an exception
	 * @return OLAPDataSet the results from the query, or null if a failed query is not reported.
	 * @throws MetadataException 
	 * @throws IQueryServicesException 
    **/
        public static synchronized OLAPDataSet executeQuery(BusinessModel businessModel, String query, MetadataInterface metadataInterface, int contextType, boolean throwErrorMessage) throws IQueryServicesException  
        {
            OLAPDataSet olapDS = null;
            Object connection = null;
            MetadataInterface obtainedInterface = null;
            boolean constructMetadataOnFly = false;
            try {
            	if( metadataInterface != null)
            		connection = metadataInterface.getConnection();
            	else{
            		// When no interface is supplied, the connection comes from a metadata
            		// interface obtained from the model. It is released only after a data set is
            		// built successfully. If any step throws, it is not released.
            		obtainedInterface = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
            		connection = obtainedInterface.getConnection();
            		constructMetadataOnFly = true;
            		MDXGenerationUtil.applyDebugStatement("Metadata Interface was null, we will try to use the businesModel to get the connection: ", OLAPConnectionInfoUtil.class);
            	}
			
			
			if (connection == null) {
				MDXGenerationUtil.applyDebugStatement(query, OLAPConnectionInfoUtil.class);
				throw new IQueryServicesException(getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt"));
			}
			
		    DataSourceCube cube = getCube(businessModel);
		    String cubeName = null;
		    
			try {
				cubeName = cube.getCubeName();
			} catch (MetadataException e1) {
		    	 if ( _logger.isEnabledFor(Level.ERROR))
		    		 _logger.error(e1.getLocalizedMessage(), e1);
		    	throw e1;
			}
			
			if ( cubeName == null)
				throw new IQueryServicesException(  getMessage("OLAPConnectionInfoUtilBadSource.txt") );
			
			boolean isCubeBuilt = false;
			try
			{
				isCubeBuilt = isOLAPCubeBuilt(cube);
			}
			catch(MetadataException me)
			{
				 if ( _logger.isEnabledFor(Level.ERROR))
		    		 _logger.error(me.getLocalizedMessage(), me);
		    	throw me;
			}

			if (isCubeBuilt == false)
			{
				String msgArgs1[] = new String[]{cubeName};
				throw new IQueryServicesException(IQDataServicesResourceBundle.getMessageString("OLAPConnectionInfoUtilBadCube.fmt.txt", msgArgs1));				
			}
			
		      olapDS =new OLAPDataSet( connection, query, contextType);
		      if(constructMetadataOnFly)
		    	  BusinessQueryOLAPUtil.releaseMetadataInterface( obtainedInterface );
			}
			catch (OLAPException oe)
			{
		      MDXGenerationUtil.applyDebugStatement(query, OLAPConnectionInfoUtil.class);
			  // When throwErrorMessage is false, an OLAPException is only logged and the method
			  // returns null. Callers of this overload must check the result for null.
			  if(throwErrorMessage)
				 throw new IQueryServicesException(  getMessage("OLAPConnectionInfoUtilQueryFailed.txt"), oe);
			  else
				 MDXGenerationUtil.applyDebugStatement( "An error was throw from this query but it was not necessary to report." + query, OLAPConnectionInfoUtil.class);
			}

          return olapDS;
          
		}

    /**
     * Executes the mdx query with the default context type, without reporting a failed query.
     *
     * @param businessModel - the model which the mdx set was generated from
     * @param query - The mdx string provided to query for
     * @param metadataInterface - the metadata interface which we get the connection from, may be null
     * @return OLAPDataSet the results from the query, or null if the query failed.
     * @throws IQueryServicesException
     */
        public static synchronized OLAPDataSet executeQuery(BusinessModel businessModel, String query, MetadataInterface metadataInterface) throws IQueryServicesException
        {
            // Context type 0 with errors suppressed, so a failed query returns null instead of
            // throwing.
            return executeQuery(businessModel, query, metadataInterface, 0, false);
        }
	

	
	/**
	 * 
	 * Cancel the queries of the given selection that are running on the server.
	 * 
	 * @param model the selection whose id marks the queries to cancel
	 * @param connection the session the queries are running on
	 */
	public static void cancelSingleQuery(DataSelection model, Object connection) throws IQueryServicesException
	{
		String queryStmt = "";
		try {
			// A connection that is not an ISession is ignored, so the call then does nothing and
			// throws nothing.
			if (connection instanceof com.ralnoro.iom.SASMDX.ISession) {
				com.ralnoro.iom.SASMDX.ISession iSession = (com.ralnoro.iom.SASMDX.ISession) connection;	
				
				com.ralnoro.iom.SASMDX.ISession_1_1 session = com.ralnoro.iom.SASMDX.ISession_1_1Helper.narrow(iSession);	
				Map listOfQueryDSRunning = getIndvidualQueriesRunningOnServer(session);
				
				// Find the query we want to cancel by looking through all the ids for the query.
				// The id is passed in through a comment in the query.
				Iterator keysForQueries = listOfQueryDSRunning.keySet().iterator();
				while(keysForQueries.hasNext()){
					String queryId = (String) keysForQueries.next();
					   
				    // The key comes from the comment embedded in the query and is compared without
				    // case against the selection id. Every matching entry is closed, not only the
				    // first.
				    if( queryId.equalsIgnoreCase( model.getID() ) ){
					long start = 0;

						if (_perfCLogger.isDebugEnabled()) {
							ExtraLoggingContexts.debugLogConnectionPerformance("> Canceling query on server: " + connection.toString() );  	  
							start = System.currentTimeMillis();
						}
				     // Closing the result set on the server is what cancels the running query. The
				     // elapsed time is logged only when the performance logger was enabled both
				     // before and after, because start stays 0 otherwise.
				     session.CloseResultSet((com.ralnoro.iom.SASIOMDefs.UUID)(listOfQueryDSRunning.get(queryId)));
						if (_perfCLogger.isDebugEnabled()){
							long end = System.currentTimeMillis();
							ExtraLoggingContexts.debugLogConnectionPerformance("< Cancel done on server: (" + (end-start) +"ms)");
						}
				    }
				}
			}
            
		} catch (com.ralnoro.iom.SASIOMDefs.GenericError e) {
			MDXGenerationUtil.applyDebugStatement("Cancel Query command on server failed.", OLAPConnectionInfoUtil.class);
			_logger.error(queryStmt);
			// The wrapped exception has no message formatter, so the cause carries the detail.
			// queryStmt is still empty here, so the error log line above is empty.
			IQueryServicesException ee = new IQueryServicesException((MessageFormatter) null, e);
			throw ee;
		} 
	}

	/**
	 * Obtain the query id and result set id of each query that is running on the server. 
	 * @param session 
	 * @throws IQueryServicesException 
	 * 
	 */
	private static Map getIndvidualQueriesRunningOnServer(com.ralnoro.iom.SASMDX.ISession_1_1 session) throws IQueryServicesException
	{
		Map queries = new HashMap();
		com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder queryID            = new com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder();
        com.ralnoro.iom.SASIOMDefs.StringSeqHolder queryStmt         = new com.ralnoro.iom.SASIOMDefs.StringSeqHolder();
        com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder resultSetTypes    = new com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder();
        com.ralnoro.iom.SASIOMDefs.StringSeqHolder lastUpdateTime = new com.ralnoro.iom.SASIOMDefs.StringSeqHolder();
        com.ralnoro.iom.SASIOMDefs.LongSeqHolder sizes            = new com.ralnoro.iom.SASIOMDefs.LongSeqHolder();
        com.ralnoro.iom.SASIOMDefs.LongSeqHolder totalCells       = new com.ralnoro.iom.SASIOMDefs.LongSeqHolder();
        com.ralnoro.iom.SASIOMDefs.LongSeqHolder readCells        = new com.ralnoro.iom.SASIOMDefs.LongSeqHolder();
    
	try
	{
			session.ListQueries_2( queryID,
				    queryStmt,
				    resultSetTypes,
				    lastUpdateTime,
				    sizes,
				    totalCells,
				    readCells );

	            MDXGenerationUtil.applyDebugStatement( queryStmt.toString(),OLAPConnectionInfoUtil.class);	    		      
		    } catch (com.ralnoro.iom.SASIOMDefs.GenericError e) 
		    {
			IQueryServicesException ee = new IQueryServicesException((MessageFormatter) null, e);
			throw ee;		   
		    } 
	    
		   String queryStatements[] = queryStmt.value;
		   com.ralnoro.iom.SASIOMDefs.UUID queryIds[] = queryID.value;
		   
		   for(int i =0; i< queryStatements.length; i++)
		   {
		       // The query id is expected in a comment of the query, between "//&&&&" and "&&&&"
		       int beg = queryStatements[i].indexOf("//&&&&");
		       int end = queryStatements[i].lastIndexOf("&&&&");
		       
		       // The slice runs from just after the "//&&&&" marker up to, not including, the last
		       // "&&&&". A statement without the marker carries no id and is skipped.
		       if (beg < 0 || end < beg + 6)
		           continue;
		       String queryIdPortion = queryStatements[i].substring(beg + 6, end);
		       
		       // Statements and ids are paired by index, so ListQueries_2 is relied on to return
		       // both arrays in the same order. Two statements with the same id portion keep only
		       // the later result set id.
		       queries.put(queryIdPortion, queryIds[i]);    	   
		   }
		   
		   return queries; 	
	}	

    /**
     * Obtain a IMDXServer OLAP server reference from the connection
     * 
     * @param logicalServerInterface - the logical server interface
     * @param connection - a connection that can get at the remote (IOM object)
     * @param computationalLocale - the computational locale
     * @return IMDXServer to be used for intercation with the server.
     * 
     * @throws MetadataException
     */
    public static com.ralnoro.iom.SASMDX.IMDXServer getMdxServer(LogicalServerInterface logicalServerInterface,
    		                                                  ConnectionInterface connection, Locale computationalLocale) 
             throws MetadataException, ExecutionException {
        com.ralnoro.iom.SASMDX.IMDXServer mdxServer = null;

        try {
            // For a server that is not OLAP, no narrowing happens, mdxServer stays null and the
            // null check below throws. The same path is taken when narrow yields null.
            if (isOLAPServer(logicalServerInterface)) {

                org.omg.CORBA.Object obj = connection.getObject();
                mdxServer = com.ralnoro.iom.SASMDX.IMDXServerHelper.narrow(obj);
                
                // The locale is checked only after the server object is narrowed. A missing locale
                // fails the call even though the server itself was found.
                if ( computationalLocale == null)
                {
                	MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.fetchPFSConnection.NoLocale.txt");
                	throw new ExecutionException(msg);
                }
            }
        } catch (java.rmi.RemoteException e) {
        	if ( _logger.isEnabledFor(Level.ERROR))
           		 _logger.error(e.getLocalizedMessage(), e);
        	throw new ExecutionException(null, e);
        } catch (com.ralnoro.services.ServiceException e) {
        	if ( _logger.isEnabledFor(Level.ERROR))
        		_logger.error(e.getLocalizedMessage(), e);
        	throw new ExecutionException(null, e);
        }
        
        if (mdxServer == null) {
           
                if ( _logger.isEnabledFor(Level.ERROR))
                    _logger.error(logicalServerInterface.toString());
                throw new ExecutionException(getMessage("OLAPConnectionInfoUtilBadServerObj.txt"));
        }

        return mdxServer;
    }

    /**
     * Obtain a connection from a LogicalServerInterface
     * @param logicalServerInterface
     * @param session The SessionContextInterface
     * @param computationalLocale  - the computational locale
     * @return ConnectionInterface connection
     * @throws MetadataException
     */
    public static ConnectionInterface getConnection( LogicalServerInterface logicalServerInterface,
                                                      SessionContextInterface session, Locale computationalLocale) 
             throws MetadataException, ExecutionException
    {
        ConnectionInterface connection = null;

        // open the metadata service within the context of the current session
        IntelligentQueryMetadataServiceInterface iqService = 
    	IntelligentQueryMetadataServiceFactory.newService();

        DataSelection dataSelection = DataSelectionFactory.newDataSelection(session, iqService);

        try
        {

        	boolean isOK = false;
        	try
        	{
        		RetrievalPolicy policy = new RetrievalPolicy();
        		// A connection lifetime of 0 is requested here. The connection getter that takes a
        		// business model asks for 1 instead.
        		policy.getConnectionConfiguration().setConnectionLifetime(0);
        		ConnectionRecycler recycler = ConnectionRecycler.getInstance(dataSelection.getSession());
        		connection = recycler.getConnection(dataSelection, logicalServerInterface, policy, computationalLocale); 		
        		// The flag is set last so the finally block closes a connection only when a step
        		// after it fails. As the code stands no step follows, so a connection once
        		// obtained is never closed here.
        		isOK = true; // in case of later failure

        	}
        	catch (java.rmi.RemoteException e)
        	{
        		if ( _logger.isEnabledFor(Level.ERROR))
        			_logger.error(e.getLocalizedMessage(), e);
        		throw new ExecutionException(null, e);
        	} catch (com.ralnoro.services.connection.ConnectionFactoryException e) {
        		if ( _logger.isEnabledFor(Level.ERROR))
        			_logger.error(e.getLocalizedMessage(), e);
        		throw new ExecutionException(null, e);
        	} catch (ServiceException e) {
        		if ( _logger.isEnabledFor(Level.ERROR))
        			_logger.error(e.getLocalizedMessage(), e);
        		throw new ExecutionException(null, e);
        	} 
        	finally
        	{
        		// Exceptions thrown by the recycler leave connection null, so nothing is closed in
        		// those cases.
        		if (!isOK && null != connection) 
        			connection.close();
        	}
        }
        finally
        {
        	// The selection was created only to ask the recycler for a connection and is always
        	// disposed of. The connection is returned to the caller, who owns it and must close
        	// it.
        	if (null != dataSelection)   	
        		dataSelection.dispose();
        }
               
        return connection;
    }
    
    public static OLAPDataSet executeQuery(BusinessModel model, String mdxSet) 
    throws GenerationException, IQueryServicesException
    {       
        OLAPDataSet olapDataSet = null;
        // Obtain the computational locale.
        java.util.Locale computationalLocale = model.getComputationalLocale();

        // Invoke common utilities.
        DataSourceCube cube = getCube(model);
        
        String cubeName = null;
    	try {
			cubeName = cube.getCubeName();
		} catch (MetadataException e1) {
	    	 if ( _logger.isEnabledFor(Level.ERROR))
	    		 _logger.error(e1.getLocalizedMessage(), e1);
	    	throw e1;
		}
    	
    	if ( cubeName == null)
    		throw new IQueryServicesException(  getMessage("OLAPConnectionInfoUtilBadSource.txt") );
    	
    	boolean isCubeBuilt = false;
    	try
    	{
    		isCubeBuilt = isOLAPCubeBuilt(cube);
    	}
    	catch(MetadataException me)
    	{
			 if ( _logger.isEnabledFor(Level.ERROR))
	    		 _logger.error(me.getLocalizedMessage(), me);
	    	throw me;
    	}

    	if (isCubeBuilt == false)
    	{
    		String msgArgs1[] = new String[]{cubeName};
    		throw new IQueryServicesException(IQDataServicesResourceBundle.getMessageString("OLAPConnectionInfoUtilBadCube.fmt.txt", msgArgs1));				
    	}
    	
    	// This picks the DataSourceCube overload, which asks the data source for its server. The
    	// Cube overload instead reads the servers of the owning schema.
    	LogicalServerInterface logicalServer = getLogicalServer(cube);

        // Obtain the connection
        ConnectionInterface connection = getConnection(logicalServer, model.getSession(), computationalLocale);
	        try
	        {
	            com.ralnoro.iom.SASMDX.IMDXServer mdxServer = null;
	    
	     		try
	     		{
	     		   mdxServer = getMdxServer(logicalServer, connection, computationalLocale); 
	        		
	    
	    	      olapDataSet = executeQuery( model,mdxSet, mdxServer,  connection);
	
	     		}
	     		finally
				{
					// The server reference is released even when the query throws. The connection
					// itself is handled separately below.
					if (null != mdxServer) mdxServer._release();
				}
	        		
	     		// Facilitate early release of connection resources if no result returned.
	        	if ((null == olapDataSet) && (null != connection)) connection.close();

	        	return olapDataSet;
	        }
    		catch (IQueryServicesException e)
	    	{
	    		// Release the connection resources on failure.
				if ( _logger.isEnabledFor(Level.ERROR))
				{
					_logger.error(e.getLocalizedMessage(), e);
				}
				// Only IQueryServicesException closes the connection here. Other exceptions from
				// getMdxServer, such as ExecutionException, propagate and leave the connection
				// open.
				if (null != connection) connection.close();
	    		throw e;
	    	}
		
    }
    
    public static AxisInterface getAxisInQuery(OLAPDataSet olapDataSet)
    throws OLAPException
    {
		ResultSetMetadataInterface resultSetMeta = 
		        olapDataSet.getResultSetMetadata();
		//  Determine the columns
		AxisInterface axes[] = resultSetMeta.getAxes(0,-1);
		AxisInterface columnAxis = axes[0];
		return columnAxis;
    }
    /**
     * This only uses the first cube, do not use it for formula index.
     * 
     * Get the OLAP connection based on the properties provided in the business model.  The
     * business model may either be a data selection or query.
     * @param businessModel the BusinessModel being used
     * @return the OLAP connection
     * @throws IQueryServicesException 
     */
     public static OLAPConnectionResource getConnection(BusinessModel businessModel) throws IQueryServicesException
    {
            if (businessModel == null)
            {
                throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
            }
            
            java.util.Locale computationalLocale = businessModel.getComputationalLocale();
            
            RetrievalPolicy policy = new RetrievalPolicy();
            // This overload asks for a connection lifetime of 1. The overload that takes a logical
            // server uses 0.
            policy.getConnectionConfiguration().setConnectionLifetime(1);
            
            return OLAPConnectionInfoUtil.getConnection(businessModel, policy, computationalLocale);

    }


    /**
     * Get the OLAP connection for the business model.
     * NOTE: if the model does not have a data selection and its base model is not a selection, this method
     * creates a new selection and disposes of it afterwards.
     */
    public static OLAPConnectionResource getConnection (BusinessModel businessModel, RetrievalPolicy policy, Locale computationalLocale) 
    throws IQueryServicesException, GenerationException
    {
        if (businessModel == null)
        {
            throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
        }
        
        DataSelection dataSelection = null;
        OLAPConnectionResource olapConn = null;
        boolean createdNewSelection = false;
        try
        {
                ConnectionInterface connection = null;
                if (businessModel instanceof DataSelection)
                {
                    dataSelection = (DataSelection) businessModel;
                }
                else
                {
                    // The search order for a selection is the model itself, then the first
                    // selection found in the model's cone, then the base model. Only as a last
                    // resort is a temporary selection created, and only that one is disposed of in
                    // finally.
                    List<DataSelection> dataSelectionList = businessModel.getObjects(true, DataSelection.class);
                    if (!dataSelectionList.isEmpty())
                        dataSelection = dataSelectionList.get(0);
                    else
                    {
                        BusinessModel baseModel = businessModel.getBaseModel();
                        if (baseModel instanceof DataSelection)
                        {
                            dataSelection = (DataSelection) baseModel;
                        }
                        else
                        {
                            createdNewSelection = true;
                            dataSelection = DataSelectionFactory.newDataSelection(businessModel);
                        }
                    }
                }
                
                ConnectionRecycler recycler = getConnectionRecycler(businessModel);
                
                DataSourceCube cube = getCube(dataSelection);
                
                LogicalServerInterface logicalServer = getLogicalServer(cube);
                
                // The connection is fetched while the selection is still alive. A temporary
                // selection is disposed of only after the connection has been returned.
                connection = recycler.getConnection(dataSelection,logicalServer, policy, computationalLocale);
                
                if (connection == null)
                {
                    if ( _logger.isEnabledFor(Level.ERROR))
                        _logger.error(businessModel.toString());
         
                    throw new IQueryServicesException( getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt"));
                }

                // if we have a decorator on the Connection, we want to obtain access to the wrapped decoration.
		        if (connection instanceof UserSessionConnectionDecorator)
		                connection = ((UserSessionConnectionDecorator)connection).getComponent();

                // We only support OLAPConnectionResource connections.
                if (!(connection instanceof OLAPConnectionResource))
                {
                    if ( _logger.isEnabledFor(Level.ERROR))
                        _logger.error(businessModel.toString());
                    
                    throw new IQueryServicesException(  IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt"));
                }

                olapConn = (OLAPConnectionResource)connection;
                
                // ***
                // Log the obtained connection
                // ***
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Connection obtained by " + BusinessQueryOLAPUtil.class.getName() + "@" +
                        Integer.toHexString(OLAPConnectionInfoUtil.class.hashCode()) +
                        "\n    connection = " + connection.toString());
                    // if we have a decorator on the Connection, log the wrapped connection also.
                    if (connection instanceof UserSessionConnectionDecorator) {
                        final ConnectionInterface decoratedConn = ((UserSessionConnectionDecorator)connection).getComponent();
                        _logger.debug("   Wrapping connection = " + decoratedConn);
                    }
                }
                // ***
        } 
        catch (java.rmi.RemoteException e)
        {
                    if ( _logger.isEnabledFor(Level.ERROR))
                        _logger.error(e.getLocalizedMessage(), e);
            throw new IQueryServicesException((MessageFormatter) null, e);
        } catch (com.ralnoro.services.connection.ConnectionFactoryException e) {
                    if ( _logger.isEnabledFor(Level.ERROR))
                        _logger.error(e.getLocalizedMessage(), e);
            throw new IQueryServicesException((MessageFormatter) null, e);
        } catch (ServiceException e) {
                    if ( _logger.isEnabledFor(Level.ERROR))
                        _logger.error(e.getLocalizedMessage(), e);
            throw new IQueryServicesException((MessageFormatter) null, e);
        } 
        finally
        {
            // If the model passed in is not a data selection and we created a base model that is a selection, dispose of it
            if( createdNewSelection && (dataSelection != null) )
            {
                // This should only be dispose of if we created one earlier, otherwise if this model has one and we get one then we do not want to dispose of it.
                dataSelection.dispose();
            }
        }
        
        // This cannot be reached with null when the try block finished, because every failure path
        // there throws. It remains a final guard.
        if (olapConn == null)
        {
            if ( _logger.isEnabledFor(Level.ERROR))
                _logger.error(businessModel.toString());
            
            throw new IQueryServicesException( getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt"));
        }
        
        return olapConn;
    }
    
    /**
     * Get the connection recycler to be the manager for this DLL
     * @param businessModel the business model
     */
    public static ConnectionRecycler getConnectionRecycler (BusinessModel businessModel) 
    throws IQueryServicesException
    {
        if (businessModel == null)
        {
            throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
        }
       
        ConnectionRecycler recycler = null;
        
        // get the recycler to be the manager for this dll
        try {
            // The recycler is per session. A null result is turned into the same connection
            // failure message that the connection getters use.
            recycler = ConnectionRecycler.getInstance(businessModel.getSession());
        } catch (java.rmi.RemoteException e) {
            if ( _logger.isEnabledFor(Level.ERROR))
    			_logger.error(e.getLocalizedMessage(), e);
            throw new IQueryServicesException((MessageFormatter) null, e);
        }
        
        if(recycler == null)
        {
            if ( _logger.isEnabledFor(Level.ERROR))
                _logger.error(businessModel.toString());
            
            throw new IQueryServicesException( getMessageFormatter("OLAPDataSetFactory.createConnection.Connection.txt"));
        }
            
        return recycler;
    }

    
	/**
	 * Get the single data source cube from the business model.
	 *
	 * @param bm the business model
	 * @return the single data source cube
	 * @throws GenerationException if the physical source is not appropriate
	 */
	public static DataSourceCube getCube(BusinessModel bm) throws GenerationException
	{

		// getDataSources already throws on an empty list, so this size check is a second guard.
		List cubes = getDataSources(bm);
		if (cubes.size() == 0)
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));

		return getCube(cubes);
	}
	
    /**
     * Get the single data source cube from the business model.
     *
     * @param ds the data selection from which to obtain the cube
     * @return the single data source cube
     * @throws GenerationException if the physical source is not appropriate
     */
    public static DataSourceCube getCube(DataSelection ds)
                 throws GenerationException
    {
        List cubes = getDataSources(ds);
        return getCube(cubes);
    }
    
    /**
     * Get the first data source cube from the list of data sources.
     *
     * @param cubes the list of data sources
     * @return the single data source cube
     * @throws GenerationException if the physical source is not appropriate
     */
    public static DataSourceCube getCube(List cubes) throws GenerationException
    {

        if (cubes.size() == 0)
            throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
        
        DataSourceCube dataCube = null;
        // Only the first data source is used. Extra cubes in the model are ignored, which is why
        // the per-model methods are unsuitable when more than one cube is involved.
        Object cubeObject = cubes.get(0);
        if (cubeObject instanceof DataSourceCube)
        {
            dataCube = (DataSourceCube)cubeObject;
        }
        else
        {
            if ( _logger.isEnabledFor(Level.ERROR))
                _logger.error(cubeObject.toString());
            
            GenerationException e = 
                    new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
            throw e;
        }

        // looks good, can just return
        if (dataCube != null)
            return dataCube;
        else
        {
            if ( _logger.isEnabledFor(Level.ERROR))
                _logger.error(cubeObject.toString());
            
            GenerationException e = 
                    new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
            throw e;
        }
    }
    
	/**
	 * Get the name of the single cube.
	 *
	 * @param businessModel - the model which provides the cube
	 * @return the cube name
	 * @throws GenerationException if the cube name can't be obtained
	 */
	public static String getCubeName(BusinessModel businessModel) throws GenerationException 
	{
		String cubeName = "";
		try
		{
		    // A missing cube throws GenerationException rather than returning the empty default.
		    // The result can still be null if the cube has no name.
		    cubeName = getCube(businessModel).getCubeName();
		}
		catch (MetadataException e)
	    {
		        if (_logger.isEnabledFor(Level.ERROR))
                    _logger.error(e.getLocalizedMessage(), e);
		        throw new GenerationException(null, e);
	    }			
		return cubeName;
		
	}
	
    /**
     * Get the name of the single cube of the data selection's business model.
     *
     * @param ds the data selection
     * @return the cube name
     * @throws GenerationException if the cube name can't be obtained
     */
    public static String getCubeName(DataSelection ds) throws GenerationException 
    {
        // The name comes from the selection's business model, so its full cone is searched, not
        // only the selection.
        String cubeName = getCubeName(ds.getBusinessModel());
        return cubeName;
    }
	
	
	/**
	 * Provide the list of data source cubes found in the cone of the passed in model.
	 *
	 * @param bm the business model
	 * @return the list of data sources
	 * @throws GenerationException if no data source
	 */
	public static List getDataSources(BusinessModel bm) throws GenerationException
	{
		List<DataSourceCube> dataSources = null;
		

		// The true flag asks for a cone search, as the javadoc says. Both a null list and an empty
		// list are treated as "no data source".
		dataSources = bm.getObjects(true, DataSourceCube.class);
		
		if (null == dataSources)
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
		
		if (dataSources.size() == 0)
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));

		return dataSources;	
	}
	
	/**
	 * Provide the list of data source cubes of the data selection.
	 *
	 * @param ds the data selection
	 * @return the list of data sources
	 * @throws GenerationException if no data source
	 */
	public static List getDataSources(DataSelection ds) throws GenerationException
	{
		List dataSources = null;
		
		if (ds == null)
				throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
		
		dataSources = ds.getObjects(true, DataSourceCube.class);
		
		if (null == dataSources)
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));
		
		if (dataSources.size() == 0)
			throw new GenerationException(getMessage("OLAPConnectionInfoUtilBadDataSource.txt"));

		return dataSources;	
	}

    public static LogicalServerInterface getLogicalServer(OlapSchema olapSchema) throws MetadataException
    {
        LogicalServerInterface logicalServer = null;
       
        // The cast fails with ClassCastException for schemas that are not OMA resources. The
        // result of getSession is discarded.
        OMAResourceImpl oRes = (OMAResourceImpl) olapSchema;
        oRes.getSession();
          
        // Only the first software server is looked at. If it is not an OMASASOlapServer the result
        // is null and the method throws IllegalStateException, even when a later server would
        // qualify.
        List servers = olapSchema.getSoftwareServers( );
        // use the first server, if there is one:
        if (servers.size() > 0)
        {   
            Object object = servers.get(0);
            if (object instanceof OMASASOlapServer) {
                OMASASOlapServer olapServer = (OMASASOlapServer) object;
                logicalServer = olapServer.getLogicalServerInterface();
            }    
        }
        
        if (logicalServer == null) {
            IllegalStateException e = new IllegalStateException(getMessage("OLAPConnectionInfoUtilNullServer.txt"));
            throw e;
        }
    
     return logicalServer;
    }
    
	/**
	 * Get the logical server of the cube's OLAP schema.
	 *
	 * @param cube the cube
	 * @return the LogicalServerInterface
	 * @throws MetadataException 
	 */
	public static LogicalServerInterface getLogicalServer(Cube cube) throws MetadataException
    {
		LogicalServerInterface  logicalServer = null;
	       // A null cube skips the lookup and falls through to the IllegalStateException below, so
	       // null is never returned.
	       if( cube != null ) {
	    
	        OlapSchema olapSchema = cube.getOwningOlapSchema();
	        OMAResourceImpl oRes = (OMAResourceImpl) olapSchema;
	        oRes.getSession();
	        
	            // The schema is fetched again instead of reusing olapSchema. The same
	            // first-server-only rule applies as in the schema overload.
	            List servers = cube.getOwningOlapSchema().getSoftwareServers( );
	            // use the first server, if there is one:
	            if (servers.size() > 0)
	            {   
	                Object object = servers.get(0);
	                if (object instanceof OMASASOlapServer) {
	                    OMASASOlapServer olapServer = (OMASASOlapServer) object;
	                    logicalServer = olapServer.getLogicalServerInterface();
	                }            
	            }
	       }
	        if (logicalServer == null) {
	            if ( _logger.isEnabledFor(Level.ERROR))
                    _logger.error(String.valueOf(cube));            	
	            IllegalStateException e = new IllegalStateException(getMessage("OLAPConnectionInfoUtilNullServer.txt"));
	            throw e;
	        }
	        
		return logicalServer;
	
    }

	/**
	 * Get the logical server.
	 *
	 * @param dataSource the data source, currently a cube
	 * @return the logical server interface
	 * @throws GenerationException if errors are raised while getting servers
	 */
	public static LogicalServerInterface getLogicalServer(DataSourceCube dataSource) throws GenerationException
	{
		LogicalServerInterface server = null;

		if (dataSource != null)
		{
			try
			{
				SoftwareServer softwareServer = dataSource.getServer();
				// A null softwareServer makes this throw NullPointerException, which is not caught
				// here. A null logical server falls through to the GenerationException below.
				server = softwareServer.getLogicalServerInterface();
			}
			catch (MetadataException e) 
			{
	    	    if (_logger.isEnabledFor(Level.ERROR))
	    		    _logger.error(e.getLocalizedMessage(), e);
		        throw new GenerationException(e , getMessage("OLAPStrategyMetadataExceptionGetServer.txt"));
			}
		}
		
		if (null == server)
		    {
			GenerationException e = new GenerationException(getMessage("OLAPConnectionInfoUtilNullServer.txt"));
			throw e;
		    }

		return server;
	}
	
	/**
	 * Get the message for this key.
	 *
	 * @param key the key
	 * @return the message
	 */
	protected static String getMessage(String key)
	{
		// Keys are resolved through IQDataServicesResourceBundle, so a key missing from the bundle
		// surfaces only when an error path runs.
		return IQDataServicesResourceBundle.getStringResource(key);
	}
	
	/**
	 * Get the message for this key.
	 *
	 * @param key the key
	 * @param args array of substitution objects
	 * @return the message
	 */
	protected static String getMessage(String key, Object[] args)
	{
		return IQDataServicesResourceBundle.getMessageString(key, args);
	}
	
	/**
	 * Get the message formatter for this key.
	 *
	 * @param key the key
	 * @return the message formatter
	 */
	protected static MessageFormatter getMessageFormatter(String key)
	{
		return IQDataServicesResourceBundle.getMessageFormatter(key);
	}
	
	/**
	 * Get the message formatter for this key with the corresponding
	 * arguments.
	 *
	 * @param key the key
	 * @param args array of substitution objects
	 * @return the message formatter
	 */
	protected static MessageFormatter getMessageFormatter(String key, Object[] args)
	{
		return IQDataServicesResourceBundle.getMessageFormatter(key, args);
	}
	
	/**
	 * Get an OLAP connection for the specified logical server.
	 *
	 * @param dataSelection the data selection to utilize
	 * @param logicalServer obtained by SDK
	 * @param policy the retrieval policy
	 * @param computationalLocale the computational locale
	 * @return the OLAPConnectionResource
	 * @throws GenerationException
	 */
	public static OLAPConnectionResource getOLAPConnectionResource(
									        DataSelection dataSelection, 
									                        LogicalServerInterface logicalServer,
									        RetrievalPolicy policy,
									        Locale computationalLocale) 
	throws GenerationException
	{
		ConnectionInterface connection = null;
		OLAPConnectionResource olapConnection = null;
		try
		{		
						connection = OLAPDataSetFactory.getOLAPConnectionResource (dataSelection, logicalServer, policy, computationalLocale);
				
		} catch (ExecutionException e) {
			
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(e.getLocalizedMessage(), e);
			
			throw new GenerationException(e, getMessage("OLAPStrategyExecutionExceptionGetServer.txt"));
			
		}
		
		if (null == connection )
		{
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(logicalServer.toString());
			GenerationException e = new GenerationException(getMessage("OLAPConnectionInfoUtilBadOLAPConnection.txt"));
			throw e;
		}

		// A decorated connection is not unwrapped here, so it is rejected with the bad-connection
		// message even when it wraps an OLAP resource.
		if (connection instanceof OLAPConnectionResource)
			{
			olapConnection = (OLAPConnectionResource)connection;
			}
		else
		{
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(connection.toString());
			
			GenerationException e = new GenerationException(getMessage("OLAPConnectionInfoUtilBadOLAPConnection.txt"));
			throw e;
		}
	
		// After the instanceof check passes, olapConnection is never null, so this guard cannot
		// fire.
		if (null == olapConnection) 
		{
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(logicalServer.toString());
			GenerationException e = new GenerationException(getMessage("OLAPConnectionInfoUtilBadOLAPConnection.txt"));
			throw e;
		}

		return olapConnection;
}
	


/**
 * Get a list of all the result sets running on a ISession.
 * This will get a list of query Id's that are currently running on a ISession
 * 
 * @param session
 * @return list for query Ids
 * @throws IQueryServicesException 
 */
public static com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder getOpenResultSetsForISession(com.ralnoro.iom.SASMDX.ISession_1_1 session) throws IQueryServicesException
{
com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder queryID            = new com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder();
 com.ralnoro.iom.SASIOMDefs.StringSeqHolder queryStmt         = new com.ralnoro.iom.SASIOMDefs.StringSeqHolder();
 com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder resultSetTypes    = new com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder();
 com.ralnoro.iom.SASIOMDefs.StringSeqHolder lastUpdateTime = new com.ralnoro.iom.SASIOMDefs.StringSeqHolder();
 com.ralnoro.iom.SASIOMDefs.LongSeqHolder sizes            = new com.ralnoro.iom.SASIOMDefs.LongSeqHolder();
 com.ralnoro.iom.SASIOMDefs.LongSeqHolder totalCells       = new com.ralnoro.iom.SASIOMDefs.LongSeqHolder();
 com.ralnoro.iom.SASIOMDefs.LongSeqHolder readCells        = new com.ralnoro.iom.SASIOMDefs.LongSeqHolder();

	try
	{
			session.ListQueries_2( queryID,
				    queryStmt,
				    resultSetTypes,
				    lastUpdateTime,
				    sizes,
				    totalCells,
				    readCells );

	            MDXGenerationUtil.applyDebugStatement( queryStmt.toString(),OLAPConnectionInfoUtil.class);
		    } catch (com.ralnoro.iom.SASIOMDefs.GenericError e) 
		    {
		        if ( _logger.isEnabledFor(Level.ERROR))
		        {
		           _logger.error(queryStmt.toString());    
		          _logger.error(e.getLocalizedMessage(), e );
		        }            
		        IQueryServicesException ee = new IQueryServicesException( IQDataServicesResourceBundle.getStringResource("PreFilterDLLGenerationExcGetOpenResults.txt"), e);
		        throw ee;		   
		    } 
	    
		    // The holder is returned as is, and an empty sequence means no open result sets. Only
		    // the debug trace depends on the count.
		    if ( queryID.value.length > 0)
		    {
		         MDXGenerationUtil.applyDebugStatement( "Any open results using this query statment:" + queryStmt.toString(), OLAPConnectionInfoUtil.class);	    		      
		    }
		    // Callers read the ids from queryID.value. This method does not read or check the
		    // other output holders.
		    return queryID;	
}	

	public static boolean isOLAP(ConnectionInterface connection)
	{
		// One layer of UserSessionConnectionDecorator is removed before the type test. A null
		// connection yields false.
		ConnectionInterface realConnection = connection;
		if(connection instanceof UserSessionConnectionDecorator)
		{
			realConnection = ((UserSessionConnectionDecorator)realConnection).getComponent();
		}
		boolean isOLAP = (realConnection instanceof OLAPConnectionResource);
		
		return isOLAP;
	}		

	public static boolean isOLAPServer(LogicalServerInterface logicalServer) throws java.rmi.RemoteException, ServiceException
	{
	       // The class identifier is compared exactly after lowercasing the constant, so an
	       // identifier the server reports in upper case never matches.
	       String olapServerId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6".toLowerCase();
	       return logicalServer.getClassIdentifier().equals(olapServerId);
	}
    /**
     * Checks whether the cube of the data source is an OMA cube that has been built.
     * 
     * @param dataCube the data source cube
     * @return true if the cube is an OMA cube that has been built
     * @exception MetadataException if the cube can't be obtained
     */
	public static boolean isOLAPCubeBuilt(DataSourceCube dataCube) throws MetadataException
	{
		// Only OMACube instances report whether they are built. Any other cube type, or a null
		// cube, yields false.
		Cube cube = dataCube.getCube();
		boolean returnValue = false;
		if(cube instanceof OMACube)
		{
			returnValue = ((OMACube)cube).isOLAPCubeBuilt();
		}
	
		return returnValue;
	}    
 
	
}
