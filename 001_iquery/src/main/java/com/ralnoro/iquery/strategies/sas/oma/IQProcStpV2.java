/*
 * Builds the text of a SAS PROC STP step that runs a stored process from its metadata and the
 * client's prompt values, and separately reads macro variable values back from a SAS session. A
 * caller sets the stored process, prompt values, locale and optional execution context, calls
 * prepareSQL to fill the statement buffer, then calls write to get the finished step ending in run
 * and quit. prepareSQL writes the PROC STP line, then for each data source or target a data or
 * file statement plus an inputParam, then inputParam statements for the remaining prompts, then
 * outputParam statements. A shared map of already written parameter names keeps a prompt from
 * being passed twice. The static getOutputMacroVariables uses none of that state and queries a
 * data service for named macro values.
 */
package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.datatypes.DataSourceType;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.HyperlinkType;
import com.ralnoro.datatypes.InputFileType;
import com.ralnoro.datatypes.OutputFileType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.iom.SAS.IDBMSConnection;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfDoubleHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfOctetHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdLibGenInterface;
import com.ralnoro.metadata.remote.MdModelUtil;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.services.information.metadata.SASLibraryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.DataSourceOrTarget;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.GenericStream;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.util.Names;
import com.ralnoro.util.Strings;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.UserException;

/**
 * Each instance holds the state for one generated step; nothing in the class clears the buffers,
 * so prepareSQL appends to whatever an earlier call left in them.
 */
public class IQProcStpV2 {

	private static final Logger _logger = Logger.getLogger(IQProcStpV2.class);

	/**
	 * These pieces combine into text such as PROC STP program='/Projects/Sales'; followed by
	 * indented lines like inputData IN=work.sales; each starting on a new line and closed by
	 * END_COMMAND.
	 */
	private static final String PROC_STP_COMMAND = "\nPROC STP";
	private static final char SEP1 = ' ';
	private static final char EQUALS = '=';
	private static final String PROGRAM_EQUALS = "program=";
	private static final String INPUT_PARAM_COMMAND = "\n    inputParam";
	private static final String OUTPUT_PARAM_COMMAND = "\n    outputParam";
	private static final String OUTPUT_DATA_COMMAND = "\n    outputData";
	private static final String INPUT_DATA_COMMAND = "\n    inputData";
	private static final String OUTPUT_FILE_COMMAND = "\n    outputFile";
	private static final String INPUT_FILE_COMMAND = "\n    inputFile";
	private static final String LIST_COMMAND = "\n    list";
	private static final char END_COMMAND = ';';
	private static final String RUN_QUIT = "\nrun;\nquit;";
	/**
	 * Marker for a file reference that has no explicit target; the file writers test for it by
	 * reference identity, so only this constant itself, not an equal string built elsewhere, makes
	 * them write the fileref alone.
	 */
	private static final String SELF_ASSIGN_FILEREF = "*self*";

	/**
	 * Header comment that write places before the statement only in the normal, non-listing form.
	 */
	private StringBuffer _comment;
	private StringBuffer _statement;
	/**
	 * When true, write appends a list statement and leaves out the header comment.
	 */
	private boolean _isListingOnly;
	private StoredProcessInterface _storedProcess;
	private ExecutionContext _executionContext;
	private Locale _computationLocale;
	/**
	 * Only affects the prompt loop in prepareSQL; parameters for data sources and targets are
	 * written regardless of this flag.
	 */
	private boolean _includeDefaultParams;

	private PromptValuesInterface _promptValues;
	/**
	 * Filled by prepareSQL in prompt definition order; formatSourceTarget looks up each data
	 * source or target's parameter name here to find a matching prompt.
	 */
	private Map<String, PromptDefinitionInterface> _promptValuesMap;
	/**
	 * formatSourceTarget reads both a plain prompt name and, for hyperlink prompts, the same name
	 * with a _path suffix.
	 */
	private Map<String, String> _nameValues;//Map of all internal macro variable definitions
	
	/**
	 * Tells formatInputParam which input parameter values have already been written out.
	 */
	private Map<String,String> _alreadyWrittenInputParams;

	/**
	 * When null, getQualifiedDataSetName skips the metadata lookup and returns the data source
	 * location unchanged.
	 */
	private SessionContextInterface _sessionContext;

	/**
	 * Set up required fields.
	 * @param sessionContext
	 */
	public IQProcStpV2(SessionContextInterface sessionContext) {
		super();
		_comment = new StringBuffer();
		_statement = new StringBuffer();
		_includeDefaultParams = false;
		// Filled by formatSourceTarget and read by the prompt loop, so a prompt already passed for
		// a data source or target is not written again.
		_alreadyWrittenInputParams = new HashMap<String, String>();
		_sessionContext = sessionContext;
	}


