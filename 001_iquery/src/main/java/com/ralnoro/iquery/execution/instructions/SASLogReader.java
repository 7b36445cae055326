package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControl;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.util.GetPropertyAction;
import com.ralnoro.util.ChainedException;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Singleton object used to query the IOM server for a SAS interface,
 * "read" the SAS Log of it, and format and return it.
 * The formatting supports some settings which may be set via properties
 * as follows:
 * <ul>
 *   <li>sasLogStartingLine: the optional "line number" to start reading from,
 *       relative to Line 1 of the running log.</li>
 *   <li>sasLogEndingLine: the optional "line number" to stop reading at,
 *       relative to Line 1 of the running log.</li>
 *   <li>sasLogNumberToRead: the optional number of running log lines to try
 *       to read in a single block.</li>
 *   <li>SASQueryServices.sasLogAddLineNum: When true, prepend each line with
 *       its line number.</li>
 *   <li>SASQueryServices.sasLogAddLineType: When true, prepend each line with
 *       its line Type (Normal, Source,etc...).</li>
 *   <li>SASQueryServices.sasLogAddLineCarriageControl: When true, prepend each
 *       line with its Carriage Control (NewLine, NewPage,etc...).</li>
 *   <li>SASQueryServices.sasLogStartingLine = 1: see sasLogStartingLine.</li>
 *   <li>SASQueryServices.sasLogEndingLine = 1024: see sasLogEndingLine.</li>
 *   <li>SASQueryServices.sasLogNumberToRead = 200: number of running log lines
 *       to "read" in a single "block".</li>
 * </ul>
 * In order to "read" the SAS Log, this class uses the
 * FlushLogLines method on {@link ILanguageService} or the
 * readSASLog(int, int) method on {@link Execution2Interface}.
 * 
 */
public class SASLogReader {
	// private fields
	private static final SASLogReader _instance = new SASLogReader();

	private static final Logger _logger = Logger.getLogger(SASLogReader.class);
	// System properties accepted but not documented. Kept for compatibility
	// with old Software
	public static final String LOG_STARTING_LINE_OLD = "sasLogStartingLine";
	public static final String LOG_ENDING_LINE_OLD = "sasLogEndingLine";
	public static final String LOG_NUMBER_TO_READ_OLD = "sasLogNumberToRead";
	// accepted and documented properties
	public static final String LOG_LINENUMBER_IS_PREPENDED = "SASQueryServices.sasLogAddLineNum";
	public static final String LOG_LINETYPE_IS_PREPENDED = "SASQueryServices.sasLogAddLineType";
	public static final String LOG_LINECC_IS_PREPENDED = "SASQueryServices.sasLogAddLineCarriageControl";
	public static final String LOG_STARTING_LINE = "SASQueryServices.sasLogStartingLine";
	public static final String LOG_ENDING_LINE = "SASQueryServices.sasLogEndingLine";
	public static final int DEFAULT_STARTING_LINE = 1;
	public static final int DEFAULT_ENDING_LINE = 1024;
	public static final String LOG_NUMBER_TO_READ = "SASQueryServices.sasLogNumberToRead";
	public static final int DEFAULT_LINES_TO_READ = 200;

	private static final String NUMBERED_SASLOG_LINE_PATTERN = "[\\d]+[\\s]+.*";
	private static final String NUMBERED_SASLOG_PAGEHEADING_PATTERN = "[\\d]+[\\s]*The SAS System[\\s]"
			+ "{15}[\\s]*[\\d]+:[\\d]+.*[\\d]+, [\\d]{4}";

	/**
	 * You can't instantiate this class directly. Use getInstance() instead.
	 */
	private SASLogReader() {
	}

	/**
	 * @return The singleton instance.
	 * 
	 */
	public static SASLogReader getInstance() {
		return _instance;
	}

	/**
	 * This method Reads the SAS Log from the current running session.
	 * 
	 * @throws RemoteException
	 * @throws TransportException
	 * @throws GenericError
	 * 
	 * @return A Well Formatted SAS LOG.
	 */
	public String getSASLog(ILanguageService language)
			throws GenericError, TransportException,
			RemoteException, IllegalStateException {
		return getSASLog(language, null);
	}

	/**
	 * This method Reads the SAS Log from the current running session.
	 * 
	 * @throws RemoteException
	 * @throws TransportException
	 * @throws GenericError
	 * 
	 * @return the SAS Log.
	 */
	public String getSASLog(ILanguageService language,
			StringBuffer errorText)
			throws GenericError, TransportException,
			RemoteException, IllegalStateException {

		return _getSASLog(language, errorText);
	}

