// Stand-in for the workspace server's language service: runs the SQL and LIBNAME/%LET statements of submitted code.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControl;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASEvents.ILanguageEvents_1_1Helper;
import com.ralnoro.iom.SASIOMDefs.CP_ID;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The language service of a {@link LocalWorkspace}. Submit runs the code at once, on the calling
 * thread, also when Async is set: the events (ProcStart, StepError, SubmitComplete...) reach the
 * advised sinks before Submit returns. What the code writes goes to the log and the listing,
 * which are kept until flushed. See {@link SubmitRunner} for what is run.
 */
class LocalLanguageService extends ObjectImpl implements ILanguageService, ConnectionPointContainer {

	/** One line of the log or of the listing. */
	static final class Line {
		final String text;
		final LineType type;
		final CarriageControl carriageControl;

		Line(String text, LineType type, CarriageControl carriageControl) {
			this.text = text;
			this.type = type;
			this.carriageControl = carriageControl;
		}
	}

	private final LocalWorkspace _workspace;
	private final LocalConnectionPoint _events = new LocalConnectionPoint();
	private final List<Line> _log = new ArrayList<Line>();
	private final List<Line> _listing = new ArrayList<Line>();
	private final SubmitRunner _runner;
	private int _nextSourceLine = 1;
	private boolean _async;
	private boolean _suspendOnError;
	private boolean _suspended;

	LocalLanguageService(LocalWorkspace workspace) {
		_workspace = workspace;
		_runner = new SubmitRunner(workspace, this);
	}

	@Override
	public synchronized void Submit(String code) throws GenericError {
		_workspace.checkAlive();
		if (code == null) {
			throw new GenericError("No code was submitted.");
		}
		if (_suspended) {
			throw new GenericError("The language service is suspended after an error; call Continue first.");
		}
		_runner.run(code);
	}

	@Override
	public synchronized void FlushLogLines(int numLines, CarriageControlSeqHolder carriageControls,
			LineTypeSeqHolder lineTypes, StringSeqHolder lines) throws GenericError {
		_workspace.checkAlive();
		flush(_log, numLines, carriageControls, lineTypes, lines);
	}

	@Override
	public synchronized void FlushListLines(int numLines, CarriageControlSeqHolder carriageControls,
			LineTypeSeqHolder lineTypes, StringSeqHolder lines) throws GenericError {
		_workspace.checkAlive();
		flush(_listing, numLines, carriageControls, lineTypes, lines);
	}

	private static void flush(List<Line> from, int numLines, CarriageControlSeqHolder carriageControls,
			LineTypeSeqHolder lineTypes, StringSeqHolder lines) {
		int n = numLines <= 0 ? from.size() : Math.min(numLines, from.size());
		carriageControls.value = new CarriageControl[n];
		lineTypes.value = new LineType[n];
		lines.value = new String[n];
		for (int i = 0; i < n; i++) {
			Line line = from.remove(0);
			carriageControls.value[i] = line.carriageControl;
			lineTypes.value[i] = line.type;
			lines.value[i] = line.text;
		}
	}

	@Override
	public synchronized void ResetLogLineNumbers() throws GenericError {
		_workspace.checkAlive();
		_nextSourceLine = 1;
	}

	@Override
	public synchronized boolean Async() {
		_workspace.checkAlive();
		return _async;
	}

	@Override
	public synchronized void Async(boolean async) {
		_workspace.checkAlive();
		_async = async;
	}

	@Override
	public synchronized boolean SuspendOnError() {
		_workspace.checkAlive();
		return _suspendOnError;
	}

	@Override
	public synchronized void SuspendOnError(boolean suspend) {
		_workspace.checkAlive();
		_suspendOnError = suspend;
	}

	/** Submits run to their end before Submit returns, so there is never code left to cancel. */
	@Override
	public synchronized void Cancel() throws GenericError {
		_workspace.checkAlive();
	}

	/** Ends a step left open by earlier submits and lifts a suspension. */
	@Override
	public synchronized void Reset() throws GenericError {
		_workspace.checkAlive();
		_runner.endOpenStep();
		_suspended = false;
	}

	@Override
	public synchronized void Continue() throws GenericError {
		_workspace.checkAlive();
		_suspended = false;
	}

	@Override
	public void FindConnectionPoint(CP_ID id, ConnectionPointHolder cp) {
		_workspace.checkAlive();
		cp.value = (id != null && ILanguageEvents_1_1Helper.id().equals(id.id)) ? _events : null;
	}

	// ----------------------------------------------------------------- for SubmitRunner

	void log(String text, LineType type) {
		_log.add(new Line(text, type, CarriageControl.CarriageControlNormal));
	}

	void echoSource(String text) {
		StringBuilder sb = new StringBuilder(Integer.toString(_nextSourceLine++));
		while (sb.length() < 10) {
			sb.append(' ');
		}
		_log.add(new Line(sb.append(' ').append(text).toString(), LineType.LineTypeSource,
				CarriageControl.CarriageControlNormal));
	}

	void list(String text, boolean newPage) {
		_listing.add(new Line(text, LineType.LineTypeNormal,
				newPage ? CarriageControl.CarriageControlNewPage : CarriageControl.CarriageControlNormal));
	}

	void fire(String operation, Object argument) {
		_events.fire(operation, argument);
	}

	boolean isSuspendOnError() {
		return _suspendOnError;
	}

	void suspend() {
		_suspended = true;
	}

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SAS/ILanguageService:1.0", "IDL:SASIOMDefs/ConnectionPointContainer:1.0" };
	}

	@Override
	public void _release() {
	}
}