	/**
	 * Generates the session initialization statement.
	 * @throws GenerationException
	 */
	public void prepareSQL() throws GenerationException {
		try {
			// Both maps must exist before any formatting starts, because formatSourceTarget reads
			// them for every data source and target.
			_promptValuesMap = getPromptValues(_promptValues);
			_nameValues = PromptUtil.getMacroVariableValues(_promptValues, null, false, _computationLocale);

			// generate PROC STP
			PathUrl pathUrl = _storedProcess.getPathUrl();
			// The program is referenced by its absolute metadata path, quoted so it forms a SAS
			// string literal.
			String programLoc = pathUrl.getAbsolutePath();
			_comment.append("/* v2 (9.3) stored process support */");
			writeProcStp(_statement, quote(programLoc));

			// Data sources and targets are formatted before the prompt loop so their inputParam
			// names are recorded first and the loop below skips them.
			List<DataSourceOrTarget> dataSourcesAndTargets =
				_storedProcess.getDataSourcesAndTargets();
			if (dataSourcesAndTargets != null) {
				for (DataSourceOrTarget dataSourceOrTarget : dataSourcesAndTargets) {
					// generate inputParam/inputData/outputData/inputFile/outputFile statements
					formatSourceTarget(_statement, dataSourceOrTarget);
				}
			}
			if (_promptValuesMap.size() > 0) {
				// Prompts are visited in map order, which is prompt definition order.
				for (Map.Entry<String, PromptDefinitionInterface> entry : _promptValuesMap.entrySet()) {
					formatInputParam(_statement, entry);
				}
			}
			// outputParam statements carry only the parameter name, never a value.
			List<OutputParameter> outputParameters =
				_storedProcess.getOutputParameters();
			if (outputParameters != null) {
				for (OutputParameter outputParameter : outputParameters) {
					// generate outputParam statements
					formatOutputParam(_statement, outputParameter);
				}
			}
		} catch (ExecutionException e) {
			// Every checked failure is wrapped in a GenerationException, so callers of prepareSQL
			// handle a single exception type.
			throw new GenerationException(e, null);
		} catch (MetadataException e) {
			throw new GenerationException(e, null);
		} catch (PromptValueNotFoundException e) {
			throw new GenerationException(e, null);
		} catch (ServiceException e) {
			throw new GenerationException(e, null);
		} catch (RemoteException e) {
			throw new GenerationException(e, null);
		} catch (InvalidPromptValueException e) {
			throw new GenerationException(e, null);
		}
	}

	/**
	 * Returns the session initialization statement.
	 * @return the session initialization statement.
	 */
	public String write() {
		String code;
		// In listing form the statement is followed by a list statement; the header comment
		// appears only in the normal form.
		if (_isListingOnly) {
			code = _statement.toString() + LIST_COMMAND + END_COMMAND + RUN_QUIT;
		} else {
			code = _comment.toString() + _statement.toString() + RUN_QUIT;
		}
		return code;
	}

	/**
	 * Writes the opening line, for example PROC STP program='/Projects/Sales'; on a new line.
	 */
	private void writeProcStp(StringBuffer statement, String quotedProgramLoc) {
		statement.append(PROC_STP_COMMAND);
		statement.append(SEP1);
		statement.append(PROGRAM_EQUALS);
		statement.append(quotedProgramLoc);
		statement.append(END_COMMAND);
	}

	/**
	 * text is appended exactly as given, so callers pass it already quoted.
	 */
	private void writeInputParam(StringBuffer statement, String name, String text) {
		statement.append(INPUT_PARAM_COMMAND);
		statement.append(SEP1);
		statement.append(name);
		statement.append(EQUALS);
		statement.append(text);
		statement.append(END_COMMAND);
	}

	private void writeOutputParam(StringBuffer statement , String name) {
		statement.append(OUTPUT_PARAM_COMMAND);
		statement.append(SEP1);
		statement.append(name);
		statement.append(END_COMMAND);
	}

	/**
	 * toValue is appended through its string form; callers pass a dataset name that is either
	 * valid as it stands or already quoted.
	 */
	private void writeOutputData(StringBuffer statement , String assignName, Object toValue) {
		statement.append(OUTPUT_DATA_COMMAND);
		statement.append(SEP1);
		statement.append(assignName);
		statement.append(EQUALS);
		statement.append(toValue);
		statement.append(END_COMMAND);
	}

	private void writeInputData(StringBuffer statement , String assignName, Object toValue) {
		statement.append(INPUT_DATA_COMMAND);
		statement.append(SEP1);
		statement.append(assignName);
		statement.append(EQUALS);
		statement.append(toValue);
		statement.append(END_COMMAND);
	}

	/**
	 * Example: name OUT with the marker gives outputFile OUT; while name OUT with value myref
	 * gives outputFile OUT=myref;.
	 */
	private void writeOutputFile(StringBuffer statement , String assignName, String toValue) {
		statement.append(OUTPUT_FILE_COMMAND);
		statement.append(SEP1);
		statement.append(assignName);
		// Reference comparison: only the SELF_ASSIGN_FILEREF constant itself suppresses the equals
		// sign and value.
		if (toValue != SELF_ASSIGN_FILEREF) {
			statement.append(EQUALS);
			statement.append(toValue);
		}
		statement.append(END_COMMAND);
	}

	private void writeInputFile(StringBuffer statement , String assignName, String toValue) {
		statement.append(INPUT_FILE_COMMAND);
		statement.append(SEP1);
		statement.append(assignName);
		// Same identity test against the marker as in writeOutputFile.
		if (toValue != SELF_ASSIGN_FILEREF) {
			statement.append(EQUALS);
			statement.append(toValue);
		}
		statement.append(END_COMMAND);
	}