	/**
	 * @param reader - the log reader to be used (logservice or execution)
	 * @param errorText - if not null any errors found in the log will be added
	 *            to this StringBuffer.
	 *            <p>
	 *            default startingLine = property
	 *            SASQueryServices.sasLogStartingLine or 1
	 *            </p>
	 *            <p>
	 *            default endingLine = property
	 *            SASQueryServices.sasLogEndingLine or 1024
	 *            </p>
	 *            <p>
	 *            default lineNumsArePrepended = property
	 *            SASQueryServices.sasLogAddLineNum or false
	 *            </p>
	 *            <p>
	 *            default numberToRead = property
	 *            SASQueryServices.sasLogNumberToRead or 200
	 *            </p>
	 * 
	 * @throws RemoteException
	 * @throws TransportException
	 * @throws GenericError
	 * @return the SASLog, formatted according to the preceding parameters.
	 */
	private String _getSASLog(Object reader, StringBuffer errorText)
			throws GenericError, TransportException,
			RemoteException, IllegalStateException {
		boolean areLineNumsArePrepended = Boolean
				.getBoolean(LOG_LINENUMBER_IS_PREPENDED);
		boolean areLineTypesArePrepended = Boolean
				.getBoolean(LOG_LINETYPE_IS_PREPENDED);
		boolean areLineCarriageControlsArePrepended = Boolean
				.getBoolean(LOG_LINECC_IS_PREPENDED);

		// while going through these different system properties check and
		// respect both the old lower case ones and the newer upper case ones.
		Integer startingLineInt = Integer.getInteger(LOG_STARTING_LINE_OLD);
		int startingLine = (startingLineInt == null) ? 

		IQSystemProperties.getIntProperty(LOG_STARTING_LINE,

		DEFAULT_STARTING_LINE) : startingLineInt.intValue();

		Integer endingLineInt = Integer.getInteger(LOG_ENDING_LINE_OLD);
		int endingLine = (endingLineInt == null) ? IQSystemProperties
				.getIntProperty(LOG_ENDING_LINE, DEFAULT_ENDING_LINE) : endingLineInt.intValue();

		Integer numLinesToReadInt = Integer.getInteger(LOG_NUMBER_TO_READ_OLD);
		int numLinesToRead = (numLinesToReadInt == null) ? IQSystemProperties.getIntProperty(LOG_NUMBER_TO_READ, DEFAULT_LINES_TO_READ)
				: numLinesToReadInt.intValue();

		// =======================
		// Adjust (as needed) for 0, SOME are default values
		if (startingLine > 0) {
			// first below is that the user wants to start at 1. The running log
			// is 0 based so to start at 1 then start at 0
			startingLine--;
		}
		if (startingLine < 0) {
			startingLine = 0;
			_logger.debug("Setting sasLogStartingLine to 0.");
		}
		// An inverted range falls back to the whole default window rather than returning nothing.
		if (endingLine < startingLine) {
			startingLine = 0;
			endingLine = DEFAULT_ENDING_LINE;
			_logger.debug("Setting sasLogStartingLine to 0, sasLogEndingLine "
					+ "to default.");
		}

		return _getSASLog(reader, errorText, startingLine, endingLine,
				numLinesToRead, areLineNumsArePrepended, areLineTypesArePrepended,
				areLineCarriageControlsArePrepended);
		
	}

	/**
	 * @param errorText - if not null any errors found in the log will be added
	 *            to this StringBuffer.
	 * @param startingLine - The 0-based index of the first line to return.
	 * @param endingLine - The line at which reading stops.
	 * @param numLinesToRead Ideal number to read at once.
	 * @param areLineNumsArePrepended - Whether or not to prepend line numbers to
	 *            each log line.
	 * @param areLineTypesArePrepended - Whether or not to prepend line types to
	 *            each log line.
	 * @param areLineCarriageControlsArePrepended - Whether or not to prepend
	 *            carriage controls to each log line.
	 * 
	 * @return the SASLog, formatted according to the above settings.
	 */
	public String getSASLog(ILanguageService reader,
			StringBuffer errorText, int startingLine,
			int endingLine, int numLinesToRead, boolean areLineNumsArePrepended,
			boolean areLineTypesArePrepended,
			boolean areLineCarriageControlsArePrepended) throws GenericError,
			TransportException, RemoteException, IllegalStateException {

		return _getSASLog(reader, errorText, startingLine, endingLine,
				numLinesToRead, areLineNumsArePrepended,
				areLineTypesArePrepended, areLineCarriageControlsArePrepended);
	}

