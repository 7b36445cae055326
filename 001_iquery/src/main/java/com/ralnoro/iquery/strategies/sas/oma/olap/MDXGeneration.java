/*
 * Turns an OLAP business query (a DataSelection) into one MDX statement wrapped in an execution
 * instruction for the query's logical server. generateInstructions resolves the server and an OLAP
 * session, and rejects the query when an information map in its model chain fails the read
 * permission check or the model is invalid. It then joins the WITH, SELECT, FROM and WHERE text in
 * that order. buildWITHClause must run first: it fills resultItemMap, the total, property and
 * current-member lists, hiddenResults, and the slicer lists and flags that the later builders
 * read. Filters, steps and sorts wrap each item's MDX text, and filter or step items outside the
 * result list become extra members, sets or slicer entries.
 */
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
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.FractionTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.TimeMeasureExpression;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.LevelInterface;

/**
 * This class provides Code generation for MDX from a report.
 *
 * Generates the MDX query text for a DataSelection. buildWITHClause fills many of the row and
 * column list fields as a side effect, so it must run before any code that reads those lists.
 *
 * Builds the MDX SELECT clause for an OLAP business query. Column, row and page items are nested
 * with CROSSJOIN, and named SETs are defined for the row and column sets, their totals and their
 * sorts. Total and sort SETs are built by BusinessQueryTotal and BusinessQueryDataBaseSort. The
 * many list fields are filled by them and by the generator's own state.
 *
 * MDXGeneration: responsible for generating the MDX code for a business
 * query.
 */
