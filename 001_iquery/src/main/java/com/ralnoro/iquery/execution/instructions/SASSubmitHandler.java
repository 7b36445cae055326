/*
 * Submits a SAS statement string to an IOM language service and turns the outcome into either a
 * normal return or an ExecutionException that carries log text. The public execute(context, …)
 * builds a Status and delegates to execute(async, service, …). It then reads the SAS log whenever
 * the submit failed or ran synchronously. In asynchronous mode a LanguageEventsListener is advised
 * on the service's event connection point; each callback wraps its event in an Event subclass,
 * adds it to the shared _events queue and notifies the handler's monitor. The submitting thread
 * holds that monitor, drains the queue in processEvents and waits in waitForCompletion until a
 * completion is processed, the timeout passes or the connection poll fails. Status gathers the
 * flags plus an event log that becomes the failure reason.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASEvents.ILanguageEvents_1_1Helper;
import com.ralnoro.iom.SASEvents._ILanguageEvents_1_1ImplBase;
import com.ralnoro.iom.SASIOMDefs.CP_ID;
import com.ralnoro.iom.SASIOMDefs.ConnectionPoint;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainerHelper;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.orb.CP_IDConverter;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.util.ChainedException;

import java.nio.channels.ClosedChannelException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.SystemException;

/**
 * One instance can serve several submits in turn, but each call blocks its thread until the submit
 * ends. The object's own monitor is the lock that the submitting thread waits on and that listener
 * callbacks notify.
 */
public class SASSubmitHandler {

	// descriptor strings, used to label return value from methods
	private final MessageFormatter labelSubmitOk = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_SUBMIT_OK.txt");
	/**
	 * These three labels are passed as the "what changed" argument of status-change and
	 * final-value messages, so each entry names the flag it reports.
	 */
	private final MessageFormatter labelSubmitFinished = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_SUBMIT_FINISHED.txt");
	private final MessageFormatter labelSubmitGlobalStmtError = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_GLOBAL_STMT_ERROR.txt");
	/**
	 * A negative value means no timeout, because waitForCompletion applies the limit only when the
	 * value is 0 or more. For example, 30000 makes a submit that is still running after 30 s fail
	 * with a time-out.
	 */
	private long _maxSubmitMillisecs;
	/**
	 * This is the timeout of each handler.wait() between passes of waitForCompletion, so it bounds
	 * how long a pass sleeps when no event arrives.
	 */
	private long _intervalMillisecs;
	/**
	 * This is the minimum gap between connection checks in pollConnection; a check runs only once
	 * more than this many milliseconds have passed since the last one.
	 */
	private long _pollMillisecs;
	private static final Logger _logger = Logger.getLogger(SASSubmitHandler.class);
	/**
	 * This logger is named after Status, so status-change and final-value messages can be switched
	 * on apart from the main and listener loggers.
	 */
	private static final Logger _statusLogger = Logger.getLogger(Status.class);
	private static final Logger _listenerLogger = Logger.getLogger(LanguageEventsListener.class);
	/**
	 * This named performance logger gates the timing entries written in logExecutionStarting and
	 * logExecutionComplete.
	 */
	private static final Logger _perfDSLogger = Logger.getLogger("com.ralnoro.iquery.perf.DataServer");

	/**
	 * processEvents treats a SubmitComplete return code of 0 or 4 as leaving the current outcome
	 * unchanged; any other code marks the submit failed.
	 */
	public static final int SUBMIT_COMPLETE_SASRC_OK = 0;
	public static final int SUBMIT_COMPLETE_SASRC_WARNING = 4;

	/**
	 * All three settings come from system properties, with defaults of no timeout, a 50 ms wait
	 * interval and a 1000 ms poll.
	 */
	public SASSubmitHandler() {
		_maxSubmitMillisecs = defaultMaxSubmitMilliseconds();
		_intervalMillisecs = defaultWaitIntervalMilliseconds();
		_pollMillisecs = defaultPollMilliseconds();
	}

	/**
	 * The poll period is derived as 100 times the interval, so an interval of 50 gives a poll
	 * every 5000 ms. An interval of -1 gives -100, which is below any elapsed time, so the
	 * connection is then checked on every pass.
	 */
	public SASSubmitHandler(long maxSubmitMillisecs, long intervalMilliseconds) {
		_maxSubmitMillisecs = maxSubmitMillisecs;
		_intervalMillisecs = intervalMilliseconds;
		_pollMillisecs = 100L * _intervalMillisecs;
	}

	public long getIntervalMillisecs() {
		return _intervalMillisecs;
	}

	/**
	 * Changing the interval here leaves the poll period as it is; only the two-argument
	 * constructor couples them.
	 */
	public void setIntervalMillisecs(long intervalMillisecs) {
		_intervalMillisecs = intervalMillisecs;
	}

	public long getMaxSubmitMillisecs() {
		return _maxSubmitMillisecs;
	}

	public void setMaxSubmitMillisecs(long maxSubmitMillisecs) {
		_maxSubmitMillisecs = maxSubmitMillisecs;
	}

	/**
	 * Long.getLong yields null when the property is absent or not a valid long, which keeps the -1
	 * default. Any negative setting is folded to -1 so all negatives mean the same thing.
	 */
	private long defaultMaxSubmitMilliseconds() {
		// max milliseconds default of -1, meaning wait indefinitely
		long maxSubmitMillisecs = -1L;
		Long timeout = Long.getLong("SASQueryServices.sasSubmitTimeout");
		if (timeout != null) {
			maxSubmitMillisecs = timeout.longValue();
			if (maxSubmitMillisecs < 0L) {
				maxSubmitMillisecs = -1L; // "wait indefinitely"
			}
		}
		return maxSubmitMillisecs;
	}

	/**
	 * A value of 0 makes each Object.wait call last until a notify arrives, because a zero timeout
	 * waits without limit.
	 */
	private long defaultWaitIntervalMilliseconds() {
		// interval milliseconds default of 50 milliseconds
		long intervalMilliseconds = 50L;
		Long interval = Long.getLong("SASQueryServices.sasSubmitInterval");
		if (interval != null) {
			intervalMilliseconds = interval.longValue();
			if (intervalMilliseconds < 0L) {
				intervalMilliseconds = -1L;
			}
		}
		return intervalMilliseconds;
	}

	/**
	 * Any exception from the submit is caught here and reported as part of a failed submit. The
	 * only way out on failure is an ExecutionException; a time-out is rethrown as is, and every
	 * other failure is wrapped with the generic message and the collected log errors.
	 */
	public void execute(boolean aSyncState, ExecutionContext context, String sasStatementString, boolean readSASLog) throws ExecutionException {

		StringBuffer statementErrors = new StringBuffer();
		// The language service obtained here is used both to submit and, afterwards, to read the
		// log, so both steps talk to the same workspace.
		IWorkspace workspace = context.getWorkspace();
		ILanguageService languageService = workspace.LanguageService();
		Status status = new Status();
		// The connection is what pollConnection checks while waiting; if none is set, the poll
		// always reports it as fine.
		status.setConnection(context.getConnection());
		status.setSubmitOk(false);
		Exception caught = null;
		try {

			// The returned start time is nonzero only when the performance logger is enabled;
			// logExecutionComplete uses it only in that case.
			long startTime = logExecutionStarting("execute()", sasStatementString, aSyncState, readSASLog, status, this);
			execute(aSyncState, languageService, sasStatementString, status);
			logExecutionComplete("execute()", status, this, startTime);

			// always read the log if the submit failed
			if (!status.isSubmitOK()) {
				readSASLog = true;
			} else if (!aSyncState) {
				// always read the log if not async mode
				readSASLog = true;
			}

			// When this block runs, flushLogForError collects error text into statementErrors. Any
			// text found there overrides a successful submit, because the else branch marks it
			// failed.
			if (readSASLog) {
				context.appendRunningLog("/* =================================== */\n");
				SASLogReader.flushLogForError(context, languageService, statementErrors);
				if (statementErrors.length() == 0) {
					// If the log shows no errors but the submit failed, the whole SAS log is used
					// as the error text. The event log is then added through the "no error found"
					// message, so the caller still gets the listener's trace.
					if (!status.isSubmitOK()) {
						statementErrors.append(context.getSASLog());
						if (!status.getEventLog().isEmpty()) {
							MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.noErrorFoundInLog.txt");
							MessageFormatter message = Reason.getMessageFormatter(errorMsg, status.getEventLog(), true);
							statementErrors.append(message.toString());
						}
					}
				} else {
					status.setSubmitOk(false);
				}
			}

			if (!status.isSubmitOK()) {
				logExecutionFailure("execute()", context, sasStatementString, status, this);
			}

		} catch (Exception e) {

			// Only the root of the exception chain is shown in the running log and at error level;
			// the full chain is logged at debug level.
			Throwable e2 = ChainedException.getRootException(e);
			String msg = IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.getSubmitLog.GenericError.txt");
			logExecutionException("execute()", e, e2, msg, status, this);
			context.appendRunningLog(msg + "> " + e2);
			// calling submit failed
			status.setSubmitOk(false);

			// The log is read in its own try so that a failure while reading it is recorded but
			// never replaces the original submit exception held in caught.
			try {
				SASLogReader.flushLogForError(context, languageService, statementErrors);
			} catch (Exception e3) {
				context.appendRunningLog("Error reading log> " + e3);
				_logger.error(msg, e3);
			}

			if (statementErrors.length() == 0) {
				statementErrors.append(context.getSASLog());
				if (!status.getEventLog().isEmpty()) {
					MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.noErrorFoundInLog.txt");
					MessageFormatter message = Reason.getMessageFormatter(errorMsg, status.getEventLog(), true);
					statementErrors.append(message.toString());
				}
			}

			// This is kept so the failure below can be chained to it, or rethrown unchanged when
			// it is a time-out.
			caught = e;
		}

		logExecutionCompleteStatus("execute()", status, this);

		if (!status.isSubmitOK()) {
			// throw an exception
			if (status.isSubmitTimedOut() && caught instanceof ExecutionException) {
				throw (ExecutionException) caught;
			}
			MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.submitLanguageInstructions.GenericError.txt");
			ExecutionException e2 = null;
			if (caught == null)
				e2 = new ExecutionException(errorMsg);
			else
				e2 = new ExecutionException(errorMsg, caught);
			// prepException receives the generic message, the context and the gathered error text;
			// the text is empty only when neither the log nor the event log yielded any.
			SASLogReader.prepException(e2, errorMsg, context, statementErrors.toString());
			throw e2;
		}

	}