	/**
	 * @param reader - the log reader to be used (logservice or execution)
	 * @param errorText - if not null any errors found in the log will be added
	 *            to this StringBuffer.
	 * @param startingLine - The 0-based index of the first line to return.
	 * @param endingLine - The line at which reading stops.
	 * @param numLinesToRead Ideal number to read at once.
	 * @param areLineNumsArePrepended - Whether or not to prepend line numbers to
	 *            each log line.
	 * @param areLineTypesArePrepended - Whether or not to prepend line types to
	 *            each log line.
	 * @param areLineCarriageControlsArePrepended - Whether or not to prepend
	 *            carriage controls to each log line.
	 * 
	 * @return the SASLog, formatted according to the above settings.
	 */
	public String _getSASLog(Object reader, StringBuffer errorText,
			int startingLine, int endingLine,
			int numLinesToRead, boolean areLineNumsArePrepended,
			boolean areLineTypesArePrepended,
			boolean areLineCarriageControlsArePrepended) throws GenericError,
			TransportException, RemoteException, IllegalStateException {

		// Initialize
		StringBuffer sasLog = new StringBuffer();
		int currentLineCursor = 0;
		StringSeqHolder logLines = new StringSeqHolder();

		CarriageControlSeqHolder ccHolder = new CarriageControlSeqHolder();
		LineTypeSeqHolder ltHolder = new LineTypeSeqHolder();
		StringBuffer prevLine = null;
		String[] textLines = null;
		LineType[] lineTypes = null;
		CarriageControl[] carrControls = null;

		boolean doneReading = false;
		// Flush logLines in blocks of numLinesToRead
		while (!doneReading) {
			// Any other reader type reuses whatever the holders already contain.
			if (reader instanceof ILanguageService) {
				ILanguageService language = (ILanguageService) reader;
				language.FlushLogLines(numLinesToRead, ccHolder, ltHolder,
						logLines);
			} else if (reader instanceof Execution2Interface) {
				Execution2Interface spExecution = (Execution2Interface) reader;
				flushLogLines(spExecution, ccHolder, ltHolder, logLines);
			}
			textLines = logLines.value;
			lineTypes = ltHolder.value;
			carrControls = ccHolder.value;
			// A null value means the reader produced nothing; for the stored process path this
			// happens when parse finds no pre block and leaves the holders unset.
			if (textLines == null) {
				doneReading = true;
				continue;
			}

			int numLinesRead = textLines.length;
			if (numLinesRead == 0) {
				doneReading = true;
				continue;
			}

			// These below cursors assist in selecting the particular lines
			// of the SAS Log as indicated by the user. For example, if the user
			// indicates that the caller wants to start reading the log on line
			// 12 then the value for startingLine should be 11 since this is 0
			// based numbering ;)

			int startLine = 0;
			int lastLine = 0;

			// Skip lines of this block that lie before the starting line, and
			// stop at the ending line if it falls inside this block.
			if (currentLineCursor < startingLine) {
				startLine = Math.min(numLinesRead, startingLine
						- currentLineCursor);
			}
			lastLine = numLinesRead;
			// Only trims when endingLine falls strictly inside this block. Example: cursor 1000,
			// 200 lines read, endingLine 1024 gives lastLine 24, so only 24 lines of this block
			// are formatted.
			if (currentLineCursor < endingLine
					&& (currentLineCursor + numLinesRead) > endingLine) {
				// endingLine - currentLineCursor is the in-block offset and is never larger than
				// endingLine here because the cursor is non-negative, so the min has no effect on
				// the result.
				lastLine = Math.min(endingLine, endingLine - currentLineCursor);
			}

			// using the relative reference of startLine and lastLine correctly
			// places our relative location in the SAS Log stream. i.e. they
			// allow jumping to the corresponding location in the actual SAS Log
			prevLine = format(sasLog, areLineNumsArePrepended,
					areLineTypesArePrepended, areLineCarriageControlsArePrepended,
					errorText, prevLine, currentLineCursor, startLine, lastLine,
					lineTypes, carrControls, textLines);

			// advance the current Line Cursor past the block just read
			currentLineCursor += numLinesRead;
			// thus determine is we are done reading (leaving the loop)
			doneReading = (currentLineCursor >= endingLine);
			
			// the stored process execution returns its whole log in one read,
			// so there's no point in going on.
			if (reader instanceof Execution2Interface){ 
				doneReading = true;
			}
		}
		return sasLog.toString();
	}

