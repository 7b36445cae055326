package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.SASLogReader;
import com.ralnoro.iquery.execution.instructions.SASSubmitHandler;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.IQProcStpV2;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2_Stub;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The instance of this class executes all the enabled stored processes if any attached to a
 * selection. Preparation requested for their execution is also handled from this class.
 * Once executed on a Connection, a stored processes will not be executed a 2nd time if the
 * same code is composed, saving time in interactive scenarios.
 */
@SASScope
public class StoredProcessHandler 
	{
		/** A data selection containing the stored processes. */
		private DataSelection _dataSelection;
		/** The list of stored processes to execute, if any. */
		private List<RunStoredProcess> _storedProcesses;
		/** Keeps the last log of all the stored processes executed by this handler. */
		private StringBuffer _lastLog = new StringBuffer();
		/** A logger to log behaviors of this class. */
		private static final Logger _logger = Logger.getLogger(StoredProcessHandler.class);
		/** The logger for performance. */
		private static final Logger _perfSPLogger = Logger.getLogger("com.ralnoro.iquery.perf.StoredProcess");
		
		/**
		 * Constructs handler configured with a selection containing stored processes.
		 * @param dataSelection A data selection containing stored processes.
		 * @throws GenerationException If metadata could not be retrieved properly.
		 */
		public StoredProcessHandler(final DataSelection dataSelection) throws GenerationException
			{
                /* Lets warm up our our stored process objects as we'll need them again */
			    _dataSelection = dataSelection;
                initializeStoredProcessMap();
			}
		
		/**
		 * As we have the data selection containing the stored processes defined, lets use this
		 * at any point to warm up our runstoredprocess references
		 */
		private void initializeStoredProcessMap() throws GenerationException
			{
                // The list is reused and emptied rather than replaced, so it stays non-null after
                // the first call.
                if (_storedProcesses == null)
                    {
                        _storedProcesses = new LinkedList<RunStoredProcess>();
                    }
                else
                    {
                        _storedProcesses.clear();
                    }
				// The true flag is passed through to getObjects as is; the result is copied into
				// the handler's own list.
				final List<RunStoredProcess> rspList = _dataSelection.getObjects(true, RunStoredProcess.class);

                if (!rspList.isEmpty())
                    {
                        /* Lets store our run stored process objects for this data selection */
                        _storedProcesses.addAll(rspList);
                    }
			}

		/**
		 * Executes stored processes attached to this data selection if any.
		 * @param context The context from which to retrieve the connection and the
		 * 			retrieval policy.
		 * @throws ExecutionException If the stored processes can't be executed.
		 */
		public void executeStoredProcesses(final ExecutionContext context) throws ExecutionException 
			{
                boolean clearedLog = false;
                
                final ConnectionInterface connection = context.getConnection();
				
			    try 
			    	{
			        	final List<RunStoredProcess> v1spRules = new ArrayList<RunStoredProcess>();
                    	final List<RunStoredProcess> v2spRules = new ArrayList<RunStoredProcess>();
                    
                    	final PromptValuesInterface promptValues = _dataSelection.getPromptValues();

			        	for (RunStoredProcess spRule : _storedProcesses)
			            	{
			                	final StoredProcess spResource = spRule.getStoredProcess();
			                	
			                	if (spResource != null) 
			                		{
			                	    	final StoredProcessInterface spInterface = spResource.getStoredProcessInterface();                    

			                       		final UsageVersion usageVersion = spInterface.getUsageVersion();

			                     		final boolean is92 = usageVersion.equals(StoredProcessInterface.NINETWO_VERSION);
			 							final boolean is93 = usageVersion.equals(StoredProcessInterface.NINETHREE_VERSION);

			 							// A stored process of another usage version joins neither
			 							// list and, below, is recorded as completed without being
			 							// run.
			 							if (is92) 
			 								{
			                        			v1spRules.add(spRule);
			                    			}

			 							if (is93) 
			 								{
			                        			v2spRules.add(spRule);
			                    			}
			                    		
			                    		final String spEntityKey = spInterface.getEntityKey();
			                    		
			                    		// Without a UserSessionConnectionDecorator connection this
			                    		// is always null, so every stored process runs on every
			                    		// call.
			                    		Entry spEntry = hasBeenExecuted(spEntityKey, connection);
			                    		
			                    		boolean hasAlreadyBeenExecuted = false;
			                    		
			                    		if (spEntry == null) 
			                    			{
			                    				spEntry = new Entry();
			                    			} 
			                    		else 
			                    			{
			                    				hasAlreadyBeenExecuted = true;
			                    			}
			                    		
			                    		 // Locks on the per-connection entry, so two handlers
			                    		 // sharing one connection cannot run the same stored
			                    		 // process at once; a fresh entry is private to this call,
			                    		 // so locking it has no effect on anyone else.
			                    		 synchronized(spEntry) 
			                    		 	{
					                    		final PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(spRule, promptValues);
					                    		
					                    		// A policy value of 0 forces the execution
					                    		boolean notForcedToRun = (context.getRetrievalPolicy().getPolicyValue() != 0);
					                    		
					                    		// Check if the stored process has already been executed once for the current parameters on this Connection
					                    		final boolean promptsAlreadyRun = spEntry.hasBeenConsumed(spPromptValues, _dataSelection);
					                    		
					                    		// Check if the stored process could have been updated since.
					                    		// HasStoredProcessBeenUpdated will return true if an update was done.
					                    		final boolean stpIsUnchanged = !StoredProcessUtils.hasStoredProcessBeenUpdated(spInterface, spInterface.getModifyDate().getTime());
					
					                    		// In order to skip the execution of the current stored process, everything has to match :
					                    		// - The execution policy is not forced
					                    		// - The stored process has already been executed once
					                    		// - The prompt values have already been executed once
					                    		// - The stored process has not been updated since we last checked.
					                    		if (hasAlreadyBeenExecuted && notForcedToRun && promptsAlreadyRun && stpIsUnchanged) 
					                    			{
					                    		    		if (_logger.isDebugEnabled()) 
					                    		    			{
					                    		    				_logger.debug("Skipping execution of stored process '" + spEntityKey + ((spPromptValues != null) ? ("  args: " + spPromptValues.toString()) : "") + "' since it has already been executed on the connection, " + connection + ((spPromptValues != null) ? ", with the same parameters once before" : ")"));
					                    		    				}
					                    		    		continue;
					                    		 		}

					                    		// The log is cleared once per call, and only when a
					                    		// stored process actually runs, so a call that skips
					                    		// every one keeps the previous log.
					                    		if (!clearedLog) 
					                    			{
					                    		    	clearedLog = true;
					                    		    	// Clearing here, before the first run, lets the
					                    		    	// executions below join their logs with newlines
					                    		    	// into one record for this call.
					                    		    	_lastLog.setLength(0);
					                    			}	

					                    		if (is92) 
					                    			{
					                        			executeV1(spInterface, spEntityKey, spPromptValues, context);
					                    	    	}
					
					                    		if (is93) 
					                    			{
					                        			executeV2(spInterface, spEntityKey, spPromptValues, context);
					                    			}

					                    		// Recorded only after a run that did not throw, so a
					                    		// failed run is tried again next time.
					                    		registerAsCompleted(spEntityKey, spPromptValues, spEntry, connection);
			                    			}      
			                		}
			            	}

            			// Only a warning; both kinds still ran above, each through its own path.
            			if (!v1spRules.isEmpty() && !v2spRules.isEmpty()) 
            				{
                				_logger.warn("Both v1 and v2 stored processes found, this is potentially a problem.  The v1 will execute using the 9.2 api and the v2 using PROC STP.");
            				}
        			} 
			    catch (ServiceException e) 
			    	{
        				throw new ExecutionException(e, null);
    				} 
			    catch (RemoteException e) 
			    	{
        				throw new ExecutionException(e, null);
    				} 
			    catch (PromptValueNotFoundException e) 
			    	{
        				throw new ExecutionException(e, null);
    				} 
			    catch (MetadataException e) 
			    	{
        				throw new ExecutionException(e, null);
    				} 
			    catch (GenerationException e) 
			    	{
        				throw new ExecutionException(e, null);
    				}
			    catch(IllegalStateException e){
			    	throw new ExecutionException(e, null);
			    }
			}

		/**
		 * Executes the specified stored process through the 9.2 stored process API.
		 * @param spInterface The interface to the stored process.
		 * @param spEntityKey The entity key of the stored process. Needed to
		 *                    register it as been executed or being executed for the current connection.
		 * @param spPromptValues The prompt values of the current stored process. Needed to
		 *                    register it as been executed or executing for the current connection.
		 * @param context The context containing the connection.
		 * @throws RemoteException Thrown if the stored process could not be retrieved from
		 * 						   the metadata server.
		 * @throws ExecutionException Thrown if an error occurs during the execution of the 
		 * 							  stored process.
		 */
		private void executeV1(final StoredProcessInterface spInterface, final String spEntityKey, final PromptValuesInterface spPromptValues, final ExecutionContext context) throws ServiceException, RemoteException, ExecutionException
	    	{
        		final ConnectionInterface connection = context.getConnection();
        		
        		final StoredProcess2Interface sp = StoredProcessUtils.createStoredProcessFromMetadata(spInterface, _dataSelection);
        		
            	final LogicalServerInterface server = getServer(sp);
            	
            	if (server == null) 
            		{
                		if (_logger.isInfoEnabled()) 
                			{
                    			_logger.info(IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.handleStoredProcesses.NoServer.txt"));
                			}
            		} 
            	else 
            		{
                		if (_logger.isDebugEnabled()) 
                			{
                    			final String text = "Attempting to execute the stored process with unique key:\t" + spEntityKey;
                    			_logger.debug(text);
                			}
                		execute(spPromptValues, sp, connection);
            		}
    			}

		/**
		 * Executes the stored process.
		 * @param spInterface The interface that will be used to retrieve the stored Process.
		 * @param spEntityKey The entity key that will also be used for registering or retrieving the executed stored process. 
		 * @param spPromptValues The prompt values that will be used when running the procedure PROC STP.
		 * @param context
		 * @throws ExecutionException Thrown if an error occurred when executing the stored process.
		 * @throws ServiceException Thrown if the stored process could not be retrieved from the metadata server.
		 * @throws RemoteException Thrown if the stored process could not be retrieved from the metadata server.
		 */
        private void executeV2(final StoredProcessInterface spInterface, //
        		               final String spEntityKey, //
        		               final PromptValuesInterface spPromptValues, 
        		               final ExecutionContext context) throws IllegalStateException, ServiceException, RemoteException, PromptValueNotFoundException, ExecutionException, MetadataException, GenerationException
	        	{
	                final Locale locale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
            		
            		final IQProcStpV2 iqProcStpV2 = new IQProcStpV2(_dataSelection.getSession());
            		
	            	iqProcStpV2.setStoredProcess(spInterface);
                	iqProcStpV2.setExecutionContext(context);
                	iqProcStpV2.setPromptValues(spPromptValues);
                	iqProcStpV2.setComputationLocale(locale);
                	iqProcStpV2.prepareSQL();
                	                    	
                	final SASSubmitHandler submitHandler = new SASSubmitHandler();
                	
                	// At debug level the listing-only form is submitted first, so the generated
                	// code shows up in the log before the real run.
                	if (_logger.isDebugEnabled())
                    	{
                        	iqProcStpV2.setListingOnly(true);
                        	final String spList = iqProcStpV2.write();
                        	submitHandler.execute(true, context, spList, true);
                    	}
                	
                	// Listing mode must be turned off again, or the real submit would send only
                	// the listing form.
                	iqProcStpV2.setListingOnly(false);
                	
                	final String spCode = iqProcStpV2.write();
                	
                	submitHandler.execute(true, context, spCode, false);
                	
                	// No error buffer is passed, so log errors found here do not fail the run the
                	// way the v1 path does.
                	final String stpLog = readSASLog(context, null);
                	
                	_logger.debug(stpLog);
                	
                	// Logs of several stored processes in one call are separated by a newline.
                	if(_lastLog.length() > 0){
            			_lastLog.append('\n');
            		}
                	
                	_lastLog.append(stpLog);
            }

		/**
		 * Reads the SAS Log from the specified context.
		 * @param context The context from which to retrieve the log of the current workspace underlying connection.
		 * @param errorsFound If specified, the buffer to which errors should be written.
		 * @return String containing the read SAS log. An empty string will be returned
		 * 			if nothing could be retrieved, without raising an exception.
		 * @throws ExecutionException An exception is thrown if something breached while reading
		 * 				   the SAS log.
		 */
		private String readSASLog(final ExecutionContext context, StringBuffer errorsFound) throws ExecutionException 
			{
        		String logLines = null;
        		try 
	        		{
	            		final IWorkspace workspace = context.getWorkspace();
	            		final ILanguageService languageService = workspace.LanguageService();
	            		logLines = SASLogReader.getInstance().getSASLog(languageService, errorsFound);
	            		// Resetting the log line numbers after reading keeps the next read from
	            		// returning this log again.
	            		languageService.ResetLogLineNumbers();
        		} 
        		catch (TransportException e) 
        			{
            			if (_logger.isEnabledFor(Level.ERROR)) 
            				{
                				_logger.error(IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt") + ": \n" + logLines, e);
            				}
            			// A transport failure while reading yields an empty log, not an exception;
            			// other remote errors are rethrown.
            			logLines = "";
        			} 
        		catch (RemoteException e) 
        			{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt"));
        			} 
        		catch (GenericError e) 
        			{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt"));
        			}
        		return logLines;
    		}

		/**
		 * Registers a pair of entity key and a prompt values on a Connection if this one is a UserSessionConnectionDecorator.
		 * Another method is consuming the prompt values as well.
		 * @param spEntityKey The entity key to register.
		 * @param promptValues The prompt values to register.
		 * @param entry The UserSessionConnectionDecorator entry that will be consumed. 
		 * @param connection The connection used to store the consumed prompt values.
		 * @see #hasBeenExecuted(String, ConnectionInterface)
		 */
		private void registerAsCompleted(final String spEntityKey, final PromptValuesInterface promptValues, final Entry entry, final ConnectionInterface connection) 
			{
        		if (connection instanceof UserSessionConnectionDecorator) 
        			{
            			((UserSessionConnectionDecorator)connection).registerStoredProcessAsExecuted(spEntityKey, entry);
        			}
        		// The entry is updated even when the connection is not a decorator, though nothing
        		// else then keeps it.
        		entry.consumed(promptValues, _dataSelection);
        	}

		/**
		 * Checks whether the specified entity key has been already executed for the current connection, and if it has, returns it.
		 * @param spEntityKey The entity key to be tested.
		 * @param connection The connection for which the stored process could have already been run.
		 * @return the Entry for the connection, or null if nothing has been found.
		 * @see #registerAsCompleted(String, PromptValuesInterface, Entry, ConnectionInterface)
		 */
		private Entry hasBeenExecuted(final String spEntityKey, final ConnectionInterface connection) 
			{
        		Entry entry = null;
        		if (connection instanceof UserSessionConnectionDecorator) 
        			{
            			// The decorator returns whatever was registered; the cast assumes only
            			// Entry objects are stored under stored process keys.
            			entry = (Entry)((UserSessionConnectionDecorator)connection).hasStoredProcessBeenExecuted(spEntityKey);
    				}
        		return entry;
    		}
		
		/**
		 * Executes a stored process for a given Connection.
		 *  
		 * @param promptValues The prompt values that can be passed to the stored process.
		 * @param sp The stored process to execute. Should be corresponding to the fully qualified stored process name. 
		 * @param connection The connection to be used for this action.
		 * @throws ExecutionException An exception is thrown if last action was not properly ran.
		 * @throws RemoteException Thrown if the SAS Workspace Server could not be contacted properly.
		 */
		private void execute(final PromptValuesInterface promptValues, final StoredProcess2Interface sp, final ConnectionInterface connection) throws ExecutionException, RemoteException 
			{
	            addParameters(promptValues, sp);
	
	            StringBuffer statementErrors = new StringBuffer();
	            
	            com.ralnoro.services.storedprocess.ExecutionException caughtException = null;
	            
	            // Starts at 1, not 3, so any path that never reads the real status leads to the
	            // failure branch below.
	            int storedProcessStatus = 1;
	            
	            com.ralnoro.services.storedprocess.ExecutionException checkedException = null;
	            
	            int sasConditionCode = 0;
	
	            StringBuffer errorsFound = new StringBuffer();
	            
	            Execution2Interface spExecutionInterface = null;
	            
	            String stpLog = null;
	            
	            try 
	            	{
	                	// executing the stored process
	                	spExecutionInterface = executeStoredProcess(sp, connection);
	                	
	                    // The log is read before the status so it is kept even if the status
	                    // checks throw.
	                    stpLog = readSASLog(connection, sp, spExecutionInterface, errorsFound);
	            
	                    if(_lastLog.length() > 0) {
	                    	_lastLog.append('\n');
	                    }
	                	
	                	_lastLog.append(stpLog);
	                	
	                	// checking the SP status
	                	storedProcessStatus = getStoredProcessStatus(spExecutionInterface);
	
	                	// checking the SP Exception returned
	                	checkedException = getRootException(spExecutionInterface, storedProcessStatus, statementErrors);
	
	                	// checking the SAS Condition Code
	                	sasConditionCode = getSasConditionCode(spExecutionInterface, storedProcessStatus);
	            	} 
	            catch (com.ralnoro.services.storedprocess.ExecutionException e) 
	            	{
	                	caughtException = e;
	            	}
	            finally
			        {
			            // Destroys the execution whether or not it failed; cleanup failures are
			            // only logged so they never hide the outcome of the run.
			            if (spExecutionInterface != null) 
	            			{
	                			try 
	                				{
	                    				spExecutionInterface.destroy();
	                    			} 
	                			catch (TransportException e) 
	                				{
	                    				if (_logger.isEnabledFor(Level.WARN)) 
	                    					{
	                        					_logger.warn(e.toString(), e);
	                    					}
	                				} 
	                			catch (IllegalStateException e) 
	                				{
	                    				if (_logger.isEnabledFor(Level.WARN)) 
	                    					{
	                        					_logger.warn(e.toString(), e);
	                    					}
	                				} 
	                			catch (ConnectionFactoryException e) 
	                				{
	                    				if (_logger.isEnabledFor(Level.WARN)) 
	                    					{
	                        					_logger.warn(e.toString(), e);
	                    					}
	                				}
							}
			        }
	
			    // Success needs no caught exception, status 3, no root exception, condition code 0
			    // or 4, and no errors read from the log. Code 4 passes here, which is why the
			    // error branches below test "!= 0" only after status and exceptions.
			    if (caughtException == null &&	// checking when an exception has occurred during the execution of the stored process.
			        	storedProcessStatus == 3 &&	// checking whether the stored process succeeded to execute to the end.
			            checkedException == null &&	// checking whether an exception was inside an exception raised after the sp execution. 
			            (sasConditionCode == 0 ||	// checking the sas condition code after the sp returned successfully. 
			       			sasConditionCode == 4)
			       			&& errorsFound.length() == 0)	// A warning should not be raising an exception.
			        {
						if (_logger.isDebugEnabled()) 
					        {
					            _logger.debug(_lastLog);
					        }
			            return;
			        }
	            
	            // Every path to here meets at least one branch below, so errorMsg is set before it
	            // is used.
	            MessageFormatter	errorMsg = null;
            	Exception 			useException = null;
            	
            	// Only the first matching cause is reported. With status 3, no exception and
            	// condition code 4 plus log errors, the code-4 branch is skipped by "!= 0"? No: 4
            	// != 0 holds, so the condition code message wins over the log errors message.
            	if (caughtException != null) 
            		{
                		errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.executeStoredProcess.txt"); 
                		useException = caughtException;
            		} 
            	else if (checkedException != null) 
            		{
                		// A distinct message for our specific stored process
                		errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForExceptions.errorText.txt");
                		useException = checkedException;
            		} 
            	else if (storedProcessStatus != 3) 
            		{
                		errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForExceptions.RemoteException.txt");
            		} 
            	else if (sasConditionCode != 0) 
            		{
                		// Only the code itself is passed to the message, for example "4" or "8".
                		final String[] args = {Integer.valueOf(sasConditionCode).toString()};
                		errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForSASConditionCode.fmt.txt", args);
            		} 
            	else if (errorsFound.length() != 0) 
            		{
            			errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.errorInLog.txt");
            			// Log errors replace the statement errors so the exception and the log
            			// output carry what was found in the SAS log.
            			statementErrors = errorsFound;
            		}

            	if (_logger.isEnabledFor(Level.ERROR)) 
            		{
            			if (useException != null) 
            				{
                				_logger.error(errorMsg.toString(), useException);
                			} 
            			else 
            				{
                				_logger.error(errorMsg.toString());
                			}
            			
                		_logger.error(stpLog);
                		_logger.error(statementErrors.toString());
                		_logger.error("StoredProcess Status =" + storedProcessStatus);
                		_logger.error("SAS ConditionCode =" + sasConditionCode);
            		}
            	
            	final ExecutionException e;
            	
            	if (useException != null) 
            		{
                		e = new ExecutionException(errorMsg, useException);
            		} 
            	else 
            		{
                		e = new ExecutionException(errorMsg);
            		}
            	
            	SASLogReader.prepException(e, errorMsg, stpLog, statementErrors.toString());
            	
            	throw e;
    		}
		
		/**
		 * Returns the logical server of the specified stored process.
		 * @param storedProcess The stored process from which to retrieve the server.
		 * @return The server interface of the stored process
		 * @throws ExecutionException Thrown if the server could not be 
		 * 							  retrieved from the specified stored process.
		 */
		private LogicalServerInterface getServer(final StoredProcess2Interface storedProcess) throws ExecutionException 
			{
				try 
					{
						final LogicalServerInterface server = storedProcess.getServer();
						return server;
			    	} 
				catch (RemoteException e) 
					{
						throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.getServer.RemoteException.txt"));
			    	}
			}
		
		/**
		 * Retrieves a SAS Log from the stored process specified.
		 * @param connection The connection from which logs must be retrieved.
		 * @param spInterface The stored process interface from which logs should be retrieved.
		 * @param spExecutionInterface The {@link Execution2Interface Execution} that was used to run the stored process.
		 * @param errorsFound If specified, the string buffer that should contain logged errors.
		 * @return The SAS Log of the stored process executed, or null if none.
		 * @throws ExecutionException An exception is thrown if something breached while reading
		 * 				   the SAS log.
		 */
		private String readSASLog(final ConnectionInterface connection, StoredProcess2Interface spInterface, final Execution2Interface spExecutionInterface, StringBuffer errorsFound) throws ExecutionException 
			{
        		String logLines = null;
        		try 
        			{
            			logLines = SASLogReader.getInstance().getSASLog(spExecutionInterface, errorsFound);
        			} 
        		catch (TransportException e) 
        			{
            			if (_logger.isEnabledFor(Level.ERROR)) 
            				{
                				_logger.error(IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt") + ": \n" + logLines, e);
            				}
            			// As in the workspace variant, a transport failure gives an empty log
            			// instead of failing.
            			logLines = "";
        			} 
        		catch (RemoteException e) 
        			{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt"));
        			} 
        		catch (GenericError e) 
        			{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt"));
        			}
        		return logLines;
    		}
		
		/**
		 * Executes the specified stored process on a connection of the current session.
		 * This should have no responsibility to validate appropriateness of the stored args but to execute the stored process. 
		 * @param storedProcess The stored process to execute.
		 * @param connection The connection to be used when executing the stored process.
		 * @return The execution interface that has been used to run the stored process.
		 * @throws ExecutionException Thrown if the stored process could not be executed properly.
		 * @throws RemoteException Thrown if the stored process could not be contacted properly.
		 */
		private Execution2Interface executeStoredProcess(final StoredProcess2Interface storedProcess, final ConnectionInterface connection) throws com.ralnoro.services.storedprocess.ExecutionException, RemoteException 
			{
                Execution2Interface spExecutionInterface = null;
				final SessionContextInterface session = _dataSelection.getSession();
				Object sessionLock = null;
				try 
					{
						// The session lock serializes stored process runs within the session; it
						// is released in finally only if it was acquired.
						sessionLock = session.lock(this.getClass().getName());
						long start = 0;
						if (_perfSPLogger.isDebugEnabled()) 
							{
								ExtraLoggingContexts.debugLogStoredProcessPerformance("> Start executing stored process: " + storedProcess.getName());
								start = System.currentTimeMillis();
							}
						// A remote stub is run without the local connection, and a warning is
						// logged since it cannot share this connection.
						if (storedProcess instanceof StoredProcess2_Stub) 
							{
							        String[] args = {storedProcess.getName()};
                                    if (_logger.isEnabledFor(Level.WARN)) 
                                    	{
                                        	_logger.warn(IQDataServicesResourceBundle.getMessageString("StoredProcessHandler.remoteWarningMsg.fmt.txt", args));
                                    	}
									// Passing null as the connection lets the stored process
									// services pick one instead of the caller's connection.
									spExecutionInterface = storedProcess.execute(true, null, false, null);
							} 
						else 
							{
									spExecutionInterface = storedProcess.execute(true, null, false, connection);
							}
						if (_perfSPLogger.isDebugEnabled()) 
							{
								long end = System.currentTimeMillis();
								ExtraLoggingContexts.debugLogStoredProcessPerformance("> done SP exec (" + (end - start) + "ms)");
							}
				} 
				finally 
				{
					if (sessionLock != null) 
						{
							session.unlock(sessionLock);
						}
				}
                return spExecutionInterface;
    		}
		
		/**
		 * Retrieves the SAS Condition Code from the specified stored process interface.
		 * @param spExecutionInterface The stored process interface from which to retrieve the code
		 * @param storedProcessStatus Status of the stored process.
		 * @return The SAS Condition Code returned by the stored process.
		 * @throws ExecutionException
		 */
		private int getSasConditionCode(final Execution2Interface spExecutionInterface, final int storedProcessStatus) throws ExecutionException 
			{
        		int sasConditionCode = 0;
        		// The condition code is read only for statuses other than 1, 2 and 5; for those
        		// the code stays 0.
        		if (storedProcessStatus != 1 && storedProcessStatus != 2 && storedProcessStatus != 5) 
        			{
            			try 
            				{
                				sasConditionCode = spExecutionInterface.getSASConditionCode();
            				} 
            			catch (RemoteException e) 
            				{
                				throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.checkForSASConditionCode.RemoteException.txt"));
            				}
        			}
        		return sasConditionCode;
    		}

		/**
		 * Retrieves the status of the execution of the currently executed stored process.
		 * @param spExecutionInterface The execution interface used to execute the stored process.
		 * @return The status of the stored process.
		 * @throws ExecutionException Thrown if the status of the stored process could not been retrieved from the SAS Server.
		 */
		private int getStoredProcessStatus(final Execution2Interface spExecutionInterface) throws ExecutionException 
			{
        		try 
        			{
            			final int status = spExecutionInterface.getStatus();
            			return status;
        			} 
        		catch (RemoteException e) 
        			{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.checkForExceptions.RemoteException.txt"));
        			}
    		}

		/**
		 * Retrieves the exception expected to be returned by the specified stored process once executed on the SAS Server.
		 * @param spExecutionInterface The stored process interface from which to retrieve the exception.
		 * @param storedProcessStatus Status of the stored process.
		 * @param buffer The buffer in which errors should be added.
		 * @return The exception of type that has been returned by the specified stored process, or null if none.
		 * @throws ExecutionException Thrown if any not recognized exception has been thrown in the middle of the method's process. 
		 */
		private com.ralnoro.services.storedprocess.ExecutionException getRootException(final Execution2Interface spExecutionInterface, final int storedProcessStatus, StringBuffer buffer) throws ExecutionException 
			{
        		com.ralnoro.services.storedprocess.ExecutionException rootException = null;
        		try 
        			{
            			// Exceptions are fetched only for status 4 or 2. The first non-null one is
            			// returned, and every non-empty message is appended to the buffer, one per
            			// line.
            			if (storedProcessStatus == 4 || storedProcessStatus == 2) 
            				{
                				final com.ralnoro.services.storedprocess.ExecutionException[] exceptions = spExecutionInterface.getExceptions();
                        
                				if (exceptions != null && exceptions.length > 0) 
                					{
                						for(int i=0; i < exceptions.length; i++){
                							final com.ralnoro.services.storedprocess.ExecutionException executionException = exceptions[i];
                							if(executionException != null){
		                						if (rootException == null) 
		                							{
		                								rootException = executionException;
		                							}
		                						final String msg = executionException.getLocalizedMessage();
		                						_logger.error(msg, executionException);
		                						if(msg != null && msg.length() > 0){
		                							if(buffer.length() > 0){
		                								buffer.append('\n');
		                							}
		                							buffer.append(msg);
		                						}
                							}
                						}
                					}
            				}
            			return rootException;
        			} 
        		catch (RemoteException e) 
        			{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.checkForExceptions.RemoteException.txt"));
        			}
    		}
		
		/**
		 * Bind the specified prompts to the parameters in the stored process.
		 * @param promptValues The prompt values to apply. A null value will simply do nothing.
		 * @param storedProcess The stored process to apply the args to. 
		 * @throws ExecutionException Thrown if the arguments assignation went wrong.
		 */
		private void addParameters(final PromptValuesInterface promptValues, final StoredProcess2Interface storedProcess) throws ExecutionException 
			{
            	try 
            		{
                		if (promptValues != null) 
                			{
                    			// A null prompt set leaves the stored process parameters as they
                    			// are.
                    			storedProcess.setParameterValues(promptValues);
                			}
            		} 
            	catch (RemoteException e) 
            		{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.addParameters.RemoteException.txt"));
            		} 
            	catch (ServiceException e) 
            		{
            			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.addParameters.RemoteException.txt"));
            		}
			}
		
		/**
		 * Gives whether this handler has stored process to be executed or not.
		 * @return True if this handler has stored processes to run, false otherwise.
		 */
		public boolean hasStoredProcess() 
			{
				return (_storedProcesses != null && !_storedProcesses.isEmpty());
			}
		
		public String getLastLog() 
			{
				return _lastLog.toString();
			}
		
		/**
		 * Class representing an entry containing a map of a prompt, plus its values.
		 */
		@SASScope
        public static class Entry 
	        {
			    /**  The values contained by the map */
	            private Map<String, List<String>> _values = null;
	            
	            /**
	             * Checks whether this entry has already been consumed or not.
	             * @param promptValues The prompt values to check whether they are already consumed.
	             * @return True if the prompt + values combination has been consumed previously, 
	             * 		   false otherwise, or if the entry has never been used previously at all.
	             */
	            public boolean hasBeenConsumed(final PromptValuesInterface promptValues, final DataSelection dataSelection) 
		            {
	            		boolean hasBeenConsumed = false;
		            	// An entry never consumed always reports false, so a new entry cannot
		            	// match.
		            	if (_values != null) 
		            		{
		                		final Map <String, List<String>> promptValuesMap = getPromptValuesMap(promptValues, dataSelection);
		                		// The match is by value, not by order alone: the same prompt IDs
		                		// mapped to equal lists of value texts.
		                		hasBeenConsumed = _values.equals(promptValuesMap); 
		            		}
		            	return hasBeenConsumed;
		            }
	            
	            /**
	             * Consumes a combination of prompt/value to process it for the current entry. This will erase the previous entry.
	             * @param promptValues The prompt values to be consumed.
	             */
	            public synchronized void consumed(final PromptValuesInterface promptValues, final DataSelection dataSelection) 
		            {
		             	// The map is copied into the entry rather than kept, so later changes to
		             	// the result do not reach it.
		             	final Map<String, List<String>> valuesMap = getPromptValuesMap(promptValues, dataSelection);
		             	if (_values == null) 
			             	{
		             			_values = new LinkedHashMap<String, List<String>>(valuesMap);
		             		} 
		             	else 
		             		{
		             			_values.clear();
		             			_values.putAll(valuesMap);
		             		}
		            }
	        }
		
		
	    /**
	     * A stub expression whose only use is the value extraction and formatting helpers; its
	     * prepare and write do nothing.
	     */
	    private static SQLExpressionAbstract getSQLExpression(final DataSelection dataSelection)
			{
			    final SQLExpressionAbstract sqlAb = new SQLExpressionAbstract()
			    	{
				        /**{@inheritDoc}*/
				        @Override
				        public void prepareSQL() throws GenerationException
				                {
				                }
			        
				        /**{@inheritDoc}*/
				        @Override
			            public String writeSQL()
			                {
			                    return null;
			                }
			    	};
	    		sqlAb.setDataSelection(dataSelection);
		        final DataSelectionProcessorAbstract dsp = new RelationalDataSelectionProcessor(dataSelection);
		        sqlAb.setDataSelectionProcessor(dsp);
		        return sqlAb;
			}

	    /**
	     * Returns a map of strings representing the argument prompt pane prompts.
	     * @param promptValues The prompt values to map.
	     * @param dataSelection The data selection providing the computational locale.
	     * @return A map containing a mapping between the string ID of the prompt
	     * 		   and the value of the prompt. Values are represented by a string.
	     */
	    public static Map <String, List<String>> getPromptValuesMap(final PromptValuesInterface promptValues, final DataSelection dataSelection)
	        {
	            // Insertion order follows the prompt definitions. Null prompt values give an empty
	            // map.
	            final Map <String, List<String>> promptMapping = new LinkedHashMap <String, List<String>>();
	            
	            // for each of the definitions, we'll extract the values
	            if (promptValues != null) 
	            	{
	                	final SQLExpressionAbstract sqlAb = getSQLExpression(dataSelection);
	                	
	                	final Locale computationalLocale = dataSelection.getComputationalLocale();
		                /* The list of prompt definitions */
		                final List<PromptDefinitionInterface> definitions = promptValues.getPromptGroup().getPromptDefinitions(true);
			                
		                final Iterator<PromptDefinitionInterface> iter = definitions.iterator();
		                while (iter.hasNext()) 
		                	{
			                    final PromptDefinitionInterface pDef = iter.next();
			                    /* The definition's ID */
			                    final String definitionId = pDef.getPromptID();
			                    // A prompt with no value, or one that fails to extract, maps to an
			                    // empty list, not null.
			                    final List<String> definitionValue = extractStrings(sqlAb, promptValues, pDef, computationalLocale);
			                    /* We store the definition indexed by it's ID */
			                    promptMapping.put(definitionId, definitionValue);
		                	}
	            	}
	            
	            
	            return promptMapping;
	        }
	    
	    private static List<String> extractStrings(final SQLExpressionAbstract sqlAb, final PromptValuesInterface promptValues, final PromptDefinitionInterface pDef, final Locale computationalLocale)
	    	{
	            final List<String> values = new ArrayList<String>();
		        try 
		        	{
		            	final Object value = promptValues.getPromptValue(pDef);
		            	if (value != null)
		            		{
			                	final int type = pDef.getPromptDataType().getSQLType();
			                    int expressionType;
			                	try 
			                		{
			                    		expressionType = ExpressionUtil.getExprType(type);
			                		} 
			                	catch (IQueryServicesRuntimeException e) 
			                		{
			                    		if (_logger.isDebugEnabled()) 
			                    			{
			                        			_logger.debug(e.getMessage());
			                    			}
			                    		// Fall back to the default expression type
			                    		expressionType = 3;
			                		}
			                	final List<Object> pValues = sqlAb.extractValues(pDef, expressionType, value, true);

			                	final Iterator <Object> iterator = pValues.iterator();
			                	while (iterator.hasNext()) 
			                		{
			                    		final Object pValue = iterator.next();
			                    		final String text = sqlAb.extractPromptValueText(pValue, pDef, expressionType, computationalLocale);
			                    		values.add(text);
			                		}
		            		}
		        	} 
		        catch (PromptValueNotFoundException e) 
		        	{
		            	if (_logger.isDebugEnabled()) 
		            		{
		                		_logger.debug(e.getMessage());
		            		}
		        	} 
		        catch (MetadataException e) 
		        	{
		            	if (_logger.isDebugEnabled()) 
		            		{
		                		_logger.debug(e.getMessage());
		            		}
		        	} 
		        catch (NoSuchElementException e) 
		        	{
		            	if (_logger.isDebugEnabled()) 
		            		{
		                		_logger.debug(e.getMessage());
		            		}
		        	}
		        return values;
	    	}
		
		/**
		 * Returns a full description of this handler. Shows the stored process list if any.
		 * @return The string representing this handler.
		 */
		@Override
		public String toString()
			{
				return createDescription(null);
			}
		
		/**
	     * 	Returns the code that will be sent to the DS Workspace server to be executed for this stored process(es).
	     */
		public String createDescription(ExecutionContext context)
			{
                Locale locale;
        
        		// With no context the data selection locale is used, or the JVM default when there
        		// is no data selection.
        		if (context == null) 
        			{
        				if (_dataSelection == null) 
        					{
        						locale = Locale.getDefault();
        					}
        				else
        					{
        						locale = _dataSelection.getComputationalLocale(); 
        					}
        			} 
        		else 
        			{
        				locale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
        			}

				final StringBuffer description = new StringBuffer();
				
				if (_storedProcesses != null) 
					{
						try 
							{
		                		final Iterator<RunStoredProcess> iter = _storedProcesses.iterator();
		                		while (iter.hasNext()) 
		                			{
		                    			boolean error = false;
		                    			final RunStoredProcess runStoredProcess = iter.next();
		
		                    			final StoredProcessInterface storedProcess = runStoredProcess.getStoredProcess().getStoredProcessInterface();
		                    			// Without a data selection the prompts come from the
		                    			// stored process itself.
		                    			final PromptValuesInterface promptValues = _dataSelection == null ? storedProcess.getPromptValues() : _dataSelection.getPromptValues();
		                    			final PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, promptValues);
		                    
		                    			final UsageVersion usageVersion = storedProcess.getUsageVersion();
		                    			final boolean is92 = usageVersion.equals(StoredProcessInterface.NINETWO_VERSION);
		                    			final boolean is93 = usageVersion.equals(StoredProcessInterface.NINETHREE_VERSION);
		                                if (is93)
		                                    {
		                                        try  
		                                            {
		                                                final IQProcStpV2 iqProcStpV2 = new IQProcStpV2(_dataSelection == null ? null : _dataSelection.getSession());
		                                                iqProcStpV2.setStoredProcess(storedProcess);
		                                                iqProcStpV2.setExecutionContext(context);
		                                                if (spPromptValues != null)
		                                                    {
		                                                        iqProcStpV2.setPromptValues(spPromptValues);
		                                                    }
		                                                iqProcStpV2.setComputationLocale(locale);
		                                                iqProcStpV2.prepareSQL();                               
		                                                final String spCode = iqProcStpV2.write();
		                                                description.append(spCode); 
		                                            } 
		                                        catch (Exception e)  
		                                            {
		                                                _logger.error(e);
		                                                error = true;
		                                            }
		                                    }

		                    			if (is92 || error) 
		                    				{
		                        				description.append("/* ");
		                        				description.append(storedProcess.getEntityKey());
		                        				if (spPromptValues != null) 
		                        					{
		                            					final Map<Object, Object> pvMap = spPromptValues.getPromptValues();
		                            					final Set<Map.Entry<Object, Object>> pvSet = pvMap.entrySet();
		                            					final Iterator<Map.Entry<Object, Object>> it = pvSet.iterator();
		                            					while (it.hasNext()) 
		                            						{
		                                						final Map.Entry<Object, Object> entry = it.next();
		                                						description.append(entry.getKey());
		                                						description.append("=");
		                                						description.append(entry.getValue());
		                                						if (it.hasNext()) 
		                                							{
		                                								description.append("\t");
		                                							}
		                            						}
		                        					}
		                        				description.append(" */");
		                    				}
		                    
		                    			// Entries are separated by newlines, with none after the
		                    			// last.
		                    			if (iter.hasNext()) 
		                    				{
		                    					description.append("\n");
		                    				}
		                			}
		            			} 
						catch (ServiceException e) 
		            		{
		                			_logger.debug("", e);
		            		} 
						catch (RemoteException e) 
		            		{
		                			_logger.debug("", e);
		            		}
					}
				return description.toString();
    		}
	}
