// Stand-in for the workspace server's language events connection point of a LocalWorkspace.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASEvents.ILanguageEvents_1_1Helper;
import com.ralnoro.iom.SASEvents._ILanguageEvents_1_1ImplBase;
import com.ralnoro.iom.SASIOMDefs.ConnectionPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Keeps the sinks advised for a language service's events and delivers each event to them.
 */
class LocalConnectionPoint extends ObjectImpl implements ConnectionPoint {
	private static final Logger _logger = Logger.getLogger(LocalConnectionPoint.class);

	private final Map<Integer, org.omg.CORBA.Object> _sinks = new LinkedHashMap<Integer, org.omg.CORBA.Object>();
	private int _nextCookie = 1;

	@Override
	public synchronized void Advise(org.omg.CORBA.Object sink, IntHolder cookie) {
		if (!(sink instanceof _ILanguageEvents_1_1ImplBase)) {
			throw new BAD_PARAM("The sink does not receive " + ILanguageEvents_1_1Helper.id());
		}
		int c = _nextCookie++;
		_sinks.put(Integer.valueOf(c), sink);
		cookie.value = c;
	}

	@Override
	public synchronized void Unadvise(int cookie) {
		if (_sinks.remove(Integer.valueOf(cookie)) == null) {
			throw new BAD_PARAM("No sink is advised under " + cookie);
		}
	}

	/**
	 * Delivers an event to every advised sink. A sink that fails does not keep the others from
	 * getting the event.
	 * @param operation the event method
	 * @param argument its argument, or null
	 */
	void fire(String operation, Object argument) {
		List<org.omg.CORBA.Object> sinks;
		synchronized (this) {
			sinks = new ArrayList<org.omg.CORBA.Object>(_sinks.values());
		}
		for (org.omg.CORBA.Object sink : sinks) {
			try {
				((_ILanguageEvents_1_1ImplBase) sink)
						.invoke(new _ILanguageEvents_1_1ImplBase.EventRequest(operation, argument));
			} catch (RuntimeException e) {
				_logger.warn("An event sink failed on " + operation, e);
			}
		}
	}

	@Override
	public String[] _ids() {
		return new String[] { "IDL:SASIOMDefs/ConnectionPoint:1.0" };
	}

	/**
	 * Does nothing, unlike ObjectImpl, whose _release hands the reference to its ORB delegate and
	 * fails when none is set.
	 */
	@Override
	public void _release() {
	}
}