	// Actual execution: submits statement to SAS
	public void execute(boolean asyncState, ILanguageService languageService, String sasStatementString, Status status) throws GenericError, RuntimeException, ExecutionException, InterruptedException {
		// languageService.Submit is a blocking operation, event handling
		// must be on a separate thread

		// Reset everything, just in case this IWorkspace was used previously
		doReset(languageService, status);

		// After the reset, the submit starts as failed, so any exception from here until the
		// explicit setSubmitOk(true) leaves the Status failed.
		status.setSubmitOk(false);

		// the parameter passed in overrides the language service's ASYNC setting.
		boolean savedAsyncState = languageService.Async();
		// The service's Async flag is changed only when it differs from the requested mode. The
		// finally block at the end restores it under the same condition, so the service keeps its
		// previous setting afterwards.
		if (asyncState != savedAsyncState) {
			logChangingLanguageServiceSyncState("execute()", asyncState, savedAsyncState, status, this);
			languageService.Async(asyncState);
		}

		try {
			// In synchronous mode Submit returns only when done, so it is marked OK right after it
			// returns; errors surface as exceptions or later in the log read by the caller.
			if (!asyncState) {
				// synchronous: allow failure to bubble up as exception(s)
				logUsingSynchronous("execute(sync)", status, this);
				languageService.Submit(sasStatementString);
				status.setSubmitOk(true);
			} else { // TRUE
				// asynchronous: submit, accumulate errors, and report them by
				// adding them to the _submitOk flag and a description in
				// the event log.
				logUsingAsynchronous("execute(async)", status, this);
				// The listener is created through an overridable factory method and shares this
				// handler and this Status for the duration of one submit.
				LanguageEventsListener listener = newLanguageEventsListener(this, status);
				logLockingObject("execute(async)", status, this, listener);
				// suspend on error while the asynchronous submit runs; the
				// previous setting is restored afterwards
				boolean savedSuspendOnErrorState = languageService.SuspendOnError();
				// The nested finally blocks unwind in reverse order: stop listening, then restore
				// SuspendOnError, then restore Async. Each is undone even when an inner step
				// throws.
				try {
					languageService.SuspendOnError(true);
					try {
						// startListening marks the Status active before advising, so events
						// delivered as soon as the sink is registered are processed rather than
						// ignored.
						listener.startListening(languageService);

						// Listener has started, we can submit the
						// statement
						logHandlerRequestingLock("execute(async)", status, this, listener);
						// The submitting thread holds the handler monitor from submit to
						// completion. Listener threads can still queue events, but they block in
						// addEvent's notify and in the synchronized logging methods until
						// handler.wait releases the monitor. processEvents' notifyAll also needs
						// this lock to be held.
						synchronized (this) {
							logHandlerObtainedLock("execute(async)", status, this, listener);
							logSasStatmentToSubmit("execute(async)", sasStatementString, status, this, listener);
							languageService.Submit(sasStatementString);
							// Will be updated as events come in
							status.setSubmitOk(true);
							logStatementSubmitted("execute(async)", status, this, listener);
							// This returns when the submit has finished and the queue is empty, or
							// exits by exception on time-out, connection failure or interruption.
							waitForCompletion(languageService, status, this, listener);
							// basic functions finished - stop listening and
							// process
							// events til event queue empty or
							// listener concurrency control flag is set to
							// "Inactive".
							logHandlerReleasingLock("execute(async)", status, this, listener);
						}
					} finally {
						logFinallyStoppingListener("execute(async)", status, this, listener);
						// Unadvise runs on every path out of the submit, so the server stops
						// calling this listener even after a failure.
						listener.stopListening();
						logFinalValues("execute(async)", status, this, listener);
						logFinallyStoppedListener("execute(async)", status, this, listener);
					}
				} finally {
					// Restoring here keeps the service's previous SuspendOnError value for later
					// users. A failure while restoring is recorded in the event log and may be
					// rethrown by handleLanguageServiceError.
					restoreSuspendOnError(languageService, status, savedSuspendOnErrorState);
				}
			}
		} finally {
			if (savedAsyncState != asyncState) {
				logRestoringLanguageServiceAsync("execute()", asyncState, savedAsyncState, status, this);
				// The same rethrow rules apply as for SuspendOnError: an error is tolerated after
				// a time-out or for a missing bridge object, and rethrown only for other
				// closed-channel errors.
				restoreAsync(languageService, status, savedAsyncState);
			}
		}

	}

	/**
	 * A SystemException raised while setting the flag is always logged to the event log before
	 * handleLanguageServiceError decides whether to rethrow it.
	 */
	private void restoreSuspendOnError(ILanguageService languageService, Status status, boolean savedSuspendOnErrorState) {
		try {
			languageService.SuspendOnError(savedSuspendOnErrorState);
		} catch (SystemException e) {
			status.addToEventLog("set languageService.SuspendOnError(" + savedSuspendOnErrorState + ") failed: " + e.toString());
			handleLanguageServiceError(status, e);
		}
	}

	private void restoreAsync(ILanguageService languageService, Status status, boolean savedAsyncState) {
		try {
			languageService.Async(savedAsyncState);
		} catch (SystemException e) {
			status.addToEventLog("set languageService.Async(" + savedAsyncState + ") failed: " + e.toString());
			handleLanguageServiceError(status, e);
		}
	}