	/**
	 * Returns the prompt definitions keyed by prompt name.
	 * @param promptValues
	 * @return A map of the prompt definitions, empty if promptValues is null.
	 */
	private Map<String, PromptDefinitionInterface> getPromptValues(PromptValuesInterface promptValues) {
		// LinkedHashMap keeps definition order; if two definitions share a name, the later one
		// replaces the earlier but keeps the earlier position.
		Map<String, PromptDefinitionInterface> promptValuesMap = new LinkedHashMap<String, PromptDefinitionInterface>();
		if (promptValues != null) {
			// getPromptGroup is used without a null check, so a non-null promptValues must carry a
			// prompt group.
			PromptGroupInterface promptGroup = promptValues.getPromptGroup();
			List<PromptDefinitionInterface> promptDefinitions =
				promptGroup.getPromptDefinitions(true);
			for (PromptDefinitionInterface pdi : promptDefinitions) {
				String key = pdi.getPromptName();
				promptValuesMap.put(key, pdi);
			}
		}
		return promptValuesMap;
	}

	private void formatOutputParam(StringBuffer statement , OutputParameter outputParameter) {
		String name = outputParameter.getName();
		writeOutputParam(statement, name);
	}

	/*
	 ** For each prompt defined - evaluate it and include it in the
	 ** procedure call if a value has been provided by the client.
	 */
	private void formatInputParam(StringBuffer statement,
			Map.Entry<String, PromptDefinitionInterface> entry) throws ExecutionException, PromptValueNotFoundException {
		String name = entry.getKey();
		// Names recorded by formatSourceTarget are skipped here, so the length check below only
		// applies to prompts not already passed as data parameters.
		if ( !_alreadyWrittenInputParams.containsKey(name) ) {
			// Names are limited to 32 characters, the SAS name length; a 33-character prompt name
			// raises an ExecutionException before anything is written for it.
			if (name.length() > 32) {
				MessageFormatter msg =
					IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.promptTooLong.fmt.txt",
							new Object[] {name, new Integer(name.length()), new Integer(32)});
				throw new ExecutionException(msg);
			}
			PromptDefinitionInterface pdi = entry.getValue();

			boolean valueSet      = _promptValues.isPromptValueSet(pdi);
			// A sticky value is one that was not set explicitly and has no default, yet a value is
			// still available from the prompt values.
			boolean hasStickyValue = !valueSet && !pdi.isDefaultValueSet() && _promptValues.isPromptValueAvailable(pdi);
			// Example: a prompt with only a default value is skipped unless includeDefaultParams
			// is true, while a prompt with an explicitly set value is always written.
			if(_includeDefaultParams || valueSet || hasStickyValue) {
				formatInputParam(statement, name, pdi, _promptValues);
			}
		}
	}

	/**
	 * Used by formatInputParam(StringBuffer, Map.Entry)
	 * @param statement
	 * @param pdi
	 * @throws PromptValueNotFoundException
	 */
	private void formatInputParam( StringBuffer statement,
			String name,
			PromptDefinitionInterface pdi,
			PromptValuesInterface promptValues ) throws PromptValueNotFoundException {
		// The values may be the instance's own or the one-prompt set built by the String overload
		// of formatInputParam.
		Object promptValue = promptValues.getPromptValue(pdi);

		// A null value is still written so that the parameter is always passed.
		DataTypeInterface promptDataType = pdi.getPromptDataType();
		// Conversion uses the computation locale, then quote wraps the text, so O'Brien becomes
		// 'O''Brien'.
		String value = promptDataType.getValueAsString(promptValue, _computationLocale);
		writeInputParam(statement, name, quote(value));
	}

	/**
	 * Method formatSourceTarget.
	 * @param statement
	 * @param dataSourceOrTarget
	 * @throws MetadataException 
	 * @throws ExecutionException 
	 * @throws GenerationException 
	 * @throws InvalidPromptValueException 
	 * @throws PromptValueNotFoundException 
	 * @throws RemoteException 
	 */
	private void formatSourceTarget(StringBuffer statement, DataSourceOrTarget dataSourceOrTarget) throws RemoteException, PromptValueNotFoundException, InvalidPromptValueException, GenerationException, ExecutionException, MetadataException {
		String paramName;
		boolean isSource = dataSourceOrTarget.isSource();
		// Only DataTable, named by its parameter name, and GenericStream, named by its fileref,
		// are supported; any other subtype stops generation with a source or target message.
		if (dataSourceOrTarget instanceof DataTable) {
			paramName = ((DataTable) dataSourceOrTarget).getParameterName();
		} else if (dataSourceOrTarget instanceof GenericStream) {
			paramName = ((GenericStream) dataSourceOrTarget).getFileref();
		} else {
			MessageFormatter msg;
			if (isSource) {
				msg =
					IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.wrongSourceDataType.fmt.txt",
							new Object[] {_storedProcess.getName(), dataSourceOrTarget.getLabel(), dataSourceOrTarget.getClass().getName()});
			} else {
				msg =
					IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.wrongTargetDataType.fmt.txt",
							new Object[] {_storedProcess.getName(), dataSourceOrTarget.getLabel(), dataSourceOrTarget.getClass().getName()});
			}
			throw new GenerationException(msg);
		}
		// lookupParm is the key into the prompt map, the macro values and the written-parameter
		// map.
		String lookupParm = paramName;
		// Cleared only when a matching prompt has a data type this method does not handle; no
		// inputParam is then passed for this source or target.
		boolean writeInputParm = true;
		boolean isFileRef = dataSourceOrTarget instanceof GenericStream;

		//stpNames is null when there is no execution context
		StpNames stpNames = (_executionContext == null)? null: _executionContext.getStpNames();
		String assignName = paramName;
		// find prompt with name of this parameter
		PromptDefinitionInterface pdi =  _promptValuesMap.get(lookupParm);
		String inputParamValue;
		String toValue;
		// Without a matching prompt, naming rules apply: a fileref gets the context's fileref name
		// or the marker, and a table gets the context's data file name, or the parameter name
		// itself when there is no context.
		if(pdi == null) {
			//use default naming convention
			String filerefName = (stpNames == null)? null: stpNames.getStpFileRefName(lookupParm, false);
			if(isFileRef) {
				// A fileref with no context name gets the marker, so its statement is just
				// inputFile NAME; and inputParamValue stays null.
				toValue = (filerefName == null)? SELF_ASSIGN_FILEREF: quoteFileRefNameOrPath(filerefName);
				inputParamValue = filerefName;
			}else if(stpNames == null) {
				toValue = quoteDataSetNameOrPath(paramName);
				inputParamValue = paramName;
			}else {
				String qualifiedTableName = stpNames.getStpDataFileName(_executionContext, lookupParm, true);
				String quoteDataSetNameOrPath = quoteDataSetNameOrPath(qualifiedTableName);
				toValue = quoteDataSetNameOrPath;
				inputParamValue = qualifiedTableName;
			}
		}else {
			DataTypeInterface promptDataType = pdi.getPromptDataType();	
			// A null macro value leaves value null, which leads to the fallback naming below and a
			// logged warning.
			inputParamValue = _nameValues.get(lookupParm);
			String value = null;//start with no value for this data source or target;
			if(inputParamValue != null) {
				if (promptDataType instanceof DataSourceType) {
					DataSourceInterface dst = (DataSourceInterface) _promptValues.getPromptValue(pdi);
					String qualifiedName = null;
					try {
						// Data source prompts are resolved through metadata to a libref.table
						// name; every outcome logs the unsupported prompt type warning, and on
						// failure lookupParm is used as the name.
						qualifiedName = getQualifiedDataSetName(dst);
						warnUnsupportedPromptType(lookupParm, dataSourceOrTarget, null);
					} catch (RemoteException e) {
						warnUnsupportedPromptType(lookupParm, dataSourceOrTarget, e);
						qualifiedName = lookupParm;
					} catch (ServiceException e) {
						warnUnsupportedPromptType(lookupParm, dataSourceOrTarget, e);
						qualifiedName = lookupParm;
					} catch (MdException e) {
						warnUnsupportedPromptType(lookupParm, dataSourceOrTarget, e);
						qualifiedName = lookupParm;
					}
					// The resolved name is then left bare or quoted by the same rules that apply
					// to a string prompt.
					if(isFileRef){
						value = quoteFileRefNameOrPath(qualifiedName);
					}else {
						value = quoteDataSetNameOrPath(qualifiedName);
					}
				} else if (promptDataType instanceof InputFileType) {
					// File prompts pass their macro value as a quoted string.
					value = quote(inputParamValue);				
				} else if (promptDataType instanceof OutputFileType) {
					value = quote(inputParamValue);				
				}else if (promptDataType instanceof HyperlinkType){
					// Hyperlink prompts take their value from the companion macro variable, for
					// example REPORT_path for a prompt named REPORT.
					String inputParamPathValue = _nameValues.get(lookupParm + "_path");
					value = quote(inputParamPathValue);
				}else if(promptDataType instanceof StringType) {
					// A valid fileref or dataset name is left bare and anything else is quoted, so
					// work.sales stays as it is while /data/sales.sas7bdat is quoted.
					if(isFileRef) {
						value = quoteFileRefNameOrPath(inputParamValue);
					}else {
						value = quoteDataSetNameOrPath(inputParamValue);
					}
				}else {
					// Other prompt types leave value null, fall through to the naming rules below,
					// and pass no inputParam.
					writeInputParm = false;
				}
			}
			if(value != null) {
				assignName     = paramName;
				toValue        = value;
			}else {
				// This fallback repeats the naming rules used when no prompt matches at all.
				String filerefName = (stpNames == null)? null: stpNames.getStpFileRefName(lookupParm, false);
				if(isFileRef) {
					toValue = (filerefName == null)? SELF_ASSIGN_FILEREF: quoteFileRefNameOrPath(filerefName);
					inputParamValue = filerefName;
				}else if(stpNames == null) {
					// In this branch stpNames is null, so the parameter name itself is used, as in
					// the default naming when no prompt matches.
					toValue = quoteDataSetNameOrPath(paramName);
					inputParamValue = paramName;
				}else {
					String memberName = stpNames.getStpDataFileName(_executionContext, lookupParm, true);
					toValue = quoteDataSetNameOrPath(memberName);
					inputParamValue = memberName;
				}
				
				// warn logs that the prompt's value did not fit and which generated name is used
				// instead.
				if(toValue != null) {
					warn(_storedProcess, _promptValues, lookupParm, dataSourceOrTarget.getLabel(), pdi, promptDataType, toValue);
				}
			}
		}
		// File references cannot reach this, because their fallback always yields a name or the
		// marker; a table reaches it when its generated or parameter name is null.
		if(toValue == null) {
			MessageFormatter msgRequiredTypes =
				IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.requiredTypesForParameter.fmt.txt",
						new Object[] {_storedProcess.getName(), lookupParm, dataSourceOrTarget.getLabel()});
			_logger.error(msgRequiredTypes);
			throw new GenerationException(msgRequiredTypes);
		}
		// Stream versus table, and source versus target, choose one of inputFile, outputFile,
		// inputData or outputData.
		if(isFileRef) {
			if(isSource) {
				writeInputFile(statement, assignName, toValue);
			}else {
				writeOutputFile(statement, assignName, toValue);
			}
		}else if(isSource) {
			writeInputData(statement, assignName, toValue);
		}else {
			writeOutputData(statement, assignName, toValue);
		}
		
		//write out an input parameter for this data source or target to the stored process
		if(writeInputParm) {
			// The resolved name or location is also passed as an inputParam under the parameter
			// name, and recording it stops the prompt loop in prepareSQL from writing it a second
			// time.
			formatInputParam(statement, lookupParm, pdi, inputParamValue);
			_alreadyWrittenInputParams.put(lookupParm, inputParamValue);
		}
	}


	/**
	 * Method warnUnsupportedPromptType.
	 * @param lookupParm
	 * @param dataSourceOrTarget
	 * @throws RemoteException 
	 */
	private void warnUnsupportedPromptType(String lookupParm, DataSourceOrTarget dataSourceOrTarget, Exception e) throws RemoteException {
		// The fixed text is always logged with e, which may be null; the localized message
		// follows, with the exception attached only when there is one.
		_logger.warn("DataSource is not a supported prompt type for the default values of stored process Source and Target data.  Define a text prompt for the default value of '"+lookupParm+"'.",e);
		MessageFormatter unsupportedPromptType =
			IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.unsupportedPromptType.fmt.txt",
					new Object[] {_storedProcess.getName(), lookupParm, dataSourceOrTarget.getLabel()});
		if (e != null) {
			_logger.warn(unsupportedPromptType, e);
		}else {
			_logger.warn(unsupportedPromptType);
		}
	}


	/**
	 * Method getQualifiedDataSetName.  It also creates the libname if necessary
	 * @param dsi
	 * @return String
	 * @throws ServiceException 
	 * @throws MdException 
	 * @throws RemoteException 
	 */
	String getQualifiedDataSetName(DataSourceInterface dsi) throws ServiceException, RemoteException, MdException {

		String qualifiedName = null;			

		String dataSourceLocation = dsi.getDataSourceLocation();
		// Without a session context the location string is returned exactly as given.
		if(_sessionContext == null){
			qualifiedName = dataSourceLocation;
		}else {
			UserContextInterface userContext = _sessionContext.getUserContext();
			ServerInterface metadataServer = userContext.getAuthServer();

			// The type hint is applied only when the path carries no type of its own; see
			// getMetadataObject.
			String type = "SASLibrary";
			MetadataInterface mi = getMetadataObject(metadataServer, dataSourceLocation, type);
			// Anything other than a physical table, including no match at all, leaves the result
			// null.
			if( (mi != null) && (mi instanceof PhysicalTableInterface) ){
				PhysicalTableInterface pti = (PhysicalTableInterface) mi;
				SASLibraryInterface sli = pti.getLibrary();
				if(sli == null) {
					qualifiedName = pti.getName();
				}else {
					// Example: a table ORDERS in a library with libref SALES yields SALES.ORDERS.
					qualifiedName = sli.getLibref() + "." + pti.getName();
				}
				// A LIBNAME is generated through the metadata model, with passwords encoded, only
				// for a library that is not preassigned; nothing from it is appended to the
				// statement built here.
				if(sli != null && !sli.isPreassigned()) {
					//Generate the LIBNAME for a library that is not preassigned.
					boolean encodePasswords = true;
					boolean genFileNameForXMLLibs = true;
					MdLibGenInterface generator = MdModelUtil.getInstance(userContext, (String) null, encodePasswords, genFileNameForXMLLibs, false);
					generator.genLibname((SASLibrary) sli.getRepositoryEntity());
				}
			}
		}
		return qualifiedName;
	}




	/**
	 * Gets a single metadata object that matches the path with specified type. 
	 * @param metadataServer server to search, may be null
	 * @param path path of the object to be searched for, may be null
	 * @param type type of object to be searched for, may be null
	 * @return an object that matches the path with the specified type, or
	 * null if no match is found.
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	private MetadataInterface getMetadataObject(ServerInterface metadataServer,
			String path,
			String type) throws ServiceException, RemoteException {

		MetadataInterface mi = null;
		// A null server or a null path returns null without any lookup.
		if (metadataServer != null && path != null) {
			PathUrl pathUrl = null;
			try {
				// The string is first parsed as a metadata URL; if that is rejected with
				// IllegalArgumentException, it is retried as an absolute path.
				pathUrl = PathUrl.newPathUrlFromExistingUrl(metadataServer, new PathUrl(path));
			} catch (IllegalArgumentException e) {
				// try treating the given String as an absolute path
				pathUrl = PathUrl.newPathUrlFromAbsolutePath(metadataServer, path);
			}
			if (pathUrl != null) {
				if ((pathUrl.getType() == null) && (type != null)) {
					// A read-only PathUrl is rebuilt from its string form so the type can be set
					// on a writable copy.
					if (!pathUrl.isWritable()) {
						pathUrl = new PathUrl(pathUrl.toString());
					}
					pathUrl.setType(type);
				}
				mi = metadataServer.getObjectByPath(pathUrl);
			}
		}
		return mi;
	}



	/**
	 * Generates an inputParam for a specific DataTable or GenericStream.
	 * @param statement
	 * @param lookupParm
	 * @param pdi
	 * @param name
	 * @throws InvalidPromptValueException
	 * @throws PromptValueNotFoundException
	 */
	private void formatInputParam(StringBuffer statement,
			String lookupParm,
			PromptDefinitionInterface pdi,
			String name) throws InvalidPromptValueException, PromptValueNotFoundException {

		// Builds a one-prompt group and value set so that the regular formatter can convert name
		// using the prompt's own data type.
		TransparentGroup writePromptGroup = new TransparentGroup();
		writePromptGroup.setPromptGroupLabel(this.getClass().getSimpleName(), _computationLocale);
		
		/*
		 * Function to Write Prompt Definition is based on input PromptDefinitionInterface
		 * If the input is null then the effort to write it becomes a new TextDefinition.
		 */
		PromptDefinitionInterface writePromptDefinition;
		// Without a matching prompt, a text prompt named after the parameter is created, with name
		// as both its default and its value.
		if(pdi == null) {
			TextDefinition prompt = new TextDefinition(lookupParm);
			prompt.setPromptDescription(lookupParm, _computationLocale);
			prompt.setPromptLabel(lookupParm, _computationLocale);
			prompt.setDefaultValue(name);
			writePromptDefinition = prompt;
		}else {
			writePromptDefinition = pdi;
		}
		writePromptGroup.addPromptDefinition(writePromptDefinition);
		PromptValuesInterface writePromptValues = new PromptValues(writePromptGroup);
		// The value set here is name, the generated or resolved location, rather than the client's
		// original prompt value.
		writePromptValues.setPromptValue(writePromptDefinition, name);
		formatInputParam(statement, lookupParm, writePromptDefinition, writePromptValues);
	}



	private String quoteFileRefNameOrPath(String value) {
		String result;
		// null passes through unchanged, a valid fileref name is written bare, and anything else,
		// such as a path, is quoted.
		if(value == null){
			result = null;
		}else if(Names.validateSASFilerefName(value,false)){
			result = value;
		}else {
			result = quote(value);
		}
		return result;
	}


	private String quoteDataSetNameOrPath(String value) {
		String result;
		if(value == null){
			result = null;
		}else if(value.matches("([_A-Za-z][A-Za-z0-9_]{0,7}\\.)?[_A-Za-z][A-Za-z0-9_]*")){
			result = value;
		}else if(value.trim().length() == 0){
			// A blank value is wrapped in single quotes exactly as it is.
			result = "'" +value+"'";
		}else {
			result = quote(value);
		}
		return result;
	}


	/*
	 ** Quotes the value unless it already is a complete quoted string.
	 */
	private static String quote(String value) {
		String result;

		// The check uses the trimmed text but returns the untrimmed value, so surrounding spaces
		// are kept; 'abc' is returned as it is, while 'a'b' becomes '''a''b'''.
		if(value == null){
			result = null;
		}else if (isQuotedLiteral(value.trim())) {
			/* Found a value that is already a complete quoted string */
			result = value;
		} else {
			/* Enclose in single quotes, doubling any embedded single quotes */
			result = "'" + value.replace("'", "''") + "'";
		}
		return result;
	}

	/*
	 ** Returns true if the text is enclosed in matching quotes and every
	 ** embedded occurrence of that quote character is doubled.
	 */
	private static boolean isQuotedLiteral(String text) {
		int last = text.length() - 1;
		// Text shorter than two characters cannot hold both an opening and a closing quote.
		if (last < 1) {
			return false;
		}
		char q = text.charAt(0);
		// Either a single or a double quote may open the text, but the last character must be the
		// same quote.
		if ((q != '\'' && q != '"') || text.charAt(last) != q) {
			return false;
		}
		// Each inner quote must be followed by a second one before the closing quote, and the pair
		// is then skipped; 'it''s' passes, while 'ab'' fails because the inner quote at index 3
		// has only the closing quote after it.
		for (int i = 1; i < last; i++) {
			if (text.charAt(i) == q) {
				if (i + 1 >= last || text.charAt(i + 1) != q) {
					return false;
				}
				i++;
			}
		}
		return true;
	}
	/*
	 ** For Generation errors which are not too serious, log a warning instead
	 */
	private void warn(StoredProcessInterface spInterface,
			PromptValuesInterface spPromptValues,
			String lookupParm, String lookupLabel,
			PromptDefinitionInterface pdi, DataTypeInterface promptDataType,
			String value) throws RemoteException, PromptValueNotFoundException {

		// Logs three warnings: the prompt's value and its data type did not fit, which types the
		// parameter needs, and the generated value used in its place.
		_logger.warn(IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.incompatiblePromptForParameter.fmt.txt",
				new Object[] {spInterface.getName(), spPromptValues.getPromptValue(pdi), promptDataType.getClass().getSimpleName()}));

		_logger.warn(IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.requiredTypesForParameter.fmt.txt",
				new Object[] {spInterface.getName(), lookupParm, lookupLabel}));

		_logger.warn(IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.autoGenerationUsed.fmt.txt",
				new Object[] {value}));
	}


	// Getters / Setters
	/**
	 * @return the computation locale
	 */
	public Locale getComputationLocale() {
		return _computationLocale;
	}
	/**
	 * @return the execution context
	 */
	public ExecutionContext getExecutionContext() {
		return _executionContext;
	}
	/**
	 * @return the prompt values
	 */
	public PromptValuesInterface getPromptValues() {
		return _promptValues;
	}
	/**
	 * @return the stored process
	 */
	public StoredProcessInterface getStoredProcess() {
		return _storedProcess;
	}

	/**
	 * @return True if it should just generate a list statement.
	 */
	public boolean isListingOnly() {
		return _isListingOnly;
	}

	/**
	 * @param computationLocale the computation locale
	 */
	public void setComputationLocale(Locale computationLocale) {
		_computationLocale = computationLocale;
	}

	/**
	 * @param context the execution context
	 */
	public void setExecutionContext(ExecutionContext context) {
		_executionContext = context;
	}

	/**
	 * @param isListingOnly true to just generate a list statement.  Default is false.
	 */
	public void setListingOnly(boolean isListingOnly) {
		_isListingOnly = isListingOnly;
	}

	/**
	 * @param promptValues the prompt values
	 */
	public void setPromptValues(PromptValuesInterface promptValues) {
		// A null argument is replaced by an empty PromptValues, so later calls on _promptValues do
		// not receive null.
		_promptValues = (promptValues == null)? new PromptValues(): promptValues;
	}
	/**
	 * @param spInterface the stored process to generate code for.
	 */
	public void setStoredProcess(StoredProcessInterface spInterface) {
		_storedProcess   = spInterface;
	}


	/**
	 * Method getOutputMacroVariables.
	 * @param dataService
	 * @param outputParameterNames
	 * @param includeSASStandardVariables
	 * @return Map
	 * @throws UserException
	 */
	public static Map<String, String> getOutputMacroVariables(IDataService dataService,
			Set<String> outputParameterNames,
			boolean includeSASStandardVariables) throws UserException {

		// Ordering by name and then offset keeps the rows of one macro variable next to each other
		// and in offset order, which the loop below relies on to join them.
		final String QUERY = "SELECT name, offset, value FROM sashelp.vmacro ORDER BY name, offset, value";
		// Only the starting capacity of each value buffer; a longer value grows it.
		final int VALUE_MAX_NUM_CHARACTERS = 200; // arbitrary value just for allocation
		
		// Standard SAS variables
		final String SAS_SYSCC = "SYSCC";
		final String SAS_SYSERR = "SYSERR";
		final String SAS_SYSMSG = "SYSMSG";
		final String SAS_SYSRC = "SYSRC";
		final String SAS_SYSDATE9 = "SYSDATE9";
		final String SAS_SYSTIME = "SYSTIME";
		final String SAS_SYSDSN = "SYSDSN";
		final String SAS_SYSLAST = "SYSLAST";
		final String SAS_SYSVER = "SYSVER";
		final String SAS_SYSVLONG = "SYSVLONG";
		
		// Ten standard automatic variables, added to the requested names only when
		// includeSASStandardVariables is true.
		Set<String> SAS_STANDARD_OUTPUT_VARS = Collections.unmodifiableSet(
				new LinkedHashSet<String>(
						Arrays.asList(
								new String[] { SAS_SYSCC,
										SAS_SYSERR,
										SAS_SYSMSG,
										SAS_SYSRC,
										SAS_SYSDATE9,
										SAS_SYSTIME,
										SAS_SYSDSN,
										SAS_SYSLAST,
										SAS_SYSVER,
										SAS_SYSVLONG } ) ) );

		// If include SAS Standard Variables, then increase the buffer
		int numMacros = includeSASStandardVariables ?
				outputParameterNames.size() + SAS_STANDARD_OUTPUT_VARS.size() :
					outputParameterNames.size();

		// numMacros only sizes the map and the set; it does not limit how many entries they can
		// hold.
		Map<String, String> outputParameterMap = new LinkedHashMap<String, String>(numMacros);

		IDBMSConnection connection = null;

		try {
			// Convert to uppercase so we don't have to convert each one in the iteration
			Set<String> outputParamNames = new LinkedHashSet<String>(numMacros);
			for (String outputParameterName : outputParameterNames) {
				// Requested names are uppercased for matching, so myvar matches MYVAR, and the map
				// key is the trimmed name returned by the query.
				outputParamNames.add(outputParameterName.toUpperCase());
			}
			if (includeSASStandardVariables) {
				outputParamNames.addAll(SAS_STANDARD_OUTPUT_VARS);
			}

			/* Holders for the query, column definition and record reading calls */
			IntHolder numberColumns = new IntHolder();
			StringSeqHolder columnNames = new StringSeqHolder();
			LongSeqHolder columnTypes = new LongSeqHolder();
			LongSeqHolder columnLengths = new LongSeqHolder();
			StringSeqHolder columnLabels = new StringSeqHolder();
			StringSeqHolder formatNames = new StringSeqHolder();
			ShortSeqHolder formatWidths = new ShortSeqHolder();
			ShortSeqHolder formatDecimals = new ShortSeqHolder();
			ShortSeqHolder formatLengths = new ShortSeqHolder();
			StringSeqHolder informatNames = new StringSeqHolder();
			ShortSeqHolder informatWidths = new ShortSeqHolder();
			ShortSeqHolder informatDecimals = new ShortSeqHolder();
			OctetSeqHolder sortedBy = new OctetSeqHolder();
			IntHolder logicalRecordCount = new IntHolder();
			IntHolder physicalRecordCount = new IntHolder();
			VariableArray2dOfStringHolder characterValues = new VariableArray2dOfStringHolder();
			VariableArray2dOfDoubleHolder numericValues = new VariableArray2dOfDoubleHolder();
			VariableArray2dOfOctetHolder missingNumericValues = new VariableArray2dOfOctetHolder();
			OctetSeqHolder bookmarks = new OctetSeqHolder();
			IntHolder status = new IntHolder();
			IntHolder bookmarkLength = new IntHolder();
			IntHolder warning = new IntHolder();
			StringHolder warningMessage = new StringHolder();


			// Opens an SQL view connection on the data service; the finally block releases it even
			// if a later call throws.
			connection = dataService.ConnectToDBMS("SQLVIEW", "", warning, warningMessage);
			IDataSet iDataSet = connection.ExecuteQuery(QUERY, true, bookmarkLength, warning, warningMessage);

			iDataSet.GetColumnDefs(new boolean[]{}, numberColumns, columnNames, columnTypes, columnLengths, columnLabels, formatNames, formatWidths, formatDecimals, formatLengths, informatNames, informatWidths, informatDecimals, sortedBy);

			iDataSet.GetRecordCounts(logicalRecordCount, physicalRecordCount);
			// All logical records are read in one call, starting at record 0.
			iDataSet.ReadRecords(0,//startRec
					0,
					new byte[]{}, //bookmarks
					logicalRecordCount.value,//desired number of records to read
					0,
					characterValues,
					numericValues,
					missingNumericValues,
					bookmarks,
					status);

			// Only the character values are used: column 0 of each row is the macro name and
			// column 1 is a piece of its value.
			String[][] stringValues = characterValues.value;

			if (_logger.isDebugEnabled()) {
				_logger.debug("Macro values returned = " + stringValues.length);
			}

			String[] strings = null;
			String macroName = null;
			StringBuffer valueBuffer = null;

			int rowCount = stringValues.length;
			for (int i = 0; i < rowCount; i++) {

				// returned values
				strings = stringValues[i];

				// When the name changes, the previous match is stored with its joined, trimmed
				// value; an unwanted name clears macroName and the break skips the rest of that
				// row. Example: rows MYVAR abc and MYVAR def give MYVAR=abcdef.
				for (int index = 0; index < strings.length; index++) {
					if (0 == index) {
						if (!Strings.equal(macroName, strings[index], true, true)) {
							if (null != macroName) {
								outputParameterMap.put(macroName, valueBuffer.toString().trim());
							}
							macroName = strings[index].trim();
							// if match, re-initialize
							if (outputParamNames.contains(macroName)) {
								valueBuffer = new StringBuffer(VALUE_MAX_NUM_CHARACTERS);
							} else {
								macroName = null;
								break;
							}
						}
					} else if (1 == index) {
						valueBuffer.append(strings[index]);
					}
				}
			}

			/* Add the last match */
			if (null != macroName) {
				// A variable is stored only when the next name begins, so the last match is stored
				// here; requested names the session lacks never appear in the map.
				outputParameterMap.put(macroName, valueBuffer.toString().trim());
			}

		} finally {
			if (connection != null) {
				// Releases the connection reference and clears the variable once the rows have
				// been read.
				connection._release();
				connection = null;
			}
		}

		// Keys follow the query's name order, not the order of outputParameterNames.
		return outputParameterMap;
	}


	/**
	 * @param includeDefaultParams true to write input parameters that only have default values
	 */
	public void setIncludeDefaultParams(boolean includeDefaultParams) {
		// Read only by the prompt loop in prepareSQL, so it has to be set before prepareSQL is
		// called.
		this._includeDefaultParams = includeDefaultParams;
	}


	/**
	 * @return true if input parameters that only have default values are written
	 */
	public boolean getIncludeDefaultParams() {
		return _includeDefaultParams;
	}
}