	private StringBuffer format(StringBuffer sasLog,
			boolean areLineNumsArePrepended, boolean areLineTypesArePrepended,
			boolean areLineCarriageControlsArePrepended,
			StringBuffer errorText, StringBuffer prevLine,
			int currentLineCursor, int startLine, int lastLine,
			LineType[] lineTypes, CarriageControl[] carrControls,
			String[] textStrs) {
		// The three arrays are indexed in parallel, so they must all have at least lastLine
		// entries.
		for (int i = startLine; i < lastLine; i++) {
			String line = textStrs[i];
			LineType lineType = lineTypes[i];
			CarriageControl cc = carrControls[i];

			if (areLineNumsArePrepended) {
				// Numbers are absolute in the running log: cursor 200 plus in-block index 4 prints
				// 205.
				sasLog.append(currentLineCursor + i + 1).append(":");
			}

			if (areLineTypesArePrepended) {
				sasLog.append(lineType.value()).append(":");
			}

			if (areLineCarriageControlsArePrepended) {
				sasLog.append(cc.value()).append(":");
			}

			sasLog.append(line).append("\n");

			// Source lines are buffered in prevLine until an error arrives; the error is then
			// written after the buffered source so the offending statement precedes its message.
			// Source seen after the last error is returned but never reaches errorText.
			if (errorText != null) {
				if (lineType == LineType.LineTypeSource) {
					if (prevLine == null) {
						prevLine = new StringBuffer();
					}

					if (prevLine.length() > 0) {
						prevLine.append("\n");
					}

					// Tabs become spaces so the collected statement text lines up in error
					// messages.
					prevLine.append(line.replace('\t', ' '));
				} else if (lineType == LineType.LineTypeError) {
					if (errorText.length() > 0) {
						errorText.append("\n");
					}

					if (prevLine != null) {
						errorText.append(prevLine).append("\n");
						// Clearing prevLine keeps the same source from being repeated before a
						// later error.
						prevLine = null;
					}

					errorText.append(line);
				}
			}
		}
		// Returned so the caller can pass pending source lines into the next block.
		return prevLine;
	}

	/**
	 * Reads the SAS log in the interface. By default all of the sas log will be
	 * read
	 * 
	 * @see #LOG_NUMBER_TO_READ
	 * 
	 * @param spExecutionInterface
	 * @return the SAS log text
	 * @throws TransportException
	 * @throws RemoteException
	 */
	public String getSASLog(Execution2Interface spExecutionInterface)
			throws TransportException, RemoteException {
		// The default of -1 is passed straight to readSASLog as the block size.
		Integer numLinesToReadInt = Integer.getInteger(LOG_NUMBER_TO_READ_OLD);
		int numLinesToRead = (numLinesToReadInt == null) ? IQSystemProperties
				.getIntProperty(LOG_NUMBER_TO_READ, -1)
				: numLinesToReadInt.intValue();
		return getSASLog(spExecutionInterface, numLinesToRead);
	}

	/**
	 * Reads the SAS log in the interface.
	 * 
	 * @param spExecutionInterface
	 * @param numLinesToRead the maximum number of lines to read at one time
	 * @return the SAS log text
	 * @throws TransportException
	 * @throws RemoteException
	 */
	public String getSASLog(Execution2Interface spExecutionInterface,
			int numLinesToRead) throws TransportException, RemoteException {
		// The result always starts with a newline, even when the log is empty.
		StringBuffer logLines = new StringBuffer("\n");

		String aBlockOfLines = null;

		if (_logger.isDebugEnabled())
			_logger.debug("Log Lines for >" + spExecutionInterface);
		do {
			// Reads in repeated blocks until an empty string comes back, so readSASLog must
			// eventually return an empty string for the loop to end.
			aBlockOfLines = spExecutionInterface.readSASLog(1, numLinesToRead);
			logLines.append(aBlockOfLines);
			if (_logger.isDebugEnabled())
				_logger.debug("Log Lines Read in block [" + aBlockOfLines + "]");
		} while (aBlockOfLines.length() > 0);

		return logLines.toString();
	}

