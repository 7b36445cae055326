package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ExpandedProcSummaryStatement generates an abstract representation of a PROC SUMMARY query.
 * Statistics that PROC SUMMARY cannot calculate are computed with PROC SQL and merged in.
 */
public class ExpandedProcSummaryStatement extends AbstractSASStatement
{

   static final boolean allowTsSqlInExpandedProcSummaryStatement = true;
   
   ///////////////////////////////////////////////////////////////////////////
   // Private Constants
   ///////////////////////////////////////////////////////////////////////////

   /** Prefix for generated format macro variable names. */
   private static final String SAS_FORMAT_PREFIX = "sasf_";

   private static final String  TAB = "\t";
   private static final String  NEWLINE = "\n";
   private static final String  NEWLINE_TAB = "\n\t";
   private static final String  PROC_RUN_QUIT = 
      "run;quit;\n";
   ///////////////////////////////////////////////////////////////////////////
   // Constants
   ///////////////////////////////////////////////////////////////////////////
   /**
    * Mapping from FunctionNameID to SAS Summary
    * and Mean procedure functions (MAX, MIN, MEAN and so on).
    */
   protected static Map _procSummaryFunctionNames = null;

   /**
    * Mapping from FunctionNameID to SAS Summary
    * and Mean procedure functions (MAX, MIN, MEAN and so on).
    * These Distinct functions are calculated using PROC SQL.
    */
   protected static Map _nonProcSummaryFunctionNames = null;

   protected static Map _internallyFormattedFunctionNames = null;

   /**
    * FunctionNameIDs of SAS Summary and Mean
    * procedure functions (MAX, MIN, MEAN and so on)
    * which keep their format.
    */
   protected static List _procSummaryKeepsFormat = null;

   ///////////////////////////////////////////////////////////////////////////
   // Variables
   ///////////////////////////////////////////////////////////////////////////

   private boolean _includeMissing, _useNWay;
   private List _classItems;
   private List _varItems;
   private int _totalingTypeMask;
   private String _summaryTableName;
   private boolean _dropType, _supportNonProcStats, _useMissingForUnsupportedStats;
   private boolean _deleteOutputOnError, _sumGroupValues;
   private List<SQLComponentAbstract> _compositeList = null;

   // Logging
   //////////////////////////////////////////////////
   private static final Logger _logger =
                        Logger.getLogger(ExpandedProcSummaryStatement.class);
   ///////////////////////////////////////////////////////////////////////////
   // Constructors
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Factory constructor.
    *
    * @param  dataSelection DataSelection object.
    * @throws GenerationException  If object initialization fails
    */
   public ExpandedProcSummaryStatement(
      final DataSelection dataSelection,
      final String intputTableName,
      final boolean includeMissing,
      final boolean useNWay,
      final List classItems,
      final List varItems,
      final int totalingTypeMask,
      final String summaryTableName,
      final boolean dropType,
      final boolean supportNonProcStats,
      final boolean useMissingForUnsupportedStats,
      final boolean deleteOutputOnError,
      final boolean sumGroupValues) throws GenerationException {
      super(dataSelection, intputTableName);
      _includeMissing = includeMissing;
      _useNWay = useNWay;
      _classItems = classItems;
      _varItems = varItems;
      _totalingTypeMask = totalingTypeMask;
      _summaryTableName = summaryTableName;
      _dropType = dropType;
      _supportNonProcStats = supportNonProcStats;
      _useMissingForUnsupportedStats = useMissingForUnsupportedStats;
      _deleteOutputOnError = deleteOutputOnError;
      _sumGroupValues = sumGroupValues;
   }

   @Override
   public void prepareSQL() throws GenerationException{
      
      final DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();

      final List classItems = _classItems;
      final String summaryTableName = _summaryTableName;
      final boolean dropType = _dropType;

      final String baseTableName = _baseTableName;

      final String nonProcValueTableName = summaryTableName + "_dv";

      final Map missingValueVars = new LinkedHashMap(); // { resultID -> DataItem }
      final Map nonProcVars = new LinkedHashMap(); // {  resultID -> DataItem}
      final Map summaryVars = new LinkedHashMap(); // {  resultID -> DataItem} - Use Linked Map to maintain order

      // Sort all variables into the maps defined above
      extractVars(_varItems, summaryVars,
                  _supportNonProcStats, nonProcVars,
                  _useMissingForUnsupportedStats, missingValueVars);


      final int totalingTypeMask = getTotallingTypeMask();


      final Collection procSummaryVarItems = summaryVars.values();
      final Collection procSqlVarItems = nonProcVars.values();

      final List<SQLComponentAbstract> code = new ArrayList<SQLComponentAbstract>();

      boolean printVerbose = IQSystemProperties.isVerboseProcCommentsEnabled(this);
      if(printVerbose){
         StringBuffer comment = generateComment(dsProcessor, classItems, baseTableName, procSummaryVarItems, procSqlVarItems);
         SQLStatementFactory.addText(code, comment);
      }
      // True when no statistics need to be calculated with PROC SQL
      boolean hasNonProcAggs = nonProcVars.isEmpty();

      // We can drop the type variable on the PROC SUMMARY step if we have no Statistics
      // that required a missing value default.
      boolean procSumDropsType = dropType && hasNonProcAggs && missingValueVars.isEmpty();

      StringBuffer procSummary = generateProcSummary(summaryTableName, baseTableName, classItems, procSumDropsType,
                                                     _sumGroupValues, hasNonProcAggs, procSummaryVarItems, dsProcessor);
      SQLStatementFactory.addText(code, procSummary);

      if(_deleteOutputOnError)
         addPerformStepMacro(code, dsProcessor, summaryTableName);

      // This block must run after PROC SUMMARY, because the empty base table is built from the
      // summary table's structure with obs=0.
      if(!hasNonProcAggs){
         addMergeNonProcStatisticsVars(code, summaryTableName, baseTableName, nonProcValueTableName, classItems
                                         , procSqlVarItems, missingValueVars, procSummaryVarItems, totalingTypeMask, dropType, dsProcessor);
      }

      //
      // Handle missing values that were required due to an unsupported statistic etc...
      if(!missingValueVars.isEmpty()) {
         StringBuffer dataStep = generateAppendMissingValueVars(summaryTableName, missingValueVars.values(), dropType, dsProcessor);
         SQLStatementFactory.addText(code, dataStep);
      }

      // The _dv table is dropped only after both the merge and the missing-value step have read
      // the summary results.
      if(!hasNonProcAggs){
         // Finished with the non-proc value table, so delete it...
         SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
         SQLStatementFactory.addDropTableByName(code, dsProcessor, nonProcValueTableName);
         SQLStatementFactory.addEndProcSql(code, dsProcessor);
      }
      
      _compositeList = code;
   }
   
   private StringBuffer generateComment(final DataSelectionProcessorAbstract dsProcessor, final List classItems, 
         final String baseTableName, final Collection procSummaryVarItems, final Collection procSqlVarItems) throws GenerationException{
      final StringBuffer comment = new StringBuffer(
                  new StringBuilder("/* calculating statistics on data in table ").append(baseTableName).append(NEWLINE)
                   .append(" * Classes: ").toString());
      
      appendVarsListText(comment, " ", classItems, " ", "", dsProcessor, false, 200, NEWLINE, NEWLINE + " *" + TAB);

      if(!procSummaryVarItems.isEmpty()){
         comment.append(NEWLINE).append(" * Proc Summary Variables: ");
         appendVarsListText(comment, " ", procSummaryVarItems, " ", "", dsProcessor, true, 200, NEWLINE, NEWLINE + " *" + TAB);
      }
      if(!procSqlVarItems.isEmpty()){
         comment.append(NEWLINE).append(" * Proc SQL Variables: ");
         appendVarsListText(comment, " ", procSqlVarItems, " ", "", dsProcessor, false, 200, NEWLINE, NEWLINE + " *" + TAB);
      }
      comment.append(NEWLINE).append(" */");
      
      return comment;
   }

