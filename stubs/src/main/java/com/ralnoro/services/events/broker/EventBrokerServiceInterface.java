// Stand-in for the event broker service: sends an event and waits for the answer.
package com.ralnoro.services.events.broker;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

/** Delivers events to whoever handles them. */
public interface EventBrokerServiceInterface
{
    /** Sends an event (its XML form) and returns the handler's answer. */
    String sendSyncEvent(String eventXML) throws ServiceException, RemoteException;
}
