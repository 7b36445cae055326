package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLDecorator;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *This class generates the code for the Aggregation Sub Step for creating summary rollup tables.
 *
 *The PROC SUMMARY output is consolidated by a single PROC SQL step.<br>
 */
public class AggregationSubStep {

    /** 
     * Whether the TS SQL fixup may be added after the consolidation query.
     */
	private static final boolean allowTsSqlInAggregationSubStep = true;
	
    /**
     * Generates code for the aggregation sub-step and adds it to the <code>compositeList</code>.  Adds a <code>ProcSummaryROLAPStatement</code>
     * followed by a PROC SQL step that creates the final summary table from the PROC SUMMARY output.
     * 
     *
     * @param compositeList a <code>List</code> of <code>SQLComponentAbstract</code>s to be generated as code later.
     * @param dsProcessor supporting object for generating sql
     * @param detailTable name of the PROC SQL view that was used when performing the data extraction.
     * @param tempSummaryTable name of the temporary summary table that Proc Summary will create.
     * @param finalSummaryTable name of the final summary table that the consolidation query will create.
     * 
     * @throws GenerationException if problems are encountered generating the Aggregation Sub-Step.
     * @throws MetadataException if metadata problems are encountered.
     */
   public static void addCode(List<SQLComponentAbstract> compositeList, RolapDataSelectionProcessor dsProcessor, String detailTable,
            String tempSummaryTable, String finalSummaryTable) throws GenerationException, MetadataException {
        
        DataSelection dataSelection = dsProcessor.getDataSelection();        
        ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);        
        List<DataItem> categoryItems = rolapInfo.getCategoryItems();        
        List measureItems = rolapInfo.getMeasureItems();        
        Map dataItemLeavesMap = dsProcessor.getDataItemLeavesMap();        
        
        /*
         * Fraction-of-total measures are only kept for the consolidation query when they are needed for post-processing.
         */
        List<SQLColumnAbstract> sqlColumns = new ArrayList<SQLColumnAbstract>();
        List consolidationMeasures = new ArrayList();
        for (Iterator iterator = measureItems.iterator(); iterator.hasNext();) {
			DataItem item = (DataItem) iterator.next();
			// Fraction-of-total measures are dropped from the consolidation query unless
			// post-processing needs them; every other measure is always kept.
			if(FractionOfTotalUtilImpl.isFractionOfTotalItem(item)){
				Role role = dataSelection.getResultItemRole(item);
				boolean isNeededForPostProcess = dsProcessor.isNeededForPostProcess(dataSelection,item,role);
				if(isNeededForPostProcess){
					consolidationMeasures.add(item);
				}
			}else {
				//The data item is not necessarily simple; whether it is calculated will be handled later.
				consolidationMeasures.add(item);
			}
		}
                  
        
        DataSelection leafDataItemsDS = dsProcessor.getLeafDataItemsDataSelection();
        // The leaf data selection, not the user's data selection, drives PROC SUMMARY, so the
        // summary works on the leaves of calculated items.
        ROLAPBuilderInformation leafRolapInfo = new ROLAPBuilderInformation(leafDataItemsDS, dataItemLeavesMap);        
         
        ROLAPFilterAndRankExaminer leafFilterExaminer = new ROLAPFilterAndRankExaminer(leafDataItemsDS);
        
        ProcSummaryROLAPStatement summary = new ProcSummaryROLAPStatement(
                leafDataItemsDS,
                leafRolapInfo,
                detailTable,
                tempSummaryTable,
                leafFilterExaminer);        
        summary.setDataSelectionProcessor(dsProcessor);
        summary.setSQLFactory(new SQLSASROLAPViewFactory(leafDataItemsDS));
        
        // prepareSQL must run after the processor and factory are set, because it generates from
        // them.
        summary.prepareSQL();        
        compositeList.add(summary);
        
        
        // The consolidation step must follow the PROC SUMMARY step, since it reads the temporary
        // table that step writes.
        SQLStatementFactory.addNewLine(compositeList);
        SQLStatementFactory.addStartProcSql(compositeList,dsProcessor,true,null);
        SQLStatementFactory.addStartSqlStatement(compositeList,dsProcessor);
        SQLStatementFactory.addCreateTableAs(compositeList,dsProcessor,finalSummaryTable);
      
        //select statement for the consolidation query
        StringBuffer sql = generateConsolodationQuery(dsProcessor, dataSelection, tempSummaryTable, categoryItems, dataItemLeavesMap, consolidationMeasures, sqlColumns);                
        SQLStatementFactory.addText(compositeList, sql);         
        SQLStatementFactory.addEndSqlStatement(compositeList,dsProcessor);
        