   @Override
   public String writeSQL(){
      return writeCompositeList(_compositeList);
   }

   /**
    * Return the totalling type mask restricted to the bits available for the class items,
    * or 0 if there are no class items.
    *
    * @return The totalling type mask to use
    */
   private int getTotallingTypeMask(){
      int totalingTypeMask = _totalingTypeMask;
      // Without classes there is an attribute only query and no totalling is performed.
      boolean processSubtotals = _classItems != null && _classItems.size() > 0;
      if(processSubtotals){
         int maxTotalTypes = -1;

         // Keep only one bit per class item.
         maxTotalTypes >>>= (32 - _classItems.size());                  // unsigned shift, filling the high bits with zeros
         totalingTypeMask &= maxTotalTypes;
      }else{
         totalingTypeMask = 0;
      }

      return totalingTypeMask;
   }
   /**
    * Break out the variables into the three maps.
    *
    * @param itemVars Data items to have their function type checked
    * @throws GenerationException If data input list is incorrect
    */
   private void extractVars(
         final Collection itemVars,
         final Map summaryVars,
         final boolean         supportNonProcStats,
         final Map nonProcVars,
         final boolean useMissingForUnsupportedStats,
         final Map missingValueVars
         ) throws GenerationException{
      final Iterator iterator = itemVars.iterator();
      DataItem item;
      Function itemFunction;
      FunctionNameID functionNameID;
      String rsid;
      boolean isValidSummaryFunction;
      boolean isNonProcSummaryFunction;
      boolean isCharacter;
      while (iterator.hasNext()) {
         item = (DataItem) iterator.next();
         rsid = item.getResultSetID();
         itemFunction = extractFunction(item);
         functionNameID = itemFunction.getFunctionNameID();
         isValidSummaryFunction = getProcSummaryStatisticText(functionNameID)!=null;
         isNonProcSummaryFunction = isValidSummaryFunction
               && getNonProcSummaryFunctionNames().containsValue(getProcSummaryStatisticText(functionNameID) + "_DISTINCT");
         // expression type 3 is character
         isCharacter = item.getExpressionType() == 3;

         // A character item whose statistic PROC SUMMARY knows still goes to PROC SQL if a
         // distinct form exists. Otherwise it falls through to PROC SUMMARY.
         if (isValidSummaryFunction) {
             if(isCharacter && supportNonProcStats && isNonProcSummaryFunction){
                 // The maps are keyed by result-set ID, so a duplicate ID keeps only the last item
                 // in its first position.
                 nonProcVars.put(rsid, item);
            }else{
                 summaryVars.put(rsid, item);
            }
         }else {
            final boolean isDistinct = itemFunction.isDistinct();

            if (isDistinct && supportNonProcStats) {
                nonProcVars.put(rsid, item);
            }else
             if(isCharacter && supportNonProcStats){
             // I'll try it as a distinct and it might actually work...
            nonProcVars.put(rsid, item);
               // Everything else we are going to place a missing value into the summary
               // result ...
         } else {
            final MessageFormatter message = getMessageFormatter(
            "AbstractProcSummaryStatement.makeStatisticsStatement.invalidFunction.txt" // NOI18N
                     ,new Object[]{item, itemFunction});
               // When missing values are not allowed, an unsupported statistic ends generation.
               // Otherwise it is logged and the column is filled with missing values later.
               if (!useMissingForUnsupportedStats){
                  throw new GenerationException(message);
               } else if (_logger.isEnabledFor(Level.WARN)) {
                  _logger.warn(rsid + ": " + message);    // NOI18N
               }

               missingValueVars.put(rsid, item);
            }
         }
      }
   }

   /**
    * Extract function from item and check it against valid functions
    * which can be applied to the item.
    *
    * @param item Data item to have its function type checked
    * @return The functionID of the function
    * @throws GenerationException If data input list is incorrect
    */
   protected Function extractFunction(final DataItem item) throws GenerationException {

      Function itemFunction = item.getAggregationType();

      // If we're a fraction of total take the function from the
      // numerator.
      final boolean isFractionOfTotal = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);
      if (isFractionOfTotal) {
         final DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
         itemFunction = numeratorItem.getAggregationType();
      }

      if (itemFunction == null) {
         throw new GenerationException(getMessageFormatter(
               "AbstractProcSummaryStatement.extractDataItemFunction.noFunction.txt" // NOI18N
               ,new Object[]{item}));
      }

