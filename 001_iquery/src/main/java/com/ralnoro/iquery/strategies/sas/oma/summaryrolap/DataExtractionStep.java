/*
 * Builds the data-extraction step of summary ROLAP code: a PROC SQL step that creates a view over
 * the leaf data items selection, filtered by its pre-aggregation filters. The FROM component is
 * prepared first because its join generator is stored on the processor and shared with the SELECT
 * and WHERE components; AggregationSubStep later reads it back from the processor. The filter
 * examiner uses the leaves map to pick the filters that belong before summarization. An optional
 * verbose comment block dumps both data selections and the leaves map ahead of the PROC SQL step.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFrom;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.CommentStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPSelect;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPWhere;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class is responsible for generating the code for the Data Extraction 
 * Sub Step.  <br>
 * 
 * A PROC SQL view is created from the leaf data items data selection, with the
 * pre-aggregation filters in its <code>WHERE</code> clause.
 *
 */
public class DataExtractionStep
{    
	/**
	 * Generates all the code for the data extraction step and appends it to the <code>code</code> list.         
	 *
	 * @param code a <code>List</code> of composite statements used to generate the code for the query.
	 * @param dsProcessor dataselection processor.  Not null.
	 * @param detailTable name of the proc sql view   
	 * @throws GenerationException if problems are encountered generating the code.
	 */
	
	public static void addCode(List<SQLComponentAbstract> code, RolapDataSelectionProcessor dsProcessor,
			String detailTable) throws GenerationException {		
		// The FROM must come first: its join generator is what the SELECT and WHERE are built
		// with, and putting it on dsProcessor lets later steps reuse the same joins.
		SQLFromAbstract sqlFrom = generateFrom(dsProcessor);  //leaf data items data selection    	
		JoinGenerationInterface joinGenerator = sqlFrom.getJoinGenerator();
		dsProcessor.setJoinGenerator(joinGenerator);
		// The SELECT is prepared against the leaf data items selection with the same join
		// generator, so its column references match the tables the FROM joins.
		SQLSASROLAPSelect sqlSelect = generateSelect(dsProcessor, joinGenerator);
		DataSelection leafDataItemsDS = dsProcessor.getLeafDataItemsDataSelection();		
		Map dataItemLeavesMap = dsProcessor.getDataItemLeavesMap();        
		// Only pre-aggregation filters are taken here, so they restrict detail rows in the view
		// before PROC SUMMARY aggregates them.
		ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(leafDataItemsDS,dataItemLeavesMap);        
		List whereFilters = filterExaminer.getPreAggregationFilters();           
		SQLWhereAbstract sqlWhere = generateWhere(dsProcessor, whereFilters, joinGenerator);
		// The dump is added only when verbose proc comments are enabled for this class, and it
		// goes in before the PROC SQL start so it appears above the step.
		if (IQSystemProperties.isVerboseProcCommentsEnabled(DataExtractionStep.class)){
			code.add(generateComment(dsProcessor, leafDataItemsDS, dataItemLeavesMap));
		}
		// The order of these additions is the order of the generated code: PROC SQL start,
		// statement start, CREATE VIEW AS detailTable, then SELECT, FROM and WHERE in clause
		// order, then the statement end and PROC SQL end.
		SQLStatementFactory.addStartProcSql(code,dsProcessor,true,null);
		SQLStatementFactory.addStartSqlStatement(code,dsProcessor);
		SQLStatementFactory.addCreateViewAs(code,dsProcessor,detailTable);
		code.add(sqlSelect);
		code.add(sqlFrom);
		code.add(sqlWhere);
		SQLStatementFactory.addEndSqlStatement(code,dsProcessor);
		SQLStatementFactory.addEndProcSql(code,dsProcessor);
	}

