package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Generation step used for handling grand-total related Fraction of Total items. */
public class FractionOfGrandTotalStep
{
  /** Flag allowing TS sql in this step. */
  static final boolean allowTsSqlInFractionOfGrandTotalStep = true;

  /**
   * Value to indicate a request to generate code for sorting fraction of grand total
   * calculations.
   */
  public static int GEN_FOT_WITH_SORTING = 0x01;

  /**
   * Value to indicate a request to generate code for fraction of grand total calculations
   * that ignores the order of the incoming record sequences.
   */
  public static int GEN_FOT_IGNORING_ORDER = 0x02;
  
  /**
   * Value to indicate a request to generate code for fraction of grand total calculations
   * that preserves the order of the incoming record sequences.
   */
  public static int GEN_FOT_PERSERVING_ORDER = 0x03;

  /**
   * This is the main entry point of this step.
   * 
   * @param compositeList the array of SQL components associated with this data selection.
   * @param dsProcessor the data selection processor.
   * @param dataSelection the data selection.
   * @param sqlFactory the factory for creating SQL components.
   * @param tableName the name of the intermediate summary table.
   * @param postProcessSortingItems the sort items used for post rank/sort processing.
   * @param applySort one of GEN_FOT_WITH_SORTING, GEN_FOT_IGNORING_ORDER or
   *          GEN_FOT_PERSERVING_ORDER.
   * @throws GenerationException thrown if SQL generation fails.
   */
  public static void addCode(List<SQLComponentAbstract> compositeList,
      DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection,
      SQLFactoryInterface sqlFactory, String tableName,
      List<RelationalItem> postProcessSortingItems, int applySort)
      throws GenerationException
  {

    /*
     * A grand total summary step is generated first. The fraction of grand total columns are
     * then calculated from the grand totals and the original table, either with a data step
     * (preserving record order) or with proc sql.
     */

    String grandTotalTableName = tableName + "gt";
    // Both derived names share tableName as a prefix; a tableName of "sum" gives "sumgt" for the
    // totals and "sumcomp" for the comparison table.
    String outputComparisonTableName = tableName + "comp";
    CommentStatement comment1 = null;
    if (IQSystemProperties.isVerboseProcCommentsEnabled(FractionOfGrandTotalStep.class))
      comment1 = new CommentStatement("Generating Fraction-of-Totals");

    // Scan the selections up front to determine if any non-visual totals will need to be
    // generated. We'll collect a list of input variable names for those items.
    List columnVarList = new ArrayList();
    CommentStatement comment2 = null;
    if (IQSystemProperties.isVerboseProcCommentsEnabled(FractionOfGrandTotalStep.class))
      comment2 = new CommentStatement();
    // Non-visual totals are only gathered for summarized models; for a detailed model
    // columnVarList stays empty and the update step is skipped.
    if (!DataRetrievalUtil.isModelDetailed(dataSelection))
    {
      for (Iterator iterator = dataSelection.getSelectedItems().iterator(); iterator.hasNext();)
      {
        SelectedItem selectedItem = (SelectedItem) iterator.next();
        DataItem resultItem = selectedItem.getItem();
        Role role = selectedItem.getRole();
        String alias = resultItem.getResultSetID();
        StringBuffer reason = comment2 != null ? new StringBuffer() : null;
        boolean needsNonVisualTotalCalc = needsNonVisualTotalCalc(dataSelection, resultItem,
            role, reason);
        if (needsNonVisualTotalCalc)
        {
          String aliasGt = generateFoTInputVarName(alias, dsProcessor,
              dataSelection, resultItem);
          columnVarList.add(aliasGt);
          if (comment2 != null)
          {
            comment2.append("\n *    updating ").append(alias).append(" : ").append(reason);
          }
        }
        else
        {
          if (comment2 != null)
          {
            comment2.append("\n *    ignoring ").append(alias).append(" : ").append(reason);
          }
        }

      }
    }
    boolean sumGroupValues = true;
    boolean isModelDetailed = DataRetrievalUtil.isModelDetailed(dataSelection);
    if (isModelDetailed)
    {
      // Groups are not summed for detailed models.
      sumGroupValues = false;
    }

    // Determine output make up for later proc sql generation
    // or for appending extra data step code.
    List usedFractionOfTotals = new ArrayList(); // items used by fraction of total calculations
    List<String> sqlDefs = new ArrayList(); // sql column defs
    StringBuffer denomDefs = new StringBuffer(); // data step denominator defs
    StringBuffer columnDefs = new StringBuffer(); // data step fogt column defs
    List<SQLColumnAbstract> sqlColumns = new ArrayList(); // final columns for decorator
    // Both of these modes build the final output with a proc sql select; any other applySort
    // value, including GEN_FOT_PERSERVING_ORDER, falls to the data step branch below.
    if (applySort == GEN_FOT_WITH_SORTING || applySort == GEN_FOT_IGNORING_ORDER)
    {
      // For sorting, we use proc sql to generate the final select query so we 
      // can incorporate a sort just for the final result.
      Set<RelationalItem> keepSortItems = new LinkedHashSet<RelationalItem>();
      // we will add sort items up front to preserve ordering of the sort items
      if (applySort != GEN_FOT_WITH_SORTING)
      {
        // With GEN_FOT_IGNORING_ORDER the sort items are added first so they keep their order;
        // selected columns are later removed from the set so no column is selected twice.
        keepSortItems.addAll(postProcessSortingItems);
      }
      for (Iterator iterator = dataSelection.getSelectedItems().iterator(); iterator.hasNext();)
      {
        SelectedItem selectedItem = (SelectedItem) iterator.next();
        DataItem resultItem = selectedItem.getItem();
        Role role = selectedItem.getRole();
        String outputColAlias = resultItem.getResultSetID();
        boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
        boolean isInactive = Role.isInactiveRole(dataSelection, role);
        boolean hasSort = resultItem.getSortDirection() != DataItemActionType.SORT_NONE;
        // An item is written out if its role is an output role, or if it is active and sorted,
        // because the sort needs the column to be present.
        if (isOutputResultItem || (!isInactive && hasSort))
        {
          String outputColIdentifier = dsProcessor.generateColumnIdentifier(
              outputColAlias, true);
          if (FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(resultItem))
          {
            String inputColAlias = generateFoTInputVarName(outputColAlias, dsProcessor,
                dataSelection, resultItem);
            // The prefixes dat and gt must match the table aliases written in
            // generateFotComputationQuery.
            String numAlias = "dat."+
                 dsProcessor.generateColumnIdentifier(inputColAlias);
            String demAlias = "gt."+
                dsProcessor.generateColumnIdentifier(inputColAlias);
            String def = "\t" + numAlias + " / " + demAlias + " as " + 
                outputColIdentifier; 
            // For TS SQL the def stays a plain ratio, with no format or label clause after the
            // alias.
            if (!dsProcessor.isTSSQL()) 
            {
              // Formats and labels are only added for non-TS sql.
              String fogtFormat = GenerationUtil.generateFormatEqStatement(resultItem);
              String fogtLabel = GenerationUtil.generateLabelEqStatement(resultItem);
              def += fogtFormat + fogtLabel;
            }
            sqlDefs.add(def);
            sqlColumns.add(ProcSQLDecorator.newSQLDecoratorColumn(resultItem));
            removedSortItem(keepSortItems, outputColAlias);
            // Record this item in our list of items used during fraction of total calculations.
            if (outputColAlias.equals(inputColAlias))
            {
              if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
                .append(" : using as FoGT item");
              usedFractionOfTotals.add(resultItem);
            }
            else
            {
              if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
                .append(" : calculated as Fraction of Grand Total item using ")
                  .append(inputColAlias);
            }
          }
          else
          {
            // A regular item. Let's include it.
            sqlDefs.add("\t"+"dat."+outputColIdentifier);
            removedSortItem(keepSortItems, outputColAlias);
            sqlColumns.add(ProcSQLDecorator.newSQLDecoratorColumn(resultItem));
            if (FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(dataSelection, resultItem))
            {
              usedFractionOfTotals.add(resultItem);
            }
          }
        }
        else
        {
          if (FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(dataSelection, resultItem))
          {
            // Although not output, we'll need it for other fraction of total items.
            usedFractionOfTotals.add(resultItem);
            if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
            	.append(" : used by Fraction of Total item, but dropping during FoT calc because role is ")
                .append(role);
          }
          else
          {
            if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
              .append(" : ignored because its role is ").append(role)
                .append(" and it is not used in post process sorting or ranking");
          }
        }
      }

      // Tack on any remaining sort items; they are passed thru unchanged
      // in the final proc sql step.
      for (Iterator iterator = keepSortItems.iterator(); iterator.hasNext();)
      {
        RelationalItem relationalSortingItem = (RelationalItem) iterator.next();
        String resultSetId = relationalSortingItem.getResultSetID();
        // Sort items that are not already in the select list pass through from the dat table, so
        // the order by clause can refer to them.
        sqlDefs.add("\t"+"dat."+dsProcessor.generateColumnIdentifier(resultSetId));
        if(comment1!=null)comment1.append("\n *  ").append(resultSetId)
          .append(" : passing thru unchanged");
      }
    }
    else
    {
      // For data step style processing, we'll build up the denominator and column definitions.
      int denomCount = 0;
      for (Iterator iterator = dataSelection.getSelectedItems().iterator(); iterator.hasNext();)
      {
        SelectedItem selectedItem = (SelectedItem) iterator.next();
        DataItem resultItem = selectedItem.getItem();
        Role role = selectedItem.getRole();
        String outputColAlias = resultItem.getResultSetID();
        boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
        boolean isInactive = Role.isInactiveRole(dataSelection, role);
        boolean hasSort = resultItem.getSortDirection() != DataItemActionType.SORT_NONE;
        if (isOutputResultItem || (!isInactive && hasSort))
        {
          if (FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(resultItem))
          {
            // Prepare column calculation parts for later.
            String inputColAlias = generateFoTInputVarName(outputColAlias, dsProcessor,
                dataSelection, resultItem);
            String fogtAlias = dsProcessor.generateDataStepVar(outputColAlias);
            String fogtFormat = GenerationUtil.generateFormatEqStatement(resultItem);
            String fogtLabel = GenerationUtil.generateLabelEqStatement(resultItem);
            String numAlias = dsProcessor.generateDataStepVar(inputColAlias);
            // Each FoGT column gets its own denominator: the first is _denom_1, the second
            // _denom_2, and so on. They all match the "drop _denom_:" prefix in the data step.
            denomCount++;
            String denomAlias = "_denom_" + denomCount;
            // The retained denominator starts at 1.00 and is set only on the totals row, which is
            // the first row read, so every data row divides by the grand total.
            denomDefs.append("   /* denominator for ").append(fogtAlias).append(" */\n")
                .append("   retain ").append(denomAlias).
                append(" 1.00;\n   if _totals_ then ").append(denomAlias).append(" = ")
                .append(numAlias).append(";\n");
            // A zero grand total gives a missing value instead of a division by zero.
            columnDefs.append("  /* calculate FoGT for ").append(fogtAlias).append(" */\n")
                .append("   attrib ").append(fogtAlias).append(fogtFormat).append(fogtLabel)
                .append(";\n   if ").append(denomAlias).append(" = 0 then\n      ")
                .append(fogtAlias).append(" = .;\n   else\n      ").append(fogtAlias)
                .append(" = ").append(numAlias).append(" / ").append(denomAlias)
                .append(";\n");
            // Keep track of the basic items used in the query.
            if (outputColAlias.equals(inputColAlias))
            {
              if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
                .append(" : using as FoGT item");
              usedFractionOfTotals.add(resultItem);
            }
            else
            {
              if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
                .append(" : calculated as Fraction of Grand Total item using ")
                  .append(inputColAlias);
            }
          }
          else
          {
            // A regular item. Let's include it.
            usedFractionOfTotals.add(resultItem);
          }
        }
        else
        {
          if (FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(dataSelection, resultItem))
          {
            // Although not output, we'll need it for other fraction of total items.
            usedFractionOfTotals.add(resultItem);
            if(comment1!=null)comment1.append("\n *  ").append(outputColAlias)
            	.append(" : used by Fraction of Total item, but dropping during FoT calc because role is ")
                .append(role);
          }
        }
      }
      // The comment is closed only in this branch, so in the proc sql branches it is written out
      // without a closing marker.
      if(comment1!=null)comment1.append("\n */\n");
    }
    if(comment1!=null)compositeList.add(comment1);

    // Generate the grand total summary.
    SQLStatementFactory.addText(compositeList, "\n\n/* Grand total comparison step begin */\n");
    // Determine what we will be using for our summary items.
    List measures = new ArrayList();
    // Only summarizable items become measures of the grand-total summary; the rest are carried
    // along in the data rows.
    for (int i = 0; i < usedFractionOfTotals.size(); i++)
    {
      DataItem usedItem = (DataItem) usedFractionOfTotals.get(i);
      boolean isItemToSummarize = DataRetrievalUtil.isSummarizableItem(usedItem);
      if (isItemToSummarize)
      {
        measures.add(usedItem);
      }
    }
    // Use a separate ExpandedProcSummaryStatement to generate the grand totals.
    boolean isAsync = IQSystemProperties.isSasSubmitAsync();
    // The summary reads tableName and writes grandTotalTableName, leaving the main table
    // unchanged. Group values are not summed for detailed models.
    AbstractSASStatement statement = new ExpandedProcSummaryStatement(
        dataSelection, tableName, true, false,
    null, measures, 0, grandTotalTableName, true, true, true, 
        !isAsync, sumGroupValues);
    // Create a proc summary step which writes the grandTotalTableName table,
    // not the main table.
    statement.setDataSelectionProcessor(dsProcessor);
    statement.setSQLFactory(sqlFactory);
    statement.prepareSQL();
    compositeList.add(statement);
    SQLStatementFactory.addNewLine(compositeList);

    boolean inProcSQL = false; // unless we decide otherwise below
    // NonVisualTotalsUpdateStep can leave a proc sql block open; its return value records this so
    // later steps either close it or reuse it.
    if (columnVarList.size() > 0)
    {
      // Update the grand totals for the non-visual total items found above.
      inProcSQL = NonVisualTotalsUpdateStep.addCode(compositeList, dsProcessor,
          columnVarList, null, tableName+"_nvt", grandTotalTableName,
          "during FoT GrandTotal step", inProcSQL);
      SQLStatementFactory.addNewLine(compositeList);
    }

    if ((applySort == GEN_FOT_WITH_SORTING || applySort == GEN_FOT_IGNORING_ORDER) 
        && 
        IQSystemProperties.isVerboseProcCommentsEnabled(FractionOfGrandTotalStep.class))
    {
      if (applySort == GEN_FOT_WITH_SORTING)
      {
        SQLStatementFactory.addText(compositeList,
            "/* calculate the grand totals for the FoGT columns (and sort results) */\n");
      }
      else
      {
        SQLStatementFactory.addText(compositeList,
            "/* calculate the grand totals for the FoGT columns (without preserving record order) */\n");
      }
    }
    if(comment2!=null)compositeList.add(comment2);

    // Now we can calculate the FoGT columns by dividing by the grand totals into a comparison
    // table, which then replaces the original table.
    if (applySort != GEN_FOT_WITH_SORTING && applySort != GEN_FOT_IGNORING_ORDER)
    {
      // The data step preserves the record order.
      if (inProcSQL)
      {
        // We need to close out the proc sql left over from previous step.
        SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
        SQLStatementFactory.addNewLine(compositeList);
        inProcSQL = false;
      }
      StringBuffer dataStep = generateFotComputationDataStep(tableName, grandTotalTableName,
          outputComparisonTableName, denomDefs, columnDefs);
      SQLStatementFactory.addText(compositeList, dataStep);
    }
    else
    {
      if (!inProcSQL)
      {
        // start a new proc sql step
        SQLStatementFactory.addStartProcSql(compositeList, dsProcessor, true, null);
        inProcSQL = true;
      }
      SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
      SQLStatementFactory.addCreateTableAs(compositeList, dsProcessor, outputComparisonTableName);
      StringBuffer sql = generateFotComputationQuery(dsProcessor, tableName,
          postProcessSortingItems,
          applySort,
          grandTotalTableName,
          sqlDefs);
      SQLStatementFactory.addText(compositeList, sql);
      SQLStatementFactory.addEndSqlStatement(compositeList, dsProcessor);
      SQLStatementFactory.addNewLine(compositeList);
    }
    // The original table is removed in whichever language is currently open, then the comparison
    // table is renamed to take its place. This keeps the table name the same for the steps that
    // follow.
    if (!inProcSQL)
    {
      SQLStatementFactory.addProcDeleteDataByName(compositeList, dsProcessor, tableName);
    }
    else
    {
      SQLStatementFactory.addDropTableByName(compositeList, dsProcessor, tableName);
      // Ends the proc sql block in this path, so the proc datasets rename below runs outside it.
      SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
      inProcSQL = false;
    }
    SQLStatementFactory.addProcDataSetsRename(compositeList, outputComparisonTableName, tableName);
    SQLStatementFactory.addText(compositeList, "\n/* Grand total comparison step end */\n");
  }

