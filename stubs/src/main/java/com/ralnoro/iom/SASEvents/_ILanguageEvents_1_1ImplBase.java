// Stand-in for the servant base class of the workspace server's language events sink.
package com.ralnoro.iom.SASEvents;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.Context;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.ServerRequest;

/**
 * Base class of a client object that receives the events a language service raises while
 * submitted code runs. The server delivers each event as a request to {@link #invoke}, which
 * calls the event method of the same name.
 */
public abstract class _ILanguageEvents_1_1ImplBase extends DynamicImplementation {

	/** @param procname the procedure that starts */
	public abstract void ProcStart(String procname);

	/** @param sasrc the return code of the whole submit (0 ok, 4 warnings, higher errors) */
	public abstract void SubmitComplete(int sasrc);

	/** @param procname the procedure that ended */
	public abstract void ProcComplete(String procname);

	/** A DATA step starts. */
	public abstract void DatastepStart();

	/** A DATA step ended. */
	public abstract void DatastepComplete();

	/** The step that just ended had errors. */
	public abstract void StepError();

	/** @param stmt the global statement that ran */
	public abstract void GlobalstmtComplete(String stmt);

	/** @param stmt the global statement that failed */
	public abstract void GlobalstmtError(String stmt);

	@Override
	public String[] _ids() {
		return new String[] { ILanguageEvents_1_1Helper.id() };
	}

	/**
	 * Dispatches an event request to the event method it names.
	 * @param request the event, an {@link EventRequest}
	 */
	@Override
	public void invoke(ServerRequest request) {
		// This stub dispatches only its own EventRequest, holding the argument as a plain object;
		// a generated ImplBase reads the arguments from any ServerRequest.
		if (!(request instanceof EventRequest)) {
			throw new BAD_OPERATION("Unsupported request " + (request == null ? null : request.operation()));
		}
		EventRequest event = (EventRequest) request;
		String op = event.operation();
		Object arg = event.getArgument();
		switch (op) {
		case "ProcStart":
			ProcStart((String) arg);
			break;
		case "SubmitComplete":
			SubmitComplete(((Integer) arg).intValue());
			break;
		case "ProcComplete":
			ProcComplete((String) arg);
			break;
		case "DatastepStart":
			DatastepStart();
			break;
		case "DatastepComplete":
			DatastepComplete();
			break;
		case "StepError":
			StepError();
			break;
		case "GlobalstmtComplete":
			GlobalstmtComplete((String) arg);
			break;
		case "GlobalstmtError":
			GlobalstmtError((String) arg);
			break;
		default:
			throw new BAD_OPERATION("Unknown event " + op);
		}
	}

	/**
	 * One event as the server sends it: the name of the event method and its single argument
	 * (none for events without one).
	 */
	public static final class EventRequest extends ServerRequest {
		private final String _operation;
		private final Object _argument;

		/**
		 * @param operation the event method's name
		 * @param argument its argument (a String or an Integer), or null when it takes none
		 */
		public EventRequest(String operation, Object argument) {
			_operation = operation;
			_argument = argument;
		}

		@Override
		public String operation() {
			return _operation;
		}

		/** @return the event's argument, or null */
		public Object getArgument() {
			return _argument;
		}

		@Override
		public Context ctx() {
			return null;
		}

		@Override
		public String toString() {
			return _operation + (_argument == null ? "()" : "(" + _argument + ")");
		}
	}
}
