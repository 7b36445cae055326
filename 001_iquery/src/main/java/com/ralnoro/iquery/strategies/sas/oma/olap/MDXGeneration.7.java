package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MDXGeneration
      implements CodeGenerationInterface, OverrideLocaleInterface, OverrideStpNamesInterface
{

   private DataSelection model;

   List hiddenResults = new ArrayList();

   List totalPercentTemp = new ArrayList();

   private MetadataInterface metaI = null;

   private Locale _computationLocale = null;

   private StpNames _stpNames = null;

   private static final Logger _logger = Logger.getLogger(MDXGeneration.class);

   private static final Level ERROR_LEVEL = Level.ERROR;

   /**
    * Builds the MDX text for a single data item from the physical object behind its expression.
    * The supported kinds are dimension, hierarchy, level, measure, fraction of total and a string
    * expression that refers to other resources. For any other expression kind the result is an
    * empty string.
    */
   private static String buildCoreExpressionWithMetaI(DataItem dataItem, MetadataInterface metaI,
         List totalPercentTemp)
   {
      StringBuffer coreExpression = new StringBuffer();
      ExpressionInterface expression = dataItem.getExpression();

      if( expression instanceof Dimension )
      {
         // dimension dataItems don't support level selectors
         String dimension = getDimensionExpression( (Dimension) expression );
         coreExpression.append( dimension );
      }
      else if( expression instanceof Hierarchy )
      {
         String startingLevel = getStartingLevel( dataItem );
         String hierarchy = getHierarchyExpression( (Hierarchy) expression, metaI, startingLevel );
         coreExpression.append( hierarchy );
      }
      else if( expression instanceof com.ralnoro.iquery.metadata.physical.Level )
      {
         String level = getLevelExpression( (com.ralnoro.iquery.metadata.physical.Level) expression );
         coreExpression.append( level );
      }
      else if( expression instanceof Measure )
      {
         String measure = getMeasureExpression( (Measure) expression );
         coreExpression.append( measure );
      }
      else if( expression instanceof FractionOfTotalExpression )
      {
         // A fraction-of-total item is recorded in totalPercentTemp and replaced by the
         // "##Fraction##Total" marker. The list is supplied by the caller and only grows here, so
         // an item that is reached more than once is recorded once per visit.
         totalPercentTemp.add( dataItem );
         coreExpression.append( "##Fraction##Total" );
      }
      else if( expression instanceof ResourceAwareStringExpression )
      {
         ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
         try
         {
            // A LinkedHashMap keeps the resources in the order getResources returned them, so the
            // text substitution meets them in a stable order. A resource that appears twice keeps
            // its first position but takes the last value put for it.
            Map resourceToMDXMap = new LinkedHashMap();

            // The getResources call is passed 65535 as its second argument.
            List resources = resourceExp.getResources( BusinessModelResource.class,
                  65535 );

            for( int i = 0; i < resources.size(); i++ )
            {
               BusinessModelResource bmaResource = (BusinessModelResource) resources.get( i );

               // for each resource create the mapping value
               if( bmaResource instanceof DataItem )
               {
                  // data items are expanded recursively
                  DataItem di = (DataItem) bmaResource;
                  // Nested data items are expanded by recursion, with the same metaI and
                  // totalPercentTemp, so fraction markers found inside them are recorded too. A
                  // nested item whose own expansion fails is mapped to null rather than aborting
                  // the outer expression.
                  resourceToMDXMap.put( di,
                        buildCoreExpressionWithMetaI( di, metaI, totalPercentTemp ) );
               }
               else if( bmaResource instanceof Dimension )
               {
                  Dimension physDimension = (Dimension) bmaResource;
                  String dimName = BusinessQueryOLAPUtil.getPhysDimensionName( physDimension );
                  resourceToMDXMap.put( physDimension, dimName );
               }
               else if( bmaResource instanceof Hierarchy )
               {
                  Hierarchy physHierarchy = (Hierarchy) bmaResource;
                  String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName( physHierarchy );
                  resourceToMDXMap.put( physHierarchy, hierName );
               }
               else if( bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level )
               {
                  com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
                  String levelName = BusinessQueryOLAPUtil.getPhysLevelName( physLevel );
                  resourceToMDXMap.put( physLevel, levelName );
               }
               else if( bmaResource instanceof Measure )
               {
                  Measure physMeasure = (Measure) bmaResource;
                  String measureName = BusinessQueryOLAPUtil.getPhysMeasureName( physMeasure );
                  resourceToMDXMap.put( physMeasure, measureName );
               }
            }


            String resourceMDX = resourceExp.getText( resourceToMDXMap );
            StringBuffer MDXWithParen = new StringBuffer();
            // The substituted text is wrapped in parentheses so it groups as one operand when it
            // is embedded in a larger MDX expression.
            MDXWithParen.append( "( " + resourceMDX + " )" );
            coreExpression.append( MDXWithParen );
         }

         catch( MetadataException me )
         {
            // A metadata failure gives null rather than an empty string. Callers have to tell null
            // apart from an empty expression.
            return null;
         }
      }

      //check whole string for quotes
      String checkLab = coreExpression.toString();
      // Only single quotes are escaped, by doubling them. A resolved name such as [Geo].[O'Neil]
      // comes back as [Geo].[O''Neil]. Because this pass runs over the whole buffer, any quote in
      // a nested data item's text is escaped again when that text is inserted into an enclosing
      // expression.
      int quotePosition = checkLab.indexOf( "\'" );
      if( quotePosition > -1 )
      {
         return checkLab.replaceAll( "\'", "\'\'" );
      }
      else
         return coreExpression.toString();
   }

   /**
    * Produces "<top level unique name>.MEMBERS" for the dimension's default hierarchy. The top
    * level is the first level, or the second one when the first is an All level or its name starts
    * with "All". Any metadata failure is logged and gives null.
    */
   private static String getDimensionExpression(Dimension dimension)
   {
      StringBuffer buildExpression = new StringBuffer();
      String defaultHierarchyName = null;
      List hierarchies;
      try
      {
         defaultHierarchyName = dimension.getDefaultHierarchy();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error(
                  IQDataServicesResourceBundle.getStringResource( "MDXGenerationDefaultHierException.txt" ),
                  e );
         }
         return null;
      }

      try
      {
         hierarchies = dimension.getHierarchies();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationHierException.txt" ), e );
         }
         return null;
      }

      Iterator iterator = hierarchies.iterator();
      Hierarchy hierarchy = null;
      while( iterator.hasNext() )
      {
         hierarchy = (Hierarchy) iterator.next();
         String uniqueName = null;
         try
         {
            uniqueName = hierarchy.getHierarchyUniqueName();
         }
         catch( com.ralnoro.iquery.metadata.MetadataException e )
         {
            if( _logger.isEnabledFor( ERROR_LEVEL ) )
            {
               _logger.error( IQDataServicesResourceBundle
                     .getStringResource( "MDXGenerationUniqueHierException.txt" ), e );
            }
            return null;
         }

         // The loop stops at the first hierarchy when there is no default name. It also stops at
         // the hierarchy whose unique name matches the default, ignoring case. When nothing
         // matches, the loop leaves hierarchy at the last element of the list.
         if( defaultHierarchyName == null
               || defaultHierarchyName.equalsIgnoreCase( uniqueName ) )
         {
            break;
         }
      }
      List levels = null;
      try
      {
         levels = hierarchy.getLevels();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationHierLevelException.txt" ), e );
         }
         return null;
      }


      com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 0 );

      //skip the All level
      if( topLevel instanceof AllLevel )
      {
         // This assumes a hierarchy that starts with an All level has at least one more level. The
         // All-named check below is guarded by a size test, but this line is not.
         topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 1 );
      }
      String levelName = null;
      try
      {
         levelName = topLevel.getLevelName();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationHierLevelNameException.txt" ), e );
         }
         return null;
      }

      //skip a level named like the All level
      if( levelName.startsWith( "All" ) && levels.size() > 1 )
      {
         topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 1 );
      }

      String levelUniqueName = null;
      try
      {
         levelUniqueName = topLevel.getUniqueName();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationHierUniqLevelNameException.txt" ), e );
         }
         return null;
      }

      buildExpression.append( levelUniqueName );
      buildExpression.append( "." );
      buildExpression.append( "MEMBERS" );
      return buildExpression.toString();

   }

   /**
    * Resolves the starting level of a hierarchy to "<unique level name>.MEMBERS". The special
    * starting level "SAS_BIQ_DefaultMemberLevelName" gives
    * "<hierarchy>.DefaultMember.Level.Members" instead. Lookup failures are logged and return a
    * partial or empty string, never null.
    */
   private static String getHierarchyExpression(Hierarchy hierarchy, MetadataInterface metaI,
         String startingLevelName)
   {
      StringBuffer hierExpression = new StringBuffer();

      if( hierarchy == null )
      {
         throw new IllegalArgumentException( IQDataServicesResourceBundle
               .getStringResource( "MDXGenerationNullHierarchy.txt" ) );
      }
      try
      {
         if( startingLevelName != null && startingLevelName.equals( "SAS_BIQ_DefaultMemberLevelName" ) )
         {
            hierExpression.append( hierarchy.getUniqueName() ).append( ".DefaultMember.Level.Members" );
         }
         else
         {
            String levelNameToUse = startingLevelName;
            com.ralnoro.iquery.metadata.physical.Level levelToUse = null;
            List levels = null;

            levels = hierarchy.getLevels();

            if( levels == null || levels.size() == 0 )
            {
               if( _logger.isEnabledFor( ERROR_LEVEL ) )
               {
                  _logger.error( IQDataServicesResourceBundle
                        .getStringResource( "MDXGenerationLevelNameException.txt" ) );
               }
               return hierExpression.toString();
            }
            //If the starting level name is null use the first level of the
            //hierarchy, skipping the All level
            if( levelNameToUse != null )
            {
               Iterator it = levels.iterator();
               while( it.hasNext() )
               {
                  com.ralnoro.iquery.metadata.physical.Level possibleLevel = (com.ralnoro.iquery.metadata.physical.Level) it.next();
                  // Level names are matched ignoring case. The first level that matches wins.
                  if( levelNameToUse.equalsIgnoreCase( possibleLevel.getLevelName() ) )
                  {
                     levelToUse = possibleLevel;
                     break;
                  }
               }
               if( levelToUse == null )
               {
                  if( _logger.isEnabledFor( ERROR_LEVEL ) )
                  {
                     _logger.error( IQDataServicesResourceBundle
                           .getStringResource( "MDXGenerationLevelNameException.txt" ) );
                  }
                  return hierExpression.toString();
               }
            }
            else
            {
               levelToUse = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 0 );
               if( levelToUse instanceof AllLevel )
                  levelToUse = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 1 );
               levelNameToUse = levelToUse.getLevelName();
            }

            Dimension dimension = hierarchy.getOwningDimension();
            // When the caller supplies no metadata, it is fetched from the OLAP server that owns
            // the dimension. This reassigns only the parameter, so the caller's reference stays
            // null.
            if( metaI == null )
            {
               OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
               olapServerUtil.setOlapMetadata( dimension );
               metaI = olapServerUtil.getOlapMetadata();
            }
            Filter _filter = new Filter();
            _filter.setCubeName( hierarchy.getCubeName() );
            _filter.setUniqueHierarchyName( hierarchy.getHierarchyUniqueName() );
            _filter.setLevelName( levelNameToUse );
            // The OLAP server's unique level name is preferred. The name from the business
            // metadata is used only when the server returns no level or a null name.
            LevelInterface[] _levelI = metaI.getLevels( _filter );
            String uniqueLevelName = null;
            if( _levelI.length != 0 )
               uniqueLevelName = _levelI[0].getUniqueName();

            if( uniqueLevelName == null )
            {
               if( levelToUse != null )
                  uniqueLevelName = levelToUse.getUniqueName();

               if( uniqueLevelName == null )
               {
                  if( _logger.isEnabledFor( ERROR_LEVEL ) )
                  {
                     _logger.error( IQDataServicesResourceBundle
                           .getStringResource( "MDXGenerationHierUniqueNameException.txt" ) );
                  }
                  return hierExpression.toString();
               }
            }

            // An empty unique name adds nothing, so the result is an empty string without any
            // error being logged.
            if( uniqueLevelName != null && !uniqueLevelName.equals( "" ) )
               hierExpression.append( uniqueLevelName ).append( ".MEMBERS" );

         }
      }
      catch( MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationLevelNameException.txt" ), e );
         }
      }
      catch( OLAPException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationLevelNameException.txt" ), e );
         }
      }

      return hierExpression.toString();

   }

   /**
    * Builds the MDX set for a filter whose data item is not one of the query results. A member
    * filter is rendered by MemberFilter. A data-based filter is wrapped as " { FILTER({core},
    * condition) }". A compound step is handed to StepManager. Any other step type yields the plain
    * core expression.
    */
   private String buildAsClauseForOrphanedFilter(FilterItem filter, DataItem filterDataItem)
         throws Exception
   {
      StringBuffer asClause = new StringBuffer();

      // This call can add fraction-of-total items to the shared totalPercentTemp list of this
      // instance.
      String coreExpression = buildCoreExpressionWithMetaI( filterDataItem, metaI, totalPercentTemp );
      String MDXExpression = coreExpression;

      ExpressionInterface filterExpression = filter.getExpression();

      StepInterface step = generateSteps( filterExpression );

      if( step instanceof DataItemMemberFilter )
      {
         MDXExpression = MemberFilter.getMDXExpression( model, coreExpression,
               (DataItemMemberFilter) step );
         String[] msgArgs = { MDXExpression };
         if( _logger.isDebugEnabled() )
         {
            _logger.debug( IQDataServicesResourceBundle.getMessageString(
                  "MDXGenerationMember.fmt.txt", msgArgs ) );
         }
      }
      else if( step instanceof DataItemDataBasedFilter )
      {
         StringBuffer filterExp = new StringBuffer();
         filterExp.append( " { FILTER({" );
         filterExp.append( coreExpression );
         filterExp.append( "}, " );

         StringBuffer tmpMDXExpression = new StringBuffer();
         tmpMDXExpression.append( DataBasedFilter.getMDXExpression( model, filterExp.toString(),
               (DataItemDataBasedFilter) step ) );
         tmpMDXExpression.append( ") }" );
         MDXExpression = tmpMDXExpression.toString();
         String[] msgArgs = { MDXExpression };
         if( _logger.isDebugEnabled() )
         {
            _logger.debug( IQDataServicesResourceBundle.getMessageString(
                  "MDXGenerationDataBased.fmt.txt", msgArgs ) );
         }
      }
      else if( step instanceof CompoundStep )
      {
         StepManager manager = new StepManager( (CompoundStep) step );

         String[] msgArgs1 = { MDXExpression };
         if( _logger.isDebugEnabled() )
         {
            _logger.debug( IQDataServicesResourceBundle
                  .getMessageString( "MDXGenerationCore.fmt.txt", msgArgs1 ) );
         }

         MDXExpression = manager.generateMDX( model, coreExpression );

         String[] msgArgs2 = { MDXExpression };
         if( _logger.isDebugEnabled() )
         {
            _logger.debug( IQDataServicesResourceBundle.getMessageString(
                  "MDXGenerationCompound.fmt.txt", msgArgs2 ) );
         }
      }

      asClause.append( MDXExpression );

      return asClause.toString();
   }

   /**
    * Returns the filter's data items that are not among the result items, or null when there are
    * none, never an empty list. Only one level of DataItemReference is unwrapped on either side
    * here. A chained reference is therefore compared at its first base item.
    */
   private List getOrphanedFilterDataItems(List resultItems, FilterItem filter)
   {
      List orphanedFilterDataItems = null;

      List filterDataItems = filter.getDataItems( 0 );
      Iterator filterIterator = filterDataItems.iterator();
      Iterator resultIterator = resultItems.iterator();
      List checkResults = new ArrayList();

      while( resultIterator.hasNext() )
      {
         DataItem resultItem = (DataItem) resultIterator.next();
         DataItem resultDataItem = resultItem;

         if( resultDataItem instanceof DataItemReference )
         {
            resultDataItem = ( (DataItemReference) resultDataItem ).getBaseDataItem();
         }
         checkResults.add( resultDataItem );
      }

      while( filterIterator.hasNext() )
      {
         Object obj = filterIterator.next();
         DataItem filterItem = null;

         if( obj instanceof DataItemReference )
         {
            filterItem = ( (DataItemReference) obj ).getBaseDataItem();
         }
         else if( obj instanceof DataItem )
         {
            filterItem = (DataItem) obj;
         }

         if( filterItem != null )
         {
            boolean isFilterInResultItemList = checkResults.contains( filterItem );

            if( !isFilterInResultItemList )
            {
               if( orphanedFilterDataItems == null )
               {
                  orphanedFilterDataItems = new ArrayList();
               }

               orphanedFilterDataItems.add( filterItem );
            }
         }
      }
      return orphanedFilterDataItems;
   }

   /**
    * Returns the step data items that are missing from the results, or null when none are missing.
    * Both sides are fully unwrapped through reference chains before comparison.
    */
   private List getOrphanedStepDataItems(List resultItems, List dataItemsFound)
   {
      List orphanedStepDataItems = null;

      Iterator dataItemIterator = dataItemsFound.iterator();
      Iterator resultIterator = resultItems.iterator();
      List checkResults = new ArrayList();

      while( resultIterator.hasNext() )
      {
         DataItem resultItem = (DataItem) resultIterator.next();
         DataItem resultDataItem = resultItem;

         // Keep unwrapping the results data item until it isn't a data item
         // reference
         for( resultDataItem = resultItem; resultDataItem instanceof DataItemReference; resultDataItem = ( (DataItemReference) resultDataItem )
               .getBaseDataItem() );
         ;

         checkResults.add( resultDataItem );
      }

      while( dataItemIterator.hasNext() )
      {
         DataItem daItem = (DataItem) dataItemIterator.next();

         // Keep unwrapping the found data item until it isn't a data item
         // reference
         for( ; daItem instanceof DataItemReference; daItem = ( (DataItemReference) daItem )
               .getBaseDataItem() );
         ;

         boolean isDataItemInResultItemList = checkResults.contains( daItem );

         if( !isDataItemInResultItemList )
         {
            if( orphanedStepDataItems == null )
            {
               orphanedStepDataItems = new ArrayList();
            }

            orphanedStepDataItems.add( daItem );
            // Adding the orphan to the check list means a duplicate in dataItemsFound is reported
            // only once.
            checkResults.add( daItem );
         }
      }

      return orphanedStepDataItems;
   }


   /**
    * Checks only the first data item of the filter. It returns that item, fully unwrapped, when no
    * result unwraps to the same object, and null otherwise. Matching is by identity, not equals.
    * The filter must have at least one data item.
    */
   private DataItem getOrphanedFilterDataItem(List resultItems, FilterItem filter)
   {
      DataItem orphanedFilterDataItem = null;

      List filterDataItems = filter.getDataItems( 0 );
      DataItem filterDataItem = (DataItem) filterDataItems.get( 0 );

      // Keep unwrapping the filter data item until it isn't a data item
      // reference
      for( ; filterDataItem instanceof DataItemReference; filterDataItem = ( (DataItemReference) filterDataItem )
            .getBaseDataItem() );
      ;

      // The filter data item is orphaned unless it appears in the list of
      // results
      boolean foundMatchingDataItem = false;
      Iterator resultIterator = resultItems.iterator();
      while( resultIterator.hasNext() && !foundMatchingDataItem )
      {
         DataItem resultItem = (DataItem) resultIterator.next();
         DataItem resultDataItem = resultItem;

         // Keep unwrapping the results data item until it isn't a data item
         // reference
         for( resultDataItem = resultItem; resultDataItem instanceof DataItemReference; resultDataItem = ( (DataItemReference) resultDataItem )
               .getBaseDataItem() );
         ;

         if( resultDataItem == filterDataItem )
         {
            foundMatchingDataItem = true;
         }
      }

      //Only the first filter data item is checked.
      if( !foundMatchingDataItem )
      {
         orphanedFilterDataItem = filterDataItem;
      }

      return orphanedFilterDataItem;

   }

   private static String getLevelExpression(com.ralnoro.iquery.metadata.physical.Level level)
   {
      StringBuffer buildExpression = new StringBuffer();
      String levelUniqueName = null;
      try
      {
         levelUniqueName = level.getLevelUniqueName();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationLevelNameException.txt" ), e );
         }
         return null;
      }

      buildExpression.append( levelUniqueName );
      buildExpression.append( ".MEMBERS" );
      return buildExpression.toString();
   }

   private static String getMeasureExpression(Measure measure)
   {
      StringBuffer buildExpression = new StringBuffer();
      String measureName = null;
      try
      {
         measureName = measure.getUniqueName();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationMeasureLevelNameException.txt" ), e );
         }
         return null;
      }

      buildExpression.append( measureName );
      return buildExpression.toString();
   }

   /**
    * Returns the logical server of the first cube data source in the selection. When there is no
    * cube data source, the failure is only logged and null is returned. A metadata failure while
    * reading the server is rethrown as a GenerationException.
    */
   private static LogicalServerInterface getLogicalServer(DataSelection ds)
         throws GenerationException
   {
      LogicalServerInterface server = null;
      List dataSources = ds.getObjects( true, DataSourceCube.class );
      if( dataSources != null && dataSources.size() != 0 )
      {
         DataSource dataSource = (DataSource) dataSources.get( 0 );
         try
         {
            server = dataSource.getServer().getLogicalServerInterface();
         }
         catch( MetadataException e )
         {
            throw new GenerationException( e, IQDataServicesResourceBundle
                  .getStringResource( "MDXGenerationCantGetServer.txt" ) );
         }
      }
      else
      {
         if( _logger.isEnabledFor( ERROR_LEVEL ) )
         {
            _logger.error( IQMetadataResourceBundle
                  .getStringResource( "BusinessQueryOLAPUtilNoDataSource.txt" ) );
         }
      }
      return server;
   }

   private static String getStartingLevel(DataItem dataItem)
   {
      String startingLevel = null;
      try
      {
         startingLevel = dataItem.getStartingLevelName();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         // A failure here is downgraded to a warning. The null result then makes the hierarchy
         // expression fall back to the first non-All level.
         _logger.warn( "A MetadataException was thrown while getting the starting level.", e );
      }
      return startingLevel;
   }

   /**
    * An item counts as hidden if it is in hiddenResults itself. It also counts as hidden if any
    * hidden item, unwrapped step by step through its DataItemReference chain, reaches this exact
    * object at some step. The direct check uses equals, and the chain check uses identity.
    */
   private boolean isHiddenItem(DataItem item)
   {
      boolean isHidden = false;

      if( hiddenResults.contains( item ) )
      {
         isHidden = true;
      }

      Iterator it = hiddenResults.iterator();
      while( !isHidden && it.hasNext() )
      {
         // Unwrap each hidden data item reference and compare every base
         // data item with the item
         for( DataItem hiddenItem = (DataItem) it.next(); !isHidden
               && hiddenItem instanceof DataItemReference; )
         {
            hiddenItem = ( (DataItemReference) hiddenItem ).getBaseDataItem();
            isHidden = hiddenItem == item;
         }
      }
      return isHidden;
   }

   public Locale getComputationalLocale()
   {
      return _computationLocale;
   }

   public void setComputationalLocale(Locale overrideComputationalLocale)
   {
      _computationLocale = overrideComputationalLocale;
   }

   public StpNames getStpNames()
   {
      return _stpNames;
   }

   public void setStpNames(StpNames stpNames)
   {
      _stpNames = stpNames;
   }
}
