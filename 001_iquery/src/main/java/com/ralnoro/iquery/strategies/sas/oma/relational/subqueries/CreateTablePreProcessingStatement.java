/*
 * Copies the pre-processing command of a create-table selection into the generated code.
 * prepareSQL stores the command taken from the data selection, and writeSQL wraps it in blank
 * lines, so prepareSQL has to run before writeSQL.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Pre processing statement object for the create table query
 */
public class CreateTablePreProcessingStatement extends SQLComponentAbstract 
{
	private String _preProcessingStatement;

	@Override
	public void prepareSQL() throws GenerationException 
	{
		String temp = ((CreateTableDataSelection) _dataSelection).getPreProcessingCommand();
		if (temp != null) {
			_preProcessingStatement = temp;
		}
	}
	
	@Override
	public String writeSQL() 
	{
		StringBuffer stringBuff = new StringBuffer();
		
		// A null command yields an empty string, so this component then adds nothing to the
		// output.
		if (_preProcessingStatement != null) {
			stringBuff.append("\n\n");
			stringBuff.append(_preProcessingStatement);
			stringBuff.append("\n\n");
		}
		
		return stringBuff.toString();
	}	
}