  /**
   * Helper method that generates the SQL for calculating fraction-of-grand-totals with proc sql
   * instead of using the DATA step.
   * 
   * @param dsProcessor the data selection processor.
   * @param innerTableName the name of the intermediate summary table.
   * @param postProcessSortingItems the sort items used for post rank/sort processing, null ok.
   * @param applySort GEN_FOT_WITH_SORTING to generate the final select statement sorted.
   * @param grandTotalTableName the table of grand totals.
   * @param sqlDefs the previously built defs of SQL outputs.
   * @return the SQL for calculating fraction-of-grand-totals.
   * @throws GenerationException thrown if SQL generation fails.
   */
  private static StringBuffer generateFotComputationQuery(
      DataSelectionProcessorAbstract dsProcessor, String innerTableName,
      List<RelationalItem> postProcessSortingItems,
      int applySort, String grandTotalTableName,
      List<String> sqlDefs)
      throws GenerationException
  {
    StringBuffer sql = new StringBuffer();
    sql.append("  select\n");
    boolean written = false;
    for (String sqlDef : sqlDefs)
    {
      if (written)
      {
        // Separate previously written column def out.
        sql.append(", \n");
      }
      sql.append(sqlDef);
      written = true;
    }
    // The from clause has no join condition, so each data row is paired with the single
    // grand-totals row.
    sql.append("\n    from " + innerTableName + " as dat, " + grandTotalTableName + " as gt");
    // The order by clause is written only in GEN_FOT_WITH_SORTING mode, and only when the sort
    // writer produces at least one item.
    if (postProcessSortingItems != null && postProcessSortingItems.size() > 0
        && applySort == GEN_FOT_WITH_SORTING)
    {
      // write out sort specification
      StringBuffer sortItemsClause = new StringBuffer();
      int countOfSortItems = RelationalSortingStep.writeSQLSortItems(sortItemsClause, dsProcessor,
          postProcessSortingItems, false, false);
      if (countOfSortItems > 0)
      {
        sql.append("\n   order by" + sortItemsClause);
      }
    }
    return sql;
  }

