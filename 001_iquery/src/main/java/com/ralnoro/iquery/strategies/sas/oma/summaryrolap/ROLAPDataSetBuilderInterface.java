package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 * Implementations turn the tables made by the generated summary and tuple code into an OLAP data
 * set that can be navigated.
 */
public interface ROLAPDataSetBuilderInterface
{
    /**
     * Builds the OLAP data structure described by the parameters.
     * 
     * @param context ExecutionContext with connection, datasource..
     * @param rolapInfo details for dimension/MEASURES of the AXIS
     * @param summaryTableFinalName summary table with the aggregated data values
     * @param tupleTableNames tuple table names
     * @param outputTablePattern output table names pattern
     * @return the newly built OLAPDataSetInterface
     * @throws ExecutionException 
     */
    public OLAPDataSetInterface buildOLAPDataSet(ExecutionContext context, ROLAPBuilderInformation rolapInfo, String summaryTableFinalName,
        String[] tupleTableNames, String outputTablePattern) throws ExecutionException;
    
}