	/**
	 * prepares an exception from an Exception
	 * 
	 * @param iqException the {@link IQueryServicesException} to be parsed
	 * @param errorMsg the preparsed Error Message
	 * @param context the context for which this occured
	 * @param errorsString the error text collected from the log
	 */
	public static void prepException(IQueryServicesException iqException,
			MessageFormatter errorMsg, ExecutionContext context,
			String errorsString) {
		String sasLog = context.getRunningLog();
		prepException(iqException, errorMsg, sasLog, errorsString);
	}

	/**
	 * prepares an exception from an Exception
	 * 
	 * @param iqException the {@link IQueryServicesException} to be parsed
	 * @param errorMsg the preparsed Error Message
	 * @param sasLog the Log of the connection
	 * @param errorsString the error text collected from the log
	 */
	public static void prepException(IQueryServicesException iqException,
			MessageFormatter errorMsg, String sasLog, String errorsString) {
		MessageFormatter withStatement = errorMsg;

		//
		// Appended Log Format:
		//
		// <original SAS Log>
		// errorMsgWithStatement
		// rootExceptionMessage
		// statement error and log text (cleaned up)
		//
		StringBuilder logMessage = new StringBuilder();
		// The original log comes first, then the formatted message, matching the layout described
		// above.
		logMessage.append('\n').append(sasLog).append(withStatement);

		Throwable t = ChainedException.getRootException(iqException);
		// The root cause is added only when it differs from the exception itself, so the message
		// is not duplicated.
		if (t != null && t != iqException) {
			logMessage.append('\n').append(t.getLocalizedMessage());
		}

		MessageFormatter withErrors = withStatement;
		if (errorsString != null && errorsString.length() > 0) {
			logMessage.append('\n');

			// - Split into lines and remove orphaned line numbers
			String[] lines = errorsString.split("\n");
			int len = lines.length;
			// Walks backwards so each numbered line is compared with its original successor; a
			// numbered line directly followed by another numbered line is an orphan and is
			// dropped. The last line is always kept.
			for (int i = len - 1; i >= 0; i--) {
				String line = lines[i];

				if (line.matches(NUMBERED_SASLOG_LINE_PATTERN) && i + 1 < len) {
					String nextLine = lines[i + 1];
					if (nextLine == null) {
						lines[i] = null;
					} else if (nextLine.matches(NUMBERED_SASLOG_LINE_PATTERN)) {
						lines[i] = null;
					}
				}
			}

			// - Check for missing lines
			// - Concatenate
			for (int i = 0; i < len; i++) {
				String line = lines[i];
				// Each run of dropped lines that is followed by a kept line is shown as a single
				// "..." marker; dropped lines at the end produce no marker.
				if (line == null && i + 1 < len && lines[i + 1] != null) {
					line = "...";
				}

				if (line != null) {
					logMessage.append(line).append('\n');
				}
			}

			// The exception message is replaced only when error text exists; otherwise the
			// caller's message stays as it was.
			withErrors = new ArrayMessageFormatter(
					2, new Object[] {
							withStatement, errorsString });
			iqException.setMessage(withErrors);
		}

		iqException.setSASLog(logMessage.toString());
	}

	/**
	 * Flushes the SAS log into the ExecutionContext and resets the log line
	 * numbers.
	 * 
	 * @param executionContext The Execution Instruction's ExecutionContext.
	 * @param languageService The SAS ILanguageService object. If it's null,
	 *            the ILanguageService will be fetched from the current
	 *            Workspace. Any failure is thrown to the caller.
	 */
	public static void flushLog(ExecutionContext executionContext,
			ILanguageService languageService) throws TransportException,
			GenericError, RemoteException, IllegalStateException {
		if (languageService == null) {
			IWorkspace workspace = executionContext.getWorkspace();
			languageService = workspace.LanguageService();
		}

		String languageServiceLog = getInstance().getSASLog(languageService,
				null);
		executionContext.setSASLog(languageServiceLog);

		// Line numbers are reset only after the log has been stored, so a read failure leaves the
		// numbering untouched.
		languageService.ResetLogLineNumbers();
	}
	
	/**
	 * It's just like
	 * {@link #flushLogForError(ExecutionContext, ILanguageService, StringBuffer)},
	 * except that the ILanguageService is always fetched from the
	 * ExecutionContext.
	 * 
	 * @param executionContext The Execution Instruction's ExecutionContext.
	 * 
	 * @param statementErrors if not null, errors found in the log are added
	 *            to it.
	 */
	public static void flushLogForError(ExecutionContext executionContext,
			StringBuffer statementErrors) {
		flushLogForError(executionContext, null, statementErrors);
	}

