package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class provides Code generation for MDX from a report.
 *
 */
public class MDXGeneration implements CodeGenerationInterface,
      OverrideLocaleInterface,
      OverrideStpNamesInterface
{
   private DataSelection model;

   private DataItem rtmMeasure = null;

   private BusinessModel bmModel;

   StringBuffer cummulate = new StringBuffer();

   private boolean isMultiSortWithQueryFilter = false;

   protected Map resultItemMap;

   private Map filterDataItemMap;

   private StringBuffer multipleMeasures;

   private boolean isMultipleMeasures = false;

   private BusinessQueryTotal totalQuery = null;

   private BusinessQueryTotal totalQueryHold = null;

   List grandTotalDimensionRowList = new ArrayList();

   List grandTotalDimensionColumnList = new ArrayList();

   List grandNameDimensionRowList = new ArrayList();

   List grandNameDimensionColumnList = new ArrayList();

   // handle total properties for grand totals

   List columnTotalList = new ArrayList();

   List columnTotalLabelList = new ArrayList();

   List rowTotalLabelList = new ArrayList();

   List columnTotalNameList = new ArrayList();

   List rowTotalNameList = new ArrayList();

   List columnTotalSelectList = new ArrayList();

   List rowTotalSelectList = new ArrayList();

   List rowTotalSetList = new ArrayList();

   List columnTotalSetList = new ArrayList();

   List columnTotalCombineList = new ArrayList();

   List rowTotalCombineList = new ArrayList();

   List columnTotalCurrentMemberList = new ArrayList();

   List rowTotalCurrentMemberList = new ArrayList();

   List columnCurrentMemberList = new ArrayList();

   List rowCurrentMemberList = new ArrayList();

   StringBuffer sortedCol = new StringBuffer();

   StringBuffer sortedRow = new StringBuffer();

   String anyTotalInColumn;

   String anyTotalInRow;

   List columnGrandALLMemberNameList = new ArrayList();

   List appliedOnSlicerWhereList = new ArrayList();

   Map specialHierachyForSlicer = new LinkedHashMap();

   Map specialHierachyForSlicerDefaults = new LinkedHashMap();

   DataItem firstMeasureHidden = null;

   List columnMDXGrandALLMembersList = new ArrayList();

   List rowGrandALLMemberNameList = new ArrayList();

   List rowMDXGrandALLMembersList = new ArrayList();

   List measuresTotalingList = new ArrayList();

   boolean moreThanOneBackground = false;

   List columnProperty = new ArrayList();

   List hiddenResultsReset = new ArrayList();

   List hiddenResults = new ArrayList();

   List rowProperty = new ArrayList();

   List rowRelativeProperty = new ArrayList();

   List columnRelativeProperty = new ArrayList();

   // total list of property with total information for each row

   List rowTotalList = new ArrayList();

   List totalPercentTemp = new ArrayList();

   List sliceWhereList = new ArrayList();

   StringBuffer slicerWhereStringBuffer = new StringBuffer();

   boolean slicerWhereOn = false;

   boolean slicerWhereOnProperty = false;

   boolean slicerWhereOnWithOtherFilter = false;

   // filter

   List sliceStepWhereList = new ArrayList();

   Map sliceStepWhereMap = new LinkedHashMap();

   boolean slicerStepWhereOn = false;

   // area to determine if multiple measure need totaling
   private boolean oneMeasureTotaledRow = false;

   private boolean onlyMeasuresOnRow = false;

   private boolean manyRows = false;

   private boolean manyColumns = false;

   boolean onlyMeasuresOnColumn = true;

   private Role roleInMeasure = null;

   private com.ralnoro.storage.olap.MetadataInterface metaI = null;

   boolean calculatedRowIs = false;

   boolean calculatedColumnIs = false;

   // check single or multiple measure
   boolean multipleMeasureProcess = true;

   // Turn on marginal for total and ratio total
   boolean isFractionalTotalExpressionTurnOnTotalingRow = false;

   boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;

   boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;

   boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

   int numberOfRows = 0;

   int numberOfColumns = 0;

   boolean applyBQSteps = true;

   int memberCtRow = 0;

   int memberCtColumn = 0;

   int numberOfMeasures = 0;

   int numberOfMeasuresCount = 0;

   String newline = System.getProperty("line.separator");

   String newtab = "     ";

   OLAPConnectionResource olapServerConnection;

   private Locale _computationLocale = null;

   private StpNames _stpNames = null;

   private static final Logger _logger = Logger.getLogger( MDXGeneration.class );
   private static final Logger _sessionLogger = Logger.getLogger("com.ralnoro.services.session.SessionService");

   private static final Level ERROR_LEVEL = Level.ERROR;
   private static final Level WARN_LEVEL = Level.WARN;
   
   /**
    * Generate execution instruction(s) based on the business query.
    * @param dataSelection this is the business query information.
    * @return this is the generated execution instructions.
    */                 
   public ExecutionInstructionInterface generateInstructions(  DataSelection dataSelection
   														, String uniqueID)
         throws GenerationException
   {
      // The build methods called below read the query from this field, so it must be set before
      // the WITH, SELECT, FROM and WHERE clauses are built.
      model = dataSelection; // save it in a instance var for later use!!!

      /* find the connection information for the remote supplier */
      LogicalServerInterface server = getLogicalServer( dataSelection );
      olapServerConnection = getOLAPConnectionResource( dataSelection, server );


      /* Get com.ralnoro.storage.olap.MetadataInterface */
      metaI = getISession( olapServerConnection );

      //======================================================================================
      //      for backwards-support, walk through BQ hierarchy to confirm that
      //      user has OMR access to build BQ based on map.
      //======================================================================================
      {
          BusinessModel businessModel = model.getParentBusinessModel();
          boolean continueWalk = true;//continue walking
          // The walk climbs parent business models until it reaches an InformationMapImpl or runs
          // out of parents. When the chain has no InformationMapImpl, no permission check is made
          // and generation goes on.
          while( continueWalk )
          {
              if( businessModel instanceof InformationMapImpl )
              {
                  continueWalk = false;
                  InformationMapImpl _map = (InformationMapImpl)businessModel;
                  SessionContextInterface sessionI = model.getSession();

                  try
                  {
                      // confirm user can build BQ based on this IMap
                      UserContextInterface userI = sessionI.getUserContext();
                      java.util.List permConds = new java.util.ArrayList();
                      boolean canAccess = _map.getOmrPermissionForUser(sessionI, userI, permConds);
                      // Access counts only when the permission call grants it with no conditions
                      // attached; any returned condition turns a grant into a denial, so
                      // conditional read access still blocks generation.
                      if( canAccess && permConds.size()>0 )
                      {
                          canAccess = false;
                      }
                      if( !canAccess )
                      {
                          String userName = userI.getName();
                          BriefInformationMap _mBr = _map.getBriefMap();
                          String mapName =  _mBr.getName();
                          String[] logMsgArgs;
                          // Resolving the map's path may throw; the message is then built with an
                          // empty path so the denial is still reported with the user and map
                          // names.
                          try
                          {
                              logMsgArgs = new String[]{ userName, mapName,
                                  _mBr.getPathUrl().getAbsolutePath()
                              };
                          }
                          catch(Exception ex)
                          {
                              logMsgArgs = new String[]{ userName, mapName, "" };
                          }
                          String logMsg = IQDataServicesResourceBundle.getMessageString("InformationMapImpl.ErrorMissingReadFlag.fmt.txt", logMsgArgs);
                          if( _logger.isEnabledFor(WARN_LEVEL) )
                          {
                              // The denial is logged once: to the session service logger when that
                              // logger takes warnings, otherwise to this class's logger. Neither
                              // is written unless this class's logger takes warnings too.
                              if( _sessionLogger.isEnabledFor(WARN_LEVEL) )
                              {
                                  _sessionLogger.warn(logMsg);
                              }
                              else
                              {
                                  _logger.warn(logMsg);
                              }
                          }
                          // Thrown on denial before any MDX is built, so no query is ever created
                          // for a map the user may not read.
                          throw new GenerationException( logMsg );
                      }
                      // The continue re-tests continueWalk, which is already false here, so the
                      // walk ends after the first InformationMapImpl found; the parent chain above
                      // it is never checked.
                      continue;
                  }
                  catch( MetadataException e )
                  {
                      if( _logger.isEnabledFor(ERROR_LEVEL) )
                      {
                          _logger.error( e.getLocalizedMessage(), e );
                      }
                      GenerationException e2 = new GenerationException();
                      e2.initCause( e );
                      throw e2;
                  }
                  catch( RemoteException e )
                  {
                      if( _logger.isEnabledFor(ERROR_LEVEL) )
                      {
                          _logger.error( e.getLocalizedMessage(), e );
                      }
                      GenerationException e2 = new GenerationException();
                      e2.initCause( e );
                      throw e2;
                  }
              }
              // Reached only for models that are not an InformationMapImpl. A null model ends the
              // walk, so a DataSelection with no parent skips the check.
              if( businessModel == null )
              {
                  continueWalk = false;
              }
              else
              {
                  businessModel = businessModel.getParentBusinessModel();
              }
          }
      }

      /* Check that the model is valid, if not exit */
      if( !model.isValid() )
      {
         List<Reason> reasons = model.getReasonsNotValid();
         if( _logger.isEnabledFor(ERROR_LEVEL) )
         {
            for( Reason reason: reasons )
            {
               _logger.error(reason.getReasonString());
            }
         }
         String baseMessage = 
            "The business query is not valid for the following reasons:";
         MessageFormatter reasonListFormatter =
            Reason.getMessageFormatter(baseMessage, reasons, true);
         GenerationException e = 
            new GenerationException(reasonListFormatter, reasons);
         throw e;
      }
      // build component to make MDX query

      StringBuffer MDXQuery = new StringBuffer();
      // The clauses are added in MDX order: WITH, SELECT, FROM, WHERE. Each build method returns
      // its own text, so this order sets the query's shape.
      MDXQuery.append( buildWITHClause() );
      MDXQuery.append( buildSELECTClause() );
      MDXQuery.append( buildFROMClause() );
      MDXQuery.append( buildWHEREClause() );
      String inputMDX = MDXQuery.toString();
      
      // Format MDX query
      inputMDX = 
         inputMDX.trim().replaceAll(" ON ROWS", " ON ROWS" + newline).replaceAll(
               " ON COLUMNS",
               " ON COLUMNS" + newline + newtab);
      inputMDX = 
         inputMDX.replaceAll("on columns", "on columns" + newline + newtab).replaceAll(
               " on rows",
               " on rows" + newline);
      
      // The formatted text is copied into a new buffer because createExecutionInstructionInterface
      // takes a StringBuffer, and subclasses may override it.
      StringBuffer MDXQ1 = new StringBuffer();
      MDXQ1.append( inputMDX );
      ExecutionInstructionInterface executionInstruction = 
         createExecutionInstructionInterface(dataSelection, MDXQ1, server);
      
      if( _logger.isInfoEnabled() )
      {
          _logger.info("MDX: "+executionInstruction );
      }

      return executionInstruction;

   }

   //==========================================================================
   /*
    * Get an OLAP metadata interface over the session of the OLAP connection
    */
   //==========================================================================
   private static MetadataInterface getISession( OLAPConnectionResource olapConn )
         throws GenerationException
   {
      MetadataInterface _metaI=null;
      if( olapConn != null )
      {
         ISession iSession = olapConn.getSession();
         if( iSession != null )
         {
            try
            {
               _metaI = new com.ralnoro.storage.olap.sasmdx.Metadata( iSession );
            }
            catch( OLAPException e )
            {
               GenerationException e2 = new GenerationException();
               e2.initCause( e );
               throw e2;
            }
         }
      }      
      return _metaI;
   }

   //==========================================================================
   /*
    * Get a connection to the OLAP server for the logical server.
    */
   //==========================================================================
   private static OLAPConnectionResource getOLAPConnectionResource(
         DataSelection dataSelection
         , LogicalServerInterface logicalServer )
         throws GenerationException
   {
      Locale computationalLocale = dataSelection.getComputationalLocale();
      RetrievalPolicy policy = new RetrievalPolicy();
      policy.getConnectionConfiguration().setConnectionLifetime( 1 );
      OLAPConnectionResource olapConn = 
         OLAPConnectionInfoUtil.getOLAPConnectionResource(dataSelection,
                                                    logicalServer,
                                                    policy,
                                                    computationalLocale);
      return olapConn;
   }

   //==========================================================================
   /**
    * this method creates an instruction that will be executed with MDX
    */
   protected ExecutionInstructionInterface createExecutionInstructionInterface(  DataSelection dataSelectionI
   																			, StringBuffer sb
   																			, LogicalServerInterface serverI) 
   {
      ExecutionInstructionInterface mdxInstruction = new MDXInstruction(serverI,dataSelectionI,sb.toString(),null);
      return mdxInstruction;
   }

   /**
    * Returns the DataSelection that this class generates code for.
    *
    * @return 	The DataSelection object that was passed to generateInstructions 
    * 			method invocation.
    */
   protected com.ralnoro.iquery.metadata.business.DataSelection getModel() 
   {
      return model;
   }

}
