package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Add support for Fraction of Total items.
 */
public class FractionOfTotalStep {
  /**
   * Flag for generating SQL instead of data step code for the
   * "Fraction of Total" step. It is not consulted; the step is
   * always generated as data step code.
   */
  private static final boolean allowTsSqlInFractionOfTotalStep = false;
  
  static final String CHANGE_CRITERIA_SUBTOTAL = "first.";
  static final String CHANGE_CRITERIA_GRAND_TOTAL = "(_n_ = 1)";
  
  /**
   * Adds the "Fraction of Total" step.<br><br>
   * 
   * The generated code consists of these parts:
   * 
   * <ol>
   *  <li>For each axis that has matching fraction items:
   *   <ol>
   *    <li>a PROC SQL step that decodes the group structure from
   *        the _type_ column into one _bit_ column per category item
   *        and sorts the rows by axis.</li>
   *    <li>a data step where each fraction is calculated. The
   *        denominator is taken from the row where either
   *        _n_ = 1 (grand total) or 'first._WhateverID' holds.</li>
   *   </ol>
   *   <li>A final PROC SQL step that restores the order of the columns
   *       in the result set and drops the intermediate tables.
   * </ol>
   * 
   * <br>
   * If the denominator is a hidden category, the grand total is used
   * as the denominator.
   * 
   * @param compositeList				The list to which the steps are added.
   * @param dsProcessor               The DataSelectionProcessor.
   * @param summaryFinalTable         The name of (the unqualified name of) the table to which
   *                         		  the Summary builder outputs.
   * @param tempTableStem             The name of (the unqualified name of) intermediate data sets.
   * @throws GenerationException If an error occurs during code generation or setup.
   */
  public static void addCode(List<SQLComponentAbstract> compositeList,
                             RolapDataSelectionProcessor dsProcessor, 
                             String summaryFinalTable, 
                             String tempTableStem) 
      throws GenerationException
  {
    String summaryTempTable  =tempTableStem+"SUMMARY_TMP";
    String summaryHierTable  =tempTableStem+"SUMMARY_HIERARCHIES";
    
    DataSelection  dataSelection = dsProcessor.getDataSelection();
    List fractionItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(dataSelection);
    // With no fraction items nothing is emitted, so the summary table keeps its name and column
    // order.
    if(fractionItems.isEmpty()) return;
     
    // Build information, such as which category items are used on each axis
    ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);
    
    SQLStatementFactory.addText(compositeList,"\n\n/* FractionOfTotalStep begin */\n");
    
    // Rename data set to SUMMARY_TMP, making it possible to generate yet another data set, but using the same name
    SQLStatementFactory.addProcDataSetsRename(compositeList,summaryFinalTable,summaryTempTable);
    
    // Each row "knows" which category items were used for its grouping through the _bit_XXXX items,
    // which are decoded from the _type_ column.
    //
    // Boolean 1 means the category item is part of this aggregate, 0 means that it was not used.
    
    // process the fractions compared against columns first, then those compared against rows
    addAxisFractions(compositeList,dsProcessor,rolapInfo,true,summaryTempTable,summaryHierTable);
    // Both passes read and rewrite the same temp table, so the second pass sorts and extends the
    // output of the first. The hierarchy table is likewise recreated for each pass.
    addAxisFractions(compositeList,dsProcessor,rolapInfo,false,summaryTempTable,summaryHierTable);
    
    // read the temp table back in a SQL Create Table As step to fix up the column ordering
    addCorrectColumnOrdering(compositeList, dsProcessor, rolapInfo, summaryFinalTable, summaryTempTable, summaryHierTable);
    
