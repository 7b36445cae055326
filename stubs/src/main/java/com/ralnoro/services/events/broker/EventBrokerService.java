// Stand-in for the event broker service: hands events to the handlers its callers registered by event name.
package com.ralnoro.services.events.broker;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.events.EventFactory;
import com.ralnoro.services.events.EventInterface;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Delivers each event to the handler registered for its name and returns the handler's answer.
 * An event with no handler is refused; nothing is sent anywhere else.
 */
public class EventBrokerService implements EventBrokerServiceInterface
{
    private final Map<String, Function<EventInterface, String>> _handlers = new LinkedHashMap<String, Function<EventInterface, String>>();
    private final EventFactory _factory = new EventFactory();

    /** Registers the handler of the events of the given name. */
    public synchronized void setHandler(String eventName, Function<EventInterface, String> handler)
    {
        if (handler == null)
            _handlers.remove(eventName);
        else
            _handlers.put(eventName, handler);
    }

    public String sendSyncEvent(String eventXML) throws ServiceException
    {
        if (eventXML == null)
            throw new ServiceException("No event to send.");
        EventInterface event;
        try
        {
            event = _factory.fromXML(eventXML);
        }
        catch (IllegalArgumentException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
        Function<EventInterface, String> handler;
        synchronized (this)
        {
            handler = _handlers.get(event.getName());
        }
        if (handler == null)
            throw new ServiceException("No handler for the event " + event.getName() + ".");
        return handler.apply(event);
    }
}