	/**
	 * Flushes the SAS log into the ExecutionContext and resets the log line
	 * numbers without throwing any exception.
	 * 
	 * @param executionContext The Execution Instruction's ExecutionContext.
	 * 
	 * @param languageService The SAS ILanguageService object. If it is
	 *            null then the ILanguageService will be fetched from the
	 *            ExecutionContext. If the Service is not available, just the
	 *            existing running log will be around. If there's a problem this
	 *            method will add a generic error to the runningLog BUT it will
	 *            not throw any exception.
	 * 
	 * @param statementErrors if not null, errors found in the log are added
	 *            to it.
	 */
	public static void flushLogForError(ExecutionContext executionContext,
			ILanguageService languageService,
			StringBuffer statementErrors) {

		// Each step is wrapped on its own so that a failure in one still lets the later steps run,
		// and nothing is thrown to the caller.
		if (languageService == null) {
			try {
				IWorkspace workspace = executionContext.getWorkspace();
				languageService = workspace.LanguageService();
			} catch (Exception e) {
				Throwable e2 = ChainedException.getRootException(e);
				String msg = IQDataServicesResourceBundle
						.getStringResource("SASSubmitInstruction.getSubmitLog."
								+ "GenericError.txt");
				executionContext.appendRunningLog(msg + "> " + e2);
				_logger.error(msg, e2);
			}
		}

		if (languageService != null) {
			try {
				String languageServiceLog = getInstance().getSASLog(
						languageService, statementErrors);
				executionContext.setSASLog(languageServiceLog);
			} catch (Exception e) {
				Throwable e2 = ChainedException.getRootException(e);
				String msg = IQDataServicesResourceBundle
						.getStringResource("SASSubmitInstruction.getSubmitLog."
								+ "GenericError.txt");
				executionContext.appendRunningLog(msg + "> " + e2);
				_logger.error(msg, e2);
			}

			try {
				// Runs even when reading the log failed, so numbering restarts for the next
				// submit.
				languageService.ResetLogLineNumbers();
			} catch (Exception e) {
				Throwable e2 = ChainedException.getRootException(e);
				String msg = IQDataServicesResourceBundle
						.getStringResource("SASSubmitInstruction.getSubmitLog."
								+ "GenericError.txt");
				executionContext.appendRunningLog(msg + "> " + e2);
				_logger.error(msg, e2);
			}
		}
	}

	/**
	 * @param spExecution - the stored process execution to read the log from
	 * @param errorText - if not null any errors found in the log will be added
	 *            to this StringBuffer.
	 * 
	 * @return the SASLog, with HTML formatting stripped out.
	 */
	public String getSASLog(Execution2Interface spExecution,
			StringBuffer errorText)
			throws GenericError,
			TransportException, RemoteException, IllegalStateException {
		return _getSASLog(spExecution, errorText);
	}

	private void flushLogLines(Execution2Interface spExecution,
			CarriageControlSeqHolder ccHolder,
			LineTypeSeqHolder ltHolder, StringSeqHolder logLines)
			throws TransportException, RemoteException, IllegalStateException {
		// done in PRE/HTML format - use them
		String htmlText = spExecution.readSASLog(2, -1);

		parse(htmlText, ccHolder, ltHolder, logLines);
	}

