/*
 * Writes the opening clause "Create table|view <name> as" that comes before a query body.
 * prepareSQL picks the keyword from the constructor flag and must run before writeSQL, since
 * _tableType stays null until then. Choosing a view also turns off TSSQL on the data selection
 * processor, when one is present.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Create view and table statement object to define the tmp table.
 */
public class CreateViewOrTableStatement extends SQLComponentAbstract 
{
	private String _createTableName;
	private String _tableType;
	private boolean _isView = false;
	
	private static final String TABLE_KEYWORD = "table";
	private static final String VIEW_KEYWORD = "view";
	
	public CreateViewOrTableStatement(String createTableName, boolean isView)
	{
		_createTableName = createTableName; 
		_isView = isView;
	}

	@Override
	public void prepareSQL() throws GenerationException 
	{
		if (_isView) {
			_tableType = VIEW_KEYWORD;
			DataSelectionProcessorAbstract DataSelectionProcessorAbstract = getDataSelectionProcessor();
			if (DataSelectionProcessorAbstract != null) {
				DataSelectionProcessorAbstract.disableTSSQL();
			}
		} else {
			_tableType = TABLE_KEYWORD;
		}
	}

	@Override
	public String writeSQL() 
	{
		StringBuffer stringBuff = new StringBuffer();
		// Example: the name work.t1 with isView true gives "Create view work.t1 as" followed by a
		// newline.
		stringBuff.append("Create " + _tableType + " " + _createTableName + " as\n");
		return stringBuff.toString();
	}
	
	@Override
	public String toString()
	{
		return this.writeSQL();
	}
}