    SQLStatementFactory.addText(compositeList,"\n/* FractionOfTotalStep end */\n\n");
  }

  
  
  
  
  /**
   * This will generate a SQL Create Table as command that will reorder the columns of the result set in the proper order,
   * and rewrite the table under the supplied <code>summaryFinalTable</code> name.
   * 
   * 
   * @param  compositeList
   *             Adds to this list. 
   * @param  dsProcessor
   *             The data selection processor.
   * @param  rolapInfo
   *             The ROLAP information containing decoded information about category item and their
   *             location.
   * @param summaryFinalTable
   *             The name of the final table where to store the generated rows.
   * @param summaryTempTable
   *             The name of the temp table that holds the raw data, with the proper cell entries
   *             and categories, including subtotal rows. However, the order of the columns
   *             will be incorrect. 
   * @param summaryHierTable
   *             The name of the hierarchy table, which is dropped here.
   * @throws GenerationException
   *             if an error occurs while generating the final code
   */    
  private static void addCorrectColumnOrdering(List<SQLComponentAbstract> compositeList, 
                                               RolapDataSelectionProcessor dsProcessor,
                                               ROLAPBuilderInformation     rolapInfo,
                                               String summaryFinalTable, 
                                               String summaryTempTable,
                                               String summaryHierTable) 
      throws GenerationException
  {
    SQLStatementFactory.addNewLine(compositeList);
    
    SQLStatementFactory.addStartProcSql(compositeList,dsProcessor, true, null);
    SQLStatementFactory.addStartSqlStatement(compositeList,dsProcessor);
    SQLStatementFactory.addCreateTableAs(compositeList,dsProcessor,summaryFinalTable);
      
    // The select list follows the result-set column order, which drops nothing but reorders the
    // columns. The fraction columns are added at the end of the data step, and the bit and helper
    // columns were already dropped there.
    StringBuffer sql = generateCorrectColumnOrderingQuery(dsProcessor,rolapInfo,summaryTempTable);
      
    SQLStatementFactory.addText(compositeList,sql);
    SQLStatementFactory.addEndSqlStatement(compositeList,dsProcessor);
    
    // Finally, drop the temp table, then the summaryHierTable and finally end the sql
    SQLStatementFactory.addDropTableByName(compositeList,dsProcessor,summaryTempTable);
    SQLStatementFactory.addDropTableByName(compositeList,dsProcessor,summaryHierTable );
    SQLStatementFactory.addEndProcSql(compositeList,dsProcessor);
  }

  /**
   * A helper function. It takes the correct order of columns in the table
   * that the summary builder generates, and finds the column names 
   * for that list of columns. In this way, you get a select list 
   * that will select the columns in the temp table with the requested
   * result set column order.
   * 
   * @param dsProcessor
   *            Used to find the column names that it has assigned.
   * @param rolapInfo
   *            The information about the ROLAP table structure and the
   *            category items that it uses as unique keys.
   * @param summaryTempTable
   *            The name of the table to select from.
   * @return
   *            The query that returns the columns of each row in the
   *            correct order.
   * @throws GenerationException
   *            If the column names or list of columns couldn't be generated.
   */
  private static StringBuffer generateCorrectColumnOrderingQuery(RolapDataSelectionProcessor dsProcessor,
                                                                 ROLAPBuilderInformation     rolapInfo,
                                                                 String summaryTempTable) 
      throws GenerationException
  {
    StringBuffer sql = new StringBuffer();

    /*
     *     select 
     *         column1,
     *         column2,
     *         column3,
     *         column4
     *     from SUMMARY_TMP
     */
    sql.append("  select ");
    List<String> correctColumnsList = ROLAPStepGenerationUtil.getResultColumnsList(dsProcessor, rolapInfo);
    Iterator iter = correctColumnsList.iterator();
    while(iter.hasNext()) {
      String rsid = (String) iter.next();
      // Result-set IDs are mapped to SQL column identifiers. The data step uses
      // generateDataStepVar for the same IDs instead.
      String identifier = dsProcessor.generateColumnIdentifier(rsid);
      sql.append(identifier);
      // A separator is written only between items, so the list has no trailing comma.
      if (iter.hasNext())
        sql.append(",\n         ");
    }
    sql.append("\n    from "+summaryTempTable);
    return sql;
  }

  
  /**
   * Adds the steps that generate the fraction of totals for the items 
   * that belong to the supplied axis.
   * 
   * @param compositeList
   *            The list of SC to which the steps are added.
   * @param dsProcessor
   *            The data selection processor which handles the data items (columns).
   * @param rolapInfo
   *            The list of columns and information about them (e.g. which ones are 
   *            category data items and which are data).
   * @param compareAgainstColumns
   *            Selects which fraction items are handled and in which axis order
   *            the rows are sorted.
   * @param summaryTempTable
   *            The name of the unsorted generated data set, which is rewritten
   *            with the fractions.
   * @param summaryHierTable
   *            The name of the temporary data set that stores the hierarchy part.
   * @throws GenerationException
   *            If an error occurs that implies we couldn't create the fractions 
   *            correctly.
   */
  private static void addAxisFractions(List<SQLComponentAbstract> compositeList,
                                       RolapDataSelectionProcessor dsProcessor,
                                       ROLAPBuilderInformation     rolapInfo,
                                       boolean compareAgainstColumns,
                                       String summaryTempTable, 
                                       String summaryHierTable) throws GenerationException 
  {
    // only the fraction items whose denominator belongs to this axis
    List fractionItems = getFractionOfTotalItems(rolapInfo,compareAgainstColumns);
    if(fractionItems.isEmpty()) return;
     
    addHierarchies      (compositeList, dsProcessor, rolapInfo, compareAgainstColumns, summaryTempTable, summaryHierTable);
    
    // generate the data step that computes the fractions
    StringBuffer dataStep = generateFractions(dsProcessor, rolapInfo, compareAgainstColumns, fractionItems, summaryTempTable, summaryHierTable);

    SQLStatementFactory.addText(compositeList,dataStep);
  }

  
  
  // generates the data step that reads the hierarchy table by group and computes each fraction
  // from the numerator and the denominator retained at the start of the group
  private static StringBuffer generateFractions(RolapDataSelectionProcessor dsProcessor,
                                                ROLAPBuilderInformation     rolapInfo,
                                                boolean compareAgainstColumns, 
                                                List fractionItems,
                                                String summaryTempTable, 
                                                String summaryHierTable)
  	throws GenerationException
  {
    StringBuffer dataStep = new StringBuffer();

    Map tooLongAlias = new HashMap();
    
    DataSelection dataSelection = rolapInfo.getDataSelection();
    
    // data out;
    dataStep.append("data "+summaryTempTable+";\n");
    // The whole hierarchy table is read; the helper columns are dropped at the end of the step.
    dataStep.append("\tset "+summaryHierTable+";\n");
    dataStep.append("\tby ");
    
    // the axis order depends on compareAgainstColumns
    int[] axisIndices = compareAgainstColumns ? new int[] { 0, 1 } : new int[] { 1, 0 };
    List usedCatIds  = new ArrayList();
    boolean needSeparator = false;
    for ( int i = 0; i < axisIndices.length; i++ ) {
      int axisIndex = axisIndices[i];
	  
      ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex);
	  
      String [] columnIds = axisInfo.getCategoryIds();
      int lineStart=0;
      // The wrap width of 200 and the indent are the same ones used for the order by list in
      // generateHierarchiesQuery.
      lineStart = addToken(dataStep,null,lineStart,200,"\n","\n        ");
      for ( int columnIndex = 0; columnIndex < columnIds.length; columnIndex++ ) {
        String categoryId = columnIds[columnIndex];
        // Each BY key is a pair: the bit column, then the category column. The bit column sorts
        // subtotal rows apart from detail rows with the same category value, so first. fires where
        // a new subtotal level begins.
        if (needSeparator) lineStart = addToken(dataStep," ",lineStart,200,"\n","\n        ");
        else needSeparator = true;

        String strAliasBit = dsProcessor.generateDataStepVar("_bit_" + categoryId);
        String strAliasCat = dsProcessor.generateDataStepVar(categoryId);
        lineStart = addToken(dataStep,strAliasBit,lineStart,200,"\n","\n        ");
        lineStart = addToken(dataStep," ",lineStart,200,"\n","\n        ");
        lineStart = addToken(dataStep,strAliasCat,lineStart,200,"\n","\n        ");
        usedCatIds.add(categoryId);
      }
    }

    // end it!
    dataStep.append(";\n\n");

    /////////////////////////////////////////////////////////////////////////////////////
    // Part 2. Compute each fraction

    Iterator iter = fractionItems.iterator();
    while(iter.hasNext()) {
      DataItem fractionItem = (DataItem)iter.next();
      FractionOfTotalExpression fractionExpr = (FractionOfTotalExpression) fractionItem.getExpression();
      
      String changeCriteria = generateDenominatorChangeCriteria(dsProcessor,rolapInfo,fractionExpr);
      
      // The fraction's result-set ID is the stem for its output variable and for its per-fraction
      // helper names.
      String aliasStem = fractionItem.getResultSetID();
      String numRsid  = getFractionOfTotalNumeratorId(aliasStem,dsProcessor,dataSelection,fractionItem);
      
      String newd  = createAlias(tooLongAlias,"_newd_" ,aliasStem);
      String denom = createAlias(tooLongAlias,"_denom_",aliasStem);
      
      String fotAlias  = dsProcessor.generateDataStepVar(aliasStem);
      String numAlias  = dsProcessor.generateDataStepVar(numRsid);
      String newdAlias = dsProcessor.generateDataStepVar(newd);
      String denomAlias= dsProcessor.generateDataStepVar(denom);
      
      String fractionFormat = GenerationUtil.generateFormatEqStatement(fractionItem);
      String fractionLabel  = GenerationUtil.generateLabelEqStatement(fractionItem);

      dataStep.append("\t/* ********* a denominator for a fraction ********* */\n");
      // The denominator is retained so the total captured on the group's first row carries over to
      // every later row of that group. It starts at 1.00 so rows before any group start still
      // divide without error.
      dataStep.append("\tretain " + denomAlias + " 1.00;\n");
      dataStep.append("\tattrib "+fotAlias+fractionFormat+fractionLabel+";\n");
      dataStep.append("\n");
      // The new-denominator flag is true on the first row of the denominator's BY group, or only
      // on the first row read for the grand total. The numerator on that row is the total that
      // later rows divide by.
      dataStep.append("\t"+newdAlias+" = "+changeCriteria+";\n"   );
      dataStep.append("\n");
      dataStep.append("\tif "+newdAlias+" then "+denomAlias+" = "+numAlias+";\n"                );
      // A zero total yields a missing fraction instead of a division error.
      dataStep.append("\tif "+denomAlias+" = 0 then\n");
      dataStep.append("\t\t" + fotAlias+" = .;\n");
      dataStep.append("\telse\n");
      dataStep.append("\t\t" + fotAlias+" = "+numAlias+" / "+denomAlias+";\n");
      dataStep.append("\n");
    }
    
    dataStep.append("\n");
    // The bit columns and per-fraction helper variables are dropped, so the rewritten temp table
    // keeps only the original columns plus the fractions.
    dataStep.append("\tdrop _bit_: _newd_: _denom_:;\n");
    dataStep.append("run;\n");
    
    return dataStep;
  }


  /*
   * Used to reduce all aliases to a max length of 31.
   * Aliases where <code>prefix+stem</code> is longer than 31 characters are replaced by a numbered one.
   */
  private static String createAlias(Map aliasMap, String prefix, String stem) {
      String testAlias = prefix + stem;
      // The 31-character limit keeps the prefixed names within the length allowed for data step
      // variable names.
      if (testAlias.length() > 31 ) {
          // The numbered alias uses the map size at call time, which counts every alias created so
          // far, including the short ones. Example: with two earlier entries, "_denom_" plus a
          // 30-character stem becomes "_denom_ID2". Repeating a long key overwrites its entry
          // without growing the map, so the next number is reused.
          String newAlias = prefix+"ID"+aliasMap.size();
          aliasMap.put(testAlias,newAlias);
          testAlias = newAlias;
      }
      else aliasMap.put(testAlias,testAlias);
      return testAlias;
  }
  
  
  protected static String getFractionOfTotalNumeratorId(String aliasStem, 
													          DataSelectionProcessorAbstract dsProcessor, 
													          DataSelection dataSelection, 
													          DataItem item) throws GenerationException
  {
	  String varName = aliasStem;
		  Role numeratorRole = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection,item);
    if (numeratorRole != null) {
      DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
      // The numerator item's own column is used only when the processor keeps it for
      // post-processing. Otherwise the value is read from the fraction item's own column, which at
      // this point holds the numerator.
      boolean useNumeratorItemInstead = dsProcessor.isNeededForPostProcess(dataSelection, numeratorItem, numeratorRole);
      if(useNumeratorItemInstead) {
          String aliasNum = numeratorItem.getResultSetID();
          varName = aliasNum;
      }
    }
	  
	  return varName;
  }

  
  
  private static String generateDenominatorChangeCriteria(RolapDataSelectionProcessor dsProcessor,
                                                          ROLAPBuilderInformation rolapInfo,
                                                          FractionOfTotalExpression fractionExpr)
  throws GenerationException
  {
      String changeCriteria;
      int denominatorType = fractionExpr.getDenominatorType();
      switch(denominatorType) {
          case 0: {
              // a category data item as denominator
              DataItem denominator = fractionExpr.getDenominator();
              changeCriteria = createSubtotalCriteria(dsProcessor, rolapInfo, denominator);
              break;
          }

          case 1:
              changeCriteria = CHANGE_CRITERIA_GRAND_TOTAL;
              break;

          case 2:
              // Type 2 takes the last category on the column axis (1), and type 3 takes the last
              // category on the row axis (0). If that axis has no categories, both fall back to
              // the grand total.
              changeCriteria = createChangeCriteria(dsProcessor,rolapInfo,1);
              break;

          case 3:
              changeCriteria = createChangeCriteria(dsProcessor,rolapInfo,0);
              break;

           default:
              throw new GenerationException(
                  IQDataServicesResourceBundle.getMessageString("FractionOfTotalStep.getFractionOfTotalItems.UnknownDenominatorType.fmt.txt",
                                                                new Object[] {Integer.valueOf(denominatorType)}));
      }
      
      return changeCriteria;
  }

  
  
  private static String createSubtotalCriteria(RolapDataSelectionProcessor dsProcessor,
                                               ROLAPBuilderInformation rolapInfo,
                                               DataItem denominator) 
      throws GenerationException
  {
      String changeCriteria;
      List hiddenCategories = rolapInfo.getHiddenCategoryItems();
      // A hidden category is not among the BY variables of the data step, so first. for it is
      // unavailable. The grand total is used instead.
      if (hiddenCategories != null && hiddenCategories.contains(denominator)) {
          // If the denominator is a hidden category, use the grand total as denominator             
          changeCriteria = CHANGE_CRITERIA_GRAND_TOTAL;
      }
      else {
          String identifier  = dsProcessor.generateDataStepVar(denominator.getResultSetID());
          changeCriteria = CHANGE_CRITERIA_SUBTOTAL+identifier;
      }
      
      return changeCriteria;
  }

  
  
  /**
   * Generates the <code>first.XXX</code> variant for the fraction of total
   * step
   * 
   * @param dsProcessor
   *            The data selection processor that handles the resolution
   *            between data items and result set IDs.
   * @param rolapInfo
   *            All the information about the axes.
   * @param axis
   *            The index of the axis that is used as the reference. It is
   *            <i>not</i> the axis that we wish to generate the fractions for.
   *            
   * @return The <code>first.<i>identifier</i></code> criteria for the last
   *         category item of that axis, or the grand total criteria if the
   *         axis has no category items.
   * @throws GenerationException
   *            If the identifier couldn't be generated.
   */  
  private static String createChangeCriteria(RolapDataSelectionProcessor dsProcessor,
                                             ROLAPBuilderInformation     rolapInfo,
                                             int axis)
  throws GenerationException
  {
	  List opposingCategories = rolapInfo.getAxisInformation(axis).getCategoryDataItems();
	  String changeCriteria;
	  if(opposingCategories.isEmpty()) {
		  changeCriteria = CHANGE_CRITERIA_GRAND_TOTAL;
	  }
	  else {
		  // The last category of the axis is the innermost BY key on that axis, so first. for it
		  // starts every group of that axis.
		  DataItem denominator = (DataItem)CollectionUtil.lastElement(opposingCategories);
		  String identifier    = dsProcessor.generateDataStepVar(denominator.getResultSetID());
		  changeCriteria = CHANGE_CRITERIA_SUBTOTAL + identifier;
	  }
	  return changeCriteria;
  }

  
  
  /**
   * Simple helper routine that finds the Fraction of Total items that are
   * handled in the pass selected by <code>compareAgainstColumns</code>.
   * 
   * @param rolapInfo
   *            The information about the columns in the query.
   * @param compareAgainstColumns
   *            Selects the pass: which axis the category denominators are
   *            looked up on and which denominator types match.
   * 
   * @return The matching fraction of total items, in the same order as they exist
   *         in the parent data selection.
   * @throws GenerationException
   *            If a fraction item has an unknown denominator type.
   */
  private static List getFractionOfTotalItems(ROLAPBuilderInformation rolapInfo, boolean compareAgainstColumns) 
      throws GenerationException 
  {
    List currentAxisComparisonCategories;
	if(compareAgainstColumns) 
		currentAxisComparisonCategories = CollectionUtil.newArrayList(rolapInfo.getAxisInformation(1).getCategoryDataItems());
	else 
		currentAxisComparisonCategories = CollectionUtil.newArrayList(rolapInfo.getAxisInformation(0).getCategoryDataItems());

	List hiddenCategories = rolapInfo.getHiddenCategoryItems();
	
    List matchingFractions = new ArrayList();
	List fractionItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(rolapInfo.getDataSelection());
    Iterator iter = fractionItems.iterator();
	while(iter.hasNext()) {

      DataItem fractionItem = (DataItem) iter.next();
		FractionOfTotalExpression fractionExpression = (FractionOfTotalExpression)fractionItem.getExpression();

		boolean compareAgainstThisAxis = false;
		
        int denominatorType = fractionExpression.getDenominatorType();
		switch(denominatorType) {
		  case 0: {
		      // a category data item as denominator
      	      DataItem denominator = fractionExpression.getDenominator();
      	      // Category denominators are matched against the opposite axis of this pass. Hidden
      	      // categories match in both passes, so such an item is computed twice, and the
      	      // grand-total criterion is used each time.
      	      if(currentAxisComparisonCategories.contains(denominator)) {
      	    	  compareAgainstThisAxis = true;
      	      }
      	      else if(hiddenCategories.contains(denominator)) {
                  compareAgainstThisAxis = true;
      	      }
			  break;
		  }

		  // Type 1 (grand total) and type 3 are computed only in the columns pass, and type 2 only
		  // in the rows pass. As a result, each non-category fraction is written exactly once.
		  case 1:
		      // grand total
		      if(compareAgainstColumns) compareAgainstThisAxis = true;
			  break;
			  
		  case 2:
	      	  if(!compareAgainstColumns) compareAgainstThisAxis = true;
			  break;

		  case 3:
      	      if(compareAgainstColumns) compareAgainstThisAxis = true;
			  break;

		  default:
			  throw new GenerationException(
                  IQDataServicesResourceBundle.getMessageString("FractionOfTotalStep.getFractionOfTotalItems.UnknownDenominatorType.fmt.txt",
                                                                new Object[] { Integer.valueOf(denominatorType) }));
		}
		
		if(compareAgainstThisAxis)
			matchingFractions.add(fractionItem);
	}
	
	return matchingFractions;
  }


  
  // creates the hierarchy table: the temp table plus one _bit_ column per category item,
  // decoded from _type_ and sorted by the category items of both axes
  private static void addHierarchies(List<SQLComponentAbstract>   code,
		                             RolapDataSelectionProcessor dsProcessor,
		                             ROLAPBuilderInformation     rolapInfo,
		                             boolean sortColumnsFirst,
		                             String summaryTempTable, 
		                             String summaryHierTable) 
  		throws GenerationException 
  {
	SQLStatementFactory.addText(code,"\n\n");

	SQLStatementFactory.addStartProcSql(code,dsProcessor, true, null);
	SQLStatementFactory.addStartSqlStatement(code,dsProcessor);

	SQLStatementFactory.addCreateTableAs(code,dsProcessor,summaryHierTable);

	StringBuffer sql = generateHierarchiesQuery(dsProcessor, rolapInfo, sortColumnsFirst, summaryTempTable);

	SQLStatementFactory.addText(code,sql);
	
	SQLStatementFactory.addEndSqlStatement(code,dsProcessor);
	SQLStatementFactory.addEndProcSql(code,dsProcessor);
    SQLStatementFactory.addText(code,"\n\n");
  }

  private static StringBuffer generateHierarchiesQuery(RolapDataSelectionProcessor dsProcessor,
		                                           ROLAPBuilderInformation     rolapInfo,
		                                           boolean sortColumnsFirst,
		                                           String summaryTempTable) throws GenerationException 
  {
	boolean needSeparator;
	StringBuffer sql = new StringBuffer("  select *");
	int categoryCount = rolapInfo.getCategoryCount();
	
	String [] categoryIds = rolapInfo.getCategoryIds();
	// The count is taken from the ids array, so the bit positions always line up with the number
	// of ids actually emitted.
	categoryCount = categoryIds.length;
	for(int i=0;i<categoryCount;++i) {
	  sql.append(",\n");

	  String categoryId    = categoryIds[i];				     
	  // The bit column is named from the "_bit_" prefix, so the data step's "drop _bit_:" removes
	  // it later.
	  String bitCategoryId = dsProcessor.generateColumnIdentifier("_bit_"+categoryId);

	  // Binary32 gives _type_ as 32 binary digits, most significant first, so category i of n is
	  // read at position 33-n+i. Example: with 3 categories the bits are read at positions 30, 31
	  // and 32, so the last category item maps to the least significant bit.
	  int bitIndex = 33 - categoryCount + i;  // _type_ is written as 32 binary digits; the category items map to the rightmost ones
	  sql.append("         substring(put(_type_, binary32.) from "+bitIndex+" for 1) as "+bitCategoryId+" length=1");
	}
	
	sql.append("\n    from "+summaryTempTable);

	// time for some category order changing
	sql.append("\n   order by ");
	
	// the axis order depends on sortColumnsFirst
	int[] axisIndices = sortColumnsFirst ? new int[] { 0, 1 } : new int[] { 1, 0 };
	// In the hierarchy query, usedCatIds guards against ordering a hidden category twice. In
	// generateFractions it is only filled in.
	List usedCatIds  = new ArrayList();
	needSeparator = false;
	for (int i = 0; i < axisIndices.length; i++) {
	  int axisIndex = axisIndices[i];
		
	  ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex);
	  String[] columnIds = axisInfo.getCategoryIds();
	  int lineStart=0;
	  // A null token only resynchronises lineStart with the last newline already in the buffer,
	  // without appending anything.
	  lineStart = addToken(sql,null,lineStart,200,"\n","\n               ");
	  for (int columnIndex = 0; columnIndex < columnIds.length; columnIndex++) {
	    String categoryId = columnIds[columnIndex];
	    if (needSeparator) lineStart = addToken(sql,", ",lineStart,200,"\n","\n               ");
        else               needSeparator = true;
	  
	    String strAliasBit = dsProcessor.generateColumnIdentifier("_bit_" + categoryId);
	    String strAliasCat = dsProcessor.generateColumnIdentifier(categoryId);
	    
	    lineStart = addToken(sql,strAliasBit,lineStart,200,"\n","\n               ");
	    lineStart = addToken(sql,", "       ,lineStart,200,"\n","\n               ");
	    lineStart = addToken(sql,strAliasCat,lineStart,200,"\n","\n               ");

	    usedCatIds.add(categoryId);
	  }
	}

	  // hidden category items are ordered last
	Iterator iter = rolapInfo.getHiddenCategoryItems().iterator();
	while(iter.hasNext()) {
	  DataItem hiddenCategory = (DataItem) iter.next();

	  String strAliasCat = hiddenCategory.getResultSetID();
	  // This compares the result-set ID against ids collected from the axis category arrays. It
	  // assumes those arrays hold result-set IDs.
	  if(usedCatIds.contains(strAliasCat)) continue; // already ordered
	  
      String [] columnIds = new String[] { strAliasCat } ;
	  int lineStart=0;
	  lineStart = addToken(sql,null,lineStart,200,"\n","\n               ");
	  for (int columnIndex = 0; columnIndex < columnIds.length; columnIndex++) {
	    String categoryId = columnIds[columnIndex];
	    if (needSeparator) lineStart = addToken(sql,", ",lineStart,200,"\n","\n               ");
        else               needSeparator = true;
	  
	    String strAliasBit = dsProcessor.generateColumnIdentifier("_bit_" + categoryId);
	    strAliasCat = dsProcessor.generateColumnIdentifier(categoryId);
	    
	    lineStart = addToken(sql,strAliasBit,lineStart,200,"\n","\n               ");
	    lineStart = addToken(sql,", "       ,lineStart,200,"\n","\n               ");
	    lineStart = addToken(sql,strAliasCat,lineStart,200,"\n","\n               ");

	    usedCatIds.add(categoryId);
	  }
	}

	
	
	return sql;
  }


  private static int addToken(StringBuffer code, String token, int lineStart, int maxLineLen, String newLine, String startNewLine) {
	if(token != null) {
      // This counts the characters since the last newline plus the new token. If that exceeds
      // maxLineLen, the line is wrapped before the token is appended, so a single token longer
      // than the limit still goes on one line.
      if(code.length() - lineStart + token.length() > maxLineLen) {
		  code.append(startNewLine);
  	      lineStart = 0;
  	  }
	  code.append(token);
  	}
	// The line start is always recomputed from the last newline in the buffer. It is not taken
	// from the reset above, so that reset only matters when no newline exists.
	lineStart = code.lastIndexOf(newLine);
	if(lineStart == -1) lineStart = 0;
	
	return lineStart;
  }
  
  
  
  

}
