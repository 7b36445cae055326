/*
 * Copies the post-processing command of a create-table selection into the generated code.
 * prepareSQL reads the command from the data selection, and writeSQL prints it between blank
 * lines, or prints nothing if it is unset, so prepareSQL must run first.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/*
 * Post processing statement object for the create table query
 */
public class CreateTablePostProcessingStatement extends SQLComponentAbstract 
{
	private String _postProcessingStatement;

	@Override
	public void prepareSQL() throws GenerationException 
	{
		// The cast throws ClassCastException unless the selection is a CreateTableDataSelection.
		String temp = ((CreateTableDataSelection) _dataSelection).getPostProcessingCommand();
		if (temp != null) {
			_postProcessingStatement = temp;
		}
	}
	
	@Override
	public String writeSQL() 
	{
		StringBuffer stringBuff = new StringBuffer();
		
		if (_postProcessingStatement != null) {
			stringBuff.append("\n\n");
			stringBuff.append(_postProcessingStatement);
			stringBuff.append("\n\n");
		}
		
		return stringBuff.toString();
	}	
}