	/**
	 * Writes the full data selection, then the leaf selection, then each leaves-map entry with its
	 * key and value and their class names; map values are expanded one level, and deeper maps
	 * print only through their string form.
	 */
	private static CommentStatement generateComment(RolapDataSelectionProcessor dsProcessor, DataSelection leafDataItemsDS, Map dataItemLeavesMap) {
		CommentStatement commentBlock = new CommentStatement("DataExtractionStep");
		commentBlock.commentOnDataSelection(dsProcessor.getDataSelection());
		commentBlock.getComments().append("\n --- Leaf DataSelection ---");
		commentBlock.commentOnDataSelection(leafDataItemsDS);
		
		commentBlock.getComments().append("\n --- Leaves Map ---");
		for (Iterator iterator = dataItemLeavesMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			
			commentBlock.getComments().append("\n  entry: ");
			// Keys are dereferenced for their class name, while a null value is printed without
			// one.
			commentBlock.getComments().append("\n    key " + key + " (" + key.getClass().getName() + ")");
			commentBlock.getComments().append("\n    value " + value + (value == null ? "" : " (" + value.getClass().getName() + ")"));
			// Only values that are themselves maps get their entries listed, indented one level
			// further.
			if (value instanceof Map){
				for (Iterator iterator2 = ((Map) value).entrySet().iterator(); iterator2.hasNext();) {
					Map.Entry entry2 = (Map.Entry) iterator2.next();
					Object key2 = entry2.getKey();
					Object value2 = entry2.getValue();
					commentBlock.getComments().append("\n      entry: ");
					commentBlock.getComments().append("\n        key " + key2 + " (" + key2.getClass().getName() + ")");
					commentBlock.getComments().append("\n        value " + value2 + (value2 == null ? "" : " (" + value2.getClass().getName() + ")"));
				}
				
			}
		}
		return commentBlock;
	}
    

	/**
	 * Builds the SELECT list from the leaf data items selection using the ROLAP view factory;
	 * prepareSQL runs here so the component is ready when addCode adds it.
	 */
	private static SQLSASROLAPSelect generateSelect(RolapDataSelectionProcessor dsProcessor, 
			JoinGenerationInterface joinGenerator)
	throws GenerationException {
		SQLSASROLAPSelect sqlSelect = new SQLSASROLAPSelect();
		DataSelection leafDataItemsDataSelection = dsProcessor.getLeafDataItemsDataSelection();
		SQLSASFactory factory = new SQLSASROLAPViewFactory(leafDataItemsDataSelection);
		sqlSelect.setSQLFactory(factory);
		sqlSelect.setDataSelectionProcessor(dsProcessor);
		sqlSelect.setDataSelection(leafDataItemsDataSelection);
		sqlSelect.setJoinGenerator(joinGenerator);
		sqlSelect.prepareSQL();
		return sqlSelect;
	}
	/**
	 * Builds and prepares the FROM over the leaf data items selection; it is prepared here, before
	 * addCode reads its join generator.
	 */
	private static SQLFromAbstract generateFrom(RolapDataSelectionProcessor dsProcessor)
	throws GenerationException {        
		SQLFromAbstract sqlFrom = new SQLSASFrom();   
		DataSelection leafDataItemsDataSelection = dsProcessor.getLeafDataItemsDataSelection(); 
		sqlFrom.setSQLFactory(new SQLSASROLAPViewFactory(leafDataItemsDataSelection));                
		sqlFrom.setDataSelectionProcessor(dsProcessor);        
		sqlFrom.setDataSelection(leafDataItemsDataSelection);        
		sqlFrom.prepareSQL();        
		return sqlFrom;
	}

	/**
	 * The filter list passed in holds only the pre-aggregation filters chosen in addCode, and the
	 * join generator is the one taken from the FROM.
	 */
	private static SQLWhereAbstract generateWhere(RolapDataSelectionProcessor dsProcessor,
			List whereFilters,
			JoinGenerationInterface joinGenerator) 
	throws GenerationException {        
		SQLWhereAbstract sqlWhere = new SQLSASROLAPWhere();        
		DataSelection leafDataItemsDataSelection = dsProcessor.getLeafDataItemsDataSelection();   
		sqlWhere.setSQLFactory(new SQLSASROLAPViewFactory(leafDataItemsDataSelection));                
		sqlWhere.setDataSelectionProcessor(dsProcessor);        
		sqlWhere.setDataSelection(leafDataItemsDataSelection);        
		sqlWhere.setFilterList(whereFilters);        
		sqlWhere.setJoinGenerator(joinGenerator);        
		sqlWhere.prepareSQL();        
		return sqlWhere;
	}
	
}
