/*
 * Generates the SAS code for a relational query whose extracted rows need more work after
 * extraction. PROC SQL first writes the filtered, joined and grouped rows into one temp table.
 * Later steps then read and rewrite that same table in a fixed order: a TSSQL fixup, ranking,
 * distinct rows, non-visual totals, fraction of grand total, sort, grand total summary and merge,
 * forced formatting and the total label. Five constructor flags choose which steps run. The
 * _sortAdded field carries across the steps whether the rows are already in final order, so that
 * only one step emits the sort.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank.ProcRankStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.ApplyForcedFormattingStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.DistinctDataStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.util.ChainedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RelationalPostProcessComposite extends SQLSASComposite
{
   /**
    * The step flags are fixed at construction. Any of rankings, FoTs, hidden-aggregate sorts or
    * totals stops the temp table from being a view. _hasDetails is only passed on to
    * NonVisualTotalsSQLFactory.
    */
   private final boolean _hasRankings;
   private final boolean _hasFoTs;
   private final boolean _hasSortsOnHiddenAggregates;
   private final boolean _hasTotals;
   private final boolean _hasDetails;
   /**
    * Becomes true once an emitted step has left the rows in final order. It is reset at the start
    * of prepareSQL and set by _generateOrderBy, the rank step, the fraction-of-total step or the
    * sort step. It decides which fraction-of-total mode is used and whether step 6 emits a sort.
    */
   private boolean _sortAdded = false;
   private static final Logger _logger =
      Logger.getLogger(RelationalPostProcessComposite.class);

   public RelationalPostProcessComposite(boolean hasRankings,
         boolean hasFoTs,
         boolean hasSortsOnHiddenAggregates,
         boolean hasTotals, boolean hasDetails)
   {
      _hasRankings = hasRankings;
      _hasFoTs = hasFoTs;
      _hasSortsOnHiddenAggregates = hasSortsOnHiddenAggregates;
      _hasTotals = hasTotals;
      _hasDetails = hasDetails;
   }

   /**
    * Records whether the inherited order by sorts right away. When delayedSort() is false, the
    * extraction itself orders the rows, so no later sort is needed. The cast requires the
    * superclass to return an SQLOrderByAbstract.
    */
   protected SQLComponentAbstract _generateOrderBy() throws GenerationException
   {
      // call the super class to see if an order by is created
      SQLOrderByAbstract sqlOrderBy = (SQLOrderByAbstract)super._generateOrderBy();
      _sortAdded = !sqlOrderBy.delayedSort();
      return sqlOrderBy;
   }

   /**
    * Prepares the composite for code generation.
    */
   public void prepareSQL() throws GenerationException
   {
      // Builds the whole step list in order: each step reads inputTableName and writes its result
      // back under that same name, so the order of the blocks below matters.
      DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();

      // Tracks whether a PROC SQL block is open; helper steps take and return this state, and each
      // block left open is closed with addEndProcSql before the next step.
      boolean inProcSQL = false;
      // Reset so that a repeated call does not inherit the sort state of an earlier generation.
      _sortAdded = false;

      // Fails fast with a resource-bundle message when no data selection has been set.
      if(_dataSelection == null)
         throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RelationalRankAndTotalComposite.prepareSQL.NoDataSelection.txt"));

      boolean isInfo = IQSystemProperties.isVerboseProcCommentsEnabled(this);
      List compositeList = getCompositeList();

      // The full query description is emitted only when verbose proc comments and debug logging
      // are both on.
      if(isInfo && _logger.isDebugEnabled())
      {
         CommentStatement commentBlock = new CommentStatement(" Query ");
         commentBlock.commentOnDataSelection(_dataSelection);
         compositeList.add(commentBlock);
      }


      /**
       * STEP 1. extract data into a table shared by all "post processing" steps,
       * perform the "filter step", "grouping step", and "join step"
       */
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 1. Extract Data ");
         compositeList.add(commentBlock);
      }


      String inputTableName = dsProcessor.getTempTableName(_dataSelection);
      boolean isView = dsProcessor.getTempTableIsView(_dataSelection);
      // The selection counts as a child query when the processor lists it among its subqueries;
      // this changes how forced formatting and distinct rows are generated.
      boolean isChildQuery = dsProcessor.getAllSubqueries().contains(_dataSelection);
      boolean hasFFs = ApplyForcedFormattingStep.isNeeded(_dataSelection, isChildQuery);
      boolean isDistinctNeeded = DistinctDataStep.isNeeded(_dataSelection, isChildQuery);

      // A main or child query counts as post-processed when it needs forced formatting or
      // distinct rows.
      boolean postProcessed = hasFFs || isDistinctNeeded;
      boolean disallowsViews = !dsProcessor.isTempViewAllowed();
      // Later steps rank, append and format inputTableName in place, so a view is turned into a
      // real table whenever any of them runs or the output library cannot hold views. The
      // processor flag is updated too, so that other code sees the change.
      if(isView && 
         (_hasRankings || _hasFoTs || _hasSortsOnHiddenAggregates || _hasTotals || postProcessed || disallowsViews))
      {
         addWhyNoViewComment(compositeList, _dataSelection, postProcessed, disallowsViews);
         dsProcessor.setTempTableIsView(_dataSelection, false);
         isView = false;
      }

      boolean useTsSql = dsProcessor.isTSSQL();
      // Opens PROC SQL and begins the create table or view statement; super.prepareSQL below fills
      // in the select part of that statement.
      String options = SQLStatementFactory.getProcSqlOptions(useTsSql, _dataSelection);
      SQLStatementFactory.addStartProcSql(compositeList, dsProcessor, true, options);
      inProcSQL = true;

      SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
      SQLStatementFactory.addCreateAs(compositeList, dsProcessor, inputTableName, isView);

      // add the select clause, from clause, optional join clause and
      // optional "grouping by" columns of a simple SQLSASComposite to a IntermediateCode,
      // will hold the final insert into ... as select .. from clause for the
      // filtered, joined, grouped output
      super.prepareSQL();
      // The statement and the PROC SQL block are closed right after the inherited select, leaving
      // inProcSQL false for the steps that follow.
      SQLStatementFactory.addEndSqlStatement(compositeList, dsProcessor);
      SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
      inProcSQL = false;


      // Sort items are collected before ranking, because the rank step may append its own sort
      // items to this list.
      List<RelationalItem> postProcessSortingItems =
         RelationalSortingStep.getRelationalSortingItems(_dataSelection, false);

      // Under TSSQL, a decorator is built from the same SQL columns and factory and is placed
      // right after extraction, before any step reads the table.
      if (dsProcessor.isTSSQL())
      {
         // insert an sql code fixup step for TSSQL.
         ProcSQLDecorator tsSqlFixup = new ProcSQLDecorator(_dataSelection, inputTableName);
         List<SQLColumnAbstract> sqlColumns = getSQLColumns();
         tsSqlFixup.setSQLColumns(sqlColumns);
         
         tsSqlFixup.setDataSelectionProcessor(dsProcessor);
         tsSqlFixup.setSQLFactory(getSQLFactory());
         tsSqlFixup.prepareSQL();
         compositeList.add(tsSqlFixup);
      }

      // STEP 2. RANK STEP. output is same as input
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 2. Rank Statement ");
         compositeList.add(commentBlock);
      }

      if (_hasRankings)
      {
         // Ranking may sort the rows itself only when no fraction-of-total step or
         // hidden-aggregate sort follows. For example, with rankings and no FoTs or hidden sorts,
         // doSortHere is true, _sortAdded becomes true and step 6 is skipped.
         boolean doSortHere = !_hasFoTs && !_hasSortsOnHiddenAggregates;
         ProcRankStatement rank = new ProcRankStatement(
               _dataSelection, inputTableName, inputTableName,
               postProcessSortingItems,
               doSortHere);
         rank.setDataSelectionProcessor(dsProcessor);
         rank.setSQLFactory(getSQLFactory());
         rank.setJoinGenerator(m_joinGenerator);
         rank.prepareSQL();
         compositeList.add(rank);

         List<RelationalItem> rankSortingItems = rank.getRankSortingItems();

         if (doSortHere)
         {
            _sortAdded = true;
         }
         else
         {
            // When the rank step does not sort, its sort items join the list for a later sort, and
            // _sortAdded is cleared even if the extraction had ordered the rows.
            postProcessSortingItems.addAll(rankSortingItems);
            _sortAdded = false;
         }
      }


      // STEP 3.  Apply Distinct step
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 3. Distinct Statement ");
         addComponent(commentBlock);
      }

      
      if(isDistinctNeeded)
      {
         // The distinct step rewrites the table in place and returns whether it left PROC SQL
         // open; an open block is closed so the next step starts outside PROC SQL.
         inProcSQL = DistinctDataStep.addCode(compositeList, dsProcessor, _dataSelection, isChildQuery, 
            inputTableName, inputTableName, inProcSQL);

         if(inProcSQL)
         {
            SQLStatementFactory.addEndProcSql(compositeList, getDataSelectionProcessor());
            inProcSQL = false;
         }
      }

      // STEP 4. Add step to calculate non-visual totals, if needed.
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 4. Non-Visual Totals Step ");
         addComponent(commentBlock);
      }

      // The non-visual totals go into a table named after the input with the suffix "_nvt", for
      // example "q1" gives "q1_nvt"; step 7a reads it back.
      String nvtResultsTableName = inputTableName + "_nvt";
      boolean usesNonVisualtotals = NonVisualTotalsComposite.isNonVisualTotalsCalcNeeded(_dataSelection);
      boolean isModelDetailed = DataRetrievalUtil.isModelDetailed(_dataSelection);
      
      
      // Non-visual totals are calculated only when the selection needs them and its model is not
      // detailed; the same condition gates the update in step 7a.
      if (usesNonVisualtotals && !isModelDetailed)
      {
         // calculate the non-visual totals into a separate results table
         NonVisualTotalsSQLFactory nvtSQLFactory =
            new NonVisualTotalsSQLFactory(_hasRankings, _hasDetails);
         NonVisualTotalsComposite nvtSQLComposite =
            nvtSQLFactory.createSQLComposite(_dataSelection);
         nvtSQLComposite.setDataSelectionProcessor(dsProcessor);
         nvtSQLComposite.setResultsTableName(nvtResultsTableName);
         nvtSQLComposite.setInputTableName(inputTableName);

         // Having-filters on aggregates mean the input rows are already filtered by aggregate
         // values, and the non-visual totals composite is told so.
         List havingFilters = _sqlFilterExaminer.getHavingFilters();
         boolean hasAggFilters = (havingFilters != null) && !havingFilters.isEmpty();

         nvtSQLComposite.setIsAggPreFiltered(hasAggFilters);
         nvtSQLComposite.prepareSQL();
         addComponent(nvtSQLComposite);
      }


      // STEP 5 - calculate fraction of total. This will imply a table
      // for 'post processing' or a new field added
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 5. Fraction of Grand Total Step");
         addComponent(commentBlock);
      }


      if (_hasFoTs)
      {
         // Chooses the fraction-of-total mode. Rows that are already sorted keep their order.
         // Otherwise, hidden-aggregate sorts make the step ignore order and leave sorting to step
         // 6. Otherwise, the step sorts itself and _sortAdded becomes true, so step 6 is skipped.
         int applySort = FractionOfGrandTotalStep.GEN_FOT_WITH_SORTING;

         if (_sortAdded)
         {
            applySort = FractionOfGrandTotalStep.GEN_FOT_PERSERVING_ORDER;
         }
         else if (_hasSortsOnHiddenAggregates)
         {
            applySort = FractionOfGrandTotalStep.GEN_FOT_IGNORING_ORDER;
         }

         FractionOfGrandTotalStep.addCode(compositeList, dsProcessor, _dataSelection, getSQLFactory(),
            inputTableName, postProcessSortingItems, applySort);

         if (applySort == FractionOfGrandTotalStep.GEN_FOT_WITH_SORTING)
         {
            _sortAdded = true;
         }
      }

      // Step 6. Calculate order by step.
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 6. Sort Step ");
         addComponent(commentBlock);
      }

      // The fallback sort runs only when no earlier step (extraction order by, rank or fraction of
      // total) has left the rows in final order.
      if (!_sortAdded)
      {
         String sortCode = RelationalSortingStep.generate(
               dsProcessor, _dataSelection, inputTableName, postProcessSortingItems);
         addComponent(new CodeStringAdapterComponent(sortCode));
         _sortAdded = true;
      }


      // STEP 7. Calculate total items.
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 7. Grand Total Calculation Step ");
         addComponent(commentBlock);
      }

      // Decides whether the grand total row goes above the rows; any other location appends it
      // below them in step 8.
      boolean totalsAtTop = _dataSelection.getTotalLocation() == 
         BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT;
      String sumTableName = null;

      // A summary computes the grand totals when some item can be summarized; otherwise an empty
      // data step supplies the totals row. Either way, sumTableName names the one-row result used
      // by steps 7a and 8.
      if (_hasTotals)
      {
         boolean hasSummarizableItems = hasSummarizeableItems(_dataSelection);
         if(hasSummarizableItems)
         {
            ProcSummaryStatement summary =
               new ProcSummaryStatement(_dataSelection, inputTableName);
            summary.setDataSelectionProcessor(dsProcessor);
            summary.setSQLFactory(getSQLFactory());
            summary.prepareSQL();
            addComponent(summary);
            sumTableName = summary.getOutputTableName();
         }
         else
         {
            EmptyDataStep emptyRow =
               new EmptyDataStep(_dataSelection, inputTableName);
            emptyRow.setSQLFactory(getSQLFactory());
            emptyRow.setDataSelectionProcessor(dsProcessor);
            emptyRow.prepareSQL();
            addComponent(emptyRow);
            sumTableName = emptyRow.getOutputTableName();
         }

         // Step 7a: values in the totals table are updated from the non-visual totals table for
         // the items that need it.
         if (usesNonVisualtotals && !isModelDetailed) // step 7a.
         {
            addNvtUpdateCode(compositeList, nvtResultsTableName, sumTableName);
         }
      }

      if (isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 8. Merging Totals Into Results Step");
         addComponent(commentBlock);
      }

      if (_hasTotals)
      {
         // With totals at the top, the rows are rebuilt through a "_pdv" table; otherwise PROC
         // APPEND adds the totals table to the end of inputTableName.
         if (totalsAtTop)
         {
            // -- add totals on top of results --
            // create a temp table for merging results
            String pdvTableName = inputTableName + "_pdv";
            StringBuffer code =
               generateTotalsAtTopDataStep(inputTableName, sumTableName, pdvTableName);
            addComponent(new CodeStringAdapterComponent(code));
         }
         else
         {
            // append
            addComponent(
               new CodeStringAdapterComponent("proc append base=" + inputTableName +
                  " data=" + sumTableName + " force;run;\n"));
         }

         // add new line after proc appends or data step
         addComponent(new CodeStringAdapterComponent("\n"));
      }



      // STEP 9. FORCED FORMATTING

      // Add "apply forced formatting to post-processed output" step, if needed.
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 9. Apply Forced Formatting Step");
         addComponent(commentBlock);
      }

      if(hasFFs)
      {
         // Apply forced formatting in place on the 'post processing' table.
         // Since there are no rows being added after this point, it is safe to treat 'post processing' table as 'ff' table.
         SQLStatementFactory.addText(compositeList, "\n/* creating formatted output for " + 
            (isChildQuery ? "child" : "main") + " query" + 
            (IQSystemProperties.isVerboseProcCommentsEnabled(this) ? (" (" + this.getClass().getSimpleName() + ")") : "") + " */\n");

         // Formatting reads and writes inputTableName and returns whether PROC SQL is still open,
         // and an open block is closed here.
         inProcSQL = ApplyForcedFormattingStep.addCode(compositeList, dsProcessor, _dataSelection, isChildQuery,
            inputTableName, inputTableName, inProcSQL, false);

         if(inProcSQL)
         {
            SQLStatementFactory.addEndProcSql(compositeList, getDataSelectionProcessor());
            inProcSQL = false;
         }
      }

      // Step 10. Apply "Total" label step. It should come after the "Apply FF" step.
      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 10. Apply 'Total' Label Step");
         addComponent(commentBlock);
      }

      // The label step runs only with totals, a non-empty grand total label and a label item, and
      // it is told whether the totals row is at the top.
      if (_hasTotals)
      {
         if (isTotalLabelApplicable())
         {
            DataStepTotalLabel dataStep =
               new DataStepTotalLabel(_dataSelection, inputTableName, null,
                  totalsAtTop);
            dataStep.setSQLFactory(getSQLFactory());
            dataStep.setDataSelectionProcessor(dsProcessor);
            dataStep.prepareSQL();
            addComponent(dataStep);
         }
      }

      if(isInfo)
      {
         CommentStatement commentBlock = new CommentStatement(1, 1);
         commentBlock.append(" SQL STEP 11. JDBC Accesses follow ");
         addComponent(commentBlock);
      }
   }


   /**
    * Writes one SAS comment giving why the temp table cannot be a view. It names only the first
    * matching reason, in this priority: rankings, totals, FoTs, hidden-aggregate sorts, processed
    * output, then views not supported by the library.
    */
   private void addWhyNoViewComment(List<SQLComponentAbstract> compositeList, DataSelection dataSelection, 
                                    boolean postProcessed, boolean disallowsViews)
   {
      String what = null;
      // The wording differs when the query explicitly asked for a view through the TEMP_IS_VIEW
      // property.
      if(dataSelection != null && dataSelection.getQueryProperty(BusinessQueryProperty.TEMP_IS_VIEW))
      {
         what = "ignoring query property 'TEMP_IS_VIEW'";
      }
      else
      {
         what = "cannot create view";
      }

      if (_hasRankings)
      {
         SQLStatementFactory.addText(compositeList, "/* query has ranking, " + what + " */\n");
      }
      else if (_hasTotals)
      {
         SQLStatementFactory.addText(compositeList, "/* query has totalling calculations, " + what + " */\n");
      }
      else if (_hasFoTs)
      {
         SQLStatementFactory.addText(compositeList, "/* query has percent of total calculations, " + what + " */\n");
      }
      else if (_hasSortsOnHiddenAggregates)
      {
         SQLStatementFactory.addText(compositeList, "/* query has sorting by hidden aggregates, " + what + " */\n");
      }
      else if(postProcessed)
      {
         SQLStatementFactory.addText(compositeList, "/* query has processed output, " + what + " */\n");
      }
      else if(disallowsViews)
      {
         SQLStatementFactory.addText(compositeList, "/* output library does not support views, " + what + " */\n");
      }
      else
      {
         SQLStatementFactory.addText(compositeList, "/* " + what + " */\n");
      }
   }


   /**
    * Builds the code that places the totals row above the result rows,
    * using pdvTableName as an intermediate table.
    */
   private StringBuffer generateTotalsAtTopDataStep(
      String inputTableName, String sumTableName, String pdvTableName)
   {
      StringBuffer code = new StringBuffer();

      // "if 0 then set" followed by stop creates an empty table with the input's columns. The
      // totals are appended before the rows, so the totals row comes first. The input is then
      // deleted and the "_pdv" table is renamed back to its name, so later steps still find the
      // rows under inputTableName.
      code.append("DATA " + pdvTableName + "; if 0 then set " +
         inputTableName + ";stop;\n");
      code.append("proc append base=" + pdvTableName +
         " data=" + sumTableName + " force;run;\n");
      code.append("proc append base=" + pdvTableName +
         " data=" + inputTableName + " force;run;\n");
      code.append("PROC Delete data = " + inputTableName + ";run;\n");

      code.append(ProcDataSets.generateRename(pdvTableName, inputTableName));

      return code;
   }


   /**
    * A total label applies only when the column-role grand total label is neither null nor empty
    * and DataStepTotalLabel finds an item to carry it.
    */
   private boolean isTotalLabelApplicable()
   {
      String label =
         _dataSelection.getTotalLabel(Role.COLUMN,
            "GRANDTOTAL");

      if (label == null || label.equals(""))
      {
         return false;
      }

      DataItem totLabelItem = DataStepTotalLabel.getTotalLabelItem(_dataSelection);

      if (totLabelItem == null)
      {
         return false;
      }

      return true;
   }


   /**
    * Sorts each selected item into one of three groups: updated from the non-visual totals,
    * fraction of total set to one in the totals row, or ignored. The reasons are collected only
    * when verbose proc comments are on, and they become part of the comment passed to the update
    * step.
    */
   private void addNvtUpdateCode(List <SQLComponentAbstract> code,
                                 String nvtResultsTableName, String sumTableName) throws GenerationException
   {
      DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
      StringBuffer why = 
         IQSystemProperties.isVerboseProcCommentsEnabled(RelationalPostProcessComposite.class) ? 
            new StringBuffer() : null;

      List columnVarUpdateList = new ArrayList();
      List columnVarSetOneList = new ArrayList();

      for (Iterator i = _dataSelection.getSelectedItems().iterator(); i.hasNext();)
      {
         SelectedItem selectedItem = (SelectedItem)i.next();
         DataItem resultItem = selectedItem.getItem();
         Role role = selectedItem.getRole();

         String alias = resultItem.getResultSetID();

         // Always allocated, so that isNeededForNvtTotalsUpdate can record a reason even when no
         // verbose comment will use it.
         StringBuffer reason = new StringBuffer(); 

         boolean needsNonVisualTotalsUpdate = isNeededForNvtTotalsUpdate(_dataSelection, resultItem, role, reason);

         if (needsNonVisualTotalsUpdate)
         {
            StringBuffer fotReason = (why == null) ? null : new StringBuffer();
            // For an item that needs the update, a fraction-of-total measure with non-additive
            // aggregation is set to one (100 percent) in the totals row; every other such item is
            // updated normally.
            boolean needsFotSetToOne = 
               FractionOfGrandTotalStep.needsNonVisualTotalCalc(_dataSelection, resultItem, role, fotReason);

            if (needsFotSetToOne)
            {
               // ** Set Fraction of total to 1, for non-additive aggregates. ** 
               String aliasGt = 
                  FractionOfGrandTotalStep.generateFoTInputVarName(alias, dsProcessor, _dataSelection, resultItem);
               columnVarSetOneList.add(alias);

               if (why != null)
               {
                  why.append("\n *    set to 1 ").append(alias).append(" : Setting bottom" +
                     " line Non-Visual total for ").append(aliasGt).append(" to 100 percent" +
                     " for non-additive Fraction-of-Total measure.");
               }
            }
            else
            {
               // ** Update normally, for regular items **
               columnVarUpdateList.add(alias);

               if (why != null)
               {
                  why.append("\n *    updating ").append(alias).append(" : ").append(reason);
               }
            }
         }
         else
         {
            if (why != null)
            {
               why.append("\n *    ignoring ").append(alias).append(" : ").append(reason);
            }
         }
      }


      StringBuffer comment = new StringBuffer();
      comment.append("during Post Process GrandTotal step");
      if (why != null)
      {
         comment.append(why);
      }

      boolean allowTsSql = true;
      // The update step receives both column lists and the two table names, and it returns whether
      // it left PROC SQL open; an open block is closed right after.
      boolean inProcSQL = NonVisualTotalsUpdateStep.addCode(code, dsProcessor, 
         columnVarUpdateList, columnVarSetOneList, nvtResultsTableName, 
         sumTableName, comment.toString(), false);

      if(inProcSQL)
      {
         SQLStatementFactory.addEndProcSql(code, dsProcessor);
      }
   }


   /**
    * Returns true only when every gate passes: the query outputs a grand total, the item is
    * summarizable, its role is an output result role and a grand role, and the measure (for a
    * fraction of total, its numerator) is non-additive. For example, a non-additive measure on a
    * grand role yields true, while an additive one yields false with an "is additive" reason. The
    * reason may be null.
    */
   static boolean isNeededForNvtTotalsUpdate(DataSelection dataSelection, DataItem resultItem, Role role, StringBuffer reason)
   throws GenerationException
   {
      boolean needed = false;
      Function aggType = resultItem.getAggregationType();

      // only needed during grand total calculation (and not subtotals)
      if(DataRetrievalUtil.isGrandTotal(dataSelection))
      {
         // only needed if item is summarized by default.
         boolean isItemToSummarize = DataRetrievalUtil.isSummarizableItem(resultItem);

         if(isItemToSummarize)
         {
            // only needed for output result roles.
            if(Role.isOutputResultRole(dataSelection, role))
            {
               // only needed if item is on axis or grand
               if(role != null && DataRetrievalUtil.isGrandRole(role))
               {
                  // some fraction-of-totals need calc for bottom-line value of numerator
                  if(FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem))
                  {
                     DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(resultItem);

                     if(DataRetrievalUtil.isNonAdditiveMeasure(numerator))
                     {
                        needed = true;
                        if(reason != null)
                           reason.append("Non-visual total needed for Axis or Grand Totals of numerator.");
                     }
                     else
                     {
                        if(reason != null)
                        {
                           Function numAggType = numerator.getAggregationType();
                           reason.append("Aggregation for numerator item (").append(numAggType).append(") and usage (" + numerator.getUsage() + ") is additive.");
                        }
                     }
                  }
                  else
                  {
                     // only non-additive means we need to update "aggregation" field in run total table.
                     if(DataRetrievalUtil.isNonAdditiveMeasure(resultItem))
                     {
                        needed = true;
                        if(reason != null)
                           reason.append("Non-visual total needed for Axis or Grand Totals.");
                     }
                     else
                     {
                        if(reason != null)
                           reason.append("Aggregation for item (").append(aggType).append(") is additive.");
                     }
                  }
               }
               else
               {
                  if(reason != null)
                     reason.append("Item role (").append(role).append(") is not on the Axis or Grand Totals role.");
               }
            }
            else
            {
               if(reason != null)
                  reason.append("Item role (").append(role).append(") is not an output result role.");
            }
         }
         else
         {
            if(reason != null)
               reason.append("Item will not be summarized in the Axis or Grand Totals.");
         }
      }
      else
      {
         if(reason != null)
            reason.append("Query does not output Axis or Grand Totals.");
      }

      return needed;
   }

   /**
    * Wraps DataRetrievalUtil.hasSummarizeableItems. An IllegalArgumentException that wraps a
    * GenerationException is rethrown as that GenerationException, and any other is wrapped in a
    * new GenerationException.
    */
   private static boolean hasSummarizeableItems(DataSelection ds) 
   throws GenerationException
   {
      try
      {
         return DataRetrievalUtil.hasSummarizeableItems(ds);
      }
      catch(IllegalArgumentException e)
      {
         // extract the original exception from the wrapping exception
         Throwable target = ChainedException.getTargetException(e);

         if(target instanceof GenerationException)
         {
            throw (GenerationException)target;
         }
         else
         {
            throw new GenerationException(e, null);
         }
      }
   }
}