public class MDXGeneration implements CodeGenerationInterface,
      OverrideLocaleInterface,
      OverrideStpNamesInterface
{
	/*
	 * A pointer to the model from which the program is generating code to
	 * retrieve data items; the contents of the model (DataSelect)
	 */
   private DataSelection model;

   /**
    * Measure of the most recent time-calculation result item seen in buildWITHClause. The next
    * time calculation compares its own measure label with this one, ignoring case, and passes
    * false as the calculated-in-measure argument of TimeMeasureExpression.generateMDX when they
    * match. For example, two time calculations on Sales in a row get true, then false.
    */
   private DataItem rtmMeasure = null;

   /**
    * Business model of the query, assigned in buildWITHClause only after the hidden and background
    * filtering has run. While it is still null, checkHierSecurity falls back to the query's base
    * model, which is what happens during the first eliminateBackgroundRoles call of a generation.
    */
   private BusinessModel bmModel;

   /**
    * Extra text that TimeMeasureExpression.generateMDX may leave in this buffer. buildWITHClause
    * appends it right after the next member definition it writes and then empties it, so the text
    * is attached to exactly one member.
    */
   StringBuffer cummulate = new StringBuffer();

   /**
    * Copied from the StepManager each time applyQuerySteps applies query steps. When true, the
    * sorted column or row set is wrapped once more in an ORDER set from buildFinalSort. The row
    * call overwrites the column value, but the column sort is built before the row steps run, so
    * each axis sees its own value.
    */
   private boolean isMultiSortWithQueryFilter = false;

	/**
	 * Map to track Result Items
	 */
   protected Map resultItemMap;

   /**
    * Maps an orphaned filter data item to the name of the aggregate member declared for it, shaped
    * like "<hierarchy>.[&1Region]". The map is replaced at the start of each buildWITHClause call,
    * and buildWHEREClause reads it to put that member into the slicer.
    */
   private Map filterDataItemMap;

   /**
    * Text of SET [MultipleMeasures]. It is opened on the first measure and grows by
    * "[Measures].[&<n><label>], " per measure. It reaches the WITH clause only when at least two
    * measures were added, after the trailing ", " is replaced by the closing "}' ".
    */
   private StringBuffer multipleMeasures;

	// Handle Multi-measures in tables and crosstabs
   private boolean isMultipleMeasures = false;

	// Define Total calculations
   private BusinessQueryTotal totalQuery = null;

   /**
    * Holds the column-side totalQuery when buildSELECTClause discards it for a single-dimension
    * column crossjoin while row totals or fractional totals are active. The column and row
    * totaling steps copy it back into totalQuery when that field is null, so the row totals can
    * still be generated.
    */
   private BusinessQueryTotal totalQueryHold = null;

	// Arrays for Total Calulations
   List grandTotalDimensionRowList = new ArrayList();

   /**
    * Column counterpart of the row grand-total list: total member names recorded for column items
    * under GRANDTOTAL, passed to generateTotalingMDX for the column axis.
    */
   List grandTotalDimensionColumnList = new ArrayList();

   /**
    * Non-measure row items totaled under GRANDTOTAL. They are not recorded when the row side holds
    * exactly two items and oneMeasureTotaledRow is set.
    */
   List grandNameDimensionRowList = new ArrayList();

   /**
    * Non-measure column items totaled under GRANDTOTAL, passed with the grand-total names to the
    * column totaling call.
    */
   List grandNameDimensionColumnList = new ArrayList();

   // handle total properties for grand totals

   List columnTotalList = new ArrayList();

   /**
    * Labels of totaled column items. This list grows together with columnTotalList,
    * columnTotalNameList, columnTotalSelectList, columnGrandALLMemberNameList and
    * columnMDXGrandALLMembersList, one entry per totaled column item, so one index names the same
    * item in all of them.
    */
   List columnTotalLabelList = new ArrayList();

   /**
    * Labels of totaled row items, index-aligned with the other row total lists. Unlike the column
    * lists, measures on rows are never added here.
    */
   List rowTotalLabelList = new ArrayList();

   /**
    * MDX names of totaled column items, such as "[&1Product]", index-aligned with columnTotalList.
    */
   List columnTotalNameList = new ArrayList();

   /**
    * MDX names of totaled row dimension items, index-aligned with the other row total lists.
    */
   List rowTotalNameList = new ArrayList();

   /**
    * Member definitions from BusinessQueryTotal.generateWITHMDXMember, one per totaled column
    * item, later handed to the column totaling call.
    */
   List columnTotalSelectList = new ArrayList();

   /**
    * Member definitions from BusinessQueryTotal.generateWITHMDXMember for each totaled row
    * dimension item.
    */
   List rowTotalSelectList = new ArrayList();

   List rowTotalSetList = new ArrayList();

   List columnTotalSetList = new ArrayList();

   List columnTotalCombineList = new ArrayList();

   List rowTotalCombineList = new ArrayList();

   /**
    * Hierarchy names of column items that actually produced a total member, so the totaling text
    * can refer to their current members.
    */
   List columnTotalCurrentMemberList = new ArrayList();

   /**
    * Hierarchy names of row items that actually produced a total member.
    */
   List rowTotalCurrentMemberList = new ArrayList();

   /**
    * One entry per non-measure column item: its hierarchy name when its MDX text contains a ".",
    * otherwise the MDX text itself.
    */
   List columnCurrentMemberList = new ArrayList();

   /**
    * One entry per non-measure row item, built with the same rule as the column list.
    */
   List rowCurrentMemberList = new ArrayList();

   /**
    * Column sort SET definitions. They are appended to the SELECT text after the column and row
    * sets, so they may refer to both.
    */
   StringBuffer sortedCol = new StringBuffer();

   /**
    * Row sort SET definitions, appended after the column sort sets.
    */
   StringBuffer sortedRow = new StringBuffer();

   /**
    * Column total type captured at the start of buildWITHClause, before fraction-of-total handling
    * may switch the model to ALLTOTAL. The fraction checks compare against this captured value, so
    * a later fraction item still sees the type the user chose.
    */
   String anyTotalInColumn;

   /**
    * Row total type captured the same way. buildSELECTClause also reads it to decide whether to
    * keep a column total for later row totaling.
    */
   String anyTotalInRow;

   /**
    * Names of the grand ALL members per totaled column item, index-aligned with columnTotalList.
    */
   List columnGrandALLMemberNameList = new ArrayList();

   /**
    * Orphaned filter data items whose filter became a slicer entry in sliceWhereList.
    * buildWHEREClause does not add their aggregate member a second time.
    */
   List appliedOnSlicerWhereList = new ArrayList();

   /**
    * Label to owning-dimension unique name for hierarchy items without steps whose hierarchy is
    * not the first hierarchy of its dimension, filled by eliminateHiddenRoles. Such items are
    * never removed as background items, and when hidden they go into the WHERE slicer.
    */
   Map specialHierachyForSlicer = new LinkedHashMap();

   Map specialHierachyForSlicerDefaults = new LinkedHashMap();

   /**
    * First hidden measure that eliminateHiddenRoles removed. When no visible measure remains
    * (numberOfMeasuresCount is 0), applyHiddenInWith still defines it, and buildWHEREClause uses
    * it as the slicer measure.
    */
   DataItem firstMeasureHidden = null;

   /**
    * Generated grand ALL member text per totaled column item, index-aligned with
    * columnGrandALLMemberNameList.
    */
   List columnMDXGrandALLMembersList = new ArrayList();

   /**
    * Names of the grand ALL members per totaled row dimension item.
    */
   List rowGrandALLMemberNameList = new ArrayList();

   /**
    * Generated grand ALL member text per totaled row dimension item, index-aligned with
    * rowGrandALLMemberNameList.
    */
   List rowMDXGrandALLMembersList = new ArrayList();

   /**
    * MDX label of every measure result item, whatever its role, in list order. It is passed to
    * both totaling calls.
    */
   List measuresTotalingList = new ArrayList();

   /**
    * Set true once eliminateBackgroundRoles removes at least one background hierarchy. While
    * slicerWhereOn is re-checked, a non-output item then sets slicerWhereOnProperty, and the
    * property branch of buildWHEREClause clears this flag again.
    */
   boolean moreThanOneBackground = false;

   /**
    * One member-property list per column hierarchy item that has properties. It is index-aligned
    * with columnRelativeProperty, which holds the name that buildPropeties puts in front of each
    * property.
    */
   List columnProperty = new ArrayList();

   List hiddenResultsReset = new ArrayList();

   /**
    * Hidden measures removed from the result list by eliminateHiddenRoles. applyHiddenInWith
    * defines the needed ones, and isHiddenItem checks this list so the orphan and step builders do
    * not define them again.
    */
   List hiddenResults = new ArrayList();

   /**
    * One member-property list per row hierarchy item that has properties, index-aligned with
    * rowRelativeProperty.
    */
   List rowProperty = new ArrayList();

   /**
    * Dimension, hierarchy or level names qualifying each row property list, in the same order as
    * rowProperty.
    */
   List rowRelativeProperty = new ArrayList();

   /**
    * Dimension, hierarchy or level names qualifying each column property list, in the same order
    * as columnProperty.
    */
   List columnRelativeProperty = new ArrayList();

   // total list of property with total information for each row

   List rowTotalList = new ArrayList();

   /**
    * Fraction-of-total data items collected by buildCoreExpressionWithMetaI whenever it emits the
    * fraction placeholder. A non-empty list makes buildWITHClause run FractionTotalExpression, and
    * the last entry names the member that replaces a placeholder inside a larger expression.
    */
   List totalPercentTemp = new ArrayList();

   /**
    * Slicer entries for orphaned member filters that are not aggregated: negated filters,
    * one-member filters, or filters whose hierarchy top member is not accessible.
    */
   List sliceWhereList = new ArrayList();

   StringBuffer slicerWhereStringBuffer = new StringBuffer();

   /**
    * Set when an orphaned filter goes into sliceWhereList. buildWITHClause clears it again when a
    * non-output result item remains or no orphaned filter item is found.
    */
   boolean slicerWhereOn = false;

   /**
    * Selects the buildWHEREClause branch that appends the slicer entries, braces stripped, to the
    * tuple already opened by background items.
    */
   boolean slicerWhereOnProperty = false;

   boolean slicerWhereOnWithOtherFilter = false;

   // filter

   List sliceStepWhereList = new ArrayList();

   /**
    * Result item to slicer text for a hierarchy item whose only selected member replaces its
    * AGGREGATE member. The text has its outer braces removed so it fits inside the WHERE tuple.
    */
   Map sliceStepWhereMap = new LinkedHashMap();

   /**
    * Set when any such single-member entry exists; buildWHEREClause then uses the entry instead of
    * the item's member name.
    */
   boolean slicerStepWhereOn = false;

   // area to determine if multiple measure need totaling
   private boolean oneMeasureTotaledRow = false;

   /**
    * True when every row item is a measure and the last measure seen sits on rows. The SELECT
    * builder then uses the measure set alone as the row axis.
    */
   private boolean onlyMeasuresOnRow = false;

   private boolean manyRows = false;

   private boolean manyColumns = false;

   /**
    * Starts true and is cleared by any non-measure column item. While it stays true, no column
    * total sets are generated.
    */
   boolean onlyMeasuresOnColumn = true;

   /**
    * Role of the last measure in result-list order, or null when there is none. It is passed to
    * both totaling calls.
    */
   private Role roleInMeasure = null;

   /**
    * OLAP metadata over the current session, or null when no session was available.
    * getHierarchyExpression then gets its own metadata object instead.
    */
   private com.ralnoro.storage.olap.MetadataInterface metaI = null;

	// Query contains a calculated data item for Column
	// or Row.
   boolean calculatedRowIs = false;

   /**
    * Set when a column item is a time calculation with hierarchy, dimension or level structure. It
    * is passed to the column totaling call.
    */
   boolean calculatedColumnIs = false;

   // check single or multiple measure
   boolean multipleMeasureProcess = true;

   // Turn on marginal for total and ratio total
   boolean isFractionalTotalExpressionTurnOnTotalingRow = false;

   /**
    * Set when a fraction-of-total item forced the column total type to ALLTOTAL. buildSELECTClause
    * resets the model to TOTAL_NONE at the end.
    */
   boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;

   /**
    * Set when a row SUBTOTAL was switched to ALLTOTAL for a fraction total. buildSELECTClause
    * restores SUBTOTAL at the end.
    */
   boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;

   /**
    * Column counterpart of the row SUBTOTAL flag; buildSELECTClause restores the column type to
    * SUBTOTAL at the end.
    */
   boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

   /**
    * Count of non-measure row items from the first pass of buildWITHClause.
    * eliminateInvalidFractionTotals drops fraction items of one denominator type when this is 0.
    */
   int numberOfRows = 0;

   /**
    * Count of non-measure column items, used the same way for the other denominator type.
    */
   int numberOfColumns = 0;

   /**
    * When false, applyQuerySteps leaves the axis text untouched even if the query defines row or
    * column steps.
    */
   boolean applyBQSteps = true;

   /**
    * Number of row items defined as SETs so far. Above 1, an ALLTOTAL or GRANDTOTAL row item gets
    * subtotal labels, and a SUBTOTAL on the only row set produces no total.
    */
   int memberCtRow = 0;

   /**
    * Number of column items defined as SETs so far, with the same effect on column total labels.
    */
   int memberCtColumn = 0;

   /**
    * Measures counted unless they sit on a column or row whose total type is TOTAL_NONE. Exactly 1
    * is one condition for oneMeasureTotaledRow.
    */
   int numberOfMeasures = 0;

   /**
    * Visible measures after hidden ones are removed. 0 means the first hidden measure must still
    * be defined and sliced on.
    */
   int numberOfMeasuresCount = 0;

   /**
    * Platform line separator used in the generated text and by the final formatting in
    * generateInstructions.
    */
   String newline = System.getProperty("line.separator");

   /**
    * Five spaces put after " AS" and after " ON COLUMNS" to indent the following text.
    */
   String newtab = "     ";

   /**
    * OLAP connection of the current generation, obtained with a connection lifetime of 1.
    */
   OLAPConnectionResource olapServerConnection;

   private Locale _computationLocale = null;

   private StpNames _stpNames = null;

   /**
    * Class logger for errors, warnings and the generated instruction.
    */
   private static final Logger _logger = Logger.getLogger( MDXGeneration.class );
   /**
    * Session service logger. A permission failure is written here instead of to the class logger
    * when this one accepts warnings.
    */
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
      // Every build method reads this field, so it must be set before the clauses are built.
      model = dataSelection; // save it in a instance var for later use!!!

      /* find the connection information for the remote supplier */
      LogicalServerInterface server = getLogicalServer( dataSelection );
      // The connection uses the selection's computational locale; its session backs metaI.
      olapServerConnection = getOLAPConnectionResource( dataSelection, server );


      /* Get com.ralnoro.storage.olap.MetadataInterface */
      metaI = getISession( olapServerConnection );

      //======================================================================================
      //      for backwards-support, walk through BQ hierarchy to confirm that
      //      user has OMR access to build BQ based on map.
      //======================================================================================
      {
          // Walks from the query's parent model up through getParentBusinessModel until an
          // InformationMapImpl is found or the chain ends. Only the first map found is checked.
          BusinessModel businessModel = model.getParentBusinessModel();
          boolean continueWalk = true;//continue walking
          while( continueWalk )
          {
              // Finding a map ends the walk: continueWalk is cleared here, and the continue below
              // returns to the loop test, which then exits.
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
                      // Access with conditions attached counts as no access. For example,
                      // canAccess true with one entry in permConds is turned into a denial.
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
                          // Reading the map path may fail; the message then gets an empty third
                          // argument instead of the path.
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
                          // The message is written only when the class logger accepts warnings,
                          // and then to the session logger if it also accepts them, otherwise to
                          // the class logger.
                          if( _logger.isEnabledFor(WARN_LEVEL) )
                          {
                              if( _sessionLogger.isEnabledFor(WARN_LEVEL) )
                              {
                                  _sessionLogger.warn(logMsg);
                              }
                              else
                              {
                                  _logger.warn(logMsg);
                              }
                          }
                          // Throwing here stops generation before any MDX is built.
                          throw new GenerationException( logMsg );
                      }
                      // Jumps to the loop test; continueWalk is already false, so the walk ends
                      // after the successful check.
                      continue;
                  }
                  catch( MetadataException e )
                  {
                      if( _logger.isEnabledFor(ERROR_LEVEL) )
                      {
                          _logger.error( e.getLocalizedMessage(), e );
                      }
                      // Metadata and remote failures during the check are logged and rethrown as
                      // GenerationException with the original as cause.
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
              // A null model ends the walk; otherwise the walk moves one level up the chain.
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
         // Each reason is logged separately, and the exception carries the whole list formatted
         // under one heading.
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
      // WITH must come first: it fills the name map, total lists, slicer lists and hidden items
      // that the SELECT and WHERE builders read.
      MDXQuery.append( buildWITHClause() );
      MDXQuery.append( buildSELECTClause() );
      MDXQuery.append( buildFROMClause() );
      MDXQuery.append( buildWHEREClause() );
      // An empty or failing clause throws GenerationException, so no partial query reaches the
      // instruction.
      String inputMDX = MDXQuery.toString();
      
      // Format MDX query
      inputMDX = 
         inputMDX.trim().replaceAll(" ON ROWS", " ON ROWS" + newline).replaceAll(
               " ON COLUMNS",
               " ON COLUMNS" + newline + newtab);
      // The same formatting for lowercase keywords; "on columns" is matched without a leading
      // space, " on rows" with one.
      inputMDX = 
         inputMDX.replaceAll("on columns", "on columns" + newline + newtab).replaceAll(
               " on rows",
               " on rows" + newline);
      
      StringBuffer MDXQ1 = new StringBuffer();
      MDXQ1.append( inputMDX );
      // Built through an overridable method, so subclasses can return another instruction type for
      // the same text.
      ExecutionInstructionInterface executionInstruction = 
         createExecutionInstructionInterface(dataSelection, MDXQ1, server);
      
      if( _logger.isInfoEnabled() )
      {
          // The whole instruction, including the MDX text, is logged at info level.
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
      // Returns null when there is no connection or no session, and callers must cope with a null
      // metadata object.
      MetadataInterface _metaI=null;
      if( olapConn != null )
      {
         ISession iSession = olapConn.getSession();
         if( iSession != null )
         {
            try
            {
               // Wraps the live session; an OLAPException is rethrown as GenerationException with
               // the original as cause.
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
      // The connection is opened in the selection's computational locale.
      Locale computationalLocale = dataSelection.getComputationalLocale();
      RetrievalPolicy policy = new RetrievalPolicy();
      // A fresh retrieval policy with a connection lifetime of 1, used only for this connection.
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
      // The fourth constructor argument is passed as null; the MDX text is copied out of the
      // buffer.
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
	
	// Builds the WITH clause: member and set definitions for the result items, totals and fraction totals.
	protected String buildWITHClause() throws GenerationException{
		// Any exception in the whole method is logged and rethrown as GenerationException with the
		// original message.
		try {
			StringBuffer WITHClause = new StringBuffer();
			// Fraction-of-total members are split into a head ("MEMBER label AS '") in this list
			// and a tail (placeholder text, closing quote, optional format) in the next.
			// FractionTotalExpression puts them back together around the computed ratio, pairing
			// entries by index.
			List totalPercentASList = new ArrayList();
			List totalPercentAS2List = new ArrayList();
			WITHClause.append( " WITH ");
					
			// Both maps are replaced on each call, so names from an earlier generation are not
			// reused.
			resultItemMap = new LinkedHashMap();
			filterDataItemMap = new LinkedHashMap();
			List resultItems = model.getResultItems();
			//remove hidden items
			resultItems = this.eliminateHiddenRoles(resultItems);
			
			resultItems = this.eliminateBackgroundRoles(resultItems);
			
			
	        bmModel = model.getBusinessModel();
	        // Business items of the model, searched later for calculated measures that query steps
	        // use but the result list lacks.
	        List businessItems = bmModel.getResources(BusinessItem.class);
	        Iterator modelResultItems = businessItems.iterator();
	        
			// Two iterators over one list: iterator2 drives the counting pass, and iterator is
			// replaced if eliminateInvalidFractionTotals returns a list.
			Iterator iterator = resultItems.iterator();
			Iterator iterator2 = resultItems.iterator();
			
			// Measures used only by filters are defined before the result items, so later member
			// text can refer to them.
			String mdxPartsFilterExpr = this.addPartsFiltersWithoutResultItems(resultItems);
			if (mdxPartsFilterExpr.length() != 0){
				WITHClause.append(mdxPartsFilterExpr);
			}
			
			// Measures used only inside data-based or rank steps of result items are defined next,
			// for the same reason.
			String mdxPartsStepExpr = this.addPartsStepsWithoutResultItems(resultItems);
			if (mdxPartsStepExpr.length() != 0){
				WITHClause.append(mdxPartsStepExpr);
			}
			
			
			this.multipleMeasures = new StringBuffer();
			boolean _multipleCheck = false;
			int measureCt = 0;
			String typeOfTotal = "TOTAL_NONE";
			this.anyTotalInColumn = this.model.getTotalType(Role.COLUMN);
			this.anyTotalInRow = this.model.getTotalType(Role.ROW);
			int mCtR = 0;int mCtC = 0;
			boolean onlyMeasuresTotaledRow = true;
			DataItem fractionDemAtTop = null;
			// Current duplicate-label counter; it is set from prefixMap for each result item.
			int counter = 1;
			// Counts non-measure items in the first pass; the first one becomes fractionDemAtTop.
			int numberOfPass = 0;
			int hiddenItems = 0;
			
			//count hidden items
			Iterator resultItemIterator = resultItems.iterator();
			while (resultItemIterator.hasNext()){
				DataItem _resultItem = (DataItem) resultItemIterator.next();
				Role _role = this.model.getResultItemRole(_resultItem);
				if (_role != null){
				  if (_role.equals(Role.HIDDEN)){
					  hiddenItems++;
				  }
				}
			}
			
			// First pass over the remaining result items. It fills the counters and flags used by
			// total labeling, and forces totals for fraction-of-total items, before any member
			// text is written.
			while (iterator2.hasNext()){
				DataItem _resultItem = (DataItem)iterator2.next();
				Role _role = model.getResultItemRole(_resultItem);
				
				StructureOfDataItem struct = _resultItem.getStructure();
				ExpressionInterface ex = _resultItem.getExpression();
				// The first non-measure item in list order is kept as fractionDemAtTop, the only
				// denominator for which a SUBTOTAL side is switched to ALLTOTAL.
				if (struct == StructureOfDataItem.STRUCTURE_MEASURE){
				  numberOfMeasuresCount++;
				}else{
				  if (numberOfPass == 0){
					  fractionDemAtTop = _resultItem;
					  numberOfPass++;
				  }else{
					  numberOfPass++;
				  }	
				}
				// roleInMeasure ends up as the role of the last measure in list order.
				if (struct == StructureOfDataItem.STRUCTURE_MEASURE){
				  this.roleInMeasure = _role;
				}
				
				if (_role == Role.COLUMN){
				  if (struct != StructureOfDataItem.STRUCTURE_MEASURE){this.numberOfColumns++;}
				  // A column item counts as calculated only when it is a time calculation with
				  // hierarchy, dimension or level structure; once set, the flag stays on.
				  if (!calculatedColumnIs && (ex instanceof TimeExpressionMeasure && (struct == StructureOfDataItem.STRUCTURE_HIERARCHY || struct==StructureOfDataItem.STRUCTURE_DIMENSION || struct==StructureOfDataItem.STRUCTURE_LEVEL))){
					  calculatedColumnIs = true;
				  }
				}else if (_role == Role.ROW){
				  if (struct != StructureOfDataItem.STRUCTURE_MEASURE){this.numberOfRows++;}
				  if (!calculatedRowIs && (ex instanceof TimeExpressionMeasure && (struct == StructureOfDataItem.STRUCTURE_HIERARCHY || struct==StructureOfDataItem.STRUCTURE_DIMENSION || struct==StructureOfDataItem.STRUCTURE_LEVEL))){
					  calculatedRowIs = true;
				  }
				}					
				
	  		  // Counts a measure unless its axis has no totals. Example: a COLUMN measure under
	  		  // TOTAL_NONE is skipped, a ROW measure under ALLTOTAL is counted, and a PAGE measure
	  		  // is counted. The null tests come after equalsIgnoreCase, so both total types must
	  		  // be non-null here.
	  		  if (((!anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE") && anyTotalInColumn != null) || _role != Role.COLUMN)&&((!anyTotalInRow.equalsIgnoreCase("TOTAL_NONE") && anyTotalInRow != null) || _role != Role.ROW)){
			    if (struct == StructureOfDataItem.STRUCTURE_MEASURE){
				  this.numberOfMeasures++;
	  		    }
			  }  
				
	  		  // manyRows is tested before mCtR grows, so it becomes true on the third row item:
	  		  // counts 0, 1, 2 give true at the third.
	  		  if (_role == Role.COLUMN){mCtC++;if (mCtC>1){manyColumns = true;}}
	  		  else if (_role == Role.ROW){if (struct != StructureOfDataItem.STRUCTURE_MEASURE){onlyMeasuresTotaledRow = false;}if (mCtR > 1){manyRows = true;}mCtR++;}
				  
		  	  // Any non-measure on columns clears onlyMeasuresOnColumn.
		  	  if (struct != StructureOfDataItem.STRUCTURE_MEASURE){if (_role == Role.COLUMN){onlyMeasuresOnColumn = false;}}
				  
			  // For a fraction-of-total item, the axis holding the denominator is switched to
			  // ALLTOTAL and a flag records it, so buildSELECTClause can restore the model later.
			  // A SUBTOTAL axis is switched only when the denominator is fractionDemAtTop. A
			  // BACKGROUND denominator prefers rows when rows have no totals, then columns.
			  if (ex instanceof FractionOfTotalExpression){
					FractionOfTotalExpression fe = (FractionOfTotalExpression) ex;
					DataItem dFe = fe.getDenominator();
					Role rFe = model.getResultItemRole(dFe);
					if(rFe != null){
						// Comparisons use the totals captured before the loop, so a second
						// fraction item repeats the first one's decision instead of seeing
						// ALLTOTAL.
						if(rFe.equals(Role.ROW) && anyTotalInRow.equalsIgnoreCase("TOTAL_NONE")){
							this.isFractionalTotalExpressionTurnOnTotalingRow = true;
							this.model.setTotalType("ALLTOTAL", Role.ROW);
						}else if (rFe.equals(Role.COLUMN) && anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE")){
							this.isFractionalTotalExpressionTurnOnTotalingColumn = true;
							this.model.setTotalType("ALLTOTAL", Role.COLUMN);
						}else if (rFe.equals(Role.ROW) && anyTotalInRow.equalsIgnoreCase("SUBTOTAL")){
							if (dFe.equals(fractionDemAtTop)){
								this.isFractionalTotalExpressionTurnOnTotalingRowSub = true;
								this.model.setTotalType("ALLTOTAL", Role.ROW);
							}
						}else if (rFe.equals(Role.COLUMN) && anyTotalInColumn.equalsIgnoreCase("SUBTOTAL")){
							if (dFe.equals(fractionDemAtTop)){
								this.isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
								this.model.setTotalType("ALLTOTAL", Role.COLUMN);
							}
						}else if (rFe.equals(Role.BACKGROUND)){
							if (this.anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE") || this.anyTotalInRow.equalsIgnoreCase("TOTAL_NONE")){
								if (this.anyTotalInRow.equalsIgnoreCase("TOTAL_NONE")){
									this.isFractionalTotalExpressionTurnOnTotalingRow = true;
									this.model.setTotalType("ALLTOTAL", Role.ROW);
								}else if (this.anyTotalInColumn.equalsIgnoreCase("TOTAL_NONE")){
									this.isFractionalTotalExpressionTurnOnTotalingColumn = true;
									this.model.setTotalType("ALLTOTAL", Role.COLUMN);
								}
							}
						}
					}else{
						// A denominator with no role forces both axes. TOTAL_NONE and SUBTOTAL
						// become ALLTOTAL, and the matching flags record which restore applies at
						// the end of buildSELECTClause.
						String tFe1 = this.model.getTotalType(Role.ROW);
						String tFe2 = this.model.getTotalType(Role.COLUMN);
						if (tFe1.equalsIgnoreCase("TOTAL_NONE") || tFe1 == null || tFe1.length()==0){
							this.model.setTotalType("ALLTOTAL", Role.ROW);
							this.isFractionalTotalExpressionTurnOnTotalingRow=true;
						}
						if (tFe2.equalsIgnoreCase("TOTAL_NONE") || tFe2 == null || tFe2.length()==0){
							this.model.setTotalType("ALLTOTAL", Role.COLUMN);
							this.isFractionalTotalExpressionTurnOnTotalingColumn=true;
						}
						if (tFe1.equalsIgnoreCase("SUBTOTAL")){
							this.isFractionalTotalExpressionTurnOnTotalingRowSub = true;
							this.model.setTotalType("ALLTOTAL", Role.ROW);
						}
						if (tFe2.equalsIgnoreCase("SUBTOTAL")){
							this.isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
							this.model.setTotalType("ALLTOTAL", Role.COLUMN);
						}
					}
			     }  
			}
			
			//apply hidden items
	        if (this.hiddenResults.size() > 0){
			    WITHClause.append(this.applyHiddenInWith());
			}
			
			// Drops fraction items whose denominator type has no axis, and may switch a forced
			// total back off; the main loop then iterates the filtered list.
			List res = this.eliminateInvalidFractionTotals(resultItems);
			if (res != null){
			  iterator = res.iterator();
			}
			
			// One measure counted, fewer than 3 row items, and the last measure on rows. Example:
			// rows [Product, Sales] with one counted measure give mCtR 2 and set the flag.
			if (mCtR < 3 && this.numberOfMeasures==1 && roleInMeasure == Role.ROW){
				this.oneMeasureTotaledRow = true;
			}
			
			// All row items are measures and the last measure is on rows, so the rows hold
			// measures alone.
			if (onlyMeasuresTotaledRow && roleInMeasure == Role.ROW){
				onlyMeasuresOnRow = true;
			}
			
	        // Second pass over the model's business items. A calculated measure (string, constant,
	        // fraction, time or resource expression) that matches no result label, ignoring case,
	        // but is named by a row or column query step gets "[Measures].[&1label]", so the step
	        // text can refer to it. check keeps a measure from being defined twice.
	        List check = new ArrayList();
	        Iterator it = resultItems.iterator();
	        while (modelResultItems.hasNext()){
	        	Object o = modelResultItems.next();
	        	if (o instanceof DataItem){
	        		DataItem dat = (DataItem)o;
	        		boolean foundIt = false;
	        		while (it.hasNext()){
	        			Object ot = it.next();
	        			if (ot instanceof DataItem){
	        			 DataItem dat2 = (DataItem)ot;
	        			 if (dat.getLabel().equalsIgnoreCase(dat2.getLabel())){
	        				 foundIt = true;
	        				 break;
	        			 }
	        			}
	        		}
	        		// The inner search breaks early, so it restarts from a fresh iterator for each
	        		// business item.
	        		it = resultItems.iterator();
	        		if (!foundIt){
	        			  ExpressionInterface e = dat.getExpression();
	        			  StructureOfDataItem rSt = dat.getStructure();
  		        		  if (e instanceof StringExpression || e instanceof ConstantExpression || e instanceof FractionOfTotalExpression || e instanceof TimeExpressionMeasure || e instanceof ResourceAwareStringExpression){
  		        			 if (rSt == StructureOfDataItem.STRUCTURE_MEASURE && !check.contains(dat)){
  		        				 String checkLabel = dat.getLabel();
  		        				 List checkStepsR = this.model.getSteps(Role.ROW);
  		        				 boolean isInSteps = false;
  		        				 Iterator checkSIR = checkStepsR.iterator();
  		        				 while (checkSIR.hasNext()){
  		        					 // Every row and column query step is read as a BaseFilter to
  		        					 // list the data items it uses.
  		        					 BaseFilter step = (BaseFilter)checkSIR.next();
  		        					 List dataItemsInStepR = step.getResources(DataItem.class, 65535);
  		        					 Iterator dataIR = dataItemsInStepR.iterator();
  		        					 while (dataIR.hasNext()){
  		        						 Object ott = dataIR.next();
  		        						 if (ott instanceof DataItem){
  		        							 DataItem datt = (DataItem)ott;
  		        							
  		        							 if (datt.getLabel().equalsIgnoreCase(checkLabel)){
  		        								 isInSteps = true;
  		        								 break;
  		        							 }
  		        						 }
  		        					 }
  		        				 }
  		        				 if (!isInSteps){
  		        				   List checkStepsC = this.model.getSteps(Role.COLUMN);
  		        				   Iterator checkSIC = checkStepsC.iterator();
	  		        				while (checkSIC.hasNext()){
	  		        					 BaseFilter step = (BaseFilter)checkSIC.next();
	  		        					 List dataItemsInStepC = step.getResources(DataItem.class, 65535);
	  		        					 Iterator dataIC = dataItemsInStepC.iterator();
	  		        					 while (dataIC.hasNext()){
	  		        						 Object ott = dataIC.next();
	  		        						 if (ott instanceof DataItem){
	  		        							 DataItem datt = (DataItem)ott;
	  		        							 if (datt.getLabel().equalsIgnoreCase(checkLabel)){
	  		        								 isInSteps = true;
	  		        								 break;
	  		        							 }
	  		        						 }
	  		        					 }
	  		        				 }
  		        				 }
  		        				 if (isInSteps){
  		        					 // Hidden measures are skipped here because applyHiddenInWith
  		        					 // already defined the ones it needs.
  		        					 if (!this.isHiddenItem(dat)){
			  		        		  WITHClause.append(newline);
			  		        		  WITHClause.append("MEMBER [Measures].[&1");
			  		        		  
			  		        		  // Labels are put inside single-quoted member text, so
			  		        		  // embedded quotes are doubled.
			  		        		  String _newCheckLabel = replaceQuoteWithDoubleQuote (checkLabel);
			  		        		  WITHClause.append(_newCheckLabel);
			  		        		  
			  		        		  WITHClause.append("] ");
			  		        		  check.add(dat);
			  		        		  WITHClause.append(" AS");
			  		        		  WITHClause.append( newline+ newtab);
			  		        		  WITHClause.append("'");
  			  		        		  String M = this.buildCoreExpressionWithMetaI(dat, this.metaI, this.totalPercentTemp);
			  		        		  WITHClause.append(M);
			  		        		  WITHClause.append(" '");
  		        					 }
  		        				 }
  		        			 }
  		        		  }
	        		  it = resultItems.iterator();
	        		}
	        	}
	        }
	        
	        // Lowercased label to last counter used, so labels that differ only in case get &1, &2
	        // and so on. Example: "Sales", "sales", "Cost" become [Measures].[&1Sales],
	        // [Measures].[&2sales] and [Measures].[&1Cost].
	        Map prefixMap = new LinkedHashMap();
	        
			while (iterator.hasNext()){
				boolean _checkForTotal = false;
				
				DataItem resultItem = (DataItem)iterator.next();
				
				ExpressionInterface eeF = resultItem.getExpression();
				
				//prefix to tell apart result items with the same label
				String checkLabel = resultItem.getLabel();
				boolean foundLabel = prefixMap.containsKey(checkLabel.toLowerCase());
				if (foundLabel){
					String countera = (String)prefixMap.get(checkLabel.toLowerCase());
					//remove
					prefixMap.remove(checkLabel.toLowerCase());
					counter = Integer.parseInt(countera);
					counter++;
				}else{
					counter = 1;
				}
				
				String realPrefix = Integer.toString(counter);
				prefixMap.put(checkLabel.toLowerCase(), realPrefix);
				
				StringBuffer label = new StringBuffer();
				Role _role = this.model.getResultItemRole(resultItem);
				StructureOfDataItem resultItemStructure = resultItem.getStructure();
								
				//Properties may be assigned to Levels or Hierarchies
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY){
					List rPropList = resultItem.getMemberProperties();
					ExpressionInterface dE = resultItem.getExpression();
					String memberLabel = null;
				    if (rPropList.size() > 0){
					  if (dE instanceof Hierarchy){
							Hierarchy dH = (Hierarchy) dE;
							memberLabel = dH.getDimensionName();
					  }
					  else if (dE instanceof com.ralnoro.iquery.metadata.physical.Level)	{
							com.ralnoro.iquery.metadata.physical.Level dL = (com.ralnoro.iquery.metadata.physical.Level) dE;
							 memberLabel = dL.getDimensionName();
					  }
					  else if (dE instanceof ResourceAwareStringExpression){
							ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)dE;
							Map resourceMap = new LinkedHashMap();
							List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
							for (int i=0;i<resources.size();i++){
								BusinessModelResource bmaResource = (BusinessModelResource)resources.get(i);
								if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Dimension)	{
									Dimension physDimension = (Dimension) bmaResource;
									memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
								}
								else if (bmaResource instanceof Hierarchy){
									Hierarchy physHierarchy = (Hierarchy) bmaResource;
									memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
								}
								else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level){
									com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
									memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
								}else{
									memberLabel = resultItem.getLabel();
								}
							}
						}else{
			  		          memberLabel = resultItem.getLabel();
						}
						// Property lists and names are added only for rows and columns, one pair
						// per item in list order, because buildPropeties pairs them by index.
						if (_role == Role.COLUMN){
							this.columnProperty.add(rPropList);
							this.columnRelativeProperty.add(memberLabel);
						}else if (_role == Role.ROW){
							this.rowProperty.add(rPropList);
							this.rowRelativeProperty.add(memberLabel);
						}
		        }
				}
				
				// A measure gets "MEMBER " at once unless it is a fraction item, whose head goes
				// to totalPercentASList, or a background measure, which gets it later. The first
				// measure also opens the [MultipleMeasures] set.
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
					if (!(eeF instanceof FractionOfTotalExpression) && _role != Role.BACKGROUND){
					  WITHClause.append(newline);
					  WITHClause.append("MEMBER ");
					}
					label.append("[Measures].[");
					
					if (!_multipleCheck){
						 _multipleCheck = true;
						 this.multipleMeasures.append(newline);
						 this.multipleMeasures.append("SET [MultipleMeasures] AS");
						 this.multipleMeasures.append(newline + newtab);
						 this.multipleMeasures.append("'{");
					}
					 // The set entry uses the quote-doubled label with the same prefix as the
					 // member name.
					 this.multipleMeasures.append("[Measures].[");
					 this.multipleMeasures.append("&");
					 this.multipleMeasures.append(realPrefix);
					 
	        		 String _newCheckLabel = replaceQuoteWithDoubleQuote (checkLabel);
					 this.multipleMeasures.append(_newCheckLabel);
					 this.multipleMeasures.append("], ");
					 measureCt++;
					 // Measures on columns or rows take part in totaling.
					 if (_role == Role.COLUMN){
						_checkForTotal = true;
					 }else if (_role == Role.ROW){
						_checkForTotal = true;
					 }
				}else{
					//non-output roles are labeled under their hierarchy, output roles get a SET definition
					if (!Role.isOutputResultRole(model, _role)){
						String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, resultItem);
						label.append(hierarchyName);
						label.append(".[&");
						label.append(realPrefix);
					}else{
						WITHClause.append(newline);
						WITHClause.append("SET ");
						label.append("[&");
						label.append(realPrefix);
						_checkForTotal = true;
						if (_role == Role.COLUMN){
							memberCtColumn++;
						}else if (_role == Role.ROW){
							memberCtRow++;
						}
						
					}
				}
					
				// Resulting names: a measure "[Measures].[&1Sales]", an output set "[&1Product]",
				// a non-output item "<hierarchy>.[&1Region]".
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
					label.append("&");
					label.append(realPrefix);
				}
				label.append(checkLabel);
				
				label.append("]");
				boolean applyResultMapUsingDataItemLabelSet = true;
				String totalLabel = null;
				// Forced fraction totals make every item a totaling candidate. The next check
				// removes hidden, background, page, role-less and inactive items again.
				if (this.isFractionalTotalExpressionTurnOnTotalingRow){
				  _checkForTotal = true;
				}
				if (this.isFractionalTotalExpressionTurnOnTotalingColumn){
					_checkForTotal = true;
				}
				
				if (_role == Role.HIDDEN || _role == Role.BACKGROUND || _role == Role.PAGE || _role == null || Role.isInactiveRole(model, _role)){
					_checkForTotal = false;
				}
				// Every measure label is recorded, whatever its role or total type.
				if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
					measuresTotalingList.add(label.toString());
				}
				
				String totalLabeling = null;
				
				// Total labels start with "&T" for totals and "&S" for subtotals, followed by the
				// model's label for the role. Under ALLTOTAL with more than one SET on the axis, a
				// later item gets a subtotal label and the grand label is just "&T". Example: rows
				// Region then Product under ALLTOTAL give Region "&T"+label, and Product
				// "&S"+subtotal label with grand "&T".
				if (_checkForTotal){
					typeOfTotal = model.getTotalType(_role);
					if (!typeOfTotal.equalsIgnoreCase("TOTAL_NONE") && typeOfTotal != null && typeOfTotal.length()!=0){
						String labelString = label.toString();
						//&T All Total
						String totalPrefix = "&T";
						String subtotalPrefix = "&S";
						String defaultTotalLabel;
						String defaultTotalGrandLabel;
						if (typeOfTotal.equals("SUBTOTAL")){
							defaultTotalLabel = subtotalPrefix+model.getTotalLabel(_role, typeOfTotal);
							defaultTotalGrandLabel = defaultTotalLabel;
						}else{
							defaultTotalLabel = totalPrefix+model.getTotalLabel(_role, typeOfTotal);
							defaultTotalGrandLabel = defaultTotalLabel;
						}
						if (typeOfTotal.equals("ALLTOTAL")){
						    if (_role == Role.ROW && memberCtRow>1){
						    	defaultTotalLabel = subtotalPrefix+model.getTotalLabel(_role, "SUBTOTAL");
						    	defaultTotalGrandLabel = totalPrefix;
						    }else if (_role == Role.COLUMN && memberCtColumn>1){
						    	defaultTotalLabel = subtotalPrefix+model.getTotalLabel(_role, "SUBTOTAL");
						    	defaultTotalGrandLabel = totalPrefix;
						    }
						}else{
							if (_role == Role.COLUMN){
							   if (typeOfTotal.equals("GRANDTOTAL") && memberCtColumn>1){
								    defaultTotalLabel = subtotalPrefix;
								    defaultTotalGrandLabel = totalPrefix;
							   }
							}else{
							   // A row GRANDTOTAL switches to subtotal labels only with more than
							   // one row set and without oneMeasureTotaledRow.
							   if (typeOfTotal.equals("GRANDTOTAL") && memberCtRow>1 && !this.oneMeasureTotaledRow){
								   defaultTotalLabel = subtotalPrefix;
								   defaultTotalGrandLabel = totalPrefix;
							   }
							}
						}

						// One BusinessQueryTotal per totaled item. The field keeps the last one
						// created, and buildSELECTClause uses that instance to generate the total
						// sets.
						totalQuery = new BusinessQueryTotal(resultItem, typeOfTotal, defaultTotalLabel, labelString);
						totalQuery.setGrandTotalLabelForAllTotals(defaultTotalGrandLabel);
				        totalLabeling = totalQuery.getTotalMember();
				        
				        String grandALLMemberName = totalQuery.getTotalGrandForALLTotalMember();
			        	
				        String MDXGrandALLMembers = totalQuery.generateWITHGrandALLMDXMember();
			        	
				        String MDXTotalMember = totalQuery.generateWITHMDXMember();
				        
				        // A SUBTOTAL on the only SET of an axis produces no total entry. Otherwise
				        // the item is added once to every index-aligned list of its axis; row
				        // measures are left out of the row lists.
				        int memberCt = 0;
						if (_role == Role.COLUMN){
							memberCt = this.memberCtColumn;
							// if only one for a subtotal just do not run it
							if (typeOfTotal.equals("SUBTOTAL") && this.memberCtColumn == 1 && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
								totalLabeling = null;
							}
						    if (totalLabeling != null){
						       this.columnTotalList.add(totalLabeling);
						       this.columnTotalNameList.add(labelString);
						       this.columnTotalLabelList.add(resultItem.getLabel());
							   this.columnTotalSelectList.add(MDXTotalMember);
							   this.columnGrandALLMemberNameList.add(grandALLMemberName);
							   this.columnMDXGrandALLMembersList.add(MDXGrandALLMembers);
						    }
						} else if (_role == Role.ROW){
							memberCt = this.memberCtRow;
							 if (typeOfTotal.equals("SUBTOTAL") && this.memberCtRow == 1 && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
									totalLabeling = null;
							 }
						     if (totalLabeling != null && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
						 		this.rowTotalList.add(totalLabeling);
						 		this.rowTotalNameList.add(labelString);
						 		this.rowTotalLabelList.add(resultItem.getLabel());
						 		this.rowTotalSelectList.add(MDXTotalMember);
						 		this.rowGrandALLMemberNameList.add(grandALLMemberName);
						 		this.rowMDXGrandALLMembersList.add(MDXGrandALLMembers);
							 }
						}
							
					    // totalLabel keeps the member name for ALLTOTAL, or for SUBTOTAL when the
					    // axis has more than one SET.
					    if (typeOfTotal.equals("ALLTOTAL") || (typeOfTotal.equals("SUBTOTAL") && memberCt>1)){
					    	totalLabel = totalLabeling;
					        if (totalLabel != null){
					            applyResultMapUsingDataItemLabelSet = false;
					        }
					    }
					    
					    // Under GRANDTOTAL the name goes to the grand list of its axis. A row axis
					    // of two items with oneMeasureTotaledRow is the exception and records
					    // nothing.
					    if (typeOfTotal.equals("GRANDTOTAL")){
					    	totalLabel = totalLabeling;
							if (_role == Role.ROW){
								if (mCtR == 2 && this.oneMeasureTotaledRow){
									if (totalLabel != null){
								        applyResultMapUsingDataItemLabelSet = false;
									}
								}else{
									if (totalLabel != null){
								        grandTotalDimensionRowList.add(totalLabel);
									}
							        if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
							            this.grandNameDimensionRowList.add(resultItem);
							        }
								}
							}else if (_role == Role.COLUMN){
								if (totalLabel != null){
								   grandTotalDimensionColumnList.add(totalLabel);
								}
						        if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
						            this.grandNameDimensionColumnList.add(resultItem);
						        }
							}
					    }
					}
				}
				
				// Every later reference to an item (axis sets, slicer, totals, sorts) looks up
				// this name, so an item missing here cannot be referenced.
				resultItemMap.put(resultItem, label.toString());
				
				String MDXExpression = null;
				
				// A time calculation passes false when its measure label equals the previous time
				// calculation's, ignoring case, then becomes the new previous.
				if (eeF instanceof TimeExpressionMeasure){
					TimeExpressionMeasure tcmExpress = (TimeExpressionMeasure)eeF;
					DataItem rtmMeasureT = tcmExpress.getMeasure();
					boolean checkCalculatedInMeasure = true;
					if (this.rtmMeasure != null && rtmMeasureT.getLabel().equalsIgnoreCase(this.rtmMeasure.getLabel())){
						checkCalculatedInMeasure = false;
					}
					this.rtmMeasure = rtmMeasureT;
					MDXExpression = TimeMeasureExpression.generateMDX(this.model, tcmExpress, resultItem, this.cummulate, checkCalculatedInMeasure, realPrefix, this.metaI);
				}else{
					MDXExpression = buildCoreExpressionWithMetaI(resultItem, this.metaI, this.totalPercentTemp);
				}
				
					    // A resource-aware expression whose text starts with the wrapped fraction
					    // placeholder contains a fraction item. The first placeholder is replaced
					    // with "[Measures].[&1<label>]" of the last collected fraction item, and
					    // the item is treated as a measure from here on.
					    if (MDXExpression.startsWith("( ##Fraction##Total") && this.totalPercentTemp.size() > 0 && eeF instanceof ResourceAwareStringExpression){
					    	int ctta = totalPercentTemp.size() - 1;
					    	StringBuffer frL = new StringBuffer();
					    	frL.append("[Measures].[&1");
					    	String fracLabel = this.totalPercentTemp.get(ctta).toString();
					    	frL.append(fracLabel);
					    	frL.append("]");
		  		        	resultItemStructure = StructureOfDataItem.STRUCTURE_MEASURE;
					    	 Pattern p = Pattern.compile("##Fraction##Total");
					            StringBuffer sb = new StringBuffer();
					 		    Matcher m = p.matcher(MDXExpression);
							    boolean found = m.find();
				            	if (found) {
				            		m.appendReplacement(sb, frL.toString());
				            	}
					            m.appendTail(sb);
					            MDXExpression = sb.toString();
					    }
		  		      // Non-measure column and row items record a current-member reference: the
		  		      // hierarchy name when the text contains "." (as in "<level>.MEMBERS"),
		  		      // otherwise the text itself.
		  		      int pointPosition = MDXExpression.indexOf(".");
		  		      if (_role == Role.COLUMN && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
		  		    	  if (pointPosition>-1){
		  		    		  	String subExpression = this.getHierarchyNameForExpression(resultItem);
		  		  		        this.columnCurrentMemberList.add(subExpression);
		  		    	  }else{
		  		           this.columnCurrentMemberList.add(MDXExpression);
		  		    	  }
		  		      }else if (_role == Role.ROW && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE){
		  		    	  if (pointPosition>-1){
		  		    		  	String subExpression = this.getHierarchyNameForExpression(resultItem);
		  		  		        this.rowCurrentMemberList.add(subExpression);
		  		  		        
		  		    	  }else{
		  		    		   this.rowCurrentMemberList.add(MDXExpression);
		  		    	  }
		  		      }
		  		        
					    // A current-member entry is added only when a total member was actually
					    // produced for the item.
					    if (_checkForTotal){
							 typeOfTotal = model.getTotalType(_role);
						     if (!typeOfTotal.equalsIgnoreCase("TOTAL_NONE") && typeOfTotal != null && typeOfTotal.length()!=0){
							     String tL = this.totalQuery.getTotalMember();
							     
							     if (_role == Role.COLUMN){
						  	  		 if (tL != null && totalLabeling != null){
						  	  			String qualifiedName = this.getHierarchyNameForExpression(resultItem);
		  		     	          	  	this.columnTotalCurrentMemberList.add(qualifiedName);
						  	  		 }
						  	  	    }else if (_role == Role.ROW){
				  	  				if (tL != null && totalLabeling != null){
						  	  			String qualifiedName = this.getHierarchyNameForExpression(resultItem);
		  		     	          	  	this.rowTotalCurrentMemberList.add(qualifiedName);
				  	  				}
						  	  	}
						     }
					    }
		  		      
		  		        // Filters on this item are applied first, then its own steps, then its
		  		        // sort, each wrapping the previous text.
		  		        if (!MDXExpression.equals("##Fraction##Total")){
		  		            MDXExpression = this.addFilterItemToDataItem(resultItem, MDXExpression);
		  		            
		  		            List steps = resultItem.getSteps();
		  		            if (steps != null && steps.size() > 0){
		  		              StepManager stepManager = new StepManager(resultItem);
		  		              MDXExpression = stepManager.generateMDX(this.model, MDXExpression);
		  		            }
		  		            
		  		  		    String _tempMDX = DataItemSort.generateMDX(MDXExpression, resultItem, this.model);
		  		  		    MDXExpression = _tempMDX;
		  		  		    // Non-measure, non-output items become AGGREGATE members with two
		  		  		    // exceptions. If the last step is a non-negated member filter choosing
		  		  		    // exactly one member of an accessible hierarchy, that member goes to
		  		  		    // the slicer instead. A hidden item with no steps, not resource-aware
		  		  		    // and not a recorded slicer hierarchy gets no member at all.
		  		  		    if(!(resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) && !(Role.isOutputResultRole(model, _role))){
	    		                boolean isRASE = false;
	    		                if (resultItem.getExpression() instanceof ResourceAwareStringExpression){
	    		                	isRASE = true;
	    		                }
		  		                boolean aggregrateIsOn = true;
		  		  		        List stepsR = resultItem.getSteps();
		  		  		        if (stepsR.size() > 0){
		  		  		        	  // The step fetched with -999 is the one examined; member
		  		  		        	  // filter type 1 reads its members through a data service,
		  		  		        	  // other types use the filter's stored names.
		  		  		        	  StepInterface lastStep = resultItem.getStep(-999);
		  		  		        	  if (lastStep instanceof DataItemMemberFilter){
		  		  		        		  int type = ((DataItemMemberFilter)lastStep).getMemberFilterType();
		  		  		        		  List members = null;
		  		  		        		  if (type == 1){
  	                                		IQDataServices iqDataService = IQDataServicesFactory.newService(this.model.getMetadataService());
  	                                	    members = iqDataService.getMembers(resultItem, -999);
		  		  		        		  }else{
		  		  		        			members = ((DataItemMemberFilter)lastStep).getMemberNames();	
		  		  		        		  }
		  		  		        		  boolean isNegate = ((DataItemMemberFilter)lastStep).isNegated();
		  		  		        		  boolean continueIt = this.checkHierSecurity(resultItem);
		  		        		  
		  		  		        		  // a single selected member goes to the slicer instead of an AGGREGATE member
		  		  		        		  if (!isNegate && members.size()==1 && continueIt){
					        		  String core = this.buildCoreExpressionWithMetaI(resultItem,this.metaI, this.totalPercentTemp);
			  		  		          aggregrateIsOn = false;
					        		  String whereStep = MemberFilter.getMDXExpression(this.model, core,(DataItemMemberFilter)lastStep);
			  		  		          // Outer braces are removed so the member fits into the WHERE
			  		  		          // tuple; "{[Region].[East]}" becomes "[Region].[East]".
			  		  		          if (whereStep.startsWith("{")){
			  		  		        	  whereStep = whereStep.substring(1);
			  		  		          }
			  		  		          if (whereStep.endsWith("}")){
			  		  		        	  int end = whereStep.length();
			  		  		        	  whereStep = whereStep.substring(0, end-1);
			  		  		          }
			  		  		          this.slicerStepWhereOn = true;
			  		  		          this.sliceStepWhereMap.put(resultItem, whereStep);
			  		  		          this.sliceStepWhereList.add(resultItem);
		  		  		        	  }
		  		  		        	  // A negated filter keeps the AGGREGATE member, since
		  		  		        	  // excluding members cannot be written as one slicer member.
		  		  		        	  if (isNegate){
		  		  		        		  aggregrateIsOn = true;
		  		  		        	  }
		  		  		          }
		  		  		        }else if (stepsR.size() == 0){
		  		  		        	if (!isRASE && !this.specialHierachyForSlicer.containsKey(resultItem.getLabel()) && _role.equals(Role.HIDDEN)){
		  		  		        		aggregrateIsOn = false;
		  		  		        	}
		  		  		        }
		  		  		        
		  		  		      if (aggregrateIsOn){
		  		  		          WITHClause.append(newline);
		  		  		          WITHClause.append("MEMBER ");
		  		  		          WITHClause.append(label.toString());
			  		              WITHClause.append(" AS");
			  		              WITHClause.append(newline+ newtab);
			  		              WITHClause.append("'");
			  		              WITHClause.append("AGGREGATE(");
			  		              WITHClause.append(MDXExpression);
			  		              WITHClause.append(")");
			  		              WITHClause.append("'");
			  		              
			  		              // A format, when present, is added as FORMAT_STRING after the
			  		              // closing quote.
			  		              String format = resultItem.getFormat();
			  		              if (format!=null && format.length() > 0){
			  		  				WITHClause.append(", FORMAT_STRING=\""); 
			  		  				WITHClause.append(format);
			  		  				WITHClause.append("\"");
			  		  		      }
			  		              // Pending time-calculation text follows this member and is then
			  		              // cleared.
			  		              if (cummulate.length() > 0){
			  		            	  WITHClause.append(this.cummulate);
			  		            	  this.cummulate.delete(0, this.cummulate.length());
			  		              }
		  		  		      }
		  		            }else{
		  		            	
		  		            	// Output sets and most measures already wrote their keyword; only
		  		            	// non-output items, such as background measures, need "MEMBER "
		  		            	// here.
		  		            	if (!Role.isOutputResultRole(model, _role)){
		  		            	  WITHClause.append(newline);
		  		            	  WITHClause.append("MEMBER ");
		  		            	}
		  		              
		  		              WITHClause.append(label.toString());
			  		              WITHClause.append(" AS");
			  		              WITHClause.append(newline+ newtab);
			  		              WITHClause.append("'");
			  		              WITHClause.append(MDXExpression);
			  		              WITHClause.append("'");
			  		              
			  		              String format = resultItem.getFormat();
			  		              if (format!=null && format.length() > 0){
			  		  				WITHClause.append(", FORMAT_STRING=\""); 
			  		  				WITHClause.append(format);
			  		  				WITHClause.append("\"");
			  		  		      }
			  		              if (cummulate.length() > 0){
			  		            	  WITHClause.append(this.cummulate);
			  		            	  this.cummulate.delete(0, this.cummulate.length());
			  		              }
		  		            }
		  		   } else{
					  // The exact placeholder means a fraction item. Its head and tail go into the
					  // two lists instead of WITHClause, in the same order, so
					  // FractionTotalExpression can pair them by index.
					  StringBuffer tempPercent = new StringBuffer();
					  StringBuffer tempPercent2 = new StringBuffer();
				  
					  tempPercent.append(newline);
					  tempPercent.append("MEMBER ");
						
					  tempPercent.append(label.toString());
	  		          
					  tempPercent.append(" AS");
					  tempPercent.append( newline+ newtab);
					  tempPercent.append("'");
					   
						  
					  String A1 = tempPercent.toString();
					  totalPercentASList.add(A1);
							    
		    		  // The placeholder goes through filters, steps and sort like any expression,
		    		  // so the ratio inserted later keeps them.
		    		  String tempA = this.addFilterItemToDataItem(resultItem, "##Fraction##Total");
					
					  List steps = resultItem.getSteps();
				      if (steps != null && steps.size() > 0){
				          StepManager stepManager = new StepManager(resultItem);
				          tempA = stepManager.generateMDX(this.model, tempA);
				      }
					  
	    		 	  String _tempMDX = DataItemSort.generateMDX(tempA, resultItem, this.model);
	    		 	  tempA = _tempMDX;
	  				  tempPercent2.append(tempA);
			  		  		          
					  tempPercent2.append("'");
			  				
					  String format = resultItem.getFormat();
					  if (format!=null && format.length() > 0){
				  		  tempPercent2.append(", FORMAT_STRING=\""); 
				  		  tempPercent2.append(format);
				  	      tempPercent2.append("\"");
					  }
					  
					  String A2 = tempPercent2.toString();
					  totalPercentAS2List.add(A2);
			   }
        }
        
		// Orphaned filters are processed here; member filters that are negated, have one member or
		// hit an inaccessible hierarchy become slicer entries and set slicerWhereOn.
		String mdxExpr = this.addFiltersWithoutResultItems(resultItems);
		DataItem filterDa = null;
		// The slicer flag is re-checked against the non-hidden, non-background items. Any
		// non-output item turns it off, and when background items were removed it selects the
		// property branch of buildWHEREClause instead.
		if (this.slicerWhereOn){
			boolean needWHEREKeywordA = true;
			List re = this.model.getResultItems();
			re = this.eliminateHiddenRoles(re);
			re = this.eliminateBackgroundRoles(re);
    		Iterator iter = re.iterator();
    		DataItem singleUnassignedMeasureA = null;
    		int measureCount = 0;
    		while (iter.hasNext()){
    			DataItem resultItem = (DataItem)iter.next();
    			Role role = this.model.getResultItemRole(resultItem);
    			measureCount++;
    			if (!Role.isOutputResultRole(model, role)){
    				if (needWHEREKeywordA){
    					this.slicerWhereOn = false;
    					if (this.moreThanOneBackground){
    						this.slicerWhereOnProperty = true;
    					}
    					continue;
    				}
				   StructureOfDataItem structure = resultItem.getStructure();
		  	  	   if (structure == StructureOfDataItem.STRUCTURE_MEASURE){
				      if (role == null && measureCount == 1){
					   singleUnassignedMeasureA = resultItem;
				      }
		  	       }else{
		  	    	  singleUnassignedMeasureA = null;
		  	       }
    		   }
    		}
			
			
			if (singleUnassignedMeasureA != null && needWHEREKeywordA == true){
				this.slicerWhereOn = false;
			}
			
	 		// The flag also stays on only when some filter's first data item is orphaned.
	 		List filters = this.model.getEffectiveFilters();
	 		Iterator filIt = filters.iterator();
	        FilterItem filter = null;
	 		while (filIt.hasNext()){
	 			filter = (FilterItem)filIt.next();
	 			//only concerned with filters that are not tied into resultItems
	 			filterDa = this.getOrphanedFilterDataItem(resultItems, filter);
	 			if (filterDa != null){
	 				break;
	 			}
	        }
		}		

		if (filterDa == null){
			this.slicerWhereOn = false;
		}
		
		// Orphaned filter sets follow the result members in the WITH text.
		if (mdxExpr.length() != 0){
				WITHClause.append(mdxExpr);
		}
		
		// Fraction totals come last, because they need the complete column and row total lists.
		if (this.totalPercentTemp.size() > 0){
			FractionTotalExpression fE = new FractionTotalExpression(this.model, this.totalPercentTemp, this.columnTotalList, this.rowTotalList, totalPercentASList, totalPercentAS2List);
			String fractionTotalExpression = fE.getFractionTotalExpression();
			if (fractionTotalExpression.length() > 0){
				WITHClause.append(fractionTotalExpression);
			}
		}
			   
	    // The set is written only for two or more measures. The trailing ", " becomes "}' ", so
	    // "'{[Measures].[&1Sales], [Measures].[&1Cost], " ends as "'{[Measures].[&1Sales],
	    // [Measures].[&1Cost]}' ". isMultipleMeasures then makes SELECT use {[MultipleMeasures]}.
	    if (_multipleCheck && measureCt > 1){
	    	this.isMultipleMeasures = true;
	    	this.multipleMeasures.replace(this.multipleMeasures.length()-2, this.multipleMeasures.length(), "}' ");
	    	WITHClause.append(" ");
	    	WITHClause.append(this.multipleMeasures.toString());
	    }
		  
	    return WITHClause.toString();
		  
		} catch (Exception ex){
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(ex.getLocalizedMessage(), ex);
			}
			throw new GenerationException(ex, ex.getMessage());
		}
	  	  
	}

	private String getHierarchyNameForExpression(DataItem resultItem)
			throws MetadataException {
		String returnString = null;
		// The name is resolved against the item's own business model, not the query's.
		returnString = BusinessQueryOLAPUtil.getHierarchyName(resultItem
				.getBusinessModel(), resultItem);
		return returnString;

	}

	private static void addToList(List addedToList, List addingList) {
		if (addingList == null)
			return;
		if (addingList.size() > 0)
			addedToList.addAll(addingList);
		return;
	}

	// build list of DataItem in all Steps
	private static List buildDataItemListInSteps(DataSelection model) {
		// Gathers every data item used by row or column query steps, and by result items that have
		// steps, including data-based filter left sides and rank qualifiers. Duplicates are kept,
		// since callers only use contains.
		List allSteps = new ArrayList();
		List dataItemInSteps = new ArrayList();
		// add Steps from the model
		allSteps.addAll(model.getSteps(Role.ROW));
		allSteps.addAll(model.getSteps(Role.COLUMN));
		Iterator stepsIt = allSteps.iterator();

		Iterator listIt = model.getResultItems().iterator();
		while (stepsIt.hasNext()) {
			StepInterface step = (StepInterface) stepsIt.next();
			dataItemInSteps.addAll(step.getResources(DataItem.class,
					65535));

			// A data-based or rank step with a null list skips only its own extra scan; the step's
			// resources were already added.
			if (step instanceof BusinessQueryDataBasedFilter) {
				BusinessQueryDataBasedFilter bqDF = (BusinessQueryDataBasedFilter) step;
				List leftExpression = bqDF.getLeftExpression();
				if (leftExpression == null)
					continue;
				Iterator leftIt = leftExpression.iterator();
				while (leftIt.hasNext()) {
					ExpressionInterface expr = (ExpressionInterface) leftIt
							.next();
					if (expr instanceof DataItem) {
						dataItemInSteps.add(expr);
					}
				}
			} else if (step instanceof BusinessQueryRankFilter) {
				BusinessQueryRankFilter bqDF = (BusinessQueryRankFilter) step;
				List leftExpression = bqDF.getRankQualifiers();
				if (leftExpression == null)
					continue;
				Iterator leftIt = leftExpression.iterator();
				while (leftIt.hasNext()) {
					ExpressionInterface expr = (ExpressionInterface) leftIt
							.next();
					if (expr instanceof DataItem) {
						dataItemInSteps.add(expr);
					}
				}
			}
		}// end stepsIt

		while (listIt.hasNext()) {

			DataItem resultItem = (DataItem) listIt.next();
			List steps = resultItem.getSteps();
			if (steps.size() > 0) {
				// A result item that has steps is itself counted as used by steps.
				dataItemInSteps.add(resultItem);
				for (Iterator iterator = steps.iterator(); iterator.hasNext();) {
					StepInterface resultStep = (StepInterface) iterator.next();
					// This adds the contents of the returned list, so contains() on a single
					// DataItem matches these entries.
					dataItemInSteps.addAll(resultStep.getResources(
							DataItem.class, 65535));
					if (resultStep instanceof DataItemDataBasedFilter) {
						DataItemDataBasedFilter bqDF = (DataItemDataBasedFilter) resultStep;
						List leftExpression = bqDF.getLeftExpression();
						if (leftExpression == null)
							continue;
						Iterator leftIt = leftExpression.iterator();
						while (leftIt.hasNext()) {
							ExpressionInterface expr = (ExpressionInterface) leftIt
									.next();
							if (expr instanceof DataItem) {
								dataItemInSteps.add(expr);
							}
						}
					} else if (resultStep instanceof DataItemRankFilter) {
						DataItemRankFilter bqDF = (DataItemRankFilter) resultStep;
						List leftExpression = bqDF.getRankQualifiers();
						if (leftExpression == null)
							continue;
						Iterator leftIt = leftExpression.iterator();
						while (leftIt.hasNext()) {
							ExpressionInterface expr = (ExpressionInterface) leftIt
									.next();
							if (expr instanceof DataItem) {
								dataItemInSteps.add(expr);
							}
						}
					}
				}// end for

			}// end if

		}// end while
		return dataItemInSteps;

	}// end method

	// build list of DataItem in all Sorts
	private static List buildDataItemListInSort(DataSelection model) {
		// Sort criteria entries are data items or lists of them; lists are flattened one level and
		// anything else is ignored.
		List allDataItemInAnySort = new ArrayList();
		List morelist = new ArrayList();
		List rowSort = model.getSortCriteria(Role.ROW);
		Iterator rowSortIt = rowSort.iterator();
		while (rowSortIt.hasNext()) {
			Object item = rowSortIt.next();
			if (item instanceof DataItem) {
				DataItem colDaItem = (DataItem) item;
				allDataItemInAnySort.add(colDaItem);
			} else if (item instanceof List)
				morelist.addAll((List) item);

		}
		List colSort = model.getSortCriteria(Role.COLUMN);
		Iterator colSortIt = colSort.iterator();
		while (colSortIt.hasNext()) {
			Object item = colSortIt.next();
			if (item instanceof DataItem) {
				DataItem rowDaItem = (DataItem) item;
				allDataItemInAnySort.add(rowDaItem);
			} else if (item instanceof List)
				morelist.addAll((List) item);
		}
		Iterator listIt = model.getResultItems().iterator();
		while (listIt.hasNext()) {
			Object item = listIt.next();
			if (item instanceof DataItem) {
				DataItem daItem = (DataItem) item;
				// Each result item's own sort criteria are added to the flattened entries too.
				morelist.addAll(daItem.getSortCriteria());
			}
		}

		Iterator moreIt = morelist.iterator();
		while (moreIt.hasNext()) {
			Object item = moreIt.next();
			if (item instanceof DataItem) {
				DataItem daItem = (DataItem) item;
				allDataItemInAnySort.add(daItem);
			}
		}

		return allDataItemInAnySort;
	}// end method
	// apply Hidden Results in WITH
	protected String applyHiddenInWith() {

		// Defines the hidden result items that other clauses may reference, always with prefix &1.
		StringBuffer WITHClause = new StringBuffer();
		List steps = buildDataItemListInSteps(model);
		List sort = buildDataItemListInSort(model);
		Iterator hiddenIt = hiddenResults.iterator();
		while (hiddenIt.hasNext()) {
			DataItem resultItem = (DataItem) hiddenIt.next();
			boolean isInSteps = steps.contains(resultItem);
			boolean isInSort = sort.contains(resultItem);

			// An item not found directly is unwrapped through its reference chain and searched
			// again. The unwrapped base item stays in use from here on, so the name map gets the
			// base item as key.
			if (steps.size() > 0 && (!isInSteps)) {

				while (resultItem instanceof DataItemReference)
					resultItem = ((DataItemReference) resultItem)
							.getBaseDataItem();
				isInSteps = steps.contains(resultItem);
			}

			if (sort.size() > 0 && (!isInSort)) {

				while (resultItem instanceof DataItemReference)
					resultItem = ((DataItemReference) resultItem)
							.getBaseDataItem();
				isInSort = sort.contains(resultItem);
			}
			// first measure hidden
			boolean isFirstHidden = false;
			// The first hidden measure is kept even when unused if no visible measure exists,
			// because WHERE then slices on it.
			if (resultItem.equals(firstMeasureHidden)
					&& numberOfMeasuresCount == 0) {
				isFirstHidden = true;
			}

			ExpressionInterface resultItemExpression = resultItem
					.getExpression();
			// Hidden time calculations are skipped entirely.
			if ((resultItemExpression instanceof TimeExpressionMeasure))
				continue;
			String checkLabel = resultItem.getLabel();
			StringBuffer label = new StringBuffer();
			StructureOfDataItem resultItemStructure = resultItem.getStructure();
			// A hidden measure is defined only when a step or sort uses it, or when it is the
			// first hidden measure with no visible ones; a hidden non-measure is always defined as
			// a SET.
			if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
				// no output in WITH part if not (in Steps or in Sort)
				// and it is not the first measure when so and have any
				// measure
				if (!isInSteps && !isInSort && !isFirstHidden)
					continue;
				WITHClause.append(newline);
				WITHClause.append("MEMBER ");
				label.append("[Measures].[&1");
			} else {
				WITHClause.append(newline);
				WITHClause.append("SET ");
				label.append("[&1");
			}

			checkLabel = replaceQuoteWithDoubleQuote(checkLabel);
			label.append(checkLabel);
			label.append("]");
			resultItemMap.put(resultItem, label.toString());

			String mdxExpression = buildCoreExpressionWithMetaI(
					resultItem, metaI, totalPercentTemp);
			WITHClause.append(label.toString());
			WITHClause.append(" AS");
			WITHClause.append(newline + newtab);
			WITHClause.append("'");
			WITHClause.append(mdxExpression);
			WITHClause.append("'");

		}

		return WITHClause.toString();
	}

	// remove hidden resultItems
	protected List eliminateHiddenRoles(List resultItems) {

		int numberOfResults = 0;
		// Two passes. The first records dimensions whose first hierarchy appears as a hidden item
		// without steps. The second removes hidden measures into hiddenResults, and records
		// hierarchy items without steps that are neither their dimension's first hierarchy nor in
		// such a dimension.
		int end = resultItems.size() - 1;
		List listofDefaultHier = new ArrayList();

		Iterator ite = resultItems.iterator();

		try {

			while (ite.hasNext()) {
				DataItem res = (DataItem) ite.next();
				ExpressionInterface expression = res.getExpression();
				Role role = model.getResultItemRole(res);

				// In the first pass a missing role counts as COLUMN, so only explicitly hidden
				// items qualify.
				if (role == null) {
					role = Role.COLUMN;

				}

				if (expression instanceof Hierarchy
						&& res.getSteps().size() == 0 && role.equals(Role.HIDDEN))
				{

					Hierarchy expressH = (Hierarchy) expression;
					String unName = expressH.getUniqueName();
					String uDefaultName = "";
					List hierList = expressH.getOwningDimension()
							.getHierarchies();

					if (hierList != null && hierList.size() > 0) {// has hierachy
						// The first hierarchy of the owning dimension is taken as its default.
						Hierarchy defaultHierarchy = (Hierarchy) hierList.get(0);
						uDefaultName = defaultHierarchy.getUniqueName();
						// get default hierarchy of a dimension
					}

					if (unName.equalsIgnoreCase(uDefaultName))
						listofDefaultHier.add(expressH.getOwningDimension()
								.getUniqueName());

				}// end if

			}// end while
			// Only the first hidden measure of this call becomes firstMeasureHidden.
			boolean pickUpMeasure = true;
			for (numberOfResults = 0; numberOfResults <= end
					&& numberOfResults <= resultItems.size(); numberOfResults++) {

				DataItem resultItem = (DataItem) resultItems
						.get(numberOfResults);
				StructureOfDataItem structure = resultItem.getStructure();
				ExpressionInterface expression = resultItem.getExpression();
				Role role = model.getResultItemRole(resultItem);

				if (role != null
						&& structure == StructureOfDataItem.STRUCTURE_MEASURE) {

					if (role.equals(Role.HIDDEN)) {
						// After a removal, end and the index both step back, so the next item, now
						// at the same index, is not skipped.
						resultItems.remove(numberOfResults);
						if (pickUpMeasure) {
							firstMeasureHidden = resultItem;
							pickUpMeasure = false;
						}
						hiddenResults.add(resultItem);
						end--;
						numberOfResults--;

					}

				} else if ((expression instanceof Hierarchy)
						&& resultItem.getSteps().size() == 0) {

					Hierarchy expressH = (Hierarchy) expression;
					String unName = expressH.getUniqueName();
					String uDefaultName = "";
					List hierList = expressH.getOwningDimension()
							.getHierarchies();

					if (hierList != null && hierList.size() > 0) {// has hierachy
						Hierarchy defaultHierarchy = (Hierarchy) hierList.get(0);
						uDefaultName = defaultHierarchy.getUniqueName();
						// get default hierarchy of a dimension
					}

					// Hierarchies that are default, or belong to a dimension whose default is
					// already hidden, are not treated as slicer hierarchies.
					if (unName.equalsIgnoreCase(uDefaultName)
							|| listofDefaultHier.contains(expressH
									.getOwningDimension().getUniqueName()))
						continue;

					specialHierachyForSlicer.put(resultItem.getLabel(), expressH
							.getOwningDimension().getUniqueName());

				}// end else//check non-default hiers

			}// end for
		} catch (MetadataException ex) {
			// A metadata failure stops both passes; the entry at the current index is dropped and
			// the list is returned as it stands.
			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(ex.getLocalizedMessage(), ex);
			resultItems.remove(numberOfResults);

			end--;

			numberOfResults--;
		}
		return resultItems;
	}

	// remove background result items
	protected List eliminateBackgroundRoles(List resultItems) {

		int moreThanOneBackgroundNumber = 0;
		int end = resultItems.size() - 1;

		// Removes background-like items (role set but not output) that are hierarchies without
		// steps and not recorded for the slicer, but only when their hierarchy top member is
		// accessible. An item whose role cannot be read is kept.
		for (int numberOfResults = 0; numberOfResults <= end
				&& numberOfResults <= resultItems.size(); numberOfResults++) {

			DataItem resultItem = (DataItem) resultItems.get(numberOfResults);

			Role role = null;

			try {
				role = model.getResultItemRole(resultItem);
			} catch (MetadataException e) {
			}

			if (role != null && !Role.isOutputResultRole(model, role)) {
				ExpressionInterface expression = resultItem.getExpression();
				List steps = resultItem.getSteps();
				if ((expression instanceof Hierarchy) && steps.size() == 0
						&& !specialHierachyForSlicer.containsKey(resultItem.getLabel())) {
					boolean continueIt = checkHierSecurity(resultItem);
					if (continueIt) {
						// Index and end step back after each removal so no item is skipped.
						resultItems.remove(numberOfResults);
						end--;

						numberOfResults--;
						moreThanOneBackgroundNumber++;
					}
				}

			}
		}// end for

		if (moreThanOneBackgroundNumber > 0)
			moreThanOneBackground = true;

		return resultItems;
	}

	// check that the hierarchy's top member is accessible
	protected boolean checkHierSecurity(DataItem expression) {

		// Resolves the item's hierarchy within its cube on the OLAP server and reports whether a
		// top member is visible. A missing top member, or any metadata or OLAP failure, yields
		// false; only the metadata failure is logged.
		boolean continueIt = true;
		try {

			Filter filter = new Filter();

			BusinessModel bm = bmModel;
			if (bmModel == null)
				bm = model.getBaseModel();
			String hierName = BusinessQueryOLAPUtil.getHierarchyName(bm,
					expression);

			String cubeName = BusinessQueryOLAPUtil.getCubeName(bm, expression);
			filter.setCubeName(cubeName);
			filter.setUniqueHierarchyName(hierName);

			HierarchyInterface hierarchy = metaI.getHierarchy(filter);
			MemberInterface topMember = hierarchy.getTopMember();

			if (topMember == null) {
				continueIt = false;

			}

		} catch (MetadataException e) {

			if (_logger.isEnabledFor(ERROR_LEVEL))
				_logger.error(IQMetadataResourceBundle
						.getStringResource("BusinessQueryOLAPNoDimensionName.txt"),
						e);

			continueIt = false;

		} catch (OLAPException e) {

			continueIt = false;

		}
		return continueIt;
	}

	// remove invalid Fraction Totals
	protected List eliminateInvalidFractionTotals(List resultItems) {
		// Denominator type 2 needs column items and type 3 needs row items; a fraction item whose
		// axis is empty is removed.
		int end = resultItems.size() - 1;
		boolean removeAnyFractionalExpressionRow = false;
		boolean removeAnyFractionalExpressionColumn = false;
		int index = 0;

		for (index = 0; index <= end && index <= resultItems.size(); index++) {
			DataItem resultItem = (DataItem) resultItems.get(index);
			ExpressionInterface expression = resultItem.getExpression();
			if (expression instanceof FractionOfTotalExpression) {
				FractionOfTotalExpression fraction = (FractionOfTotalExpression) expression;
				if (fraction.getDenominatorType() == 2
						&& numberOfColumns == 0) {
					resultItems.remove(index);
					removeAnyFractionalExpressionRow = true;
					end--;
					index--;

				} else if (fraction.getDenominatorType() == 3
						&& numberOfRows == 0) {
					resultItems.remove(index);
					removeAnyFractionalExpressionColumn = true;
					end--;
					index--;
				}

			}

		}
		// turn totals off if no fraction totals need them any more
		end = resultItems.size() - 1;
		int fracRow = 0;
		int fracCol = 0;

		try {

			// Counts the remaining fraction items by the role of their denominator; a missing
			// denominator counts for both axes.
			for (index = 0; index <= end; index++) {
				DataItem resultItem = (DataItem) resultItems.get(index);
				ExpressionInterface expression = resultItem.getExpression();
				if (expression instanceof FractionOfTotalExpression) {
					FractionOfTotalExpression fraction = (FractionOfTotalExpression) expression;
					DataItem denominator = fraction.getDenominator();
					if (denominator == null) {
						fracRow++;
						fracCol++;

					} else {
						Role denominatorRole = model.getResultItemRole(denominator);
						if (denominatorRole.equals(Role.ROW)) {
							fracRow++;

						} else if (denominatorRole.equals(Role.COLUMN)) {
							fracCol++;
						}
					}
				}
			}// end for

			// A forced row total is switched back off only if fraction items were removed for it
			// and no remaining fraction item has a column denominator.
			if (isFractionalTotalExpressionTurnOnTotalingRow && fracCol == 0
					&& removeAnyFractionalExpressionRow) {
				model.setTotalType("TOTAL_NONE", Role.ROW);
				isFractionalTotalExpressionTurnOnTotalingRow = false;
			}

			if (isFractionalTotalExpressionTurnOnTotalingColumn
					&& fracRow == 0 && removeAnyFractionalExpressionColumn) {
				model.setTotalType("TOTAL_NONE", Role.COLUMN);
				isFractionalTotalExpressionTurnOnTotalingColumn = false;
			}
		} catch (MetadataException e) {
			// A metadata failure returns null, and callers then keep iterating their own list.
			return null;

		}
		return resultItems;
	}
	
	protected String buildSELECTClause() throws GenerationException {
		try {
			// Read again from the model, which may now show ALLTOTAL forced by fraction handling.
			String totalType = model.getTotalType(Role.COLUMN);	
			StringBuffer measureInColumnTotaling = new StringBuffer();
			StringBuffer measureInRowTotaling = new StringBuffer();
			// exclude_empty_data is the NON EMPTY option.
			boolean isNonEmpty = model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
			StringBuffer SELECTClause = new StringBuffer();
			List resultItems = model.getResultItems();
			// Remove items with a hidden role.
			resultItems = eliminateHiddenRoles(resultItems);
			// Remove background items. They are not output.
			resultItems = eliminateBackgroundRoles(resultItems);
			// Arrays to track role, for column, row, page and background;
			List rows = new ArrayList();
			List columns = new ArrayList();
			List pages = new ArrayList();
			List background = new ArrayList();
			String columnLabel = null;    // Used for query with labels (SET [&&COL&])
			StringBuffer	columnSelect = new StringBuffer();     // Final generated column query
			String rowLabel = null;      // Used for query with labels (SET [&&ROW&])
			StringBuffer	rowSelect = new StringBuffer();       // Final generated row query
			Iterator iterator = resultItems.iterator();
			// The same fraction filtering as in WITH, so both clauses see the same items.
			List res = eliminateInvalidFractionTotals(resultItems);
			if (res != null){
				iterator = res.iterator();
			}
			// With merged measures only the first measure is placed in a role list
			boolean	applyMeasureInRoleColumnList = true;

			int	ct = 0;
			int	numCt = 0;
			int	numRt = 0;
			boolean isMeasureAtTop = false;
			while (iterator.hasNext()) {
				DataItem resultItem = (DataItem) iterator.next();
				// Measure structure
				StructureOfDataItem _structure = resultItem.getStructure();
	            // With merged measures only the first measure reaches an axis list, because
	            // [MultipleMeasures] stands for all of them. Example: columns Sales and Cost give
	            // only Sales in columns.
	            if ((_structure == StructureOfDataItem.STRUCTURE_MEASURE) && (isMultipleMeasures == true)){
                   if (ct > 0){
                	   applyMeasureInRoleColumnList = false;
                   }
                   ct++;
	            }
	            
				Role role = model.getResultItemRole(resultItem);
				// isMeasureAtTop is set when the first column item or the first row item is a
				// measure; numCt counts only column items.
				if ((role == Role.COLUMN) && (++numCt == 1) && (_structure == StructureOfDataItem.STRUCTURE_MEASURE)){
					isMeasureAtTop = true;
				}
				if ((role == Role.ROW)){
					if ((++numRt == 1) && (_structure == StructureOfDataItem.STRUCTURE_MEASURE)){
						isMeasureAtTop = true;
					}
					if (applyMeasureInRoleColumnList == true){
					   rows.add(resultItem);
					}
				} else if ((role == Role.COLUMN)) {
					if (applyMeasureInRoleColumnList == true){
					   columns.add(resultItem);
					}
				} else if ((role == Role.PAGE)) {
					pages.add(resultItem);
				} else if (!Role.isOutputResultRole(model, role)) {
					background.add(resultItem);
				} else if ((role == null) && (_structure != StructureOfDataItem.STRUCTURE_MEASURE)) {
					// Output items without a role that are not measures go on columns
					columns.add(resultItem);
				}
				
				applyMeasureInRoleColumnList = true;
			}
			int numberOfRows = rows.size();
			// do columns
			StringBuffer	columnBuffer = new StringBuffer();
			iterator = columns.iterator();
			int	openParenthesesCount = 0;
			// One column item without NON EMPTY is wrapped in parentheses, giving
			// "({[&1Product]})" once the closing parenthesis is added.
			if ((columns.size() == 1) && (isNonEmpty == false)){
				columnBuffer.append("(");
				openParenthesesCount++;
			}
			BusinessQueryActionType _sortDirectionColumn = model.getSortDirection(Role.COLUMN);
			int	colCt = 0;;
			int	dimCt = 0;
			int	numberOfColumns = columns.size();
			while (iterator.hasNext()) {
				DataItem resultItem = (DataItem) iterator.next();
				if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE){
					dimCt++;
				}
				colCt++;
				// Measure structure
				boolean applyCrossjoin = true;
				// A CROSSJOIN( opens for each item that has a successor. With totals active it is
				// left out when the next item is the last and a measure, when the first item is a
				// measure, or when a measure is followed by a non-measure. Example: Gender then
				// Region under TOTAL_NONE give "CROSSJOIN({[&1Gender]},{[&1Region]})".
				if (iterator.hasNext()){
					if (totalType.equalsIgnoreCase("TOTAL_NONE") == false){
						// colCt was already incremented, so it indexes the next item.
						DataItem rS = (DataItem)columns.get(colCt);
						// When a Measure is in the last position when a SUBTOTAL
						// is applied, do not include the Crosjoin statement.
						// example:
						// CROSSJOIN([Gender],{[Measures].here})
						if ((rS.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (colCt == (numberOfColumns - 1))){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (colCt == 1)){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) &&
								(rS.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)){
							applyCrossjoin = false;
						}
					}
					if (applyCrossjoin == true){
						// Nest the following items in a CROSSJOIN.
						columnBuffer.append("CROSSJOIN");
						columnBuffer.append("(");
						openParenthesesCount++;
					}
				}
				boolean	putInMeasureMerge = false;
				Role role = model.getResultItemRole(resultItem);
				boolean	isOutputResultRole = Role.isOutputResultRole(model, role);
				// Non-measures go to the column text. A measure goes there directly only under
				// TOTAL_NONE; otherwise it collects in measureInColumnTotaling and no comma
				// follows it.
				if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) && (isOutputResultRole)){
					// Handle non measures
					columnBuffer.append("{");
					columnBuffer.append(resultItemMap.get(resultItem));
					columnBuffer.append("}");
				}
				else if ((totalType.equalsIgnoreCase("TOTAL_NONE")) && (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
						&& (isOutputResultRole)){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						columnBuffer.append("{[MultipleMeasures]} ");
					}
					else {
						columnBuffer.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						columnBuffer.append(itemL);
						columnBuffer.append("} ");
					}
				}
				else if (isFractionalTotalExpressionTurnOnTotalingColumn){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						measureInColumnTotaling.append("{[MultipleMeasures]}");
						putInMeasureMerge = true;
					}
					else {
						measureInColumnTotaling.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						measureInColumnTotaling.append(itemL);
						measureInColumnTotaling.append("} ");
						putInMeasureMerge = true;
					}
				}
				else if (isMultipleMeasures){
					// This keyword indicates the "merged" Measures
					measureInColumnTotaling.append("{[MultipleMeasures]}");
					putInMeasureMerge = true;
				}
				else {
					measureInColumnTotaling.append("{");
					String itemL = resultItemMap.get(resultItem).toString();
					if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
						int quotePosition = itemL.indexOf("'");
						if (quotePosition > -1){	// Embedded quote
							itemL = itemL.replaceAll("'", "''");
						}
					}
					measureInColumnTotaling.append(itemL);
					measureInColumnTotaling.append("}");
					putInMeasureMerge = true;
				}
				if (iterator.hasNext() && (putInMeasureMerge == false)){
					columnBuffer.append(",");
				}
			}
			// Removes a comma left at the very end by an item followed only by measures.
			if (columnBuffer.length() > 2){
				int	endOfBuf = columnBuffer.length() - 1;
				int	lastCom = columnBuffer.lastIndexOf(",");
				if (endOfBuf == lastCom){
					columnBuffer.deleteCharAt(lastCom);
				}
			}
			// With one dimension and totals none or subtotal, the dimension text is crossjoined
			// with the measures. Example under SUBTOTAL: columns [Product, Sales] become
			// "CROSSJOIN({[&1Product]},{[Measures].[&1Sales]})". The total object is dropped, but
			// kept in totalQueryHold when row or fractional totals need it.
			if ((dimCt == 1) && (measureInColumnTotaling.length() > 2) && ((totalType.equalsIgnoreCase("TOTAL_NONE")
					|| (totalType.equalsIgnoreCase("SUBTOTAL"))))){
				if ((isFractionalTotalExpressionTurnOnTotalingRow == true) || (isFractionalTotalExpressionTurnOnTotalingColumn == true) || 
						 (anyTotalInRow.equalsIgnoreCase("ALLTOTAL") == true) || (anyTotalInRow.equalsIgnoreCase("GRANDTOTAL") == true) || 
						 (anyTotalInRow.equalsIgnoreCase("SUBTOTAL") == true)){
					totalQueryHold = totalQuery;
				}
				totalQuery = null;     // Reset instance
				StringBuffer	tempA = new StringBuffer();
				tempA.append("CROSSJOIN(");
				tempA.append(columnBuffer);
				tempA.append(",");
				tempA.append(measureInColumnTotaling);
				tempA.append(")");
				columnBuffer.delete(0, columnBuffer.length());
				columnBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			//
			// If a query has no dimension elements, then the ALLTOTAL, SUBTOTAL
			// does not apply. Placing the measure items in Columns.
			// 
			if ((dimCt == 0) && (measureInColumnTotaling.length() > 2) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("SUBTOTAL")) || (isFractionalTotalExpressionTurnOnTotalingColumn == true)
					|| (totalType.equalsIgnoreCase("GRANDTOTAL"))))){
				// Combine the measures
				StringBuffer	tempA = new StringBuffer();
				tempA.append(measureInColumnTotaling);
				measureInColumnTotaling.delete(0, measureInColumnTotaling.length());  // empty to stop further use
				columnBuffer.delete(0, columnBuffer.length());
				columnBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			//
			if (columnBuffer.length() > 2){
				StringBuffer closeParentheses = new StringBuffer();
				for(int i = 0; i < openParenthesesCount; i++){
					closeParentheses.append(")");
				}
				if (openParenthesesCount > 0){
					columnBuffer.append(closeParentheses.toString());
				}
				String queryWithSteps = applyQuerySteps(Role.COLUMN, columnBuffer, resultItemMap);
				StringBuffer queryCol = new StringBuffer();
				queryCol.append(newline);
				queryCol.append("SET [&&COL&] as" + newline + newtab);
				queryCol.append("'");
				columnLabel = "{[&&COL&]}";
				queryCol.append(queryWithSteps);
				queryCol.append("'");
				columnSelect.append(queryCol.toString());
				if ((totalQuery == null) && (isFractionalTotalExpressionTurnOnTotalingColumn == true) && (totalQueryHold != null)){
					totalQuery =  totalQueryHold ;
				}
				// Total sets are generated only when columns hold a dimension; columnLabel then
				// names the set that includes the totals.
				if ((totalQuery != null) && (onlyMeasuresOnColumn == false)){
					String	totalLabel = "[&&GRANDTOTCOLUMN&]";
					String totalSetStatements = null;       // MDX Sub Total
					totalSetStatements = totalQuery.generateTotalingMDX(totalType, calculatedColumnIs,  // MDX Sub Total
							onlyMeasuresOnColumn, columnLabel, totalLabel, columnTotalSelectList,
							grandTotalDimensionColumnList, columns, grandNameDimensionColumnList, false, columnTotalList,
							columnTotalLabelList, columnTotalCurrentMemberList, columnTotalNameList,
							columnMDXGrandALLMembersList, columnGrandALLMemberNameList, Role.COLUMN, measuresTotalingList,
							measureInColumnTotaling, isMeasureAtTop, isFractionalTotalExpressionTurnOnTotalingColumn,
							resultItemMap, columnCurrentMemberList, roleInMeasure, numberOfMeasuresCount, 
							isFractionalTotalExpressionTurnOnTotalingColumnSub, model);
					columnLabel = totalQuery.getTotalSETLabel();
					if (totalSetStatements.length() > 0){
						columnSelect.append(totalSetStatements);
					}
				}
			}
			//
			// Sort column side if needed. With isMultiSortWithQueryFilter the sorted
			// set is wrapped once more in a final sort set.
			//
			if ((_sortDirectionColumn != BusinessQueryActionType.SORT_NONE) && (columnSelect.length() > 0)){
				boolean	testForRemainingDataSort = false;
				String _tempMDX = BusinessQueryDataBaseSort.generateMDX(columnLabel, model, Role.COLUMN, 
						resultItemMap, columns, isMultipleMeasures, isMultiSortWithQueryFilter, testForRemainingDataSort);
				sortedCol.append(newline);
				sortedCol.append("SET [&&SORTEDCOL&] as" + newline + newtab);
				sortedCol.append("'");
				sortedCol.append(_tempMDX);
				sortedCol.append("'");	
				columnLabel = "{[&&SORTEDCOL&]}";
				if (totalQuery != null){
					String mergedSort = totalQuery.getAppliedTotalSort();
					if (mergedSort.length() > 0){
						sortedCol.append(mergedSort);
						columnLabel = "{[&&SORTEDMERGETOTALMEASURECOLUMN&&]}";
					}
				}
				if (isMultiSortWithQueryFilter == true){
					String finalColSort =  buildFinalSort(columnLabel);
					if (finalColSort.length() > 0){
						sortedCol.append(newline);
						sortedCol.append("SET ");
						columnLabel = "[&&FINSORTEDCOL&]";
						sortedCol.append(columnLabel);
						sortedCol.append(" as" + newline + newtab);
						columnLabel = "{" + columnLabel + "}";
						sortedCol.append(finalColSort);
					}
				}
			}

			SELECTClause.append(columnSelect);
			// End of columns
			StringBuffer	rowBuffer = new StringBuffer();
			iterator = rows.iterator();
			openParenthesesCount = 0;
			// Row handling repeats the column logic with the row total type.
			totalType = model.getTotalType(Role.ROW);		
			boolean	nonEmptyTotal = false;
			BusinessQueryActionType _sortDirectionRow = model.getSortDirection(Role.ROW);
			int	dimRC = 0;
			int	rowCt = 0;
			while (iterator.hasNext()){
				DataItem resultItem = (DataItem) iterator.next();
				if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE){
					dimRC++;
				}
				rowCt++;
				// Measure structure
				boolean applyCrossjoin = true;
				if (iterator.hasNext()){
					if (totalType.equalsIgnoreCase("TOTAL_NONE") == false){
						// rowCt was already incremented, so it indexes the next row item.
						DataItem rS = (DataItem)rows.get(rowCt);
						// When a Measure is in the last position when a SUBTOTAL
						// is applied, do not include the Crosjoin statement.
						// example:
						// CROSSJOIN([Gender],{[Measures].here})
						if ((rS.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (rowCt == (numberOfRows - 1))){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (rowCt == 1)){
							applyCrossjoin = false;
						}
						else if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) &&
								(rS.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)){
							applyCrossjoin = false;
						}
					}
					if (applyCrossjoin == true){
						// Nest the following items in a CROSSJOIN.
						rowBuffer.append("CROSSJOIN");
						rowBuffer.append("(");
						openParenthesesCount++;
					}
				}
				boolean	putInMeasureMerge = false;
				Role role = model.getResultItemRole(resultItem);
				boolean	isOutputResultRole = Role.isOutputResultRole(model, role);
				if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) && (isOutputResultRole)){
					// Handle non measures
					rowBuffer.append("{");
					rowBuffer.append(resultItemMap.get(resultItem));
					rowBuffer.append("} ");
				}
				else if ((totalType.equalsIgnoreCase("TOTAL_NONE")) && (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
						&& (isOutputResultRole)){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						rowBuffer.append("{[MultipleMeasures]} ");
					}
					else {
						rowBuffer.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						rowBuffer.append(itemL);
						rowBuffer.append("} ");
					} 
				}
				else if (isFractionalTotalExpressionTurnOnTotalingRow){
					// Dimension/element = {meausre1, meaure2, measure3...etc}
					if (isMultipleMeasures){
						// This keyword indicates the "merged" Measures
						measureInRowTotaling.append("{[MultipleMeasures]} ");
						putInMeasureMerge = true;
					}
					else {
						measureInRowTotaling.append("{");
						String itemL = resultItemMap.get(resultItem).toString();
						if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1){	// Embedded quote
								itemL = itemL.replaceAll("'", "''");
							}
						}
						measureInRowTotaling.append(itemL);
						measureInRowTotaling.append("}");
						putInMeasureMerge = true;
					}
				}
				else if (isMultipleMeasures){
					// This keyword indicates the "merged" Measures
					measureInRowTotaling.append("{[MultipleMeasures]}");
					putInMeasureMerge = true;
					putInMeasureMerge = true;
				}
				else	{
					measureInRowTotaling.append("{");
					String itemL = resultItemMap.get(resultItem).toString();
					if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
						int quotePosition = itemL.indexOf("'");
						if (quotePosition > -1){	// Embedded quote
							itemL = itemL.replaceAll("'", "''");
						}
					}
					measureInRowTotaling.append(itemL);
					measureInRowTotaling.append("}");
					putInMeasureMerge = true;
				}
				if (iterator.hasNext() && (putInMeasureMerge == false)){
					rowBuffer.append(",");
				}
			}
			/*
			 * Remove last comma
			 */
			if (rowBuffer.length() > 2){
				int	endOfBufR = rowBuffer.length() - 1;
				int	lastComR = rowBuffer.lastIndexOf(",");
				if (endOfBufR == lastComR){
					rowBuffer.deleteCharAt(lastComR);
				}
			}
			//
			// Without dimension items on columns, the row measures alone
			// form the row set.
			if ((dimCt == 0) && (measureInRowTotaling.length() > 2) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("SUBTOTAL")) || (totalType.equalsIgnoreCase("GRANDTOTAL"))
					|| (isMultipleMeasures == true)))){
				// Combine the measures
				StringBuffer	tempA = new StringBuffer();
				tempA.append(measureInRowTotaling);
				measureInRowTotaling.delete(0, measureInRowTotaling.length());  // empty to stop further use
				rowBuffer.delete(0, rowBuffer.length());
				rowBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}

			// One dimension item with measures in rows and the total type
			// TOTAL_NONE or SUBTOTAL
			if ((dimRC == 1) && (measureInRowTotaling.length() > 2) && ((totalType.equalsIgnoreCase("TOTAL_NONE")
					|| (totalType.equalsIgnoreCase("SUBTOTAL"))))){
				totalQuery = null;
				StringBuffer	tempA = new StringBuffer();
				tempA.append("CROSSJOIN(");
				tempA.append(rowBuffer);
				tempA.append(",");
				tempA.append(measureInRowTotaling);
				tempA.append(")");
				rowBuffer.delete(0, rowBuffer.length());
				rowBuffer.append(tempA.toString());
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			else if ((measureInRowTotaling.length() > 2) && 
					(onlyMeasuresOnRow == true) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("GRANDTOTAL")) || 
					(totalType.equalsIgnoreCase("SUBTOTAL"))))){
			// Only measures in rows with a total
				totalQuery = null;
				StringBuffer	tempA = new StringBuffer();
				tempA.append(measureInRowTotaling);
				rowBuffer.delete(0, rowBuffer.length());
				rowBuffer.append(tempA.toString());
				rowLabel = rowBuffer.toString();
				openParenthesesCount = 0;        // Extra close paretneses not required
			}
			if (rowBuffer.length() > 2){
				StringBuffer closeParentheses = new StringBuffer();
				for(int i = 0; i < openParenthesesCount; i++){
					closeParentheses.append(")");
				}
				// The loop adds one ")" per CROSSJOIN still open, so zero adds nothing.
				rowBuffer.append(closeParentheses.toString());
				String queryWithStepsR = applyQuerySteps(Role.ROW, rowBuffer, resultItemMap);
				StringBuffer queryRow = new StringBuffer();
				queryRow.append(newline);
				queryRow.append("SET [&&ROW&] as" + newline + newtab);
				queryRow.append("'");
				rowLabel = "{[&&ROW&]}";
				queryRow.append(queryWithStepsR);
				queryRow.append("'");
				rowSelect.append(queryRow.toString());
				// A total held from the column side is restored here for row totaling.
				if ((totalQuery == null) && (totalQueryHold != null)){
					totalQuery =  totalQueryHold ;
				}
				String	totalLabel = null;
				if (totalQuery != null){
					totalLabel = "[&&GRANDTOTROW&]";
					String totalSetStatements = null;       // MDX Sub Total
					totalSetStatements = totalQuery.generateTotalingMDX(totalType, calculatedRowIs,  // MDX Sub Total
							onlyMeasuresOnRow, rowLabel, totalLabel, rowTotalSelectList,
							grandTotalDimensionRowList, rows, grandNameDimensionRowList, nonEmptyTotal, rowTotalList,
							rowTotalLabelList, rowTotalCurrentMemberList, rowTotalNameList, rowMDXGrandALLMembersList,
							rowGrandALLMemberNameList, Role.ROW, measuresTotalingList, measureInRowTotaling,
							isMeasureAtTop, isFractionalTotalExpressionTurnOnTotalingRow, resultItemMap,
						    rowCurrentMemberList, roleInMeasure, numberOfMeasuresCount, isFractionalTotalExpressionTurnOnTotalingRowSub, model);
					rowLabel = totalQuery.getTotalSETLabel();
					if (totalSetStatements.length() > 0){
						rowSelect.append(totalSetStatements);
					}
				}
			}
			//
			// Sort direction - Rows
			//
			if ((_sortDirectionRow != BusinessQueryActionType.SORT_NONE) && rowLabel != null){
				sortedRow.append(newline);
				sortedRow.append("SET [&&SORTEDROW&] as" + newline + newtab);
				sortedRow.append("'");
		        boolean	testForRemainingDataSort = false;
				String _tempMDX = BusinessQueryDataBaseSort.generateMDX(rowLabel, model, Role.ROW, resultItemMap, rows,
						isMultipleMeasures, isMultiSortWithQueryFilter, testForRemainingDataSort);
				boolean	closeParen = false;
				sortedRow.append(_tempMDX);
				if (closeParen){
					sortedRow.append(")");
				}
				sortedRow.append("'");
				rowLabel = "{[&&SORTEDROW&]}";
				if (totalQuery != null){
					String mergedSort = totalQuery.getAppliedTotalSort();
					if (mergedSort.length() > 0){
						sortedRow.append(mergedSort);
						rowLabel = "{[&&SORTEDMERGETOTALMEASUREROW&&]}";
					}
				}
				if (isMultiSortWithQueryFilter == true){
					String finalRowSort =  buildFinalSort(rowLabel);
					if (finalRowSort.length() > 0){
						sortedRow.append(newline);
						sortedRow.append("SET ");
						rowLabel = "[&&FINSORTEDROW&]";
						sortedRow.append(rowLabel);
						sortedRow.append(" as" + newline + newtab);
						rowLabel = "{" + rowLabel + "}";
						sortedRow.append(finalRowSort);
					}
				}
			}

			// Order in the text: column sets, row sets, column sort sets, row sort sets, then the
			// SELECT itself.
			SELECTClause.append(rowSelect);
			//
			// Build SELECT statement
			//
			if (sortedCol.length() > 0){
				SELECTClause.append(sortedCol);
			}
			// Check for sorted row
			if (sortedRow.length() > 0){
				SELECTClause.append(sortedRow);
			}
			SELECTClause.append(newline);
			SELECTClause.append("SELECT ");
			// NON EMPTY is applied to each axis separately.
			if (isNonEmpty){
				// The MDX NON EMPTY keyword, removes empty buckets.
				SELECTClause.append(" NON EMPTY ");
			}
			SELECTClause.append(columnLabel);
			if (columnProperty.size() > 0){
				String columnPropertyString = buildPropeties(Role.COLUMN, columnProperty, columnRelativeProperty);
				SELECTClause.append(columnPropertyString);
			}
			SELECTClause.append(" ON COLUMNS ");
			//
			if ((measureInRowTotaling.length() > 2) && 
					(onlyMeasuresOnRow == true) && ((totalType.equalsIgnoreCase("ALLTOTAL")
					|| (totalType.equalsIgnoreCase("GRANDTOTAL")) || 
					(totalType.equalsIgnoreCase("SUBTOTAL"))))){
				rowSelect.append(rowBuffer);
			}
			//
			if (rowSelect.length() > 0){
				SELECTClause.append(", ");
				if (isNonEmpty){
					// The MDX NON EMPTY keyword, removes empty buckets.
					SELECTClause.append(" NON EMPTY ");
				}	
				SELECTClause.append(rowLabel);
				if (rowProperty.size() > 0){
					String rowPropertyString = buildPropeties(Role.ROW, rowProperty, rowRelativeProperty);
					if (rowPropertyString.length() > 0){
						SELECTClause.append(rowPropertyString);
					}
				}	
				SELECTClause.append(" ON ROWS ");
			}
			//
			// Reset the total types on the model.
			if (isFractionalTotalExpressionTurnOnTotalingRow){
				model.setTotalType("TOTAL_NONE", Role.ROW);
			}
			if (isFractionalTotalExpressionTurnOnTotalingColumn){
				model.setTotalType("TOTAL_NONE", Role.COLUMN);		
			}
			if (isFractionalTotalExpressionTurnOnTotalingRowSub){
			model.setTotalType("SUBTOTAL", Role.ROW);		
			}	
			if (isFractionalTotalExpressionTurnOnTotalingColumnSub){
			model.setTotalType("SUBTOTAL", Role.COLUMN);		
			}
			// End Reset
			StringBuffer pageBuffer = new StringBuffer();
			iterator = pages.iterator();
			openParenthesesCount = 0;
			// A single page item gets ", (" before it. Each item is followed by "}, ", and the
			// last ", " becomes the closing parentheses, so [Year] gives ", ({[&1Year]}) ON PAGES
			// ".
			if (pages.size() == 1){
				pageBuffer.append(", (");
				openParenthesesCount++;
			}
			while (iterator.hasNext()) {
				DataItem resultItem = (DataItem) iterator.next();
				if (iterator.hasNext()){
					pageBuffer.append("CROSSJOIN");
					pageBuffer.append("(");
					openParenthesesCount++;
				}
				pageBuffer.append("{");
				String itemL = resultItemMap.get(resultItem).toString();
				if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)){
					int quotePosition = itemL.indexOf("'");
					if (quotePosition > -1){	// Embedded quote
						itemL = itemL.replaceAll("'", "''");
					}
				}
				pageBuffer.append(itemL);
				pageBuffer.append("}, ");
			}
			if (pageBuffer.length() > 2){
				StringBuffer closeParentheses = new StringBuffer();
				for(int i = 0; i < openParenthesesCount; i++){
					closeParentheses.append(")");
				}
				pageBuffer.replace(pageBuffer.length() - 2, pageBuffer.length(), closeParentheses.toString());
				pageBuffer.append(" ON PAGES ");
			}
			SELECTClause.append(pageBuffer);

			return SELECTClause.toString();
		}
		catch(Exception ex){
			// Any failure is rethrown as GenerationException without a message of its own.
			throw new GenerationException(ex, null);
		}
	}

	/***************************************************************************
	 * Build the final sort
	 **************************************************************************/
	private String buildFinalSort(String labelTemp) {
		com.ralnoro.iquery.metadata.expr.ExpressionInterface expression;
		com.ralnoro.iquery.metadata.business.DataItem resultItem;

		// The first result item with a sort direction whose expression is an OMAHierarchy in a
		// dimension of non-zero type yields the ORDER; later items are ignored.
		Iterator iter = model.getResultItems().iterator();
		StringBuffer finalSortBuffer = new StringBuffer();
		try {
			while (iter.hasNext()) {
				resultItem = (com.ralnoro.iquery.metadata.business.DataItem) iter
						.next();
				String sortDirection = resultItem.getSortDirection().toString();
				if (!sortDirection.equals("SORT_NONE")) {
					expression = resultItem.getExpression();
					if (expression instanceof OMAHierarchy) {
						OMAHierarchy omaH = (OMAHierarchy) expression;
						String sortName = null;
						Dimension omaD = omaH.getOwningDimension();
						int dimType = omaD.getDimensionType();
						// Dimensions of type 0 get no sort name
						if (dimType != 0) {
							if (expression instanceof Dimension) {
								Dimension dim = (Dimension) expression;
								sortName = "[" + dim.getDimensionName() + "]";
							} else if (expression instanceof Hierarchy) {
								Hierarchy hie = (Hierarchy) expression;
								sortName = "[" + hie.getHierarchyName() + "]";
							} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
								com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) expression;
								sortName = "[" + level.getDimensionName() + "]";
							} else if (expression instanceof Member) {
								Member mem = (Member) expression;
								sortName = "[" + mem.getMemberName() + "]";
							} else if (expression instanceof ResourceAwareStringExpression) {
								// This is the embedded expression
								sortName = BusinessQueryOLAPUtil
										.getHierarchyName(model, resultItem);
							}
						}
						if (sortName != null) {
							finalSortBuffer.append("'");
							finalSortBuffer.append("ORDER(");
							finalSortBuffer.append(labelTemp);
							finalSortBuffer.append(",");
							finalSortBuffer.append(sortName);
							finalSortBuffer.append(".CURRENTMEMBER.CAPTION");
							// Hierarchical directions map to ASC or DESC, and plain directions to
							// BASC or BDESC. The result is single-quoted, such as
							// "'ORDER({[&&SORTEDCOL&]},[Product].CURRENTMEMBER.CAPTION, BASC)'".
							if (sortDirection
									.equals("SORT_HIERARCHICAL_ASCENDING")) {
								finalSortBuffer.append(", ASC)");
							} else if (sortDirection
									.equals("SORT_HIERARCHICAL_DESCENDING")) {
								finalSortBuffer.append(", DESC)");
							} else if (sortDirection.equals("SORT_ASCENDING")) {
								finalSortBuffer.append(", BASC)");
							} else if (sortDirection.equals("SORT_DESCENDING")) {
								finalSortBuffer.append(", BDESC)");
							}
							finalSortBuffer.append("'");
							break;
						}
					}
				}
			}
		} catch (com.ralnoro.iquery.metadata.MetadataException e) {
			// A metadata failure is logged and the text built so far, possibly empty, is returned;
			// callers skip an empty result.
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger
						.error(IQDataServicesResourceBundle
								.getStringResource("DataItemSortBadHierarchyName.txt"),
								e);
			}
		}
		return finalSortBuffer.toString();

	}

	/***************************************************************************
	 * Build the propeties clause for each role
	 **************************************************************************/
	protected String buildPropeties(
			com.ralnoro.iquery.metadata.business.Role role, List propertyList,
			List propertyAddress) {
		// Pairs each qualifying name with the property list at the same index. A name with
		// properties ["Color","Size"] gives " [Product].[Color], [Product].[Size]" after the
		// keyword, and empty property names are skipped.
		Iterator dimAddressIterator = propertyAddress.iterator();
		int index = 0;
		int propertyCount = 0;
    	
		StringBuffer buildPropMDX = new StringBuffer();

    	buildPropMDX.append(" DIMENSION PROPERTIES ");
		while (dimAddressIterator.hasNext()) {
			String dimAddress = dimAddressIterator.next().toString();
			List propList = (List) propertyList.get(index);
			Iterator propIterator = propList.iterator();
			while (propIterator.hasNext()) {
				String valueInList = propIterator.next().toString();
				if (valueInList.length() > 0) {
					buildPropMDX.append(" [");
					buildPropMDX.append(dimAddress);
					buildPropMDX.append("].[");
					buildPropMDX.append(valueInList);
					buildPropMDX.append("]");
					if (propIterator.hasNext())
						buildPropMDX.append(",");
					propertyCount += 1;
				}
			}
			index += 1;
			if (dimAddressIterator.hasNext())
				buildPropMDX.append(",");
		}
		// Returns an empty string when no property was written, so no bare DIMENSION PROPERTIES
		// keyword reaches the query.
		if (propertyCount == 0)
			return "";
		else
			return buildPropMDX.toString();
	}

	protected String buildFROMClause()
			throws com.ralnoro.iquery.generation2.GenerationException {

		String cubeName;

		try {
			// Uses the cube of the first item that survives hidden filtering. An empty list fails
			// at get(0) and surfaces as GenerationException.
			List resultItems = model.getResultItems();

			// Eliminate the unused result items
			resultItems = eliminateHiddenRoles(resultItems);

			// Since we are dealing with a cube here so there will be only which
			// cube to select
			com.ralnoro.iquery.metadata.business.DataItem firstResultItem = (com.ralnoro.iquery.metadata.business.DataItem) resultItems
					.get(0);
			cubeName = BusinessQueryOLAPUtil.getCubeName(model,
					firstResultItem);

			StringBuffer FROMClause = new StringBuffer();
			FROMClause.append(newline);
			FROMClause.append("FROM "
					+ "[" + cubeName + "]");
			return FROMClause.toString();

		} catch (Exception ex) {
			throw new com.ralnoro.iquery.generation2.GenerationException(ex, null);
		}
	}

	/***************************************************************************
	 * If there are steps apply those steps to the buffer containing the MDX
	 **************************************************************************/
	private String applyQuerySteps(com.ralnoro.iquery.metadata.business.Role role,
			StringBuffer buffer, java.util.Map resultMap)
			throws com.ralnoro.iquery.generation2.GenerationException {
		// Query steps of the role rewrite the buffer in place, so the caller's buffer also holds
		// the stepped text afterwards.
		if (applyBQSteps) {
			List<com.ralnoro.iquery.metadata.business.step.StepInterface> steps = model
					.getSteps(role);
			if (!steps.isEmpty()) {
				StepManager stepManager = new StepManager(model, role);
				String MDXColumn = buffer.toString();
				String StepQueryExpression = null;
				try {
					StepQueryExpression = stepManager.generateMDX(model,
							MDXColumn);
				} catch (com.ralnoro.iquery.generation2.GenerationException e) {
					throw new com.ralnoro.iquery.generation2.GenerationException(e,
							null);
				}
				buffer.delete(0, buffer.length());
				buffer.append(StepQueryExpression);
				// Records whether the step manager needs a final sort, read by the sort code of
				// the same axis right after.
				isMultiSortWithQueryFilter = stepManager
						.isMultiSortWithQueryFilter();
			}
		}
		return buffer.toString();
	}

	/**
	 * Doubles single quotes because member text is wrapped in single quotes; "Men's" becomes
	 * "Men''s".
	 */
	private String replaceQuoteWithDoubleQuote(String checkLabel) {
		int quotePosition;

		quotePosition = checkLabel.indexOf("'");
		if (quotePosition > -1) {
			return checkLabel.replaceAll("'", "''");
		} else {
			return checkLabel;
		}
	}

	protected String buildWHEREClause()
			throws com.ralnoro.iquery.generation2.GenerationException {
		try {
			// Opens the slicer tuple with " WHERE (" on the first entry; each entry ends with ", "
			// and the last is replaced by ")".
			StringBuffer WHEREClause = new StringBuffer();
			boolean needWHEREKeyword = true;
			List resultItems = model.getResultItems();

			// Eliminate the unused result items
			resultItems = eliminateHiddenRoles(resultItems);

			resultItems = eliminateBackgroundRoles(resultItems);
			com.ralnoro.iquery.metadata.business.DataItem singleUnassignedMeasure = null;
			Iterator iterator = resultItems.iterator();

			int measureCount = 0;

			while (iterator.hasNext()) {
				com.ralnoro.iquery.metadata.business.DataItem resultItem = (com.ralnoro.iquery.metadata.business.DataItem) iterator
						.next();
				com.ralnoro.iquery.metadata.business.Role role = model
						.getResultItemRole(resultItem);
				com.ralnoro.iquery.metadata.business.StructureOfDataItem structure = resultItem
						.getStructure();
				boolean isBackground = false;

				// Slicer items are background items, plus hidden items that are resource-aware
				// non-measures, have steps, or were recorded as slicer hierarchies.
				if (role == null) {
					isBackground = false;
				} else if (role
						.equals(com.ralnoro.iquery.metadata.business.Role.BACKGROUND)) {
					isBackground = true;
				} else if ((role
						.equals(com.ralnoro.iquery.metadata.business.Role.HIDDEN))
						&& (!structure
								.equals(com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE))
						&& (resultItem.getExpression() instanceof ResourceAwareStringExpression)) {
					isBackground = true;
				} else if ((role
						.equals(com.ralnoro.iquery.metadata.business.Role.HIDDEN))
						&& (resultItem.getSteps().size() > 0)) {
					isBackground = true;
				} else if ((role
						.equals(com.ralnoro.iquery.metadata.business.Role.HIDDEN))
						&& (specialHierachyForSlicer.containsKey(resultItem
								.getLabel()))) {
					isBackground = true;
				}

				if (isBackground) {
					if (needWHEREKeyword) {
						WHEREClause.append(" WHERE (");
						needWHEREKeyword = false;
					}
					// A single-member step entry replaces the item's own member name.
					if (slicerStepWhereOn && sliceStepWhereList.contains(resultItem)) {
						WHEREClause.append(sliceStepWhereMap.get(resultItem));
						WHEREClause.append(", ");
					} else {
						String itemL = (resultItemMap.get(resultItem)).toString();
						if (resultItem.getStructure() == com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE){
							int quotePosition = itemL.indexOf("'");
							if (quotePosition > -1) {
								itemL = itemL.replaceAll("'","''");
							}					
						}
						WHEREClause.append(itemL);
						WHEREClause.append(", ");
					}
				} else if (structure == com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE) {
					// The unassigned measure is kept only while it is the first measure and no
					// other non-slicer measure follows. Example: [Sales without role] keeps Sales,
					// while [Sales without role, Cost on columns] keeps nothing.
					measureCount++;
					if (role == null && measureCount == 1) {
						singleUnassignedMeasure = resultItem;
					} else {
						singleUnassignedMeasure = null;
					}
				}
			}
			// With no visible measure, the first hidden measure becomes the slicer measure.
			if (firstMeasureHidden != null && numberOfMeasuresCount == 0
					&& singleUnassignedMeasure == null) {
				singleUnassignedMeasure = firstMeasureHidden;
			}
			if (singleUnassignedMeasure != null) {
				if (needWHEREKeyword) {
					WHEREClause.append(" WHERE (");
					needWHEREKeyword = false;
				}
				WHEREClause.append(resultItemMap.get(singleUnassignedMeasure));
				WHEREClause.append(", ");
			}
			// Process the report filter
			List filters = model.getEffectiveFilters();

			Iterator filIt = filters.iterator();
			com.ralnoro.iquery.metadata.business.FilterItem filter = null;

			int sliceWhereCount = sliceWhereList.size();
			// Filters and slicer entries present: the slicer entries form the WHERE clause
			if ((filters.size() > 0)
					&& (slicerWhereOnWithOtherFilter || slicerWhereOn)
					&& sliceWhereCount > 0) {
				WHEREClause.append(" WHERE (");
				for (int i = 0; i < sliceWhereCount; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
			} else if ((filters.size() > 0) && slicerWhereOnProperty
					&& sliceWhereCount > 0 && WHEREClause.length() > 0) {
				for (int i = 0; i < sliceWhereCount; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					boolean startsWithBrace = slicerWhereStr.startsWith("{");
					if (startsWithBrace) {
						slicerWhereStr = slicerWhereStr.substring(1);
					}
					boolean endsWithBrace = slicerWhereStr.endsWith("}");
					if (endsWithBrace) {
						slicerWhereStr = slicerWhereStr.substring(0,
								slicerWhereStr.length() - 1);
					}
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
				moreThanOneBackground = false;
			} else {
				boolean isAlreadyAppliedToSlicer = false;
				while (filIt.hasNext()) {
					filter = (com.ralnoro.iquery.metadata.business.FilterItem) filIt
							.next();
					com.ralnoro.iquery.metadata.business.DataItem filterDataItem = getOrphanedFilterDataItem(
							resultItems, filter);
					if (filterDataItem != null) {
						if (needWHEREKeyword) {
							WHEREClause.append(" WHERE (");
							needWHEREKeyword = false;
						}
						Object element = filterDataItemMap.get(filterDataItem);
						if (element != null
								&& !appliedOnSlicerWhereList
										.contains(filterDataItem)) {
							WHEREClause.append(element.toString());
							WHEREClause.append(", ");
						} else if (sliceWhereCount > 0
								&& !isAlreadyAppliedToSlicer) {
							for (int i = 0; i < sliceWhereCount; i++) {
								String slicerWhereStr = (String) sliceWhereList
										.get(i);
								WHEREClause.append(slicerWhereStr);
								WHEREClause.append(", ");
								isAlreadyAppliedToSlicer = true;
							}
						}
					}
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
			}
			return WHEREClause.toString();
		} catch (Exception ex) {
			throw new com.ralnoro.iquery.generation2.GenerationException(ex, null);
		}
	}

	/***************************************************************************
	 * YOU MAY HAVE FILTERS THAT ARE NOT ATTATCHED TO A REPORT ROLE
	 **************************************************************************/
	protected String addFiltersWithoutResultItems(List resultItems)
			throws Exception {

		StringBuffer mdxFilter = new StringBuffer();

		// Process the report filter
		List filters = model.getEffectiveFilters();

		Iterator iterator = filters.iterator();
		com.ralnoro.iquery.metadata.business.FilterItem filter = null;
		StringBuffer measureAsClause;

		while (iterator.hasNext()) {
			filter = (com.ralnoro.iquery.metadata.business.FilterItem) iterator
					.next();
			com.ralnoro.iquery.metadata.expr.ExpressionInterface filterExpression = filter
					.getExpression();

			com.ralnoro.iquery.metadata.business.DataItem filterDataItem = getOrphanedFilterDataItem(
					resultItems, filter);

			// Only member filters may go to the slicer: a negated filter, one with an inaccessible
			// hierarchy or one with a single member is not aggregated.
			if ((filterDataItem != null)
					&& (filterExpression instanceof MemberFilterExpression)) {
				MemberFilterExpression filterM = (MemberFilterExpression) filterExpression;
				List listD = filterM.getMemberNames();
				boolean aggregate = true;
				if (filterM.isNegated())
					aggregate = false;
				boolean continueIt = checkHierSecurity(filterDataItem);
				if (!continueIt)
					aggregate = false;
				if (listD.size() == 1)
					aggregate = false;
				if (!aggregate) {
					String asCl = buildAsClauseForOrphanedFilter(filter,
							filterDataItem);
					// Braces are stripped only when several filters exist; a single filter keeps
					// its braced set.
					if (filters.size() > 1) {
						boolean startsWithBrace = asCl.startsWith("{");
						if (startsWithBrace) {
							String trimmedStart = asCl.substring(1);
							asCl = trimmedStart;
						}
						boolean endsWithBrace = asCl.endsWith("}");
						if (endsWithBrace) {
							String trimmedEnd = asCl.substring(0,
									asCl.length() - 1);
							asCl = trimmedEnd;
						}
					}
					sliceWhereList.add(asCl);
					appliedOnSlicerWhereList.add(filterDataItem);
					slicerWhereOn = true;
					// Clearing the item keeps the SET and MEMBER definitions below from being
					// written for a slicer filter.
					filterDataItem = null;
				}
			}
			// Other orphaned filters become "SET [&1Region] AS '<filter text>'" plus "MEMBER
			// <hierarchy>.[&1Region] AS 'AGGREGATE([&1Region])'", and the member name is recorded
			// for the WHERE clause.
			if (filterDataItem != null) {
				StringBuffer label1 = new StringBuffer();
				mdxFilter.append(newline);
				mdxFilter.append("SET ");
				label1.append("[&1");
				label1.append(filterDataItem.getLabel());
				label1.append("]");
				mdxFilter.append(label1);
				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);
				mdxFilter.append("'");

				String asClause = buildAsClauseForOrphanedFilter(filter,
						filterDataItem);
				mdxFilter.append(asClause);
				mdxFilter.append("' ");
				mdxFilter.append(newline);

				// Declare member for the measure
				mdxFilter.append("MEMBER ");
				StringBuffer label2 = new StringBuffer();
				String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(
						model, filterDataItem);
				label2.append(hierarchyName);
				label2.append(".[&1");
				label2.append(filterDataItem.getLabel());
				label2.append("]");
				mdxFilter.append(label2);
				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);
				mdxFilter.append("'");
				measureAsClause = new StringBuffer();
				measureAsClause.append("AGGREGATE(");
				measureAsClause.append(label1);
				measureAsClause.append(")'");
				mdxFilter.append(measureAsClause);
				filterDataItemMap.put(filterDataItem, label2.toString());
			}
		}

		return mdxFilter.toString();
	}

	/***************************************************************************
	 * YOU MAY HAVE FILTERS THAT ARE NOT ATTATCHED TO A REPORT ROLE. THESE
	 * FILTERS MAY BE PART TERMS... THAT IS FINE. WE NEED TO CREATE THE CALCULATED
	 * MEMBERS FOR THESE MEASURE PARTS.
	 **************************************************************************/
	protected String addPartsFiltersWithoutResultItems(List resultItems)
			throws Exception {

		StringBuffer mdxFilter = new StringBuffer();

		// Process the report filter
		List filters = model.getEffectiveFilters();

		Iterator iterator = filters.iterator();
		com.ralnoro.iquery.metadata.business.FilterItem filter = null;

		while (iterator.hasNext()) {
			filter = (com.ralnoro.iquery.metadata.business.FilterItem) iterator
					.next();
			// Every orphaned data item of each filter is checked here, not just the first; a null
			// result means none.
			List filterDataItems = getOrphanedFilterDataItems(resultItems,
					filter);
			if (filterDataItems == null) {
				filterDataItems = new ArrayList();
			} 
			Iterator iterator2 = filterDataItems.iterator();
			
			while (iterator2.hasNext()) {				
				
				com.ralnoro.iquery.metadata.business.DataItem filterDataItem = (com.ralnoro.iquery.metadata.business.DataItem)iterator2.next();
		
			
				// Create a member only for measures that are not hidden items
				if ((filterDataItem != null)
						&& (filterDataItem.getStructure() == com.ralnoro.iquery.metadata.business.StructureOfDataItem.STRUCTURE_MEASURE)) {
					// Only non-hidden measures get a member, since hidden ones are defined by
					// applyHiddenInWith.
					if (!isHiddenItem(filterDataItem)) {
						buildMDXForOrphans(filterDataItem, mdxFilter);
					}
				}
			}
		}
		return mdxFilter.toString();
	}

	private void buildMDXForOrphans(DataItem item, StringBuffer mdxFilter) {
		StringBuffer label;
		String hierarchyName;

		label = new StringBuffer();
		hierarchyName = null;

		// A hierarchy name failure is logged and returns before anything is written.
		try {
			hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, item);
		} catch (MetadataException me) {
			if (_logger.isEnabledFor(WARN_LEVEL)) {
				_logger.warn(me.getLocalizedMessage(), me);
			}
			return;
		}
		// The start position lets a failed or skipped item remove its partial "MEMBER ... AS '"
		// text again.
		int memberStart = mdxFilter.length();
		mdxFilter.append(newline);
		mdxFilter.append("MEMBER ");
		label.append(hierarchyName);
		label.append(".[&1");
		String _checkLabel = replaceQuoteWithDoubleQuote(item.getLabel());
		label.append(_checkLabel);

		label.append("]");
		mdxFilter.append(label);
		mdxFilter.append(" AS");
		mdxFilter.append(newline + newtab);
		mdxFilter.append("'");
		String asClause = "";
		ExpressionInterface ex = item.getExpression();

		if (ex instanceof TimeExpressionMeasure) {
			// A time expression measure removes only the text written for this item, so no
			// member is added for it.
			mdxFilter.setLength(memberStart);
			return;
		}
		// A null expression also rolls the text back, so no half-written member remains.
		asClause = buildCoreExpressionWithMetaI(item, metaI, totalPercentTemp);
		if (asClause == null) {
			mdxFilter.setLength(memberStart);
			return;
		}
		mdxFilter.append(asClause);
		mdxFilter.append(" '");
	}
	
	private void processOrphanedExpression(Iterator iterator, List dataItemsFound) {
		int index = 0; 
    	while (iterator.hasNext()) {
        	Object obj = iterator.next();
       		// A reference is unwrapped one level; a plain expression contributes the data items
       		// among its resources.
       		if (obj instanceof DataItemReference) {        			        			
        		DataItem dataItem = ((DataItemReference) obj).getBaseDataItem();
        		dataItemsFound.add(dataItem);
        	} else if (obj instanceof DataItem) {
        		DataItem dataItem = (DataItem) obj; 
        		dataItemsFound.add(dataItem);
        	} else if (obj instanceof ExpressionInterface) {
        		ExpressionInterface e = (ExpressionInterface) obj;
        		List daInExpression = e.getResources(DataItem.class, 0);
        		for (index = 0; index < daInExpression.size(); index++) {
        			DataItem dataItem = (DataItem)daInExpression.get(index);
        			dataItemsFound.add(dataItem);
        		}
        	}
        }
    }

	
	protected String addPartsStepsWithoutResultItems(List resultItemsWithStep) throws Exception {
	    StringBuffer mdxStep = new StringBuffer();
	    int end = resultItemsWithStep.size();
	    List dataItemsFound = new ArrayList();
	    // Collects data items used by the data-based and rank steps of the result items. Those not
	    // among the result items, after unwrapping, and not hidden, get measure members when they
	    // are measures.
	    for(int i=0; i<end; i++){
	    	DataItem resultItem = (DataItem)resultItemsWithStep.get(i);
	    	List stepsCheck = resultItem.getSteps();
	    	if(stepsCheck !=null && stepsCheck.size() >0){
			    		Iterator iterator2 = stepsCheck.iterator();
                    StepInterface step;
                    while (iterator2.hasNext()){
                    		step = (StepInterface)iterator2.next();
	                // Both the left and right sides of a data-based step are scanned.
	                if(step instanceof DataItemDataBasedFilter){
	                	DataItemDataBasedFilter daF = (DataItemDataBasedFilter)step;
	                	List leftExp = daF.getLeftExpression();
	                	if(leftExp !=null){
	                		Iterator iteratorLeft = leftExp.iterator();
	                	   processOrphanedExpression(iteratorLeft, dataItemsFound);
	                	}
	                	List rightExp = daF.getRightExpression();
	                	if(rightExp !=null){
	                		Iterator iteratorRight = rightExp.iterator();
	                	   processOrphanedExpression(iteratorRight, dataItemsFound);
	                	}
	                }else if(step instanceof DataItemRankFilter){
	                	//holder for Rank
	                	DataItemRankFilter daR = (DataItemRankFilter)step;
	                	List rankQual = daR.getRankQualifiers();
	                	if(rankQual !=null){
	                		Iterator iteratorRank = rankQual.iterator();
	                		processOrphanedExpression(iteratorRank, dataItemsFound);
	                	}
	                }
	            }
	    	}
	    }
	    if(dataItemsFound.size() > 0){
	    		// A null result means every found item is already a result item.
	    		List orphanedStepDataItems = getOrphanedStepDataItems(resultItemsWithStep, dataItemsFound);
	        if(orphanedStepDataItems != null){
	        		Iterator iterator2 = orphanedStepDataItems.iterator();
	            while(iterator2.hasNext()){
	            		DataItem dataItem = (DataItem)iterator2.next();
	                if(dataItem != null && dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE   && !isHiddenItem(dataItem)){
	                	buildMDXForOrphans(dataItem, mdxStep);
	                }
	            }
	        }
	    }
	    return mdxStep.toString();
	}
 	
	
	protected String addFilterItemToDataItem(DataItem resultItem, String coreExpression) throws GenerationException{
			
		List filters = model.getEffectiveFilters();
		Iterator iterator = filters.iterator();
		FilterItem filter = null;
		ExpressionInterface filterDataItem = null;
		List listOfFilterForDataItem = new ArrayList();
		ExpressionInterface exprFilter = null;
		boolean found = false;
		// Collects every filter whose compared item, unwrapped, is the same object as the
		// unwrapped result item. For a multi-condition filter the first matching part adds the
		// whole filter once.
		while(iterator.hasNext()){
			filter = (FilterItem)iterator.next();
			exprFilter = filter.getExpression();
			if(exprFilter instanceof BaseFilterExpression || exprFilter instanceof DataBasedFilterExpression_Between){
				if(exprFilter instanceof BaseFilterExpression){
					BaseFilterExpression baseExprFilter = (BaseFilterExpression)exprFilter;
					filterDataItem = baseExprFilter.getWhatToCompare();
				}else{
					DataBasedFilterExpression_Between baseExprFilter = (DataBasedFilterExpression_Between)exprFilter;
					filterDataItem = baseExprFilter.getWhatToFilter();
				}
				
				// A base-filter target may be a bare expression rather than a data item; only
				// reference chains are walked here and the loop stops at the first plain DataItem.
				while(filterDataItem instanceof DataItemReference){
					filterDataItem =((DataItemReference)filterDataItem).getBaseDataItem();
				}
				DataItem resultDataItem = resultItem;
				while(resultDataItem instanceof DataItemReference){
					DataItem tempDI = ((DataItemReference)resultDataItem).getBaseDataItem();
					resultDataItem = tempDI;
				}
				// Comparison is by identity, so an equal but separate object does not match.
				if(resultDataItem == filterDataItem){
					found = true;
					if(found){
						listOfFilterForDataItem.add(filter);
					}
					if(!found){
						DataItem tempItem = resultItem;
						while(tempItem instanceof DataItemReference){
							if(found) break;
							DataItem tempDI = ((DataItemReference)tempItem).getBaseDataItem();
							tempItem = tempDI;
						    if(filterDataItem == tempItem){
								found = true;
								listOfFilterForDataItem.add(filter);
								break;
							}
						}
					}
				}
			}else if(exprFilter instanceof MultipleConditionalExpression){
				MultipleConditionalExpression baseMultiExprFilter = (MultipleConditionalExpression)exprFilter;
				List expressionMulti = baseMultiExprFilter.getExpressionList();
				Object exprC;
				BaseFilterExpression baseExprFilter;
				DataBasedFilterExpression_Between baseExprMultiFilter;
				DataItem resultDataItem, tempDI, tempItem;
				int endOfFiltersM = expressionMulti.size();
				for(int i =0; i< endOfFiltersM;i++){
					exprC = expressionMulti.get(i);
					if(exprC instanceof BaseFilterExpression || exprC instanceof DataBasedFilterExpression_Between){
						if(exprC instanceof BaseFilterExpression){
							baseExprFilter = (BaseFilterExpression)exprC;
							filterDataItem = baseExprFilter.getWhatToCompare();
						}else{
							baseExprMultiFilter = (DataBasedFilterExpression_Between)exprC;
							filterDataItem = baseExprMultiFilter.getWhatToFilter();
						}
						
					while(filterDataItem instanceof DataItemReference){
						filterDataItem =((DataItemReference)filterDataItem).getBaseDataItem();
						if(filterDataItem instanceof DataItem){
							break;
						}
					}
					resultDataItem = resultItem;
					while(resultDataItem instanceof DataItemReference){
						 tempDI = ((DataItemReference)resultDataItem).getBaseDataItem();
						resultDataItem = tempDI;
					}

					 if(resultDataItem == filterDataItem){
						found = true;
					
						if(found){
							listOfFilterForDataItem.add(filter);
						}
						if(!found){
							 tempItem = resultItem;
							while(tempItem instanceof DataItemReference){
								if(found) break;
								DataItem tempDIMulti = ((DataItemReference)tempItem).getBaseDataItem();
								tempItem = tempDIMulti;
							    if(filterDataItem == tempItem){
									found = true;
									listOfFilterForDataItem.add(filter);
									break;
								}
							}
						}
						break;
					}
				
				
					}
				}
			}
		}		
	
		String MDXExpression = coreExpression;
		StepManager manager = null;
		// The matched filters become steps of one AND compound step, which wraps the core text.
		// Example: a Region result item with a filter on Region gives one member-filter step
		// applied to its member set.
		if(found){
			CompoundStep filterStepForDataItem = new CompoundStep();
			int endOfFilters = listOfFilterForDataItem.size();
			ExpressionInterface filterExpression = null;
			StepInterface step = null;
			
				for(int i =0; i< endOfFilters;i++){
					FilterItem filterOfDataItem = (FilterItem)listOfFilterForDataItem.get(i);
					filterExpression = filterOfDataItem.getExpression();
					step = generateSteps(filterExpression);
					filterStepForDataItem.addStep(step);
					filterStepForDataItem.setConditionType("AND");
						
				}
				 manager = new StepManager(filterStepForDataItem);
				 MDXExpression = manager.generateMDX(model, coreExpression);
			
		}
   	return MDXExpression;
	}

	/**
	 * Recursively converts a filter expression into a step tree and returns null for any other
	 * expression type.
	 */
	protected StepInterface generateSteps(ExpressionInterface filterExpression) {
		StepInterface filterStep = null;
		if(filterExpression instanceof CompoundConditionalExpression){
			ExpressionInterface leftExpression = ((CompoundConditionalExpression)filterExpression).getLeftExpression();
         ConditionalRelationType relationType = ((CompoundConditionalExpression)filterExpression).getRelationType();
         ExpressionInterface rightExpression = ((CompoundConditionalExpression)filterExpression).getRightExpression();
         boolean isNegated = ((CompoundConditionalExpression)filterExpression).isNegated();
             
	         CompoundStep compoundStep = new CompoundStep();
	         compoundStep.setNegated(isNegated);
	
	         // A compound keeps the left step, the relation type when both sides exist, then the
	         // right step, with its negation on the compound.
	         if(leftExpression !=null){
	         	compoundStep.addStep(generateSteps(leftExpression));
	         }
	         if(leftExpression !=null && rightExpression !=null){
	             if(relationType == ConditionalRelationType.AND){
                 compoundStep.setConditionType("AND");
	             } else if (relationType == ConditionalRelationType.OR) {
                 compoundStep.setConditionType("OR");
	             }
	         }
			 if(rightExpression !=null){
				compoundStep.addStep(generateSteps(rightExpression));
			 }
         filterStep = compoundStep;
         if (_logger.isInfoEnabled()) {
             _logger.info(IQDataServicesResourceBundle
                     .getStringResource("MDXGenerationGenCompound.txt"));
         }
		}else if(filterExpression instanceof MultipleConditionalExpression){
			MultipleConditionalExpression condition = (MultipleConditionalExpression)filterExpression;
			ExpressionInterface[] expressions = condition.getExpressions();
            ConditionalRelationType relationType = condition.getRelationType();
            boolean isNegated = condition.isNegated();
	        CompoundStep compoundStep = new CompoundStep();
		    compoundStep.setNegated(isNegated);
		    // Null parts of a multi-condition are skipped; the relation is set whenever another
		    // part follows.
		    for (int i = 0; i < expressions.length; i++) {
		    	ExpressionInterface expression = expressions[i];
		    	if(expression !=null){
			    	compoundStep.addStep(generateSteps(expression));
			    }
		    	if (i + 1 < expressions.length) {
	        		if (relationType == ConditionalRelationType.AND) {
			    		compoundStep.setConditionType("AND");
			    	} else if (relationType == ConditionalRelationType.OR) {
			    	    compoundStep.setConditionType("OR");
			    	}
				}
		    }
			filterStep = compoundStep;
			if (_logger.isInfoEnabled()) {
            	_logger.info(IQDataServicesResourceBundle
            	.getStringResource("MDXGenerationGenCompound.txt"));
         	}
		}else if (filterExpression instanceof MemberFilterExpression) {
			filterStep = new DataItemMemberFilter();
			boolean isNegate = ((MemberFilterExpression)filterExpression).isNegated();
			List memberNames = ((MemberFilterExpression)filterExpression).getMemberNames();
			((DataItemMemberFilter)filterStep).setMemberNames(memberNames);
			((DataItemMemberFilter)filterStep).setIsNegated(isNegate);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if (filterExpression instanceof DataBasedFilterExpression) {
			filterStep = new DataItemDataBasedFilter();
			List leftExpression = ((DataBasedFilterExpression) filterExpression).getLeftExpression();
			((DataItemDataBasedFilter)filterStep).setLeftExpression(leftExpression);
			ComparisonOperator operator = ((DataBasedFilterExpression) filterExpression).getComparisonOperator();
			((DataItemDataBasedFilter)filterStep).setOperator(operator);
			List rightExpression = ((DataBasedFilterExpression) filterExpression).getRightExpression();
			((DataItemDataBasedFilter)filterStep).setRightExpression(rightExpression);
			if (_logger.isInfoEnabled()) {
	            _logger.info(IQDataServicesResourceBundle
	                    .getStringResource("MDXGenerationGenDataBased.txt"));
	        }
		}else if(filterExpression instanceof DataBasedFilterExpression_Between){
			// A between filter becomes an AND of ">= lower" and "<= upper" on the same target,
			// with the negation applying to the pair; between 10 and 20 gives x >= 10 AND x <= 20.
			DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between) filterExpression;
			List whatToCompare = condition.getWhatToCompare();
			List leftExpression = condition.getLowerBound();
			List rightExpression = condition.getUpperBound();
			boolean isNegated = condition.isNegated();

			CompoundStep compoundStep = new CompoundStep();
			compoundStep.setNegated(isNegated);
			compoundStep.setConditionType("AND");
			
			DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
			leftStep.setLeftExpression(whatToCompare);
			leftStep.setOperator(ComparisonOperator.COMPARE_GE);
			leftStep.setRightExpression(leftExpression);
			compoundStep.addStep(leftStep);

			DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
			rightStep.setLeftExpression(whatToCompare);
			rightStep.setOperator(ComparisonOperator.COMPARE_LE);
			rightStep.setRightExpression(rightExpression);
			compoundStep.addStep(rightStep);

			filterStep = compoundStep;
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeFilterFirstLastPeriodsExpression){
			TimeFilterFirstLastPeriodsExpression condition = (TimeFilterFirstLastPeriodsExpression) filterExpression;
			int nPeriods = condition.getnPeriods();
			String searchDirection = condition.getSearchDirection();
			String levelName = condition.getLevelName();
			filterStep = new DataItemTimeFirstLastPeriodsFilter(nPeriods, searchDirection, levelName);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeFilterNParallelPeriodsExpression){
			TimeFilterNParallelPeriodsExpression condition = (TimeFilterNParallelPeriodsExpression) filterExpression;
			int nPeriods = condition.getnPeriods();
			String searchDirection = condition.getSearchDirection();
			String levelName = condition.getLevelName();
			String dateName = condition.getDateMember();
			filterStep = new DataItemTimeNParallelPeriodsFilter(nPeriods, searchDirection, levelName, dateName);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeFilterNPeriodsExpression){
			TimeFilterNPeriodsExpression condition = (TimeFilterNPeriodsExpression) filterExpression;
			int nPeriods = condition.getnPeriods();
			String searchDirection = condition.getSearchDirection();
			String dateName = condition.getDateMember();
			filterStep = new DataItemTimeNPeriodsFilter(nPeriods, searchDirection, dateName);
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		}else if(filterExpression instanceof TimeRangeFilterExpression){
			TimeRangeFilterExpression condition = (TimeRangeFilterExpression) filterExpression;
			String dateNameStart = condition.getStartDateMember();
			String dateNameEnd = condition.getEndDateMember();
			String level = condition.getLevel();
			
			DataItemTimeRangeFilter filterS = new DataItemTimeRangeFilter();
			// Only the bounds and level that are present are set on the range filter.
			if (dateNameStart != null){
				filterS.setStartDateMember(dateNameStart);
			}
			if (dateNameEnd != null){
				filterS.setEndDateMember(dateNameEnd);
			}
			if (level != null){
				filterS.setLevel(level);
			}
		    filterStep = filterS;
			if (_logger.isInfoEnabled()) {
			    _logger.info(IQDataServicesResourceBundle
			            .getStringResource("MDXGenerationGenMember.txt"));
			}
		
		}
		return filterStep;
	}
	
	

	/**
	 * Builds the core MDX expression for a data item, with single quotes doubled.
	 * 
	 * @param dataItem
	 *            The data item to translate.
	 * @return The MDX text, or null if the resources of the expression could not be read.
	 */
	    public static String buildCoreExpression(DataItem dataItem) throws GenerationException {
	    	// Standalone variant: opens its own connection through a new selection on the item's
	    	// model. A fraction item gives empty text and is logged, and resource-aware text is
	    	// not wrapped in parentheses.
	    	List totalPercentTemp = new ArrayList();
	        //if calculation, fraction of total with no resources is invalid
	        BusinessModel model = dataItem.getBusinessModel();
	        DataSelection ds = DataSelectionFactory.newDataSelection(model);
	        LogicalServerInterface server = getLogicalServer(ds);
	        OLAPConnectionResource olapConn = getOLAPConnectionResource(ds, server);
	        MetadataInterface _metaI = getISession(olapConn);
	        	
	        StringBuffer coreExpression = new StringBuffer();
	
	        // TODO Is there a more generic way to do this?
	        ExpressionInterface expression = dataItem.getExpression();
	        if (expression instanceof Dimension) {
	            String dimension = getDimensionExpression((Dimension) expression);
	            coreExpression.append(dimension);
	        } else if (expression instanceof Hierarchy) {
	        	String startingLevelName = getStartingLevel(dataItem);
	            String hierarchy = getHierarchyExpression((Hierarchy) expression, _metaI, startingLevelName);
	            coreExpression.append(hierarchy);
	        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
	            String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
	            coreExpression.append(level);
	        } else if (expression instanceof Measure) {
	            String measure = getMeasureExpression((Measure) expression);
	            coreExpression.append(measure);
	        } else if (expression instanceof FractionOfTotalExpression) {
	        	coreExpression.append("");
	            if (_logger.isEnabledFor(ERROR_LEVEL)) {
	                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt"));
	            }
	        } else if (expression instanceof ResourceAwareStringExpression) {
	            ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
	            try {
	                Map resourceToMDXMap = new LinkedHashMap();
	
	                List resources = resourceExp.getResources(BusinessModelResource.class, 0XFFFF);
	                for (int i = 0; i != resources.size(); i++) {
	                    BusinessModelResource bmaResource = (BusinessModelResource) resources.get(i);
	                    if (bmaResource instanceof DataItem) {
	                        DataItem di = (DataItem) bmaResource;
	                        // Nested data items go through buildCoreExpressionWithMetaI, so a
	                        // nested fraction still yields the placeholder.
	                        resourceToMDXMap.put(di, buildCoreExpressionWithMetaI(di, _metaI, totalPercentTemp));
	                    } else if (bmaResource instanceof Dimension) {
	                        Dimension physDimension = (Dimension) bmaResource;
	                        String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
	                        resourceToMDXMap.put(physDimension, dimName);
	                    } else if (bmaResource instanceof Hierarchy) {
	                        Hierarchy physHierarchy = (Hierarchy) bmaResource;
	                        String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
	                        resourceToMDXMap.put(physHierarchy, hierName);
	                    } else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
	                        com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
	                        String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
	                        resourceToMDXMap.put(physLevel, levelName);
	                    } else if (bmaResource instanceof Measure) {
	                        Measure physMeasure = (Measure) bmaResource;
	                        String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
	                        resourceToMDXMap.put(physMeasure, measureName);
	                    }
	                }
	
	                String resourceMDX = resourceExp.getText(resourceToMDXMap);
	                coreExpression.append(resourceMDX);
	            } catch (MetadataException me) {
	                // Returns null on a metadata failure; disposal of the temporary selection
	                // happens only on the normal path.
	                return null;
	            }
	        }
	        ds.dispose();
	        String checkLab = coreExpression.toString();
	        int quotePosition = checkLab.indexOf("'");
	        if(quotePosition >-1){
	        	return checkLab.replaceAll("'", "''");       
	        }
	        return coreExpression.toString(); 
	    }

   private static String buildCoreExpressionWithMetaI(DataItem dataItem, MetadataInterface metaI,
         List totalPercentTemp)
   {
      StringBuffer coreExpression = new StringBuffer();
      ExpressionInterface expression = dataItem.getExpression();

      // Dispatches on the expression type; an unhandled type yields empty text.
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
         // The fraction item is recorded in the caller's list and replaced by a placeholder that
         // FractionTotalExpression or buildWITHClause fills in later.
         totalPercentTemp.add( dataItem );
         coreExpression.append( "##Fraction##Total" );
      }
      else if( expression instanceof ResourceAwareStringExpression )
      {
         ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
         try
         {
            Map resourceToMDXMap = new LinkedHashMap();

            List resources = resourceExp.getResources( BusinessModelResource.class,
                  65535 );

            // Each resource maps to its MDX name, with nested data items expanded recursively, and
            // getText substitutes them into the expression text.
            for( int i = 0; i < resources.size(); i++ )
            {
               BusinessModelResource bmaResource = (BusinessModelResource) resources.get( i );

               // for each resource create the mapping value
               if( bmaResource instanceof DataItem )
               {
                  // data items are expanded recursively
                  DataItem di = (DataItem) bmaResource;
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
            // The substituted text is wrapped in "( ... )"; buildWITHClause checks for this prefix
            // to find a nested fraction placeholder.
            MDXWithParen.append( "( " + resourceMDX + " )" );
            coreExpression.append( MDXWithParen );
         }

         catch( MetadataException me )
         {
            // A metadata failure returns null instead of partial text.
            return null;
         }
      }

      //check whole string for quotes
      String checkLab = coreExpression.toString();
      int quotePosition = checkLab.indexOf( "\'" );
      // Quotes are doubled over the whole string, because the result is placed inside
      // single-quoted member text.
      if( quotePosition > -1 )
      {
         return checkLab.replaceAll( "\'", "\'\'" );
      }
      else
         return coreExpression.toString();
   }

   private static String getDimensionExpression(Dimension dimension)
   {
      StringBuffer buildExpression = new StringBuffer();
      String defaultHierarchyName = null;
      List hierarchies;
      try
      {
         // Finds the dimension's default hierarchy by unique name, ignoring case. If none matches,
         // the loop ends on the last hierarchy; with no default name, the first one is used.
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


      // Takes the first level but skips an All level, or a level named like one when more levels
      // exist, and returns "<unique level name>.MEMBERS".
      com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 0 );

      //skip the All level
      if( topLevel instanceof AllLevel )
      {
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
         // A fixed starting-level name selects the level of the hierarchy's default member instead
         // of a named level.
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
               // A named level is matched ignoring case; an unknown name is logged and gives empty
               // text.
               Iterator it = levels.iterator();
               while( it.hasNext() )
               {
                  com.ralnoro.iquery.metadata.physical.Level possibleLevel = (com.ralnoro.iquery.metadata.physical.Level) it.next();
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
               // Without a starting level, the first level is used, skipping an All level.
               levelToUse = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 0 );
               if( levelToUse instanceof AllLevel )
                  levelToUse = (com.ralnoro.iquery.metadata.physical.Level) levels.get( 1 );
               levelNameToUse = levelToUse.getLevelName();
            }

            Dimension dimension = hierarchy.getOwningDimension();
            // With no session metadata available, metadata for the owning dimension is fetched
            // through OLAPServerUtilities.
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
            // The level unique name from the server is preferred; the metadata's own unique name
            // is the fallback, and empty text is returned when both are missing.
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

            if( uniqueLevelName != null && !uniqueLevelName.equals( "" ) )
               hierExpression.append( uniqueLevelName ).append( ".MEMBERS" );

         }
      }
      catch( MetadataException e )
      {
         // Failures are logged and return whatever text was built, normally empty.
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

   private String buildAsClauseForOrphanedFilter(FilterItem filter, DataItem filterDataItem)
         throws Exception
   {
      StringBuffer asClause = new StringBuffer();

      // Builds the set text for an orphaned filter from its item's core text. Member filters use
      // MemberFilter, data-based filters become " { FILTER({core}, condition) }", and compounds
      // use a StepManager; any other step leaves the core text.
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

   private List getOrphanedFilterDataItems(List resultItems, FilterItem filter)
   {
      List orphanedFilterDataItems = null;

      // Items with a reference are unwrapped only one level here before comparison.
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
            // contains uses equals, and every orphan found is returned, including repeats; null
            // means no orphan.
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
            // An orphan is added to the checked items, so it is returned only once.
            checkResults.add( daItem );
         }
      }

      return orphanedStepDataItems;
   }


   private DataItem getOrphanedFilterDataItem(List resultItems, FilterItem filter)
   {
      DataItem orphanedFilterDataItem = null;

      // Only the first data item of the filter is examined; an empty list fails at get(0).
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

         // Identity comparison after full unwrapping; a match means the filter belongs to a result
         // item and null is returned.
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
         // Returns "<level unique name>.MEMBERS", or null after logging when the name cannot be
         // read.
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
         // Returns the measure's unique name, or null after logging when it cannot be read.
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

   private static LogicalServerInterface getLogicalServer(DataSelection ds)
         throws GenerationException
   {
      LogicalServerInterface server = null;
      // The server of the first cube data source is used. Without one, the error is logged and
      // null returned; a failing server lookup throws.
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
         // A failure is logged as a warning and yields null, which means the first non-All level
         // is used.
         startingLevel = dataItem.getStartingLevelName();
      }
      catch( com.ralnoro.iquery.metadata.MetadataException e )
      {
         _logger.warn( "A MetadataException was thrown while getting the starting level.", e );
      }
      return startingLevel;
   }

   private boolean isHiddenItem(DataItem item)
   {
      boolean isHidden = false;

      // Matches the item itself, or the base item reached by walking a hidden reference chain. The
      // item is not unwrapped, so a different reference to the same base is not found.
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
