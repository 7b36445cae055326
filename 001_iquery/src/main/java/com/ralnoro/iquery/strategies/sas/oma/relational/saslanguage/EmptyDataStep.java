package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

import java.util.HashMap;

/** This class is responsible for construction an empty data step's statement */
public class EmptyDataStep extends AbstractSASStatement
{
  /** String that represents the key for the summary table name */
  protected static final String SUMMARY_TABLE_NAME_KEY = "summarytablename";
  
  /** String that represents the key for a value */
  protected static final String VALUE_KEY = "value";

  /** The name of the output table */
  private static String OUTPUT_TABLE_NAME = "empty";
  
  /** This template is used to generate the data step */
  private String _emptyDataStepTemplate;
  
  /**
   * Creates a new instance of this class
   * 
   * @param selection The data selection to process
   * @param baseTable The base table name to use
   * @throws GenerationException
   */
  public EmptyDataStep(DataSelection selection, String baseTable) throws GenerationException
  {
    super(selection, baseTable);
    // The placeholder name must match SUMMARY_TABLE_NAME_KEY, or TemplateFormatter has no value to
    // put in its place.
    _emptyDataStepTemplate = "\nDATA {summarytablename};\noutput;\nrun;\n";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareSQL() throws GenerationException
  {
    // Output accumulates in _stringBuff, so each call to prepareSQL appends one more copy of the
    // data step.
    _stringBuff.append(generateEmptyDataStep());
  }
  
  /**
   * Gets this class' data step SAS statement template.
   * @return the template.
   */
  public String getDataStepTotalLabelTemplate()
  {
    return _emptyDataStepTemplate;
  }
  
  /**
   * Returns the name of the output table
   * 
   * @return the output table name
   */
  public String getOutputTableName()
  {
    return OUTPUT_TABLE_NAME;
  }

  /**
   * This method will generate the empty data step
   * @return the generated data step code
   * @throws GenerationException
   */
  private String generateEmptyDataStep() throws GenerationException
  {
    final HashMap argsMap = new HashMap();
    StringBuffer returnBuffer = new StringBuffer();
    
    // Always maps the key to "empty", so the step writes a one-row, zero-column table named empty.
    argsMap.put(SUMMARY_TABLE_NAME_KEY, getOutputTableName());
    
    returnBuffer.append(TemplateFormatter.format(getDataStepTotalLabelTemplate(), argsMap));
    
    return returnBuffer.toString();
  }
    

}