	/**
	 * Must be called while holding the handler's monitor, since it calls handler.wait and
	 * processEvents calls handler.notifyAll. Each pass drains the queue, checks the timeout, polls
	 * the connection and then waits one interval; the first pass skips the wait so events already
	 * queued during Submit are handled at once.
	 */
	private void waitForCompletion(ILanguageService languageService, Status status, SASSubmitHandler handler, LanguageEventsListener listener) throws InterruptedException, ExecutionException, GenericError {
		long maxSubmitMilliSeconds = getMaxSubmitMillisecs();
		long waitIntervalMilliSeconds = getIntervalMillisecs();
		long pollMilliSeconds = getPollMillisecs();
		// A zero limit still allows a short run: the check uses a strict greater-than, so a pass
		// at 0 ms elapsed does not time out.
		boolean useTimeout = (maxSubmitMilliSeconds >= 0L);
		long startMillis = System.currentTimeMillis();
		long lastPollMillis = startMillis;
		logStartOfProcessing("waitForCompletion()", maxSubmitMilliSeconds, waitIntervalMilliSeconds, startMillis, status, handler, listener);

		int i = 0;
		// This ensures the service is cancelled and reset at most once per submit, on the first
		// pass that sees the submit failed.
		boolean hasBeenReset = false;
		boolean finished = false;
		try {
			while (!finished) {
				i++;
				// Go thru all events waiting in the queue, while holding a lock
				// on the handler
				processEvents(status, handler, listener);
				// This writes only when debug logging and verbose logging are both on, so per-pass
				// output stays out of normal debug logs.
				logIterationOfProcessing("waitForCompletion()", i, status, handler, listener);
				try {
					// check if we've been trying ... too long.
					checkForExecutionTimeExceeded(useTimeout, startMillis, maxSubmitMilliSeconds, status, handler, listener);

					// Both times are read at nearly the same moment, so the poll decision below
					// matches the one pollConnection just made. With a 1000 ms poll and the last
					// poll at 0, a pass at 400 leaves lastPollMillis at 0, while a pass at 1050
					// polls and sets it to 1050.
					long passMillis = System.currentTimeMillis();
					pollConnection(startMillis, lastPollMillis, pollMilliSeconds, status, handler, listener);
					// lastPollMillis is updated only on a pass where a poll ran.
					if (passMillis - lastPollMillis > pollMilliSeconds) {
						lastPollMillis = passMillis;
					}

					// Skipping the wait on the first pass means a submit whose events were all
					// queued before this method started finishes without any sleep.
					if (i > 1) {
						logWaitingForEvent("waitForCompletion()", status, handler, listener);
						long startWait = System.currentTimeMillis();
						// This releases the monitor so listener threads can enter addEvent and
						// notify. It returns on a notify, on the interval timeout, or spuriously;
						// each case simply leads to another pass.
						handler.wait(waitIntervalMilliSeconds);
						logMessageAboutWaiting("waitForCompletion()", startWait, waitIntervalMilliSeconds, status, handler, listener);
					}
				} finally {
					// This runs even when the time-out or poll check throws. Finishing needs both
					// the completion event and an empty queue, so events queued after
					// SubmitComplete are still processed before the loop ends.
					finished = status.isSubmitFinished() && _events.isEmpty();
					if (!status.isSubmitOK()) {
						// On the first failed pass the service is cancelled and reset, and the
						// loop is forced to run again to pick up the events that follow. On a
						// time-out this reset still happens before the exception leaves the loop,
						// since the check sets the submit to failed before throwing.
						if (!hasBeenReset) {
							hasBeenReset = true;
							finished = false;
							doReset(languageService, status);
						}
					}
				}
			}
		} catch (java.lang.InterruptedException e) {
			// we were interrupted, something else to be handled.
			status.setActive(false);
			// The interrupt marks the Status inactive and failed and wakes any other waiters
			// before the exception is rethrown to execute, where it becomes a failed submit.
			status.setSubmitOk(false);
			logHandlerInterruptedNotifyingLock("waitForCompletion()", status, handler, listener);
			handler.notifyAll();
			throw e;
		} finally {
			// Once inactive, any event still processed for this Status is only logged as ignored.
			status.setActive(false);
		}
		logProcessingFinishedStatus("waitForCompletion()", status, handler, listener);
	}

	/**
	 * Elapsed time is measured from the start of waitForCompletion, not from the submit call. On a
	 * time-out the message is added to the event log and the Status is marked timed out and
	 * failed, so execute rethrows this exception unchanged.
	 */
	private void checkForExecutionTimeExceeded(boolean useTimeout, long startMillis, long maxSubmitMilliSeconds, Status status, SASSubmitHandler handler, LanguageEventsListener listener) throws ExecutionException {
		long tickMillis = System.currentTimeMillis();
		long elaspedMillis = tickMillis - startMillis;
		if (useTimeout && elaspedMillis > maxSubmitMilliSeconds) {
			MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitHandler.ExecutionTimeExceeded.fmt.txt", new Object[] { maxSubmitMilliSeconds, status.isSubmitOK(), status.isSubmitFinished() });
			status.addToEventLog(msg);
			MessageFormatter message = Reason.getMessageFormatter(msg, status.getEventLog(), true);
			status.setSubmitTimedOut(true);
			status.setSubmitOk(false);
			ExecutionException e = new ExecutionException(message);
			throw e;
		}
	}

	// queue of events
	private ConcurrentLinkedQueue _events = new ConcurrentLinkedQueue();
	/**
	 * The constants below are resource keys for the event-log messages. Each format receives the
	 * listener handle (or "-") and the active flag as its first two arguments.
	 */
	private static final String HANDLER_CONNECTIONPOINT = "SASSubmitInstruction.HANDLER_CONNECTIONPOINT.fmt.txt";
	private static final String HANDLER_STARTINGLISTENER = "SASSubmitInstruction.HANDLER_STARTINGLISTENER.fmt.txt";
	private static final String HANDLER_LISTENERSTARTED = "SASSubmitInstruction.HANDLER_LISTENERSTARTED.fmt.txt";
	private static final String HANDLER_SUBMITTEDSTATEMENT = "SASSubmitInstruction.HANDLER_SUBMITTEDSTATEMENT.fmt.txt";
	private static final String STATUS_CHANGED = "SASSubmitInstruction.STATUS_CHANGED.fmt.txt";
	private static final String SASRC_CHANGED = "SASSubmitInstruction.SASRC_CHANGED.fmt.txt";
	private static final String HANDLER_FINISHED_EVENT = "SASSubmitInstruction.HANDLER_FINISHED_EVENT.fmt.txt";
	private static final String HANDLER_PROCESSING_EVENT = "SASSubmitInstruction.HANDLER_PROCESSING_EVENT.fmt.txt";
	private static final String HANDLER_UNKNOWN_EVENT = "SASSubmitInstruction.HANDLER_UNKNOWN_EVENT.fmt.txt";
	private static final String HANDLER_ENCOUNTERED_EXCEPTION = "SASSubmitInstruction.HANDLER_ENCOUNTERED_EXCEPTION.fmt.txt";
	private static final String HANDLER_EXCEPTION_TEXT = "SASSubmitInstruction.HANDLER_EXCEPTION_TEXT.fmt.txt";
	private static final String HANDLER_CAUSED_BY_TEXT = "SASSubmitInstruction.HANDLER_CAUSED_BY_TEXT.fmt.txt";
	private static final String HANDLER_STOPPINGLISTENER = "SASSubmitInstruction.HANDLER_STOPPINGLISTENER.fmt.txt";
	private static final String HANDLER_LISTENERSTOPPED = "SASSubmitInstruction.HANDLER_LISTENERSTOPPED.fmt.txt";
	private static final String HANDLER_FINALVALUE = "SASSubmitInstruction.HANDLER_FINALVALUE.fmt.txt";
	private static final String HANDLER_IGNORED_EVENT_AND_AFTER_OK = "SASSubmitInstruction.HANDLER_IGNORED_EVENT_AND_AFTER_OK.fmt.txt";
	private static final String HANDLER_IGNORED_EVENT_AND_AFTER_ERROR = "SASSubmitInstruction.HANDLER_IGNORED_EVENT_AND_AFTER_ERROR.fmt.txt";
	private static final String LISTENER_RECV_EVENT = "SASSubmitInstruction.LISTENER_RECV_EVENT.fmt.txt";
	private static final String LISTENER_QUEUED_EVENT = "SASSubmitInstruction.LISTENER_QUEUED_EVENT.fmt.txt";

