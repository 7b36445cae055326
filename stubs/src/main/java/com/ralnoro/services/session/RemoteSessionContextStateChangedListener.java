// Stand-in for the session service's listener of session state changes.
package com.ralnoro.services.session;

import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * Told of state changes of a session it is an attribute of: its removal from the session
 * ({@link SessionContextStateChangedEvent#OBJECT_REMOVED}) and the end of the session
 * ({@link SessionContextStateChangedEvent#SESSION_CONTEXT_DESTROYED}).
 */
public interface RemoteSessionContextStateChangedListener extends EventListener
{
    /** Called with the change that happened. */
    void contextStateChanged(SessionContextStateChangedEvent event) throws RemoteException;
}