  /**
   * Helper method which generates the data step for calculating fraction-of-grand-totals
   * while preserving the record order. The grand totals row is read first to set the
   * denominators, then only the data rows are kept.
   * 
   * @param innerTableName the name of the intermediate summary table.
   * @param grandTotalTableName the table of grand totals.
   * @param outputComparisonTableName the name of the output table.
   * @param denomDefs the data step denominator definitions.
   * @param columnDefs the data step column definitions.
   * @return the data step code used for calculating fraction-of-grand-totals.
   */
  private static StringBuffer generateFotComputationDataStep(String innerTableName,
      String grandTotalTableName, String outputComparisonTableName, StringBuffer denomDefs,
      StringBuffer columnDefs)
  {
    StringBuffer dataStep = new StringBuffer();
    dataStep.append("/* calculate the grand totals for the FoGT columns (while preserving record order) */\n");
    dataStep.append("data " + outputComparisonTableName + ";\n");
    // The totals table is listed first, so _n_ = 1 marks its single row; the subsetting if after
    // the denominator defs keeps only the data rows.
    dataStep.append("   set " + grandTotalTableName + " " + innerTableName + ";\n");
    dataStep.append("   drop _denom_:;\n");
    dataStep.append("   _totals_ = (_n_ = 1);\n\n");
    dataStep.append(denomDefs);
    dataStep.append("\n   if _totals_ = 0;\n");
    dataStep.append(columnDefs);
    dataStep.append("run;\n");
    return dataStep;
  }