	/**
	 * Called from the listener's callback thread. The event is queued before any lock is taken, so
	 * it is never lost while the submitting thread holds the monitor; only the notify step waits
	 * for the monitor. The result is always true, because ConcurrentLinkedQueue is unbounded.
	 */
	public boolean addEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		boolean added = _events.add(event);
		logQueuedEvent(event, status, handler, listener);
		logListenerRequestingLock("addEvent()", status, handler, listener);
		synchronized (this) {
			logListenerObtainedLock("addEvent()", status, handler, listener);
			logListenerNotifyingLock("addEvent()", status, handler, listener);
			this.notifyAll();
			logListenerReleasingLock("addEvent()", status, handler, listener);
		}
		return added;
	}

	/**
	 * The caller must hold the handler's monitor because of the notifyAll in the finally block.
	 * The queue is drained until poll returns null, which also takes in events added while the
	 * loop runs.
	 */
	void processEvents(Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Event event = (Event) _events.poll();
		while (null != event) {

			// if inactive ... ignore.
			if (!status.isActive()) {
				// An inactive Status means the submit is no longer being tracked (before
				// startListening or after the loop ended), so the event only reaches the log.
				logIgnoringEvent("processEvents()", event, status, handler, listener);
			} else {
				try {
					if (event instanceof EventSubmitComplete) {
						logProcessingEvent(event, status, handler, listener);
						// capture return code.
						int sasrc = ((EventSubmitComplete) event).getSasrc();
						// Starting from the current value means a success code never clears an
						// earlier failure. A StepError followed by SubmitComplete(4) stays failed;
						// SubmitComplete(8) fails a submit that was OK.
						boolean newSubmitOk = status.isSubmitOK();
						switch (sasrc) {
						case SUBMIT_COMPLETE_SASRC_OK:
						case SUBMIT_COMPLETE_SASRC_WARNING:
							// OK
							break;
						default:
							newSubmitOk = false;
							break;
						}
						// The finished flag is set before the outcome and return code, so
						// waitForCompletion's next finished check sees a complete record once this
						// event has been handled.
						status.setAsyncFinished(handler, listener);
						status.setSubmitOk(newSubmitOk, handler, listener);
						status.setSasrc(sasrc, handler, listener);
					} else if (event instanceof EventGlobalstmtError) {
						// there is a global statement error, so submit FAILED
						// - need to stop everything
						logProcessingEvent(event, status, handler, listener);
						// A global statement error fails the submit and also sets the separate
						// flag that logFinalValues reports.
						status.setSubmitOk(false, handler, listener);
						status.setGlobalstmtErrored(handler, listener);
					} else if (event instanceof EventStepError) {
						logProcessingEvent(event, status, handler, listener);
						// one step has failed, so submit FAILED
						status.setSubmitOk(false, handler, listener);
					} else if (event instanceof EventProcStart) {
						// Start and complete events for procs, data steps and global statements
						// change no state; they appear only in the logs and the event log.
						logProcessingEvent(event, status, handler, listener);
					} else if (event instanceof EventProcComplete) {
						logProcessingEvent(event, status, handler, listener);
					} else if (event instanceof EventDatastepStart) {

						logProcessingEvent(event, status, handler, listener);
					} else if (event instanceof EventDatastepComplete) {
						logProcessingEvent(event, status, handler, listener);
					} else if (event instanceof EventGlobalstmtComplete) {
						logProcessingEvent(event, status, handler, listener);
					} else {
						logUnknownEventType(event, status, handler, listener);
					}
				} catch (RuntimeException e) {
					// The exception is logged with the listener details and rethrown, so it ends
					// waitForCompletion and then execute treats the submit as failed.
					logExceptionDuringEvent(event, e, status, handler, listener);
					throw e;
				} finally {
					logFinishedEvent(event, status, handler, listener);
					logHandlerNotifyingLock("processEvents()", status, handler, listener);
					// Waiters are notified after each handled event, whether or not handling
					// threw.
					handler.notifyAll();
				}
			}
			event = (Event) _events.poll();

		}
	}

	/**
	 * Cancel, then Reset, then Continue; the order returns the service to a state that accepts a
	 * new submit. Failures of the first two are only recorded, while Continue's GenericError is
	 * rethrown and its SystemException passes through handleLanguageServiceError.
	 */
	void doReset(ILanguageService languageService, Status status) throws GenericError {
		try {
			logLanguageServiceCancel("doReset()", this);
			languageService.Cancel();
		} catch (GenericError e) {
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(e.getLocalizedMessage(), e);
		} catch (SystemException e) {
			// A SystemException from Cancel or Reset never stops the reset; it is only added to
			// the event log.
			status.addToEventLog("languageService.Cancel() failed: " + e.toString());
		}

		try {
			logLanguageServiceReset("doReset()", this);
			languageService.Reset();
		} catch (GenericError e) {
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(e.getLocalizedMessage(), e);
		} catch (SystemException e) {
			status.addToEventLog("languageService.Reset() failed: " + e.toString());
		}

		try {
			logLanguageServiceContinue("doReset()", this);
			languageService.Continue();
		} catch (GenericError e) {
			if (_logger.isEnabledFor(Level.ERROR))
				_logger.error(e.getLocalizedMessage(), e);
			// A GenericError from Continue leaves the service unusable for the next submit, so it
			// is the only GenericError here that reaches the caller.
			throw e;
		} catch (SystemException e) {
			status.addToEventLog("languageService.Continue() failed: " + e.toString());
			handleLanguageServiceError(status, e);
		}
	}

	/**
	 * The cause, the timed-out flag and the closed-channel check are always written to the event
	 * log. The exception is rethrown only when the submit has not timed out, its cause is a
	 * ClosedChannelException and it is not OBJECT_NOT_EXIST; every other case returns normally.
	 */
	private void handleLanguageServiceError(Status status, SystemException e) {
		boolean isTimedOut = status.isSubmitTimedOut();
		status.addToEventLog("  submit timed out = " + isTimedOut);
		if (!isTimedOut) {
			// if it timed out, errors from language service are expected
			Throwable cause = e.getCause();
			boolean isClosed = (cause instanceof ClosedChannelException);
			status.addToEventLog("  channel closed = " + isClosed + (cause != null ? (" (" + e.getClass().getSimpleName() + ")") : ""));
			if (isClosed) {
				boolean isMissing = (e instanceof OBJECT_NOT_EXIST);
				status.addToEventLog("  bridge object missing = " + isMissing + " (" + e.getClass().getSimpleName() + ")");
				if (!isMissing)
					throw e;
			}
		}
	}

	// State of a submit, updated as language events are processed.
	public class Status {
		/**
		 * Active is false until startListening and is cleared again when waitForCompletion ends;
		 * processEvents acts on events only while it is true.
		 */
		private boolean _active = false;
		/**
		 * This starts true, but both execute methods set it to false before submitting, so only an
		 * explicit success or an unchanged success code makes it true.
		 */
		private boolean _submitOk = true;
		private boolean _submitFinished = false;
		private boolean _globalstmtError = false;
		/**
		 * The list is synchronized because listener threads and the submitting thread append to it
		 * at the same time.
		 */
		private List _eventLog = Collections.synchronizedList(new ArrayList());
		// Return code reported when the submit completes
		private int _sasrc = SUBMIT_COMPLETE_SASRC_OK;
		/**
		 * Once set by checkForExecutionTimeExceeded, this makes Unadvise and language-service
		 * errors tolerated and lets execute rethrow the time-out exception unchanged.
		 */
		private boolean _submitTimedOut = false;
		private ConnectionInterface _connection = null;

		/**
		 * The constructors are private, so only this class creates Status objects; execute makes a
		 * new one for each submit.
		 */
		private Status() {
		}

		private Status(boolean submitOk, boolean submitFinished) {
			_submitOk = submitOk;
			_submitFinished = submitFinished;
		}

		/**
		 * This is a read-only view, not a copy, so entries added later through addToEventLog still
		 * show up in it.
		 */
		public synchronized List getEventLog() {
			return Collections.unmodifiableList(_eventLog);
		}

		/**
		 * Entries are MessageFormatter objects or plain strings; they are rendered only when the
		 * list is turned into a reason message.
		 */
		private synchronized void addToEventLog(Object obj) {
			_eventLog.add(obj);
		}

		public boolean isActive() {
			return _active;
		}

		/**
		 * Set through this synchronized setter, but read by isActive without synchronization.
		 */
		private synchronized void setActive(boolean active) {
			_active = active;
		}

		public void setConnection(ConnectionInterface connection) {
			_connection = connection;
		}

		/**
		 * This returns the IllegalStateException raised by getObject, or null when the connection
		 * is usable or none was set; other exceptions propagate to pollConnection.
		 */
		public Exception isConnectionOK() {
			Exception exception = null;
			if (_connection != null) {
				try {
					_connection.getObject();
				} catch (IllegalStateException e) {
					exception = e;
				}
			}
			return exception;
		}

		public boolean isSubmitOK() {
			return _submitOk;
		}

		public boolean isSubmitFinished() {
			return _submitFinished;
		}

		public boolean isGlobalStmtError() {
			return _globalstmtError;
		}

		public boolean isSubmitTimedOut() {
			return _submitTimedOut;
		}

		public int getSasrc() {
			return _sasrc;
		}

		/**
		 * Like the other event-driven setters, this logs only on an actual change, so a repeated
		 * GlobalstmtError adds no second status-change entry.
		 */
		private synchronized void setGlobalstmtErrored(SASSubmitHandler handler, LanguageEventsListener listener) {
			if (!_globalstmtError) {
				logStatusChanged(labelSubmitGlobalStmtError, _globalstmtError, true, this, handler, listener);
				_globalstmtError = true;
			}
		}

		/**
		 * Finishing is one-way; no code here clears the flag, so a finished Status stays finished.
		 */
		private synchronized void setAsyncFinished(SASSubmitHandler handler, LanguageEventsListener listener) {
			if (!_submitFinished) {
				logStatusChanged(labelSubmitFinished, _submitFinished, true, this, handler, listener);
				_submitFinished = true;
			}
		}

		/**
		 * Only a real change is logged before delegating to the plain setter; setting the same
		 * value twice leaves no entry.
		 */
		private synchronized void setSubmitOk(boolean newSubmitOk, SASSubmitHandler handler, LanguageEventsListener listener) {
			if (_submitOk != newSubmitOk) {
				logStatusChanged(labelSubmitOk, _submitOk, newSubmitOk, this, handler, listener);
				setSubmitOk(newSubmitOk);
			}
		}

		/**
		 * This plain setter is used by the execute methods, the time-out and poll checks and
		 * interruption, where no listener is at hand to label a log entry.
		 */
		private synchronized void setSubmitOk(boolean newSubmitOk) {
			_submitOk = newSubmitOk;
		}

		private synchronized void setSubmitTimedOut(boolean newSubmitTimedOut) {
			_submitTimedOut = newSubmitTimedOut;
		}

		/**
		 * The return code is logged and stored only when it differs from the current one, which
		 * starts at 0, so SubmitComplete(0) leaves no return-code entry.
		 */
		private synchronized void setSasrc(int newSasrc, SASSubmitHandler handler, LanguageEventsListener listener) {
			if (_sasrc != newSasrc) {
				logSasrcChanged(labelSubmitOk, _sasrc, newSasrc, this, handler, listener);
				setSasrc(newSasrc);
			}
		}

		/**
		 * This public setter bypasses logging and synchronization.
		 */
		public void setSasrc(int sasrc) {
			_sasrc = sasrc;
		}
	}

	/**
	 * Overriding this factory lets a subclass supply its own listener; execute uses the returned
	 * object to start and stop listening.
	 */
	public LanguageEventsListener newLanguageEventsListener(SASSubmitHandler submitHandler, Status status) {
		return new LanguageEventsListener(submitHandler, status);
	}
	
	// local class to receive IOM events and store them in the _events queue.
	public class LanguageEventsListener extends _ILanguageEvents_1_1ImplBase {

		// status of the submit being listened to
		private Status _status = null;

		// information on the sinkCP
		private ConnectionPoint _cp;
		/**
		 * Advise fills this holder with the sink's handle, which stopListening passes to Unadvise;
		 * before startListening it is null and messages show "-".
		 */
		private IntHolder _handleHolder;

		/**
		 * The listener keeps its handler and Status so each callback can queue its event and
		 * update the right submit.
		 */
		private SASSubmitHandler _handler = null;

		public LanguageEventsListener(SASSubmitHandler handler, Status status) {
			_handler = handler;
			_status = status;
		}

		public IntHolder getHandleHolder() {
			return _handleHolder;
		}

		public ConnectionPoint getConnectionPoint() {
			return _cp;
		}

		
		/**
		 * Every incoming event request is logged before the base class dispatches it to the
		 * matching callback below. The logging method synchronizes on the handler, so a delivery
		 * waits while the submitting thread holds that monitor outside its wait.
		 */
		@Override
		public void invoke(ServerRequest _request) {
			// provides the hook for logging all events.			
			logReceivedEvent(_request, _status, _handler, this);
			super.invoke(_request);
		}

		/**
		 * Each callback only wraps its arguments in the matching Event and queues it; all
		 * interpretation happens later on the submitting thread in processEvents.
		 */
		public void ProcStart(String procname) {
			addEvent(new EventProcStart(procname));
		}

		public void SubmitComplete(int sasrc) {
			addEvent(new EventSubmitComplete(sasrc));
		}

		public void ProcComplete(String procname) {
			addEvent(new EventProcComplete(procname));
		}

		public void DatastepStart() {
			addEvent(new EventDatastepStart());
		}

		public void DatastepComplete() {
			addEvent(new EventDatastepComplete());
		}

		public void StepError() {
			addEvent(new EventStepError());
		}

		public void GlobalstmtComplete(String stmt) {
			addEvent(new EventGlobalstmtComplete(stmt));
		}

		public void GlobalstmtError(String stmt) {
			addEvent(new EventGlobalstmtError(stmt));
		}

		/**
		 * Synchronizing on the listener makes callbacks from several server threads queue their
		 * events one at a time.
		 */
		public synchronized void addEvent(Event event) {
			_handler.addEvent(event, _status, _handler, this);
		}

		/**
		 * Must run before Submit, and stopListening must follow it, since it reads the holder
		 * filled here. The Status is made active just before Advise, so an event that arrives
		 * during Advise is acted upon.
		 */
		void startListening(ILanguageService languageService) {

			// Get a reference to the event connection point
			_cp = getConnectionPoint(languageService);
			logConnectionPoint("startListening()", _status, _handler, this);


			// Allocate a holder to receive a handle to the connection point.
			_handleHolder = new IntHolder();
			logStartingListener("startListening()", _status, _handler, this);
			_status.setActive(true);
			// Advise the connection point to make the callbacks.
			_cp.Advise(this, _handleHolder);
			logListenerStarted("startListening()", _status, _handler, this);
		}

		/**
		 * The event interface's repository id is converted to a CP_ID and looked up on the
		 * language service, narrowed to a connection point container.
		 */
		private ConnectionPoint getConnectionPoint(ILanguageService languageService) {
			// Convert the event ID to a CP_ID.
			CP_ID cpid = CP_IDConverter.stringToCP_ID(ILanguageEvents_1_1Helper.id());
			// Cast the language service to a ConnectionPointContainer.
			ConnectionPointContainer cpContainer = ConnectionPointContainerHelper.narrow(languageService);
			// Locate the connection point that contains methods for handling
			// events.
			ConnectionPointHolder cpHolder = new ConnectionPointHolder();
			// FindConnectionPoint returns its result through the holder rather than as a return
			// value; its value field is the connection point used for Advise and Unadvise.
			cpContainer.FindConnectionPoint(cpid, cpHolder);
			ConnectionPoint cp = cpHolder.value;
			return cp;
		}

		// Identify that it is no longer listening
		void stopListening() {
			// Get the unique handle.
			int handle = _handleHolder.value;
			// The listener is taken down with the handle from Advise; a failure to unadvise is
			// always logged to the event log first.
			logStoppingListener("stopListening()", _status, _handler, this);
			
			try {
				_cp.Unadvise(handle);
			} catch (SystemException e) {
				_status.addToEventLog("Unadvise failed: " + e.toString());
				Throwable cause = e.getCause();
				boolean isClosed = (cause instanceof ClosedChannelException);
				boolean isMissing = (e instanceof org.omg.CORBA.OBJECT_NOT_EXIST);
				boolean isTimedOut = _status.isSubmitTimedOut();
				// Unadvise errors are tolerated after a time-out, when the channel is closed or
				// when the bridge object no longer exists; any other SystemException is rethrown
				// from the finally block in execute.
				if (!isTimedOut && !isClosed && !isMissing) {
					throw e;
				}
			}
			logListenerStopped("stopListening()", _status, _handler, this);
		}
	}

	public long getPollMillisecs() {
		return _pollMillisecs;
	}

	public void setPollMillisecs(long pollMillisecs) {
		_pollMillisecs = pollMillisecs;
	}

	/**
	 * The same property rules apply as for the other defaults: a missing or unparsable value keeps
	 * 1000 ms, and negatives become -1, which makes every pass poll.
	 */
	private long defaultPollMilliseconds() {
		// interval milliseconds default of 1000 milliseconds
		// once per second
		long pollMilliseconds = 1000L;
		Long interval = Long.getLong("SASQueryServices.sasSubmitPolls");
		if (interval != null) {
			pollMilliseconds = interval.longValue();
			if (pollMilliseconds < 0L) {
				pollMilliseconds = -1L;
			}
		}
		return pollMilliseconds;
	}

	/**
	 * This checks the connection only if more than pollMillis have passed since lastPollMillis;
	 * the caller keeps that time. On failure the error and a message with the elapsed time since
	 * start are added to the event log, the submit is marked failed, and an ExecutionException
	 * chained to the connection error ends the wait.
	 */
	private void pollConnection(long startMillis, long lastPollMillis, long pollMillis, Status status, SASSubmitHandler handler, LanguageEventsListener listener) throws ExecutionException {
		long tickMillis = System.currentTimeMillis();
		long elaspedMillis = tickMillis - lastPollMillis;
		if (elaspedMillis > pollMillis) {
			Exception connectionFailure = status.isConnectionOK();
			if (connectionFailure != null) {
				status.addToEventLog("Error polling connection: " + connectionFailure.toString());
				_logger.error("Connection is invalid", connectionFailure);
				// The elapsed time reported is measured from the start of waiting, not from the
				// last poll, and is shown together with the current OK and finished flags.
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitHandler.ConnectionPollFailed.fmt.txt", new Object[] { tickMillis - startMillis, status.isSubmitOK(), status.isSubmitFinished() });
				status.addToEventLog(msg);
				MessageFormatter message = Reason.getMessageFormatter(msg, status.getEventLog(), true);
				status.setSubmitOk(false);
				throw new ExecutionException(message, connectionFailure);
			}
		}
	}

	/**
	 * Events are inner classes of the handler, built by the listener callbacks; each supplies a
	 * formatter for its own resource message, and getText renders it.
	 */
	private abstract class Event {
		public abstract MessageFormatter getMessageFormatter();

		public String getText() {
			return getMessageFormatter().toString();
		}
	}

	/**
	 * This carries the return code that decides, in processEvents, whether completion keeps the
	 * submit OK.
	 */
	private final class EventSubmitComplete extends Event {
		int _sasrc;

		EventSubmitComplete(int sasrc) {
			_sasrc = sasrc;
		}

		int getSasrc() {
			return _sasrc;
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_SUBMITCOMPLETE.fmt.txt", new Object[] { _sasrc });
		}
	}

	private final class EventGlobalstmtComplete extends Event {
		String _stmt;

		EventGlobalstmtComplete(String stmt) {
			_stmt = stmt;
		}

		String getStmt() {
			return _stmt;
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_GLOBALSTMTCOMPLETE.fmt.txt", new Object[] { _stmt });
		}
	}

	/**
	 * This carries the statement text of a global statement error; processing it fails the submit
	 * and sets the global error flag.
	 */
	private final class EventGlobalstmtError extends Event {
		String _stmt;

		EventGlobalstmtError(String stmt) {
			_stmt = stmt;
		}

		String getStmt() {
			return _stmt;
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_GLOBALSTMTERROR.fmt.txt", new Object[] { _stmt });
		}
	}

	private final class EventProcStart extends Event {
		String _procname;

		EventProcStart(String procname) {
			_procname = procname;
		}

		String getProcname() {
			return _procname;
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_PROCSTART.fmt.txt", new Object[] { _procname });
		}
	}

	private final class EventProcComplete extends Event {
		String _procname;

		EventProcComplete(String procname) {
			_procname = procname;
		}

		String getProcname() {
			return _procname;
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_PROCCOMPLETE.fmt.txt", new Object[] { _procname });
		}

	}

	/**
	 * The data step and step-error events carry no data, so their messages use an empty argument
	 * array.
	 */
	private final class EventDatastepStart extends Event {
		private EventDatastepStart() {
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_DATASTEPSTART.fmt.txt", new Object[] {});
		}

	}

	private final class EventDatastepComplete extends Event {
		private EventDatastepComplete() {
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_DATASTEPCOMPLETE.fmt.txt", new Object[] {});
		}
	}

	private final class EventStepError extends Event {
		private EventStepError() {
		}

		public MessageFormatter getMessageFormatter() {
			return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.EVENT_STEPERROR.fmt.txt", new Object[] {});
		}
	}

	/**
	 * Booleans are passed as 1 or 0 so the resource formats can use choice patterns. The listener
	 * handle shows as "-" until startListening allocates the holder, and as 0 until Advise fills
	 * it.
	 */
	private MessageFormatter getStatusChangeMessage(String format, Object whatChanged, boolean oldValue, boolean newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		Integer oldAsNumber = oldValue ? 1 : 0;
		Integer newAsNumber = newValue ? 1 : 0;
		return IQDataServicesResourceBundle.getMessageFormatter(format, new Object[] { listenerValue, isActive, whatChanged, oldAsNumber, newAsNumber });
	}

	/**
	 * Same layout as the status message, but the old and new return codes are passed as their
	 * numbers.
	 */
	private MessageFormatter getSasrcChangeMessage(String format, Object whatChanged, int oldValue, int newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		Integer oldAsNumber = oldValue;
		Integer newAsNumber = newValue;
		return IQDataServicesResourceBundle.getMessageFormatter(format, new Object[] { listenerValue, isActive, whatChanged, oldAsNumber, newAsNumber });
	}

	private MessageFormatter getFinalValueMessage(String format, Object what, boolean value, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		Integer valueAsNumber = value ? 1 : 0;
		return IQDataServicesResourceBundle.getMessageFormatter(format, new Object[] { listenerValue, isActive, what, valueAsNumber });
	}

	/**
	 * Only the operation name of the request is included, so each event-log entry shows which
	 * callback the server invoked.
	 */
	private MessageFormatter getRequestMessage(String format, ServerRequest request, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		return IQDataServicesResourceBundle.getMessageFormatter(format, new Object[] { listenerValue, isActive, request == null ? null : request.operation() });
	}

	private MessageFormatter getEventMessage(String format, Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		return IQDataServicesResourceBundle.getMessageFormatter(format, new Object[] { listenerValue, isActive, event == null ? null : event.getMessageFormatter() });
	}

	//// Start logging methods

	private synchronized void logReceivedEvent(ServerRequest request, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		// Each received request is always added to the event log; the fuller debug line with
		// request, handle and connection point is written only when the listener logger is at
		// debug level.
		MessageFormatter message = getRequestMessage(LISTENER_RECV_EVENT, request, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, request, handler, listener));		
		}
		status.addToEventLog(message);
	}

	private synchronized void logQueuedEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getEventMessage(LISTENER_QUEUED_EVENT, event, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, event, handler, listener));
		}
		status.addToEventLog(message);
	}

	/**
	 * The message goes to the first debug-enabled logger among status, listener and main, so it is
	 * written once at most. It is always added to the event log.
	 */
	private synchronized void logStatusChanged(MessageFormatter whatChanged, boolean oldValue, boolean newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getStatusChangeMessage(STATUS_CHANGED, whatChanged, oldValue, newValue, status, handler, listener);
		if (_statusLogger.isDebugEnabled()) {
			_statusLogger.debug(addDebugInfo(message, handler, listener));
		} else if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, handler, listener));
		} else if (_logger.isDebugEnabled()) {
			_logger.debug(addDebugInfo(message, handler, listener));
		}
		status.addToEventLog(message);
	}

	/**
	 * Same logger choice as for status changes; this is called only when the return code actually
	 * changes.
	 */
	private synchronized void logSasrcChanged(MessageFormatter whatChanged, int oldValue, int newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getSasrcChangeMessage(SASRC_CHANGED, whatChanged, oldValue, newValue, status, handler, listener);
		if (_statusLogger.isDebugEnabled()) {
			_statusLogger.debug(addDebugInfo(message, handler, listener));
		} else if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, handler, listener));
		} else if (_logger.isDebugEnabled()) {
			_logger.debug(addDebugInfo(message, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logConnectionPoint(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getWhereMessage(HANDLER_CONNECTIONPOINT, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, where, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logStartingListener(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getWhereMessage(HANDLER_STARTINGLISTENER, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, where, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logListenerStarted(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getWhereMessage(HANDLER_LISTENERSTARTED, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, where, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logStatementSubmitted(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		// Submission is reported on the main logger rather than the listener logger, unlike the
		// other listener-lifecycle messages.
		MessageFormatter message = getWhereMessage(HANDLER_SUBMITTEDSTATEMENT, status, handler, listener);
		if (_logger.isDebugEnabled()) {
			_logger.debug(addDebugInfo(message, where, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logProcessingEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getEventMessage(HANDLER_PROCESSING_EVENT, event, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logUnknownEventType(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getEventMessage(HANDLER_UNKNOWN_EVENT, event, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, handler, listener));
		}
		status.addToEventLog(message);
	}

	private synchronized void logFinishedEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getEventMessage(HANDLER_FINISHED_EVENT, event, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, handler, listener));
		}
		status.addToEventLog(message);
	}

	/**
	 * An ignored event that could change the outcome (completion, step error or global statement
	 * error) is logged at WARN while the submit still looks OK, since dropping it may hide a
	 * failure. All other ignored events, and every event ignored after a failure, are logged at
	 * debug level.
	 */
	private synchronized void logIgnoringEvent(String where, Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = null;
		boolean afterOk = status.isSubmitOK();
		if (afterOk) {
			message = getEventMessage(HANDLER_IGNORED_EVENT_AND_AFTER_OK, event, status, handler, listener);
			boolean isImportantOperation = (event instanceof EventSubmitComplete) || (event instanceof EventStepError) || (event instanceof EventGlobalstmtError);
			if (isImportantOperation) {
				if (_listenerLogger.isEnabledFor(Level.WARN)) {
					_listenerLogger.warn(addDebugInfo(message, event, handler, listener));
				}
			} else {
				if (_listenerLogger.isDebugEnabled()) {
					_listenerLogger.debug(addDebugInfo(message, event, handler, listener));
				}
			}
		} else {
			message = getEventMessage(HANDLER_IGNORED_EVENT_AND_AFTER_ERROR, event, status, handler, listener);
			if (_listenerLogger.isDebugEnabled()) {
				_listenerLogger.debug(addDebugInfo(message, event, handler, listener));
			}
		}
		status.addToEventLog(message);
	}

	/**
	 * The error is logged with its stack, and the event-log entries include the exception text
	 * plus its root cause when that differs from the exception itself.
	 */
	private synchronized void logExceptionDuringEvent(Event event, RuntimeException e, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue =(handleHolder == null) ? "-" : new Integer(handleHolder.value);
		ConnectionPoint connectionPoint = listener.getConnectionPoint();
		MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(HANDLER_ENCOUNTERED_EXCEPTION, new Object[] { listenerValue, isActive, event.getText(), event, handleHolder, connectionPoint, handler });
		if (_listenerLogger.isEnabledFor(Level.ERROR)) {
			_listenerLogger.error(message.toString(), e);
		}
		status.addToEventLog(message);
		status.addToEventLog(IQDataServicesResourceBundle.getMessageFormatter(HANDLER_EXCEPTION_TEXT, new Object[] { listenerValue, isActive, e }));
		Throwable rootCause = ChainedException.getRootException(e);
		if (rootCause != null && rootCause != e) {
			status.addToEventLog(IQDataServicesResourceBundle.getMessageFormatter(HANDLER_CAUSED_BY_TEXT, new Object[] { listenerValue, isActive, rootCause }));
		}
	}

	private synchronized void logStoppingListener(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getWhereMessage(HANDLER_STOPPINGLISTENER, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, where, handler, listener));
		}
		status.addToEventLog(message);
	}

	/**
	 * The handle and connection point are still shown in the debug line, read from the listener
	 * after Unadvise.
	 */
	private synchronized void logListenerStopped(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		MessageFormatter message = getWhereMessage(HANDLER_LISTENERSTOPPED, status, handler, listener);
		if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message, where, handler, listener));
		}
		// not added to the event log, as no listener exists any more
	}

	/**
	 * The OK, finished and global-error flags are always recorded; the timed-out flag is added
	 * only when set. Logger preference here is main, then listener, then status, the reverse of
	 * the status-change messages.
	 */
	private synchronized void logFinalValues(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		boolean isSubmitOK = status.isSubmitOK();
		boolean isFinished = status.isSubmitFinished();
		boolean isGlobalError = status.isGlobalStmtError();
		MessageFormatter message2 = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitOk, isSubmitOK, status, handler, listener);
		MessageFormatter message3 = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitFinished, isFinished, status, handler, listener);
		MessageFormatter message4 = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitGlobalStmtError, isGlobalError, status, handler, listener);
		boolean isSubmitTimedOut = status.isSubmitTimedOut();
		if (isSubmitTimedOut) {
			MessageFormatter message5 = getFinalValueMessage(HANDLER_FINALVALUE, "\"isSubmitTimedOut\"", isSubmitTimedOut, status, handler, listener);
			if (_logger.isDebugEnabled()) {
				_logger.debug(addDebugInfo(message5, where, handler, listener));
			} else if (_listenerLogger.isDebugEnabled()) {
				_listenerLogger.debug(addDebugInfo(message5, where, handler, listener));
			} else if (_statusLogger.isDebugEnabled()) {
				_statusLogger.debug(addDebugInfo(message5, where, handler, listener));
			}
			status.addToEventLog(message5);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug(addDebugInfo(message2, where, handler, listener));
			_logger.debug(addDebugInfo(message3, where, handler, listener));
			_logger.debug(addDebugInfo(message4, where, handler, listener));
		} else if (_listenerLogger.isDebugEnabled()) {
			_listenerLogger.debug(addDebugInfo(message2, where, handler, listener));
			_listenerLogger.debug(addDebugInfo(message3, where, handler, listener));
			_listenerLogger.debug(addDebugInfo(message4, where, handler, listener));
		} else if (_statusLogger.isDebugEnabled()) {
			_statusLogger.debug(addDebugInfo(message2, where, handler, listener));
			_statusLogger.debug(addDebugInfo(message3, where, handler, listener));
			_statusLogger.debug(addDebugInfo(message4, where, handler, listener));
		}
		status.addToEventLog(message2);
		status.addToEventLog(message3);
		status.addToEventLog(message4);
	}

	/**
	 * Debug text appends the request, handle holder, connection point and handler, relying on
	 * their toString output, to the rendered message.
	 */
	private String addDebugInfo(MessageFormatter message, ServerRequest request, SASSubmitHandler handler, LanguageEventsListener listener) {
		IntHolder handleHolder = listener.getHandleHolder();
		ConnectionPoint connectionPoint = listener.getConnectionPoint();
		StringBuffer buffer = new StringBuffer(message.toString());
		buffer.append(" (request=").append(request).append(", handleHolder=").append(handleHolder).append(", cp=").append(connectionPoint).append(", handler=").append(handler).append(")");
		return buffer.toString();
	}

	private String addDebugInfo(MessageFormatter message, Event event, SASSubmitHandler handler, LanguageEventsListener listener) {
		IntHolder handleHolder = listener.getHandleHolder();
		ConnectionPoint connectionPoint = listener.getConnectionPoint();
		StringBuffer buffer = new StringBuffer(message.toString());
		buffer.append(" (event=").append(event).append(", handleHolder=").append(handleHolder).append(", cp=").append(connectionPoint).append(", handler=").append(handler).append(")");
		return buffer.toString();
	}

	/**
	 * This builds lifecycle messages whose formats take only the listener handle and the active
	 * flag.
	 */
	private MessageFormatter getWhereMessage(String format, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		return IQDataServicesResourceBundle.getMessageFormatter(format, new Object[] { listenerValue, isActive });
	}

	/**
	 * This variant starts the line with the calling method's name, so lifecycle messages show
	 * where they were logged.
	 */
	private String addDebugInfo(MessageFormatter message, String where, SASSubmitHandler handler, LanguageEventsListener listener) {
		IntHolder handleHolder = listener.getHandleHolder();
		ConnectionPoint connectionPoint = listener.getConnectionPoint();
		StringBuffer buffer = new StringBuffer(where);
		buffer.append(": ").append(message).append(" (handleHolder=").append(handleHolder).append(", cp=").append(connectionPoint).append(", handler=").append(handler).append(")");
		return buffer.toString();
	}

	private String addDebugInfo(MessageFormatter message, SASSubmitHandler handler, LanguageEventsListener listener) {
		IntHolder handleHolder = listener.getHandleHolder();
		ConnectionPoint connectionPoint = listener.getConnectionPoint();
		StringBuffer buffer = new StringBuffer(message.toString());
		buffer.append(" (handleHolder=").append(handleHolder).append(", cp=").append(connectionPoint).append(", handler=").append(handler).append(")");
		return buffer.toString();
	}

	/**
	 * The full exception goes to debug, while the error-level entry carries only the root cause
	 * passed in.
	 */
	private void logExecutionException(String where, Exception e, Throwable e2, String msg, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": ==== Exception Submitting SAS Statements ====", e);
		}
		_logger.error(msg, e2);
	}

	private void logLanguageServiceContinue(String where, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": Continue...");
		}
	}

	private void logLanguageServiceReset(String where, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": Reset...");
		}
	}

	private void logLanguageServiceCancel(String where, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": Cancel...");
		}
	}

	private void logExecutionCompleteStatus(String where, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": Summit OK = " + status.isSubmitOK());
		}
	}

	private void logExecutionFailure(String where, ExecutionContext context, String sasStatementString, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": An error occurred while attempting to submit statements to SAS.  SAS Statement: " + sasStatementString + "\n" + context.getSASLog());
		}
	}

	/**
	 * The elapsed time is start to now; it is meaningful only because start was taken when the
	 * same performance logger was enabled.
	 */
	private void logExecutionComplete(String where, Status status, SASSubmitHandler handler, long start) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": ==== Submit complete (_submitOk=" + status.isSubmitOK() + ") ====");
		}
		if (_perfDSLogger.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogDataServerPerformance("< done (" + (end - start) + "ms)");
		}
	}

	/**
	 * Returns 0 when the performance logger is off, so no clock is read in that case.
	 */
	private long logExecutionStarting(String where, String sasStatementString, boolean aSyncState, boolean readSASLog, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": ==== Submitting SAS Statements (aSync=" + aSyncState + ", readLogAfter=" + readSASLog + ") ====");
			_logger.debug(sasStatementString);
		}
		long startTime = 0L;
		if (_perfDSLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogDataServerPerformance("> Submitting relational SAS code.  (aSync=" + aSyncState + ", readLogAfter=" + readSASLog + ")  code=" + sasStatementString);
			startTime = System.currentTimeMillis();
		}
		return startTime;
	}

	private void logChangingLanguageServiceSyncState(String where, boolean asyncState, boolean savedAsyncState, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": <start> ASYNC = " + asyncState + "(will restore ASYNC to " + savedAsyncState + ")");
		}
	}

	private void logRestoringLanguageServiceAsync(String where, boolean asyncState, boolean savedAsyncState, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": <end> ASYNC = " + asyncState + "(restoring ASYNC to " + savedAsyncState + ")");
		}
	}

	private void logFinallyStoppingListener(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": finally{} - stop listening");
		}
	}

	private void logFinallyStoppedListener(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": finally{} - stopped listening");
		}
	}

	private void logSasStatmentToSubmit(String where, String sasStatementString, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			int len = sasStatementString.length();
			_logger.debug("----------------------------------------------------------");
			_logger.debug("[" + sasStatementString + "]" + " len=" + len);
		}
	}

	private void logLockingObject(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": lock event processing and handling on " + handler);
		}
	}

	private void logUsingAsynchronous(String where, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": asynchronous submit being used");
		}
	}

	private void logUsingSynchronous(String where, Status status, SASSubmitHandler handler) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": synchronous submit being used");
		}
	}

	private void logProcessingFinishedStatus(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (status.isSubmitFinished()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(where + ": Submit looks finished (_submitOk=" + status.isSubmitOK() + ")");
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug(where + ": Submit does not look finished (_submitOk=" + status.isSubmitOK() + ")");
			}
		}
	}

	private void logWaitingForEvent(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": suspending lock on " + handler + " to wait for an event...");
		}
	}

	private void logIterationOfProcessing(String where, int i, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled() && IQSystemProperties.isVerboseLoggingEnabled()) {
			_logger.debug(where + ": Listener state after iteration=" + i + ", _submitOk=" + status.isSubmitOK() + ", _submitFinished=" + status.isSubmitFinished());
		}
	}

	private void logStartOfProcessing(String where, long maxSubmitMilliSeconds, long waitIntervalMilliSeconds, long startMillis, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ": timeout interval=" + waitIntervalMilliSeconds + " ms, maxWait=" + maxSubmitMilliSeconds + " ms, startMillis=" + startMillis + " ms");
		}
	}

	/**
	 * A wake-up at least 10 ms before the timeout is reported as a notify; with a 50 ms interval,
	 * waking after 30 ms counts as a notify and after 45 ms as a timeout.
	 */
	private long logMessageAboutWaiting(String where, long startWait, long waitIntervalMilliSeconds, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(where + ":regained lock on " + handler + " after waiting on an event.");
		}
		long waited = System.currentTimeMillis() - startWait;
		// woken at least 10 ms before the timeout: treated as a notify
		if (waited <= waitIntervalMilliSeconds - 10L) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(where + ":awoke to a notify after " + waited + "ms (timeout=" + waitIntervalMilliSeconds + "ms)");
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug(where + ":timed out while waiting for event (timeout=" + waitIntervalMilliSeconds + "ms)");
			}
		}
		return waited;
	}

	/**
	 * These MessageFormat patterns are formatted directly. Argument 1 uses a choice, so 0 prints
	 * "(inactive)" after the handle and 1 prints nothing, as in "Handler #7(inactive):
	 * execute(async) - …".
	 */
	private static final String HANDLER_REQUESTING_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - Requesting lock on {3} to start processing events...";
	private static final String HANDLER_OBTAINED_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - Obtained lock on {3} to start processing events.";
	private static final String HANDLER_NOTIFYING_THREADS_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After processing event, notify all threads waiting on lock {3}.";
	private static final String HANDLER_INTERRUPTED_NOTIFYING_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After handler interrupted, notify all threads waiting on lock {3}.";
	private static final String HANDLER_RELEASING_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After finished processing events, releasing lock on {3}.";
	private static final String LISTENER_REQUESTING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - Requesting lock on {3} to process request...";
	private static final String LISTENER_OBTAINED_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - Obtained lock on {3} to process request.";
	private static final String LISTENER_NOTIFYING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - After processing of request, notify all threads waiting on lock {3}.";
	private static final String LISTENER_RELEASING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - After processing of request, release lock on {3}.";

	/**
	 * The lock object is the handler itself, and its toString identifies which handler's monitor
	 * is meant.
	 */
	private String getLockMessage(String msgFormat, String lockLocation, Object lockObject, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		Integer isActive = status.isActive() ? 1 : 0;
		IntHolder handleHolder = listener.getHandleHolder();
		Object listenerValue = (handleHolder == null) ? "-" : new Integer(handleHolder.value);
		return MessageFormat.format(msgFormat, new Object[] { listenerValue, isActive, lockLocation, lockObject });

	}

	/**
	 * Handler lock messages are formatted only when the main logger is at debug level, and none of
	 * them reach the event log.
	 */
	private synchronized void logHandlerRequestingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			String message = getLockMessage(HANDLER_REQUESTING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_logger.debug(message);
		}
	}

	private synchronized void logHandlerObtainedLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			String message = getLockMessage(HANDLER_OBTAINED_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_logger.debug(message);
		}
	}

	private synchronized void logHandlerInterruptedNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			String message = getLockMessage(HANDLER_INTERRUPTED_NOTIFYING_LOCK, lockLocation, handler, status, handler, listener);
			_logger.debug(message);
		}
	}

	private synchronized void logHandlerNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			String message = getLockMessage(HANDLER_NOTIFYING_THREADS_LOCK, lockLocation, handler, status, handler, listener);
			_logger.debug(message);
		}
	}

	private synchronized void logHandlerReleasingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_logger.isDebugEnabled()) {
			String message = getLockMessage(HANDLER_RELEASING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_logger.debug(message);
		}
	}

	/**
	 * Listener lock messages use the listener logger. Because the method is synchronized on the
	 * handler, calling it from a listener thread itself waits for the monitor.
	 */
	private synchronized void logListenerRequestingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_listenerLogger.isDebugEnabled()) {
			String message = getLockMessage(LISTENER_REQUESTING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_listenerLogger.debug(message);
		}
	}

	private synchronized void logListenerObtainedLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_listenerLogger.isDebugEnabled()) {
			String message = getLockMessage(LISTENER_OBTAINED_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_listenerLogger.debug(message);
		}
	}

	private synchronized void logListenerNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_listenerLogger.isDebugEnabled()) {
			String message = getLockMessage(LISTENER_NOTIFYING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_listenerLogger.debug(message);
		}
	}

	private synchronized void logListenerReleasingLock(String lockLocation, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
		if (_listenerLogger.isDebugEnabled()) {
			String message = getLockMessage(LISTENER_RELEASING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
			_listenerLogger.debug(message);
		}
	}

}