	private void parse(String htmlText, CarriageControlSeqHolder ccHolder,
			LineTypeSeqHolder ltHolder, StringSeqHolder logLines)
			throws TransportException, RemoteException, IllegalStateException {
		// 1) take the text inside <pre> ... </pre> and split it into lines
		// 2) strip the color tags, setting the LineType they indicate
		String lineSep = (String) AccessController
				.doPrivileged(new GetPropertyAction("line.separator"));

		MessageFormat warningEndReader = new MessageFormat("</font></em>{0}");
		MessageFormat noteStartReader = new MessageFormat("<font color=blue>"
				+ "{0}");
		MessageFormat noteEndReader = new MessageFormat("</font>{0}");
		MessageFormat errorStartReader = new MessageFormat("<strong>"
				+ "<font color=red>{0}");
		MessageFormat errorEndReader = new MessageFormat("</font></strong>"
				+ "{0}");
		MessageFormat warningStartReader = new MessageFormat("<em>"
				+ "<font color=green>{0}");
		// Everything before the pre tag goes to {1} and everything after it to {2}; only {0} is
		// used. Text with no pre tag leaves the position at 0.
		MessageFormat preReader = new MessageFormat("{1}<pre>{0}</pre>" + "{2}");
		ParsePosition pos = new ParsePosition(0);
		Object[] parts = preReader.parse(htmlText, pos);
		String insidePre;
		String[] lines;
		List stringList;
		List lineTypeList;
		List ccList;
		String textLine;
		String htmlLine;
		LineType lineType;
		CarriageControl cctl;
		String realText;

		// if the pre tag exists then there's log to parse. Otherwise just
		// do nothing
		if (pos.getIndex() != 0) {
			insidePre = (String) parts[0];
			// Replace line separators with NUL characters to split on them.
			insidePre = insidePre.replaceAll(lineSep, "\0");
			lines = insidePre.split("\0");
			stringList = new ArrayList();
			lineTypeList = new ArrayList();
			ccList = new ArrayList();
			lineType = LineType.LineTypeNormal;
			for (int i = 0; i < lines.length; i++) {
				htmlLine = lines[i];
				textLine = htmlLine;

				// 1) Trim off End Tags
				if (lineType == LineType.LineTypeError) {
					pos.setIndex(0);
					parts = errorEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						lineType = LineType.LineTypeNormal;
						textLine = (String) parts[0];
					}
				} else if (lineType == LineType.LineTypeWarning) {
					pos.setIndex(0);
					parts = warningEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						lineType = LineType.LineTypeNormal;
						textLine = (String) parts[0];
					}
				} else if (lineType == LineType.LineTypeNote) {
					pos.setIndex(0);
					parts = noteEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						lineType = LineType.LineTypeNormal;
						textLine = (String) parts[0];
					}
				} else if (lineType == LineType.LineTypeTitle) {
					lineType = LineType.LineTypeNormal;
				}

				// 2) Search for Start Tags
				if (lineType == LineType.LineTypeNormal
						|| lineType == LineType.LineTypeSource) {
					// check to turn it into an error string
					pos.setIndex(0);
					parts = errorStartReader.parse(textLine, pos);
					if (pos.getIndex() != 0) {
						lineType = LineType.LineTypeError;
						textLine = (String) parts[0];
					} else {
						// check to turn it into a warning string
						pos.setIndex(0);
						parts = warningStartReader.parse(textLine, pos);
						if (pos.getIndex() != 0) {
							lineType = LineType.LineTypeWarning;
							textLine = (String) parts[0];
						} else {
							// check to turn it into a note string
							pos.setIndex(0);
							parts = noteStartReader.parse(textLine, pos);
							if (pos.getIndex() != 0) {
								lineType = LineType.LineTypeNote;
								textLine = (String) parts[0];
							}
						}
					}
				}

				// Page headings and numbered lines are detected on the unescaped text, so entities
				// in the HTML do not affect the match.
				realText = unescape(textLine);
				cctl = CarriageControl.CarriageControlNormal;
				// 3) Derive page titles and numbered source lines
				if (lineType == LineType.LineTypeNormal
						|| lineType == LineType.LineTypeSource) {
					// A page heading is checked first because it also begins with digits and would
					// otherwise match the numbered-line pattern.
					if (realText.matches(NUMBERED_SASLOG_PAGEHEADING_PATTERN)) {
						lineType = LineType.LineTypeTitle;
						cctl = CarriageControl.CarriageControlNewPage;
					} else if (realText.matches(NUMBERED_SASLOG_LINE_PATTERN)) {
						lineType = LineType.LineTypeSource;
					}
				}
				ccList.add(cctl);
				lineTypeList.add(lineType);
				// Unescaping a second time gives the same result as realText.
				stringList.add(unescape(textLine));
			}
			logLines.value = (String[]) stringList.toArray(new String[stringList
					.size()]);
			ltHolder.value = (LineType[]) lineTypeList
					.toArray(new LineType[lineTypeList.size()]);
			ccHolder.value = (CarriageControl[]) ccList
					.toArray(new CarriageControl[ccList.size()]);
		}
	}

	private static String unescape(String escapedString) {
		// &amp; is replaced last so that an escaped "&amp;lt;" becomes the literal "&lt;" and is
		// not turned into "<".
		return escapedString.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&");
	}
}
