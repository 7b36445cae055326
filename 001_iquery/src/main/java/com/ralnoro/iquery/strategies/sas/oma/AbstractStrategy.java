package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * This class serves as a base class from which most new strategies may extend.
 * It provides many directly usable features that are common to most strategies.
 * 
 * @abstract
 * @intelligentquerydeprecated
 */
public abstract class AbstractStrategy implements StrategyInterface, OverrideLocaleInterface,
    InstructionInterface, OverrideStpNamesInterface {

  /**
   * This is the processor that the strategy will create to do the query.
   */
  private ExecutionProcessor _processor = null;

  /**
   * This is the policy that computation will follow for the strategy.
   */
  private RetrievalPolicy _retrievalPolicy;

  /**
   * This is the metadata service that the strategy will use for metadata
   * queries.
   */
  private IntelligentQueryMetadataServiceInterface _service = null;

  /**
   * The audit log, where key actions are recorded.
   */
  private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit");

  /**
   * This diagnostic logger is separate from the audit logger, which records only the generate and
   * execute actions.
   */
  private static final Logger _logger = Logger.getLogger(AbstractStrategy.class);

  /**
   * These IDs are placed in the MDC as "actionID" so each audit entry can be told apart from the
   * others.
   */
  private static final int KEYACTIONS_GENERATE_ID = 12;
  private static final int KEYACTIONS_EXECUTE_ID = 13;
  private int m_nNextGeneratedId;
  Locale _computationLocale = null;
  private StpNames _stpNames = null;
  /**
   * Default constructor, initializes service.
   * 
   * @throws DataRetrievalException
   */
  public AbstractStrategy() throws DataRetrievalException {
    loadIQService();
  }

  /**
   * Gets a system generated unique ID. Used to create unique IDs within a read.
   * 
   * @return A transaction local unique id.
   */
  protected String _generateUniqueID() {
    // Pre-increment means the first name uses 1, for example "_generatedName1_". The counter
    // belongs to this instance and has no synchronisation.
    return "_generatedName" + ++m_nNextGeneratedId + "_";
  }

  /**
   * This method must be implemented to create a proper ExecutionInstructions for
   * the specific strategies.
   * 
   * @param dataSelection
   *          The DataSelection for the strategy.
   * @param underThisEntity
   *          The Entity that this data is being requested for.
   * @return Instruction(s) to retrieve the data.
   * @throws IQueryServicesException
   *           on any errors.
   */
  public abstract ExecutionInstructionInterface createInstructions(DataSelection dataSelection,
      EntityInterface underThisEntity) throws IQueryServicesException;

  /**
   * Returns the text of the physical query for the business query.
   * 
   * @param businessQuery
   *          The business query to compile.
   * @return The physical query text for the business query.
   * @throws IntelligentQueryException
   *           on errors.
   */
  public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
    // get the physical query, and return it.
    ExecutionInstructionInterface instruction = null;
    try {
      // A null entity is passed because the query is compiled for the whole data selection. The
      // cast fails for any business query that is not a DataSelection.
      instruction = createInstructions((DataSelection) businessQuery, null);
    }
    catch (IntelligentQueryException e) {
      // Rethrows IntelligentQueryException unchanged; it has to be caught before
      // IQueryServicesException, the broader handler that wraps.
      throw e;
    }
    catch (IQueryServicesException e) {
      IntelligentQueryException e2 = new IntelligentQueryException(e, null);
      throw e2;
    }
    // Uses whatever retrieval policy was set last, which may be null if retrieveResultSet has
    // never run on this instance.
    ExecutionContext context = new ExecutionContext(getRetrievalPolicy());
    context.setComputationalLocale(getComputationalLocale());
    context.setStpNames(getStpNames());
    instruction.setExecutionContext(context);
    instruction.setID(businessQuery.getID());
    StringBuffer strBuf = new StringBuffer();
    try {
      String text = instruction.getText();
      strBuf.append(text).append('\n');
    }
    catch (Exception e) {
      throw new IntelligentQueryException(e, null);
    }
    return strBuf.toString();
  }

  /**
   * Get the resultSetStructure for the model with the computation given.
   * 
   * @param dataSelection
   *          The DataSelection to get the structure of.
   * @param retrievalPolicy
   *          The computation to perform in determining the structure (can
   *          affect structure).
   * @return The String resultSetStructure of the DataSelection.
   * @throws IntelligentQueryException
   *           on errors.
   */
  public abstract String getResultSetStructure(BusinessQuery dataSelection,
      RetrievalPolicy retrievalPolicy) throws IntelligentQueryException;

  /**
   * Returns the policy that the strategy is currently asked to conform to.
   * 
   * @return The current retrieval policy.
   */
  protected RetrievalPolicy getRetrievalPolicy() {
    return _retrievalPolicy;
  }
  
  /**
   * Determines if the policy is supported by this Strategy.
   * 
   * @param retrievalPolicy
   *          The computation to perform.
   * @return <code>true</code> if the computation is supported,
   *         <code>false</code> if not.
   */
  public boolean isPolicySupported(int retrievalPolicy) {
      // Only policy 0 is supported; 1 and every other value return false.
      if (retrievalPolicy == 1) {
          return false;
      } else if (retrievalPolicy == 0) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * Loads up a Metadata query service.
   * 
   * @throws DataRetrievalException
   *           on errors.
   */
  private void loadIQService() throws DataRetrievalException {
    _logger.info("Entering loadIQService()"); //$NON-NLS-1$
    try {
      // Runs from the constructor, so a failure here means the strategy cannot be created at all.
      _service = IntelligentQueryMetadataServiceFactory.newService();
    }
    catch (MetadataException e) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(e.getLocalizedMessage(), e);
      }
      throw new DataRetrievalException(e, IQDataServicesResourceBundle
          .getStringResource("AbstractStrategy.loadIQService.MetadataException.txt"));
    }
    _logger.info("Exiting loadIQService()"); //$NON-NLS-1$
  }

  /**
   * This method can be inherited to do the retrieve for the specific
   * strategies.
   * 
   * @param businessQuery
   *          The business query for the strategy.
   * @param retrievalPolicy
   *          The computation to perform.
   * @return The result set.
   * @throws DataRetrievalException
   *           on any errors.
   */
  public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery,
      RetrievalPolicy retrievalPolicy) throws DataRetrievalException {

    // The policy is stored before the instructions are created, so createInstructions in a
    // subclass can read it through getRetrievalPolicy.
    setRetrievalPolicy(retrievalPolicy);
    
    String id = businessQuery.getID();

    // retrieval is managed by the subclass, and executed by the following...
    ExecutionInstructionInterface executionInstruction = null;
    try {
      executionInstruction = createInstructions((DataSelection) businessQuery, null);
    }
    catch (DataRetrievalException e) {
      throw e;
    }
    catch (IQueryServicesException e) {
      throw new DataRetrievalException(e, null);
    }

    // The result is later fetched from the processor by this same ID, so it has to be set before
    // execution.
    executionInstruction.setID(id);
    
    List<ExecutionInstructionInterface> instructions = Collections.singletonList(executionInstruction);

    // generate audit entry
    MDC.put("actionID", KEYACTIONS_GENERATE_ID);
    // MDC values are thread-local and are not removed here, so they remain on the thread after
    // this call returns.
    MDC.put("action", "Generate");
    MDC.put("actionType", "MapQuery");
    _auditLogger.info("");

    if (_logger.isDebugEnabled()) {
      _logger.debug("Generated IQ Instructions: " + instructions);
    }

    // Create a new processor
    _processor = new ExecutionProcessor(getRetrievalPolicy());

    _processor.setComputationalLocale(getComputationalLocale());
    _processor.setStpNames(getStpNames());
    try {
      _processor.execute(instructions);
    }
    catch (ExecutionException e) {
      throw new DataRetrievalException(e, null);
    }

    // generate audit entry for "returning final result"
    MDC.put("actionID", KEYACTIONS_EXECUTE_ID);
    MDC.put("action", "Execute");
    MDC.put("actionType", "MapQuery");
    _auditLogger.info("");

    ResultSetInterface rsi = null;

    try {
      // A NullPointerException from getResult is turned into a DataRetrievalException with its own
      // message.
      rsi = _processor.getResult(id);
    }
    catch (ExecutionException e) {
      throw new DataRetrievalException(
          e,
          IQDataServicesResourceBundle
              .getStringResource("AbstractStrategy.retrieveModel.ExecutionException.txt"));
    }
    catch (NullPointerException e) {
      throw new DataRetrievalException(
          e,
          IQDataServicesResourceBundle
              .getStringResource("AbstractStrategy.retrieveModel.NullPointerException.txt"));
    }

    return rsi;
  }

  /**
   * Sets the policy that the strategy is being asked to conform to by the
   * caller.
   *
   * @param retrievalPolicy
   *          The retrieval policy to conform to.
   */
  private void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
    _retrievalPolicy = retrievalPolicy;
  }
  
  public Locale getComputationalLocale() {
      return (_computationLocale);
    }

    public void setComputationalLocale(Locale overrideComputationalLocale) {
      _computationLocale = overrideComputationalLocale;
    }

public StpNames getStpNames() {
    return _stpNames;
}

public void setStpNames(StpNames stpNames) {
    this._stpNames = stpNames;
}
  
}
