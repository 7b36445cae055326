package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.Locale;

/**
 * Execution instruction which builds the ROLAP result set from the summary and tuple tables.
 */
public class ROLAPBuilderInstruction extends AbstractExecutionInstruction
{
	private ROLAPBuilderInformation _rolapInfo;
	private DataSelection _dataSelection;
   
	private String _summaryTableFinalName;
	private String[] _tupleTableNames;
   private String _outputTablePattern;

   /**
    * ROLAPBuilderInstruction constructor.
    * 
    * @param summaryTableFinalName
    *            The name of the summary table
    * @param tupleTableNames
    *            The tuple table names
    * @param outputTablePattern
    *            The output table names pattern
    * @param dataSelection
    *            The data selection model
    * @param rolapInfo
    *            The ROLAP builder information
    * @throws MetadataException
    * @throws ExecutionException
    * @throws GenerationException
    */
	public ROLAPBuilderInstruction(String summaryTableFinalName, String[] tupleTableNames, String outputTablePattern,
            DataSelection dataSelection, ROLAPBuilderInformation rolapInfo) throws MetadataException,
            ExecutionException, GenerationException {
		_summaryTableFinalName = summaryTableFinalName;
      _outputTablePattern = outputTablePattern;
		_tupleTableNames = tupleTableNames;
		_dataSelection = dataSelection;
		_rolapInfo = rolapInfo;
	}

	@Override
	public void execute() throws ExecutionException
	{
		ExecutionContext context = getExecutionContext();
		
		// Build the OLAP data set with the PROC SUMMARY builder
		try
		{
		ROLAPDataSetBuilderInterface summaryROLAPBuilder = new ProcSummaryROLAPBuilder();
      // The summary and tuple tables must already exist, since the builder reads them by these
      // names.
      OLAPDataSetInterface olapDataSet = summaryROLAPBuilder.buildOLAPDataSet(context,
         _rolapInfo, _summaryTableFinalName, _tupleTableNames, _outputTablePattern);
		
		MultiDimResultSet mdrs = new MultiDimResultSet (olapDataSet);

		// Set the result and close the connection.
		context.setResult(mdrs);
		
		Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
		// The locale and stored process names are applied only when the result set accepts
		// updates.
		if (mdrs instanceof ResultSetUpdateInterface)
		{
			mdrs.setComputationalLocale(effectiveComputationLocale);
			StpNames stpNames = context.getStpNames();
			mdrs.setStpNames(stpNames);
		}
		
		}
		finally
		{
		ConnectionInterface connection = context.getConnection(); 
		// The connection is unregistered from cancel support before closing, so a later cancel
		// does not reach a closed connection.
		CancelQuerySupport.unRegisterConnection(connection);
		connection.close();
		}
	}
	
	/**
	 * Describes the ROLAP information as a comment.
	 */
	@Override
	public String getText() throws GenerationException, MetadataException
	{				
		// Wraps the information in a SAS comment so the text can sit inside generated code.
		return "/* " + _rolapInfo.toString() + " */";
	}
}