  /**
   * Helper method which decides if we will need to run a special pass on nvt items.
   * 
   * @param dataSelection the data selection.
   * @return true if any selected item needs a non-visual total calculation.
   */
  public static boolean needsNonVisualTotalsCalc(DataSelection dataSelection)
      throws GenerationException
  {
    boolean needsNonVisualTotalCalc = false;
    // The loop stops at the first item that needs the calculation; with no selected items it
    // returns false.
    for (Iterator iterator = dataSelection.getSelectedItems().iterator(); iterator.hasNext()
        && !needsNonVisualTotalCalc;)
    {
      SelectedItem selectedItem = (SelectedItem) iterator.next();
      DataItem resultItem = selectedItem.getItem();
      Role role = selectedItem.getRole();
      needsNonVisualTotalCalc = needsNonVisualTotalCalc(dataSelection, resultItem,
          role, null);
    }
    return needsNonVisualTotalCalc;
  }

  /**
   * Helper method which decides if the given item needs a non-visual total calculation.
   * 
   * @param dataSelection the data selection.
   * @param resultItem the item to check.
   * @param role the item's role.
   * @param reason receives the reason for the decision, null ok.
   * @return true if the item needs a non-visual total calculation.
   */
  public static boolean needsNonVisualTotalCalc(DataSelection dataSelection,
      DataItem resultItem, Role role, StringBuffer reason)
      throws GenerationException
  {
    boolean needsNonVisualTotalCalc = false;
    boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
    if (isOutputResultItem)
    {
      if (FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem))
      {
        Function fotItemAggType = resultItem.getAggregationType();
        // Assumes every fraction-of-total item has a numerator; a null numerator would fail on the
        // next line.
        DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(resultItem);
        String aliasNum = numerator.getResultSetID();
        Function numAggType = numerator.getAggregationType();
        boolean nonAdditiveNumerator = DataRetrievalUtil.isNonAdditiveMeasure(numerator);
        // Only a non-additive numerator needs the calculation, because its grand total cannot be
        // found by summing the rows.
        if (nonAdditiveNumerator)
        {
          needsNonVisualTotalCalc = true;
          String aliasFoT = resultItem.getResultSetID();
          if (reason != null)
          {
            reason.append("Aggregations for Fraction-of-Total (alias=").append(aliasFoT)
                .append(", agg=").append(fotItemAggType)
                .append(") and it's numerator (alias=").append(aliasNum)
                .append(", agg=").append(numAggType)
                .append(") are non-additive.");
          }
        }
        else
        {
          if (reason != null)
          {
            reason.append("Aggregation for Fraction-of-Total's numerator (alias=")
                .append(aliasNum)
                .append(", agg=").append(numAggType).append(") is additive.");
          }
        }
      }
      else 
      {
        if (reason != null) reason.append("Item is not a Fraction-of-Total");
      }
    }
    else
    {
      if (reason != null)
      {
        reason.append("Item has a non-output result role '")
          .append(role).append('\'');
      }
    }
    return needsNonVisualTotalCalc;
  }

  /**
   * Remove the sort item from the set if found, since it is already part of the select list.
   */
  private static void removedSortItem(Set<RelationalItem> keepSortItems, String outputColAlias)
  {
    for (Iterator iterator = keepSortItems.iterator(); iterator.hasNext();)
    {
      RelationalItem relationalSortingItem = (RelationalItem) iterator.next();
      // Matches ignore leading and trailing spaces, and every matching entry is removed, not just
      // the first.
      if (relationalSortingItem.getResultSetID().trim().equals(outputColAlias.trim()))
      {
        iterator.remove();
      }
    }
  }

  /**
   * Utility method which determines the input variable name used for calculating the specified
   * item. The numerator's alias is returned if the numerator is needed for post processing;
   * otherwise the given alias is returned.
   * 
   * @param aliasFoT the fot column to analyze for input var use.
   * @param dsProcessor the data selection processor.
   * @param dataSelection the data selection.
   * @param item a non-null percent item or first point of reference.
   * @return the column to use for calculating 'percent' values
   * @throws GenerationException thrown from helper calls
   */
  public static String generateFoTInputVarName(String aliasFoT,
      DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection, DataItem item) throws GenerationException
  {
    String varName = aliasFoT;
    // Returns aliasFoT unchanged unless the numerator is in the query and needed for post
    // processing; in that case the numerator's column is used as the input.
    boolean useNumeratorItemInstead = useNumeratorAliasForInputVar(dsProcessor, dataSelection, item);
    if (useNumeratorItemInstead)
    {
      DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
      String aliasNum = numeratorItem.getResultSetID();
      varName = aliasNum; 
    }
    return varName;
  }

  /** Helper method which decides if the numerator column should be used as input var.*/
  private static boolean useNumeratorAliasForInputVar(
      DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection,
      DataItem item) throws GenerationException
  {
    // Defaults to false unless the numerator is in the query and needed for post processing.
    boolean useNumeratorItemInstead = false;
    DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
    Role numeratorRole = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, item);
    // A null role means the numerator is not in the query, so the item's own alias is used.
    if (numeratorRole != null) 
    {
      useNumeratorItemInstead = dsProcessor.isNeededForPostProcess(dataSelection, 
          numeratorItem, numeratorRole);
    }
    return useNumeratorItemInstead;
  }


}