      return itemFunction;
   }

   /**
    * Make the procedure statement for summarizing the data.
    * It includes the CLASS and output variables and the statistics statement.
    *
    * @throws GenerationException If a variable is in both a class and var statement.
    *                              Or if part of a fraction of total or variance has no
    *                              function set.
    */
   private StringBuffer generateProcSummary(
               final String summaryTableName, final String baseTableName, final List classItems,
               final boolean dropType, final boolean sumGroupValues, final boolean hasNonProcAggs, final Collection summaryItems,
               final DataSelectionProcessorAbstract dsProcessor)
                     throws GenerationException

   {
      final StringBuffer procSummary = new StringBuffer();

      // OVERALL STEP COMMAND
      procSummary.append(NEWLINE).append("PROC SUMMARY data=").append(baseTableName);
      if(_includeMissing)
         procSummary.append(" missing");
      if(_useNWay)
         procSummary.append(" NWAY");
      procSummary.append(";");     // NOI18N

      // CLASSES STATEMENT
      if(classItems!=null && classItems.size() > 0){
         procSummary.append(NEWLINE).append("class ");     // NOI18N
         appendVarsListText(procSummary, "", classItems, " ", "", dsProcessor, false, 200, NEWLINE, NEWLINE_TAB);
         procSummary.append(";");
      }

      // VARS STATEMENT
      if(summaryItems!=null && !summaryItems.isEmpty()){
         procSummary.append(NEWLINE).append("var ");     // NOI18N
         appendVarsListText(procSummary, "", summaryItems, " ", "", dsProcessor, true, 200, NEWLINE, NEWLINE_TAB);
         procSummary.append(";");
      }

      // OUTPUT STATEMENT
      procSummary.append(NEWLINE).append("output out=").append(summaryTableName);
      procSummary.append(NEWLINE_TAB).append("(drop=_freq_"); // NOI18N
      if(dropType)
         procSummary.append(" _type_");
      procSummary.append(")");

      // STATISTICS STATEMENT
      procSummary.append(NEWLINE_TAB);
      if(summaryItems!=null && !summaryItems.isEmpty()){
         appendProcSummaryStatisticAssignments(procSummary, summaryItems, sumGroupValues, dsProcessor);
      }

      // END THE STEP
      procSummary.append(";");
      procSummary.append(NEWLINE);
      procSummary.append(PROC_RUN_QUIT);
      
      return procSummary;
   }

   /**
    * When &syserr is neither 0 nor 4, a half-written table is dropped if it exists. The drop is
    * emitted inside the macro's %if blocks.
    */
   static void addPerformStepMacro(final List<SQLComponentAbstract> code, final DataSelectionProcessorAbstract dsProcessor, final String tableName) throws GenerationException{
      StringBuffer startMacroDef = new StringBuffer();
      startMacroDef.append(
      "%macro performCheck();\n" +
      "   %let tableName = " + tableName + ";\n" +
      "   %if %eval(&syserr) ne 0 and %eval(&syserr) ne 4 %then %do;\n" +
      "     %let exists = %SYSFUNC(EXIST(&tableName));\n" +
      "     %if %eval(&exists) eq 1 %then %do;\n");

      SQLStatementFactory.addText(code, startMacroDef);

      SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
      SQLStatementFactory.addDropTableByName(code, dsProcessor, tableName);
      SQLStatementFactory.addEndProcSql(code, dsProcessor);

      StringBuffer endMacroDef = new StringBuffer();
      endMacroDef.append(
      "     %end;\n" +
      "   %end;\n" +
      "%mend;\n" +
      "\n" +
      "%performCheck();\n");
      SQLStatementFactory.addText(code, endMacroDef);
   }

   private void appendVarsListText(final StringBuffer procSummary, final String leadingSep, final Collection<DataItem> items, final String varSep, final String trailingSep, final DataSelectionProcessorAbstract dsProcessor, final boolean useNumericIfEmpty, final int maxLineLen, final String newLine, final String startNewLine)
                     throws GenerationException{
      String nextSep = leadingSep;
      String rsid;
      String identifier;
      DataItem dataItem;
      if(items!=null && items.size() > 0){
         int lineStart = procSummary.lastIndexOf(newLine);
         int curLineLen = procSummary.length() - (lineStart==-1? 0: lineStart);
         final Iterator iterator = items.iterator();
         while(iterator.hasNext()){
            dataItem = (DataItem)iterator.next();
            rsid = dataItem.getResultSetID();
            identifier = dsProcessor.generateDataStepVar(rsid);

            int len = nextSep.length()+identifier.length();
            // Line length is measured from the last newline. A wrap resets the count to 1, which
            // lines up with a startNewLine that ends in a tab.
            if(curLineLen+len > maxLineLen){
               procSummary.append(startNewLine);
               curLineLen = 1;
            }
            procSummary.append(nextSep).append(identifier);
            curLineLen += len;
            nextSep = varSep;
         }
         procSummary.append(trailingSep);
      }else{
         // An empty list writes "_NUMERIC_" when asked. This way VAR and RETAIN still name the
         // numeric variables instead of being left empty.
         if(useNumericIfEmpty){
            procSummary.append(nextSep).append("_NUMERIC_");
         }
      }
   }

   private void appendProcSummaryStatisticAssignments(final StringBuffer procSummary, final Collection summaryItems, final boolean sumGroupValues, final DataSelectionProcessorAbstract dsProcessor)
                     throws GenerationException{
      // If there are no statistics to calculate, we simply sum the class variable VALUES (not, mind you statistics -
      // so don't confuse this with recalculating statistics... this just a fast summation e.g. sum=).
      boolean hasItems = summaryItems!=null && summaryItems.size() > 0;
      // With no statistics, or when group values are summed, a bare "sum=" sums every VAR
      // variable.
      if(sumGroupValues || !hasItems){
         procSummary.append("sum=");       // NOI18N
      }else{ // Must be have Stats
      
         // Generate a list of the assignment for the summary statistic creation. i.e. MAX(C4)=C4
         final Map<Function,String> stats = new LinkedHashMap<Function,String>();
         Function singleStat = null;
         boolean hasMoreThanOneStat = false;
         String singleStatisticText = null;
         final Iterator statsIterator = summaryItems.iterator();
         while (statsIterator.hasNext()) {
            final DataItem item = (DataItem) statsIterator.next();
            final Function itemFunction = extractFunction(item);
            final FunctionNameID functionNameID = itemFunction.getFunctionNameID();
            final String itemStatText = getProcSummaryStatisticText(functionNameID);
            stats.put(itemFunction, itemStatText);
            if(singleStat==null){
               singleStat=itemFunction;
               singleStatisticText = itemStatText;
            }else if(!hasMoreThanOneStat && !singleStatisticText.equalsIgnoreCase(itemStatText)){
               hasMoreThanOneStat=true;
            }
         }

         if(hasMoreThanOneStat){
            String deliminator = "";
            final Iterator printIterator = summaryItems.iterator();
            while (printIterator.hasNext()) {
               final DataItem item = (DataItem) printIterator.next();
               final Function itemFunction = extractFunction(item);
               // The Function object is used as the key. Items that share an equal Function share
               // its text, which is the same text anyway.
               final String summaryStatistic = stats.get(itemFunction);
               procSummary.append(deliminator);

               final String rsid = item.getResultSetID();
               final String identifier = dsProcessor.generateDataStepVar(rsid);

               appendProcSummaryStatisticVariable(procSummary, identifier, summaryStatistic);

               deliminator = NEWLINE_TAB;
            }
         }else if(singleStat!=null){
            procSummary.append(singleStatisticText).append("=");  // NOI18N
         }else{   // If there are no summary stats that implies we are only summing group attributes so specify the sum function.
            procSummary.append("SUM=");  // NOI18N
         }

      
      }
   }

   /**
    * Append a statistic variable to a buffer.
    *
    * Creates a text representation of a single statistic variable of
    * the format:
    *
    * FUNC(VAR)=VAR
    *
    *
    * @param  statisticsStatement  Buffer to append variable text to.
    * @param  identifier           Name of the variable.
    * @param  summaryStatistic     Name of the statistic.
    */
   private void appendProcSummaryStatisticVariable (
                              final StringBuffer statisticsStatement
                             ,final String identifier
                             ,final String summaryStatistic) {
      
      statisticsStatement.append(summaryStatistic)
      .append("(").append(identifier).append(")")    // NOI18N
      .append("=").append(identifier);               // NOI18N
   }


   /**
    * Return true if param represents a valid function..
    *
    * @param      itemFunction         DataItem.
    *
    * @return     True if a valid function.
    */

   public static boolean isValidSummaryFunction(final Function itemFunction) {
      return  getStatisticText(itemFunction.getFunctionNameID()) != null;
   }

   /**
    * Return the statistic text for this function Name ID
    * statistics text returned is a proc summary statistic if possible
    * otherwise a non proc summary statistic.
    *
    * @param      functionNameId       functionNameId.
    *
    * @return     functions statistic text
    */

   public static String getStatisticText(final FunctionNameID functionNameId) {
      String text = null;
      if (functionNameId != null) {
         // See if it is a proc summary statistic
         text = getProcSummaryStatisticText(functionNameId);
         if (text == null) {
            // If not see if it is a non proc summary statistic
            text = getNonProcSummaryStatisticText(functionNameId);
         }
      }
      return text;
   }

   /**
    * Return the PROC SUMMARY statistic text for this function Name ID
    *
    * @param      functionNameId       functionNameId.
    *
    * @return     PROC SUMMARY statistic text
    */

   private static String getProcSummaryStatisticText(final FunctionNameID functionNameId) {
      return (String) getProcSummaryFunctionNames().get(functionNameId);
   }

   /**
    * Return the functions map used by PROC SUMMARY.
    */
   private synchronized static Map getProcSummaryFunctionNames() {
      if (_procSummaryFunctionNames == null) {
         _procSummaryFunctionNames = new HashMap(19);
         _procSummaryFunctionNames.put (FunctionNameID.AVG, "MEAN");
         _procSummaryFunctionNames.put (FunctionNameID.COUNT, "N");
         _procSummaryFunctionNames.put (FunctionNameID.CSS, "CSS");
         _procSummaryFunctionNames.put (FunctionNameID.CV, "CV");
         _procSummaryFunctionNames.put (FunctionNameID.FREQ, "N");
         _procSummaryFunctionNames.put (FunctionNameID.MAX, "MAX");
         _procSummaryFunctionNames.put (FunctionNameID.MEAN, "MEAN");
         _procSummaryFunctionNames.put (FunctionNameID.MIN, "MIN");
         _procSummaryFunctionNames.put (FunctionNameID.N, "N");
         _procSummaryFunctionNames.put (FunctionNameID.PRT, "PRT");
         _procSummaryFunctionNames.put (FunctionNameID.NMISS, "NMISS");
         _procSummaryFunctionNames.put (FunctionNameID.RANGE, "RANGE");
         _procSummaryFunctionNames.put (FunctionNameID.STD, "STD");
         _procSummaryFunctionNames.put (FunctionNameID.STDERR, "STDERR");
         _procSummaryFunctionNames.put (FunctionNameID.SUM, "SUM");
         _procSummaryFunctionNames.put (FunctionNameID.USS, "USS");
         _procSummaryFunctionNames.put (FunctionNameID.T, "T");
         _procSummaryFunctionNames.put (FunctionNameID.VAR, "VAR");
         
         // These two definitions place the STAT that NEEDS to be used for aggregation. If there is no such designators for a given function (i.e. these two never see that function)
         // Then we know we can't aggregate the 'non-supported' function properly.
         _procSummaryFunctionNames.put (FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE,"/* Internal Aggregate w/additive raw data: */ SUM");
         _procSummaryFunctionNames.put (FunctionNameID.INTERNAL_AGGREGATION,"/* Internal Aggregate w/non-additive raw data: */ MIN");
      }
      return _procSummaryFunctionNames;
   }

   //////////////////////////////////////////////////////////////////////////////
   // Non-PROC SUMMARY Functions
   // powered by PROC SQL code
   //////////////////////////////////////////////////////////////////////////////
   //
   /**
    * Return the non PROC SUMMARY statistic text for this function Name ID
    *
    * @param      functionNameId       functionNameId.
    *
    * @return     non PROC SUMMARY statistic text
    */

   private static String getNonProcSummaryStatisticText(final FunctionNameID functionNameId) {
      return (String) getNonProcSummaryFunctionNames().get(functionNameId);
   }

   /**
    * Return the map of functions calculated with PROC SQL.
    */
   private synchronized static Map getNonProcSummaryFunctionNames() {

      if (_nonProcSummaryFunctionNames == null) {
         _nonProcSummaryFunctionNames = new HashMap(19);
         _nonProcSummaryFunctionNames.put (FunctionNameID.AVG_DISTINCT,    "MEAN_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.COUNT_DISTINCT,  "N_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.CSS_DISTINCT,    "CSS_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.CV_DISTINCT,     "CV_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.FREQ_DISTINCT,   "N_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.MAX_DISTINCT,    "MAX_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.MEAN_DISTINCT,   "MEAN_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.MIN_DISTINCT,    "MIN_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.N_DISTINCT,      "N_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.PRT_DISTINCT,    "PRT_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.NMISS_DISTINCT,  "NMISS_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.RANGE_DISTINCT,  "RANGE_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.STD_DISTINCT,    "STD_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.STDERR_DISTINCT, "STDERR_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.SUM_DISTINCT,    "SUM_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.USS_DISTINCT,    "USS_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.T_DISTINCT,      "T_DISTINCT");
         _nonProcSummaryFunctionNames.put (FunctionNameID.VAR_DISTINCT,    "VAR_DISTINCT");
      }

      return _nonProcSummaryFunctionNames;
   }

   //////////////////////////////////////////////////////////////////////////////
   // Iquery metadata Functions that do not require reformatting
   //////////////////////////////////////////////////////////////////////////////
   //
   /**
    * Return true if this data item has a function that gives it a different
    * format from its expression.
    *
    * @param   itemFunction      Function of data item
    * @return (true) The data item has a function guarantees its format
    */

   public static boolean isInternallyFormatted(final Function itemFunction) {

      boolean result =false;

      if (itemFunction == null) {
         // no function - so would format
         result = false;
      } else {
         final FunctionNameID functionNameID = itemFunction.getFunctionNameID();
         result = getInternallyFormattedText(functionNameID) != null;
      }

      return result;
   }

   /**
    * Return statistic text if this data item has a function which is
    * Internally Formatted, otherwise return null.
    *
    * @param   functionNameId    Function Name ID of data item
    * @return The data items Internally Formatted statistic's text
    */
   private static String getInternallyFormattedText(final FunctionNameID functionNameId) {
      return (String) getInternallyFormattedFunctionNames().get(functionNameId);
   }

   /**
    * Return the InternallyFormatted functions map.
    */
   private synchronized static Map getInternallyFormattedFunctionNames() {
      if (_internallyFormattedFunctionNames == null) {
         _internallyFormattedFunctionNames = new HashMap(4);
         _internallyFormattedFunctionNames.put (FunctionNameID.COUNT_DISTINCT, "N_DISTINCT");
         _internallyFormattedFunctionNames.put (FunctionNameID.NMISS_DISTINCT, "NMISS_DISTINCT");
         _internallyFormattedFunctionNames.put (FunctionNameID.FREQ_DISTINCT, "N_DISTINCT");
         _internallyFormattedFunctionNames.put (FunctionNameID.N_DISTINCT, "N_DISTINCT");
      }
      return _internallyFormattedFunctionNames;
   }

   /**
    * Return true if param represents a function which keeps the format.
    *
    * @param      itemFunction         DataItem.
    *
    * @return     True if a function which keeps the format.
    */

   public static boolean isKeepingFormat(final Function itemFunction) {

      // Items without a function keep their format, and so does every distinct statistic.
      boolean result =false;

      if (itemFunction == null) {
         // no function - so would keep format
         result = true;
      } else {
         final FunctionNameID functionNameID = itemFunction.getFunctionNameID();
         // Always keep format of non proc summary distinct stat
         if (getNonProcSummaryFunctionNames().containsKey(functionNameID)) {
            result = true;
         } else {
            // See if the proc summary stat keeps the format
            result = getProcSummaryKeepsFormatFunctionNameIDs().contains(functionNameID);
         }
      }

      return result;
   }

   
   /**
    * Return the FunctionNameIDs for the PROC SUMMARY functions that keep the
    * format.
    * Notice that "Distinct" functions are not included; they are handled
    * separately by isKeepingFormat.
    */
   private synchronized static List getProcSummaryKeepsFormatFunctionNameIDs() {

      if (_procSummaryKeepsFormat == null) {
         _procSummaryKeepsFormat = new ArrayList(22);
         // And add the relevant Keeping Format functions
         _procSummaryKeepsFormat.add(FunctionNameID.AVG);
         _procSummaryKeepsFormat.add(FunctionNameID.MIN);
         _procSummaryKeepsFormat.add(FunctionNameID.MAX);
         _procSummaryKeepsFormat.add(FunctionNameID.RANGE);
         _procSummaryKeepsFormat.add(FunctionNameID.SUM);
         _procSummaryKeepsFormat.add(FunctionNameID.MEAN);
         _procSummaryKeepsFormat.add(FunctionNameID.STD);
         _procSummaryKeepsFormat.add(FunctionNameID.STDERR);
      }
      return _procSummaryKeepsFormat;
   }

   /**
    * Calculate the statistics that are not supported by PROC SUMMARY with PROC SQL
    * and merge them into the summary table.
    * @param code
    * @param summaryTableName
    * @param baseTableName
    * @param nonProcValueTableName
    * @param classItems
    * @param nonProcItems
    * @param missingValueVars
    * @param summaryItems
    * @param totalingTypeMask
    * @param dropType
    * @param dsProcessor
    * @throws GenerationException
    */
   private void addMergeNonProcStatisticsVars (
         final List<SQLComponentAbstract> code, final String summaryTableName, 
         final String baseTableName, final String nonProcValueTableName, 
         final List classItems, 
         final Collection nonProcItems, final Map missingValueVars, final Collection summaryItems, 
         final int totalingTypeMask,
         final boolean dropType, final DataSelectionProcessorAbstract dsProcessor)
         throws GenerationException{

      SQLStatementFactory.addText(code, "\n/* calculate statistics not supported by PROC SUMMARY */");
      
      // We can't rely on the proc summary step for statistics so we'll add these explicitly via a proc SQL....
      final int numQueries = calcNumberOfQueries(classItems, totalingTypeMask);

      StringBuffer dataStep = generateEmptyBaseFile(nonProcValueTableName, summaryTableName, classItems, nonProcItems, summaryItems, dsProcessor);
      SQLStatementFactory.addText(code, dataStep);
      
      //
      // create proc SQL's with aggregations for each category and append them to a new table.
      addProcSqlSummaries(code, nonProcValueTableName, baseTableName, classItems, totalingTypeMask, numQueries, nonProcItems, dsProcessor);

      // _type_ is dropped in the merge only when no missing-value step follows; that step drops it
      // itself.
      boolean nonProcVarsDropsType = dropType && missingValueVars.isEmpty();
      dataStep = generateMergeSummaryAndSqlStatistics(summaryTableName, nonProcValueTableName, classItems, nonProcItems, nonProcVarsDropsType, dsProcessor);
      SQLStatementFactory.addText(code, dataStep);
      SQLStatementFactory.addNewLine(code);
   }

   private int calcNumberOfQueries(final List classItems, final int totalingTypeMask){
      final int numOfSubtotals;
      // Count the subtotal bits set in the mask
      if(classItems!=null && classItems.size() > 0){
         int tmp = totalingTypeMask;
         int numOfCatOutputs = 0;
         while(tmp!=0){
            if((tmp&1)==1)
               numOfCatOutputs++;
            // The mask is non-negative after getTotallingTypeMask for fewer than 32 class items,
            // so the signed shift ends the loop.
            tmp = tmp >> 1;
         }

         numOfSubtotals = numOfCatOutputs;
      }else{
         numOfSubtotals = 0;
      }


      // One query per combination of subtotal bits, so there is always at least one query.
      final int numQueries = (int)Math.pow(2, numOfSubtotals);
      return numQueries;
   }

   /**
    * Create an empty table based on the summary table which holds the non PROC SUMMARY
    * variables set to missing values, dropping the PROC SUMMARY variables.
    *
    * @param nonProcValueTableName
    * @param sourceTemplateTableName
    * @param classItems
    * @param nonProcItems
    * @param summaryItems
    * @param dsProcessor
    * @return The SAS Code that is being appended
    * @throws GenerationException
    */
   private StringBuffer generateEmptyBaseFile(final String nonProcValueTableName, final String sourceTemplateTableName, 
         final List classItems, final Collection nonProcItems, 
         final Collection summaryItems, 
         final DataSelectionProcessorAbstract dsProcessor)
                  throws GenerationException
   {
      final StringBuffer dataStep = new StringBuffer();
      dataStep.append(NEWLINE).append("DATA ").append(nonProcValueTableName).append(";");     // NOI18N
      dataStep.append(NEWLINE_TAB).append("SET ").append(sourceTemplateTableName).append(" (obs=0);");
      // _type_ is reset to numeric missing so that the appended PROC SQL rows supply their own
      // _type_ values. obs=0 copies only the structure of the summary table.
      dataStep.append(NEWLINE_TAB).append("_type_ = . ;");
      generateMissingVarAttribs(dataStep, nonProcItems, dsProcessor);
      generateMissingVarValues(dataStep, nonProcItems, dsProcessor);
      if(!summaryItems.isEmpty()){
         dataStep.append(NEWLINE_TAB).append("DROP ");
         appendVarsListText(dataStep, "", summaryItems, " ", "", dsProcessor, false, 200, NEWLINE, NEWLINE_TAB);
         dataStep.append(";");
      }
      //
      // RETAIN _type_ and all CLASS variables
      dataStep.append(NEWLINE_TAB).append("RETAIN ");
      // The trailing separator " " keeps the class list apart from the _type_ that follows.
      appendVarsListText(dataStep, "", classItems, " ", " ", dsProcessor, false, 200, NEWLINE, NEWLINE_TAB);
      dataStep.append("_type_ ");
      // With no PROC SQL items, "_NUMERIC_" is written so the RETAIN list is never left empty.
      appendVarsListText(dataStep, "", nonProcItems, " ", "", dsProcessor, true, 200, NEWLINE, NEWLINE_TAB);
      dataStep.append(";");

      dataStep.append(NEWLINE);
      dataStep.append(PROC_RUN_QUIT);
      
      return dataStep;      
    }

   /**
    * Append assignments of missing values to the given items.
    * @param dataStep
    * @param items
    * @param dsProcessor
    *
    * @throws GenerationException
    */
   private void generateMissingVarValues(final StringBuffer dataStep, final Collection items, final DataSelectionProcessorAbstract dsProcessor)
                  throws GenerationException
   {
      DataItem item;
      String rsid;
      String identifier;
      String missing;

      if(items!=null && items.size() > 0){
         final Iterator iterator = items.iterator();
         while(iterator.hasNext()){
            item = (DataItem)iterator.next();
            rsid = item.getResultSetID();
            identifier = dsProcessor.generateDataStepVar(rsid);
            missing = generateMissingValue(item);
            dataStep.append(NEWLINE_TAB).append(identifier).append(" = ").append(missing).append(" ;");
         }
      }
   }

   //////////////////////////////////////////////////
   private String generateMissingValue(final DataItem item) {
      String missing = null;

      // expression type 3 is character
      if(item.getExpressionTypeIgnoringFormattingForced() == 3){
         missing = MissingValues.toQueryString(MissingValues._BLANK_);
         missing = GenerationUtil.generateQuotedLiteral(missing);
      }else{
   // The default would be with Option Missing = '.' (dot)
         missing = MissingValues.toQueryString(MissingValues.Dot);
      }
      return missing;
   }
  //////////////////////////////////////////////////

   private void generateMissingVarAttribs(final StringBuffer dataStep, final Collection items, final DataSelectionProcessorAbstract dsProcessor)
                  throws GenerationException
   {
      DataItem item;
      String rsid;
      String identifier;
      String format;
      String label;
      if(items!=null && items.size() > 0){
         final Iterator iterator = items.iterator();
         while(iterator.hasNext()){
            item = (DataItem)iterator.next();
            format = item.getFormat();
            // "$." and "$CHAR." are skipped as formats that add nothing in ATTRIB. The comparison
            // with "$." is case-sensitive, while the one with "$CHAR." ignores case.
            if(format!=null && !"$.".equals(format) && !"$CHAR.".equals(format.toUpperCase())) { //$NON-NLS-1$
                    // If the generated format is blank, do not add the empty 
                    // format to the ATTRIB clause.
            	final String tmpFormat = getDataStepOutputFormat(item); 
                if (!tmpFormat.equals("")) {
                    format = " format=" + tmpFormat; //$NON-NLS-1$
                }else {
                    format = "";
                }
            }else {
               format = "";
            }
            label = item.getLabel();

            if(label!=null){
               label = " label=" + GenerationUtil.generateQuotedLiteral(label);
            }else{
               label = "";
            }
            
            if(format.length()>0 || label.length()>0){
               rsid = item.getResultSetID();
               identifier = dsProcessor.generateDataStepVar(rsid);
               dataStep.append(NEWLINE_TAB).append("ATTRIB ").append(identifier).append(format).append(label).append(";");
            }
         }
      }
   }

    /**
     * Generate the PROC SQL code which calculates the non PROC SUMMARY statistics for each
     * query and appends the results to the non-proc value table.
     *
     * @param code
     * @param nonProcValueTableName
     * @param inputTableName
     * @param classItems
     * @param totalingTypeMask
     * @param numQueries
     * @param nonProcItems
     * @param dsProcessor
     * @throws GenerationException
     */
   private void addProcSqlSummaries(
          final List<SQLComponentAbstract> code, final String nonProcValueTableName, final String inputTableName,
          final List classItems, final int totalingTypeMask, final int numQueries,
          final Collection nonProcItems, final DataSelectionProcessorAbstract dsProcessor) throws GenerationException {

       StringBuffer macroCode = generateFormatMacroVariables(inputTableName, classItems, dsProcessor);
       SQLStatementFactory.addText(code, macroCode);

	   if(numQueries > 0){
		   SQLStatementFactory.addNewLine(code);

           final SQLExpressionAbstract sqlExpression = getSQLFactory().createSQLExpression();
           sqlExpression.setDataSelectionProcessor(dsProcessor);
           sqlExpression.setDataSelection(_dataSelection);

           final String viewAlias = "dvv"; //$NON-NLS-1$
           StringBuffer varAggregations = generateSqlAggregations(viewAlias, nonProcItems, dsProcessor);

           SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);

           List cats = new ArrayList();
           int queryIndex;

           for(queryIndex=0; queryIndex < numQueries; queryIndex++){
               if(queryIndex!=0){
                   SQLStatementFactory.addNewLine(code);
               }
               cats.clear();
               // Query 0 always yields an empty category list and _type_ 0, which is the grand
               // total row.
               final long type = generateCatListForQuery(cats, queryIndex, totalingTypeMask, classItems);

               // The query index is added to the view name so that each query gets its own view.
               // The view is appended to the _dv table and then dropped.
               final String viewName = nonProcValueTableName + queryIndex;
               SQLStatementFactory.addStartSqlStatement(code, dsProcessor);
               SQLStatementFactory.addCreateViewAs(code, dsProcessor, viewName);
               StringBuffer sql = generateCalculationQuery(inputTableName, dsProcessor, sqlExpression, viewAlias, varAggregations, cats, type);
               SQLStatementFactory.addText(code, sql);
               SQLStatementFactory.addEndSqlStatement(code, dsProcessor);
               SQLStatementFactory.addEndProcSql(code, dsProcessor);

               StringBuffer procDataSets = generateProcDataSetsAppend(nonProcValueTableName, viewName);
               SQLStatementFactory.addText(code, procDataSets);
               SQLStatementFactory.addNewLine(code);
               SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
               // PROC SQL is opened again after each append so the drop of the view and the next
               // CREATE VIEW share one step. The final step is closed after the loop.
               SQLStatementFactory.addDropViewByName(code, dsProcessor, viewName);

           }
           SQLStatementFactory.addEndProcSql(code, dsProcessor);

           // The MERGE in generateMergeSummaryAndSqlStatistics needs both tables ordered BY _type_
           // and the class variables.
           final StringBuffer procSort = generateProcSortByType(dsProcessor, nonProcValueTableName, classItems);
           SQLStatementFactory.addText(code, procSort);
	   }
   }

    private StringBuffer generateCalculationQuery(final String inputTableName, final DataSelectionProcessorAbstract dsProcessor, final SQLExpressionAbstract sqlExpression, final String viewAlias, final StringBuffer varAggregations, final List cats, final long type) throws GenerationException {
        StringBuffer sql = new StringBuffer();
        sql.append("  select"); 

        // In order to track down duplicate records when merging later, we use the _type_ variable.
        appendMinimumsOfCatVars(sql, viewAlias, cats, "min({0}) as {1}", dsProcessor);

        // The _type_ value is a literal, so every row of this query carries the subtotal type that
        // matches PROC SUMMARY's _type_ for the same class combination.
        sql.append(' ').append(type).append(" as _type_");

        // append the statistics statement
        sql.append(varAggregations);

        sql.append("\n" )
          .append("    from ").append(inputTableName).append(" ").append(viewAlias);

        sql.append("\n" ).append("   group by ");

        // _type_ is listed first and is constant within a query. With no categories it alone
        // groups every row into one total.
        sql.append("\n"     ).append("         _type_");
        if(cats.size()>0){
            sql.append(',');
            appendFormattedGroupByVars(sql, viewAlias, sqlExpression, cats, dsProcessor );
        }
        
        return sql;
    }

   /**
    * Append the rows of a query view to the non-proc value table.
    * @param nonProcValueTableName
    * @param queryTableName
    *
    * @return The PROC DATASETS code
    */
   private StringBuffer generateProcDataSetsAppend(String nonProcValueTableName, String queryTableName ){
      final StringBuffer procDataSetsAppend = new StringBuffer();
      procDataSetsAppend.append(NEWLINE).append("Proc DataSets NOLIST;");
      
      procDataSetsAppend.append(NEWLINE_TAB).append("APPEND BASE=").append(nonProcValueTableName).
        append(" DATA=").append(queryTableName).append(" FORCE");
      procDataSetsAppend.append(";");
      procDataSetsAppend.append(NEWLINE);
      procDataSetsAppend.append(PROC_RUN_QUIT);
      return procDataSetsAppend;
   }

   /**
    * Sort the table rows by _type_ and the class variables so that they can be merged.
    *
    * @param dsProcessor
    * @param nonProcValueTableName
    * @param classItems
    *
    * @return The PROC SORT code
    */
   private StringBuffer generateProcSortByType(final DataSelectionProcessorAbstract dsProcessor, final String nonProcValueTableName, final List classItems) throws GenerationException{
      final StringBuffer procSort = new StringBuffer();
      procSort.append(NEWLINE).append("PROC SORT data=").append(nonProcValueTableName);
      procSort.append(NEWLINE_TAB).append(" out=").append(nonProcValueTableName).append(";");
      procSort.append(NEWLINE_TAB).append("BY _type_");
      appendVarsListText(procSort, " ", classItems, " ", "", dsProcessor, false, 200, NEWLINE, NEWLINE_TAB);
      procSort.append(";");
      procSort.append(NEWLINE);
      procSort.append(PROC_RUN_QUIT);
      return procSort;
   }

   private StringBuffer generateSqlAggregations(final String viewAlias, final Collection nonProcItems, final DataSelectionProcessorAbstract dsProcessor) throws GenerationException{
      StringBuffer sql = new StringBuffer();
      String rsid;
      String identifier;
      String tableColRef;
      Function function;
      String syntaxTemplate;
      String aggregatedVar;

      final Iterator iterator = nonProcItems.iterator();
      while(iterator.hasNext()){
         DataItem item = (DataItem)iterator.next();
         rsid = item.getResultSetID();
         identifier = dsProcessor.generateColumnIdentifier(rsid);
         tableColRef = viewAlias+"."+identifier;
         function = extractFunction(item);
         // The syntax template takes one argument, {0}, which is filled with the aliased column
         // reference.
         syntaxTemplate = function.getSyntaxTemplateFor(1);
         aggregatedVar = MessageFormat.format(syntaxTemplate, 
               tableColRef);
         sql.append(",").append(NEWLINE).append("         ").append(aggregatedVar);
         if(identifier!=null){
            sql.append(" AS ");
            sql.append(identifier);
         }
      }
      return sql;
   }

   /**
    * For the given query number, this method creates a list of the category items that should be applied to the query.
    *
    * @param cats The list to hold all the appropriate category items.
    * @param query Specifies the number of the query to generate the item list for.
    * @param totalingTypeMask The totalling type mask to base the creation of the list on.
    * @param classItems
    * @return The _type_ value of the query
    * @throws GenerationException
    */
   private  int generateCatListForQuery(final List cats, final int query, final int totalingTypeMask,
               final List classItems) throws GenerationException {

      int type = 0;

      if (totalingTypeMask != 0) {
         if (query != 0) {
            int typeBitIndex = 0;
            int queryBitIndex = 0;
            int categoryListIndex;
            int max = classItems.size();
            DataItem classVar;
            int maskBits = totalingTypeMask;

            while (maskBits != 0) {
               if ((maskBits & 1) == 1) {
                 // Bit positions differ: queryBitIndex counts only the set bits of the mask,
                 // typeBitIndex counts every bit. With mask 0b101 and query 2, the second set bit
                 // (mask bit 2) is chosen, giving type 4 and class item max-1-2.
                 if ((query & (1 << queryBitIndex)) != 0) {
                     type |= (1 << typeBitIndex);
                     // Mask bit 0 is the last class item, so the list is read from the end. With 3
                     // class items, type bit 0 selects index 2 and type bit 2 selects index 0.
                     categoryListIndex = max - 1 - typeBitIndex;
                     classVar = (DataItem)classItems.get(categoryListIndex);
                     cats.add(classVar);
                  }
                  queryBitIndex++;
               }
               maskBits = maskBits >> 1;
               typeBitIndex++;
            }
         }
      }

      return type;
   }

   /**
    * Append the template applied to each category variable (the minimum of the variable)
    * to the select list, adding a newline if the line length is exceeded.
    *
    *
    * @param sql
    * @param viewAlias
    * @param cats
    * @param template
    * @param dsProcessor
    */
   private void appendMinimumsOfCatVars(final StringBuffer sql, final String viewAlias, final List cats,
         final String template, final DataSelectionProcessorAbstract dsProcessor)
         throws GenerationException{

      if(cats!=null && cats.size() > 0){
         int lineStart = sql.lastIndexOf(NEWLINE);
         int curLineLen = sql.length() - (lineStart==-1? 0: lineStart);

         final Iterator iterator = cats.iterator();
         while(iterator.hasNext()){
            final DataItem item = (DataItem)iterator.next();

            final String rsid = item.getResultSetID();
            final String identifier = dsProcessor.generateColumnIdentifier(rsid);
            final String unfDataIdentifier = viewAlias + "." + identifier;
            final String text = MessageFormat.format(template, unfDataIdentifier, identifier);
            final int len = text.length();

            // The + 2 covers the leading space and the comma that follow. After a wrap, counting
            // restarts at 1.
            if(curLineLen + len + 2 > 200){
               sql.append(NEWLINE).append("        ");
               curLineLen = 1;
            }

            sql.append(' ').append(text);
            curLineLen += len;

            if(iterator.hasNext()){
               sql.append(",");
               curLineLen+=2;
            }
         }
         // This comma ends the min() list before " <type> as _type_". It is only written when
         // there are category columns.
         sql.append(",");      // separates the list from the following _type_ column
      }
   }

   /**
    * Append category variables to the buffer and add a newline if exceed line length.
    *
    *
    * @param sql The buffer to append the variables to.
    * @param viewAlias Alias of the queried table.
    * @param sqlExpression The SQL expression used to check for inline formatting.
    * @param vars The list of variables to append.
    * @param dsProcessor The DataSelectionProcessor for the relevant data source
    * @throws GenerationException
    */
   private void appendFormattedGroupByVars(final StringBuffer sql,
                                  final String viewAlias,
                                  final SQLExpressionAbstract sqlExpression,
                                  final List vars,
                                  final DataSelectionProcessorAbstract dsProcessor)
                                  throws GenerationException{

      final int lineStart = sql.lastIndexOf(NEWLINE);
      int curLineLen = sql.length() - (lineStart==-1? 0: lineStart);
      final int maxColsPerLine = 200;

      for(int group=0; group < vars.size(); group++){
         DataItem item = (DataItem)vars.get(group);
         final String rsid = item.getResultSetID();
         final String identifier = dsProcessor.generateColumnIdentifier(rsid);
         String sqlText = viewAlias + "." + identifier;


         boolean formatTransforming = false;
         String format = null;
         boolean useMacroName = useFormatMacroVariable(item);
         if(useMacroName) {
             format = "&" + generateFormatMacroVariableName(item);
             formatTransforming = true;
         }else {
             format = GenerationUtil.getSqlOutputFormat(item);
             ExpressionInterface expression = item.getExpression();
             final int unformatedType = item.getExpressionTypeIgnoringFormattingForced();
             formatTransforming = GenerationUtil.isFormatTransforming(format, expression, unformatedType);
         }
         final boolean useFormattedForGrouping = GenerationUtil.useFormattedValueForGrouping(item);
         final boolean forceInlineFormat = sqlExpression.forceFormatItemDeclaration(item);
         // An inline format declared by the SQL expression wins over grouping by the formatted
         // value.
         final boolean formattingForced = useFormattedForGrouping && !forceInlineFormat;

         // Report when the item's own forced formatting disagrees with the computed one
         if((item.isFormattingForced() || formatTransforming) != 
         	(formattingForced || formatTransforming)) {
         	// The mismatch is only printed as a stack trace. Generation goes on with the computed
         	// value.
         	new Exception("OLD: " + (item.isFormattingForced() || formatTransforming) + " NEW: " + (formattingForced || formatTransforming)).printStackTrace();
         }

         if (formattingForced || formatTransforming) {
            sqlText = GenerationUtil.generatePut(dsProcessor, sqlText, format);
         }

         final int len = sqlText.length();
         if(curLineLen + len + 2 > maxColsPerLine){
            sql.append(NEWLINE).append("        ");
            curLineLen = 1;
         }

         sql.append(' ').append(sqlText);
         curLineLen += len;

         if (group+1 < vars.size()) {
            sql.append(",");
            curLineLen+=2;
         }
      }
   }

   private StringBuffer generateMergeSummaryAndSqlStatistics(final String summaryTableName, final String nonProcValueTableName,
         final Collection classItems, final Collection nonProcItems, 
         final boolean dropType, final DataSelectionProcessorAbstract dsProcessor)
                  throws GenerationException
   {
      final StringBuffer dataStep = new StringBuffer();
      dataStep.append(NEWLINE).append("DATA ").append(summaryTableName).append(";");               // NOI18N

      dataStep.append(NEWLINE_TAB).append("MERGE ").append(summaryTableName).append(" (in=inSummaryStats)");
      dataStep.append(NEWLINE_TAB).append("      ").append(nonProcValueTableName).append(" (in=inNonProcStats);");
      dataStep.append(NEWLINE_TAB).append("BY _type_");      
      appendVarsListText(dataStep, " ", classItems, " ", "", dsProcessor, false, 200, NEWLINE, NEWLINE_TAB);
      dataStep.append(";");
      if(dropType){
         dataStep.append(NEWLINE_TAB).append("DROP _type_;");
      }
      generateMissingVarAttribs(dataStep, nonProcItems, dsProcessor);
      // Summary rows with no PROC SQL match get explicit missing values instead of values carried
      // over from the merge.
      dataStep.append(NEWLINE_TAB).append("IF inSummaryStats and not inNonProcStats THEN DO");
      generateMissingVarValues(dataStep, nonProcItems, dsProcessor);
      dataStep.append(NEWLINE_TAB).append("END").append(";");
      dataStep.append(NEWLINE);
      dataStep.append(PROC_RUN_QUIT);

      return dataStep;
   }

   private StringBuffer generateAppendMissingValueVars(final String summaryTableName, final Collection items, final boolean dropType, final DataSelectionProcessorAbstract dsProcessor)
                  throws GenerationException
   {
      final StringBuffer dataStep = new StringBuffer();
      dataStep.append(NEWLINE).append("/* MissingValues being added for vars with unsupported statistics */");
      dataStep.append(NEWLINE).append("DATA ").append(summaryTableName).append(";");               // NOI18N
      dataStep.append(NEWLINE_TAB).append("SET ").append(summaryTableName).append(";");
      if(dropType){
         dataStep.append(NEWLINE_TAB).append("DROP _type_;");
      }
      generateMissingVarAttribs(dataStep, items, dsProcessor);
      generateMissingVarValues(dataStep, items, dsProcessor);

      dataStep.append(NEWLINE);
      dataStep.append(PROC_RUN_QUIT);

      return dataStep;
   }

    /**
     * This is for operations that extract data from the database.
     */
   public static String getSqlExtractFormat(final DataItem item) throws GenerationException {
        final Function aggregationFunction = item.getAggregationType();
        String format = item.getFormat();
        final ExpressionInterface expression = item.getExpression();
        DataItemActionType usage = item.getUsage();
         
        // == compares references, so only the interned empty literal matches here. A blank format
        // built at run time falls to the else branch, where it is treated as invalid.
        if ((format == null || format == "") && usage == DataItemActionType.USAGE_AGGREGATE) { //$NON-NLS-1$ 
            format = null;
        } else {
            final boolean hasFormat = format != null && !format.trim().equals(""); //$NON-NLS-1$
            final boolean valid = hasFormat && DataItemImpl.isValidFormatForType
                    (format, expression, usage, aggregationFunction);
            if(!valid) {
                format = null;
            }
        }
        return format;
   }
  
    /**
     * @param item
     * @return  The format to be added to a GROUP BY clause, or null if there is no valid format.
     */
   private static String getSqlGroupByFormat(final DataItem item) throws GenerationException {
        final String format = item.getFormat();
        final ExpressionInterface expression = item.getExpression();
        final DataItemActionType usage = item.getUsage();
        final Function aggregationFunction = item.getAggregationType();
        final boolean hasFormat = format != null && !format.trim().equals("");  //$NON-NLS-1$
        final boolean valid = hasFormat && DataItemImpl.isValidFormatForType(
                     format, expression, usage, aggregationFunction);
        final String result;
        if(valid) {
            result = format;
        }else{
            result = null;
        }
        return result;
   }

      /**
     * Calculate the format needed for this item. The format '$.' is
     * replaced by '$CHAR.'.
     *
     * @param item      DataItem.
     * @return    The format required for this variable.
     * @throws GenerationException If the input data is not correct.
     */
   static String getDataStepOutputFormat(final DataItem item) throws GenerationException {
        String format = item.getFormat();
        final ExpressionInterface expression = item.getExpression();
        final DataItemActionType usage = item.getUsage();
        final Function aggregationFunction = item.getAggregationType();

        final boolean hasFormat = format != null && !format.trim().equals("");  //$NON-NLS-1$
        final boolean valid = hasFormat && DataItemImpl.isValidFormatForType(
                     format, expression, usage, aggregationFunction);
        if(!valid) {
            // choose a default format by expression type
            final int type = item.getExpressionTypeIgnoringFormattingForced();
            // The default format depends on the unformatted expression type. Character and unknown
            // types get $CHAR., 2 gets BEST., 4 gets DATE., 5 gets TIME. and 6 gets DATETIME.
            switch(type) {
                case 0:
                    format = "$CHAR."; //$NON-NLS-1$
                    break;
                case 2:
                    format = "BEST."; //$NON-NLS-1$
                    break;
                case 3:
                    format = "$CHAR."; //$NON-NLS-1$
                    break;
                case 4:
                    format ="DATE."; //$NON-NLS-1$
                    break;
                case 5:
                    format ="TIME."; //$NON-NLS-1$
                    break;
                case 6:
                    format ="DATETIME."; //$NON-NLS-1$
                    break;
                default:
                    format = "$CHAR."; //$NON-NLS-1$
            }
        } else if("$.".equals(format)) {
	    	format = "$CHAR.";
        }
        return format;
   }

   private static StringBuffer generateFormatMacroVariables(final String inputTableName, final List items, final DataSelectionProcessorAbstract dsProcessor) throws GenerationException{
      final StringBuffer macroCode = new StringBuffer();
       
      boolean useMacroName = false;

      if(items!=null && items.size() > 0){
         final StringBuffer defCode = new StringBuffer();
         for(int index=0; index < items.size(); index++){  
            final DataItem item = (DataItem)items.get(index);
   
            useMacroName = useFormatMacroVariable(item);
            if(useMacroName) {
                // Bind a macro variable to the format of the variable on the data step
                final String rsid = item.getResultSetID();
                final String identifier = dsProcessor.generateDataStepVar(rsid);

                final String macro = generateFormatMacroVariableName(item);
                defCode.append(NEWLINE_TAB).append("call symput('").append(macro)
                   .append("',vformat(").append(identifier).append("));");
            }
         }

         if(defCode.length()>0){
            macroCode.append(NEWLINE).append("/* create macro variables to support server side formats */");
            // goto defs skips the SET before it runs, but the data step still compiles the
            // variable attributes of the input table, so vformat can see them. stop ends the step
            // after one pass.
            macroCode.append(NEWLINE).append("DATA _null_; goto defs; SET ").append(inputTableName).append(';');

            macroCode.append(NEWLINE).append("  defs:;").append(defCode);
            macroCode.append(NEWLINE).append("  stop").append(";");
            macroCode.append(NEWLINE);
            macroCode.append(PROC_RUN_QUIT);
         }
      }
      return macroCode;
   }

   /**
     * Determine whether the item's format has to be taken from a macro variable.
     *
     * @param item        DataItem.
     * @return True if a format macro variable is used for this item.
     */
   public static boolean useFormatMacroVariable(final DataItem item) throws GenerationException{
      boolean useMacroName;
      String format;
      boolean haveFormat;
      boolean formatTransforming;
      format = getSqlGroupByFormat(item);
      haveFormat = format!=null && format.length()!=0;   // If we have a format assume it's correct.
      useMacroName = false;
      if(!haveFormat){
         formatTransforming = false;
         final int unformatedType = item.getExpressionTypeIgnoringFormattingForced();
         
            final ExpressionInterface expression = item.getExpression();
            final int detailsType = expression.getExpressionType();
            // When the item's type equals its expression's type, this is counted as transforming,
            // and the format is read from the input table at run time.
            if(detailsType == unformatedType){
               formatTransforming = true;
            }
         final boolean formattingForced = item.isFormattingForced();
         if(formattingForced || formatTransforming){
            useMacroName = true;
         }
      }
      return useMacroName;
   }

   public static String generateFormatMacroVariableName(final DataItem item) {
        final String rsid = item.getResultSetID();
        // replace every non-word character with an underscore
        return SAS_FORMAT_PREFIX + rsid.replaceAll("[\\W]", "_");
   }
}