        // The temporary summary table is dropped inside the same PROC SQL step, after the final
        // table has been created from it.
        SQLStatementFactory.addDropTableByName(compositeList, dsProcessor, tempSummaryTable);
        SQLStatementFactory.addEndProcSql(compositeList,dsProcessor);  
        // The fixup is only added for TS SQL; for plain SQL the formats are written inline in the
        // consolidation query.
        if (dsProcessor.isTSSQL() && allowTsSqlInAggregationSubStep) {
        	/* We are overwriting the ProcSQLDecorator's sql columns to indicate we are changing the format.  Only do this for TS SQL!  
        	 * For SQL, we just want to print the normal formats for the data item. */
        	ProcSQLDecorator tsSqlFixup = new ProcSQLDecorator(dataSelection, finalSummaryTable);
        	tsSqlFixup.setSQLColumns(sqlColumns);
        	tsSqlFixup.setDataSelectionProcessor(dsProcessor);
        	// The fixup is given no SQL factory.
        	tsSqlFixup.setSQLFactory(null);
        	tsSqlFixup.prepareSQL();
        	compositeList.add(tsSqlFixup);
        }
    }

    /**
     * Builds "SELECT cat1, cat2, _TYPE_, m1, m2 FROM temp". Each category carries a trailing
     * comma, so _TYPE_ closes the category list and each measure is preceded by its own comma.
     * sqlColumns receives categories then measures, in select order.
     */
    private static StringBuffer generateConsolodationQuery(
			RolapDataSelectionProcessor dsProcessor,
			DataSelection dataSelection, String tempSummaryTable, 
			List<DataItem> categoryItems,
			Map dataItemLeavesMap,
			List consolidationMeasures,
			List<SQLColumnAbstract> sqlColumns) 
		throws GenerationException {
 //Write out SQL in the format of
 //"select ABC_1,ABC_2,ABC_3,_TYPE_,SRP,SCREEN_SIZE  
 // FROM Work.summarytabletemp111" 
 StringBuffer sql = new StringBuffer();
 sql.append("SELECT");
 for (Iterator iterator = categoryItems.iterator(); iterator.hasNext();) {
     DataItem categoryItem = (DataItem) iterator.next();
     String rsid = categoryItem.getResultSetID();
     String identifier=dsProcessor.generateColumnIdentifier(rsid);
     sql.append(new StringBuilder().append("\n\t").append(identifier).append(",").toString());
     sqlColumns.add(ProcSQLDecorator.newSQLDecoratorColumn(categoryItem));
 }

 sql.append("\n\t" + "_TYPE_");
 SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
 expression.setDataSelectionProcessor(dsProcessor);
 expression.setDataSelection(dataSelection);
 expression.setJoinGenerator(dsProcessor.getJoinGenerator());
 expression.setSQLFactory(new SQLSASROLAPViewFactory(dataSelection));
 for (Iterator iter = consolidationMeasures.iterator(); iter.hasNext();) {
     DataItem measure = (DataItem) iter.next();
     sql.append(",\n\t");
     sqlColumns.add(ProcSQLDecorator.newSQLDecoratorColumn(measure));
     
     // Post-aggregation calculated measures are rebuilt from their leaf columns through the alias
     // map stored under the measure's result set ID.
     if (RolapDataSelectionProcessor.isPostAggregationCalculated(measure)) {
         Map aliasMap = (Map)dataItemLeavesMap.get(measure.getResultSetID());
         String column = expression.generateExpressionSQL(measure, 1, aliasMap);
         sql.append(column);
     } else  {
         String identifier=dsProcessor.generateColumnIdentifier(measure.getResultSetID());
         sql.append(identifier);         
         // For non-TS SQL a Format= is added only when PROC SUMMARY does not keep the format for
         // this aggregation and both the item format and the SQL output format are non-blank.
         if (!dsProcessor.isTSSQL()) {
        	 Function aggregationType = measure.getAggregationType();
        	 boolean procSummaryKeepingFormat = ExpandedProcSummaryStatement.isKeepingFormat(aggregationType);
        	 if (!procSummaryKeepingFormat) {
        		 String itemFormat = measure.getFormat();
        		 if (itemFormat != null && itemFormat.trim().length() > 0) {
        			 String format = GenerationUtil.getSqlOutputFormat(measure);
        			 if (format != null && format.trim().length() > 0) {
        				 sql.append(" Format=" + format);
        			 }
        		 }        		 
        	 }
         }
     }
     
     // A trailing space after the last measure keeps it apart from the FROM that follows.
     if (!iter.hasNext()) {
         sql.append(" ");
     }
 }
 sql.append("\nFROM " + tempSummaryTable);
        
 return sql;
	}
    
    
}
